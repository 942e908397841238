/*
 * Converts allocation quantities to and from integer-scaled values with a fixed number of decimal
 * places, for use around a linear-programming solve. scaleUp multiplies by 10^precision, and
 * isInputScalingEnabled checks that the largest quantity stays within the safe bound once scaled.
 * scaleDown maps solver output back by snapping values that are close to an integer and flooring
 * the rest.
 */
package kd.mmc.mps.mservice.planengine.step.algo;

/**
 * 物料分配算法的精度控制上下文
 *
 */
public class AllocationPrecisionContext {
    /**
     * 系统允许的最大安全数值（防止放大后发生长整型溢出）
     */
    private static final double MAX_SAFE_SCALED_VALUE = 10000000000000d;

    /**
     * 最小绝对容差
     */
    private static final double SNAP_EPSILON_ABS = 1E-4;

    /**
     * 相对容差
     */
    private static final double SNAP_EPSILON_REL = 1E-6;
    /**
     * 最大容差
     */
    private static final double SNAP_EPSILON_MAX = 1E-1;

    private final int precision;
    private final double scale;

    public AllocationPrecisionContext(int precision) {
        // Precision 0 is allowed and gives a scale of 1; negative precision is rejected.
        if (precision < 0) {
            throw new IllegalArgumentException("precision must be >= 0, but was: " + precision);
        }
        this.precision = precision;
        // 放大倍数 10^precision
        this.scale = Math.pow(10.0, precision);
    }

    public int getPrecision() {
        return precision;
    }

    public double getScale() {
        return scale;
    }

    /**
     * 检查最大数量放大后是否安全，能否放大
     */
    public boolean isInputScalingEnabled(double maxQuantity) {
        // With precision 3 the scale is 1000, so 1e10 gives exactly 1e13 and passes, while 2e10
        // gives 2e13 and fails.
        return (maxQuantity * scale) <= MAX_SAFE_SCALED_VALUE;
    }

    /**
     * 将原始输入数量放大（Scale Up）
     */
    public double scaleUp(double qty) {
        return qty * scale;
    }

    /**
     * 将线性规划求解后的放大值还原（Scale Down）
     */
    public double scaleDown(double scaledValue) {
        // The snap tolerance is 1e-6 of the value's magnitude, clamped to the range 1e-4 to 0.1.
        // With scale 100, 12345.99995 has tolerance of about 0.0123 and lies 0.00005 from 12346,
        // so it returns 123.46.
        long nearest = Math.round(scaledValue);

        // 容差相对于数值的比例：1e-6 * scaleValue
        double effectiveEpsilon = SNAP_EPSILON_REL * Math.abs(scaledValue);

        // 最大容差为 SNAP_EPSILON_MAX (0.1)
        effectiveEpsilon = Math.min(effectiveEpsilon, SNAP_EPSILON_MAX);
        // 最小容差为 SNAP_EPSILON_ABS (1e-4)
        effectiveEpsilon = Math.max(SNAP_EPSILON_ABS, effectiveEpsilon);

        // Values outside the tolerance are floored instead. With scale 100, 12345.7 is 0.3 away
        // from the nearest integer, so it returns 123.45.
        if (Math.abs(scaledValue - nearest) < effectiveEpsilon) {
            // 近整吸附
            return nearest / this.scale;
        }
        // 向下取整，防止还原时超分配
        return Math.floor(scaledValue) / this.scale;
    }
}
