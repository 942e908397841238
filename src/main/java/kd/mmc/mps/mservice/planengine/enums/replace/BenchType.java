/*
 * Pairs each bench role with its one-letter code. There is no parse method, so callers compare
 * getValue() against a stored code themselves.
 */
package kd.mmc.mps.mservice.planengine.enums.replace;

/**
 * description: 基准替代信息枚举类
 */
public enum BenchType {
    BENCH_REPLACE_MATERIAL("A"),   // 基准替代物料“A”
    BENCH_LINK_MATERIAL("B"),      // 基准关联物料“B”
    BENCH_MATERIAL("C");           // 基准物料“C”

    private final String value;

    BenchType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
