/*
 * Maps bill source code A to MANU and B to CALC.
 */
package kd.mmc.mps.mservice.planengine.enums;

/**
 * description: 协同单据来源
 */
public enum CollaboratePlanBillSource {
    MANU("A"),
    CALC("B");

    private String value;

    CollaboratePlanBillSource(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Any unmatched value, null included, falls back to CALC rather than null; for example
     * parseString("X") yields CALC.
     */
    public static CollaboratePlanBillSource parseString(String value) {
        for (CollaboratePlanBillSource s : CollaboratePlanBillSource.values()) {
            if (s.getValue().equals(value)) {
                return s;
            }
        }
        return CALC;
    }
}
