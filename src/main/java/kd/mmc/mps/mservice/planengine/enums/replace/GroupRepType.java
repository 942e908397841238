/*
 * Carries codes A, B and C for the MAIN_CPS, MIN_CPS and MAX_CPS group modes, and has no parse
 * method.
 */
package kd.mmc.mps.mservice.planengine.enums.replace;

/**
 * description: 基准替代的替代方式
 */
public enum GroupRepType {
    MAIN_CPS("A"),
    MIN_CPS("B"),
    MAX_CPS("C");

    private String value;

    GroupRepType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
