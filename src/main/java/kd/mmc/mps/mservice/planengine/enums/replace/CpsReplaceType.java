/*
 * Maps code A to plain ratio substitution and B to bench-mark ratio substitution, with no reverse
 * lookup.
 */
package kd.mmc.mps.mservice.planengine.enums.replace;

/**
 * @description 物料配比替代的基本替代与基准替代
 */
public enum CpsReplaceType {
    NO_CPS("A"),
    BENCH_MARK_CPS("B");

    private String value;

    CpsReplaceType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
