/*
 * Maps substitution method code A to REPLACE and B to SUBSTITUTE.
 */
package kd.mmc.mps.mservice.planengine.enums.replace;

/**
 * description: 系统逻辑变量的值(CPS和非CPS的替代方式: 替代,直接为真实替代物料生产;替代:转拔的物料为物品)
 */
public enum ReplaceMethod {

    REPLACE("A"), // 替代
    SUBSTITUTE("B"); // 取代

    private String value;

    ReplaceMethod(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Unknown or null values fall back to REPLACE, so the lookup never returns null; for example
     * parseString("C") gives REPLACE.
     */
    public static ReplaceMethod parseString(String value) {
        for (ReplaceMethod s : ReplaceMethod.values()) {
            if (s.getValue().equals(value)) {
                return s;
            }
        }
        return REPLACE;
    }
}
