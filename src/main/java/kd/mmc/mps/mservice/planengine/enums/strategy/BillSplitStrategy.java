/*
 * Maps bill split modes to letter codes: whole is A, part is B and none is C.
 */
package kd.mmc.mps.mservice.planengine.enums.strategy;

public enum BillSplitStrategy {
    NONE("C"),
    WHOLE("A"),
    PART("B");

    private String value;

    BillSplitStrategy(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static BillSplitStrategy parseString(String value) {
        for (BillSplitStrategy s : BillSplitStrategy.values()) {
            if (s.getValue().equals(value)) {
                return s;
            }
        }
        // Any unmatched code, null included, yields NONE; NONE is declared first yet carries C,
        // not A.
        return NONE;
    }
}
