/*
 * Maps plan model approval states to letter codes A to C.
 */
package kd.mmc.mps.mservice.planengine.enums.status;

public enum MPSPlanModelStatus {
    SAVE("A"),
    SUBMIT("B"),
    APPROVED("C");

    private String value;

    MPSPlanModelStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
    public static MPSPlanModelStatus parseString(String value) {
        for (MPSPlanModelStatus status : MPSPlanModelStatus.values()) {
            if (status.getValue().equals(value))
                return status;
        }
        // Unlike the sibling parsers, an unknown or null code yields null, so callers must check
        // the result before using it.
        return null;
    }
}
