/*
 * Maps collaborative plan bill states, saved through closed, to letter codes A to D, with a parser
 * that turns a stored code back into its state.
 */
package kd.mmc.mps.mservice.planengine.enums.status;

public enum CollaboratePlanBillStatus {
    SAVED("A"),
    SUBMITED("B"),
    AUDITED("C"),
    CLOSED("D");

    private String value;

    CollaboratePlanBillStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static CollaboratePlanBillStatus parseString(String value) {
        for (CollaboratePlanBillStatus s : CollaboratePlanBillStatus.values()) {
            if (s.getValue().equals(value)) {
                return s;
            }
        }
        // Unknown codes and null fall back to SAVED rather than failing, so "X" parses as SAVED.
        return SAVED;
    }
}
