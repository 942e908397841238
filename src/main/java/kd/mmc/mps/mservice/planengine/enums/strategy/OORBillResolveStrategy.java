/*
 * Maps the two ways of resolving an OOR bill, removal or exception tagging, to letter codes.
 */
package kd.mmc.mps.mservice.planengine.enums.strategy;

public enum OORBillResolveStrategy {
    REMOVE("A"),
    RECORDEXCEPTIONTAG("B");

    private String value;

    OORBillResolveStrategy(String value) {
        this.value = value;
    }

    public static OORBillResolveStrategy parse(String value) {
        for (OORBillResolveStrategy s : OORBillResolveStrategy.values()) {
            if (s.value.equals(value)) {
                return s;
            }
        }
        // Unmatched or null codes resolve to REMOVE; with no getter, parse is the only use of the
        // code.
        return REMOVE;
    }
}
