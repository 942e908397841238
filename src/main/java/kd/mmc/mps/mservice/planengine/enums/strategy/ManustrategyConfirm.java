/*
 * Maps the manufacturing strategy confirmation choice to codes, with SUPERPARENT as A.
 */
package kd.mmc.mps.mservice.planengine.enums.strategy;

public enum ManustrategyConfirm {
    /**
     * NONE is coded as a single space, and parseString also returns NONE for any code it cannot
     * match.
     */
    NONE(" "),
    SUPERPARENT("A");

    private String value;

    ManustrategyConfirm(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static ManustrategyConfirm parseString(String value) {
        for (ManustrategyConfirm s : ManustrategyConfirm.values()) {
            if (s.getValue().equals(value)) {
                return s;
            }
        }
        return NONE;
    }
}
