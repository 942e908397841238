/*
 * Maps the four-digit strategy codes "1001" to "1004" to WHOLE, MIX, WHOLE_AND_MIX and MANUAL.
 */
package kd.mmc.mps.mservice.planengine.enums.replace;

/**
 * description: 供需平衡中的替代策略
 */
public enum ReplaceStrategy {
    WHOLE("1001"),
    MIX("1002"),
    WHOLE_AND_MIX("1003"),
    MANUAL("1004");

    private String value;

    ReplaceStrategy(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matches the exact string, so null or "1002 " with a trailing space falls back to WHOLE. That
     * fallback cannot be told apart from a real "1001".
     */
    public static ReplaceStrategy parseString(String value) {
        for (ReplaceStrategy s : ReplaceStrategy.values()) {
            if (s.getValue().equals(value)) {
                return s;
            }
        }
        return WHOLE;
    }
}
