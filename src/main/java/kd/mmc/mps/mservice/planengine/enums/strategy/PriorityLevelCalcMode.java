/*
 * Maps whether a priority level is inherited or recalculated to letter codes A and B.
 */
package kd.mmc.mps.mservice.planengine.enums.strategy;

import kd.bos.dataentity.utils.StringUtils;

public enum PriorityLevelCalcMode {
    INHERIT("A"),
    RECALC("B");

    private String value;

    PriorityLevelCalcMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static PriorityLevelCalcMode parse(String value) {
        for (PriorityLevelCalcMode mode : PriorityLevelCalcMode.values()) {
            // Comparison ignores case, so "b" gives RECALC, and codes matching neither constant
            // also default to RECALC.
            if (StringUtils.equalsIgnoreCase(mode.getValue(), value)) {
                return mode;
            }
        }
        return RECALC;
    }
}
