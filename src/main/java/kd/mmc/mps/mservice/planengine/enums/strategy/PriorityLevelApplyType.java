/*
 * Maps how a priority level is applied, either dynamically or by required date, to letter codes.
 */
package kd.mmc.mps.mservice.planengine.enums.strategy;

import kd.bos.dataentity.utils.StringUtils;

public enum PriorityLevelApplyType {
    DYNAMIC("B"),
    REQUIREDATE("A");

    private String value;

    PriorityLevelApplyType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }


    public static PriorityLevelApplyType parse(String value) {
        for (PriorityLevelApplyType type : PriorityLevelApplyType.values()) {
            // Matching ignores case, so "a" parses as REQUIREDATE, while any code that matches
            // neither constant falls back to DYNAMIC.
            if (StringUtils.equalsIgnoreCase(type.getValue(), value)) {
                return type;
            }
        }
        return DYNAMIC;
    }
}
