/*
 * Maps plan order states, saved through closed, to letter codes A to D and parses stored codes
 * back.
 */
package kd.mmc.mps.mservice.planengine.enums.status;

import kd.sdk.annotation.SdkDeprecated;

public enum PlanOrderStatus {
    SAVED("A"),
    SUBMITED("B"),
    AUDITED("C"),
    CLOSED("D");

    private String value;

    PlanOrderStatus(String value) {
        this.value = value;
    }

    @SdkDeprecated
    public String getValue() {
        return value;
    }

    public static PlanOrderStatus parseString(String value) {
        for (PlanOrderStatus s : PlanOrderStatus.values()) {
            if (s.getValue().equals(value)) {
                return s;
            }
        }
        // Any unmatched code, null included, falls back to SAVED.
        return SAVED;
    }
}
