/*
 * Maps the single-letter batch policy codes A, B and C to DIRECT, FIXED and CYCLE, and back.
 */
package kd.mmc.mps.mservice.planengine.enums;

/**
 * description: 计算批量
 */
public enum BatchPolicyType {
    DIRECT("A"),
    FIXED("B"),
    CYCLE("C");

    private final String code;

    BatchPolicyType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns null both for a null code and for any code no constant carries.
     */
    public static BatchPolicyType fromCode(String code) {
        if (code == null) {
            return null;
        }
        for (BatchPolicyType type : BatchPolicyType.values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Is false for null, because String.equals(null) is false.
     */
    public boolean matches(String code) {
        return this.code.equals(code);
    }
}
