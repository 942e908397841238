/*
 * Converts a ratio of two decimals into a reduced integer fraction. Both are scaled by the same
 * power of ten and divided by their greatest common divisor, with the sign kept on the numerator.
 */
package kd.mmc.mps.mservice.planengine.utils;

import java.math.BigDecimal;
import java.math.BigInteger;

import kd.mmc.mps.mservice.planengine.model.struct.Fraction;

/**
 * 分数转换工具
 *
 */
public class EnhancedFractionConverter {

    private static final int MAX_PRECISION = 20; // 最大浮点精度

    /**
     * 转换为分数
     *
     * @param numerator  分子
     * @param denominator  分母
     * @return  分数
     */
    public static Fraction convertToFraction(BigDecimal numerator, BigDecimal denominator) {
        // A zero denominator is rejected before any work, and a zero numerator returns 0/1
        // whatever the denominator is.
        if (denominator.compareTo(BigDecimal.ZERO) == 0) {
            throw new IllegalArgumentException("The denominator cannot be zero");
        }
        if (numerator.compareTo(BigDecimal.ZERO) == 0) {
            return new Fraction(BigInteger.ZERO, BigInteger.ONE);
        }

        int numeratorPrecision = getEffectivePrecision(numerator);
        int denominatorPrecision = getEffectivePrecision(denominator);
        // Example: 0.5 over 1.25 gives scales 1 and 2. Both are multiplied by 100 to give 50/125,
        // which reduces by 25 to 2/5. Scales above 20 are capped, so digits past the 20th decimal
        // are dropped.
        int targetPrecision = Math.max(numeratorPrecision, denominatorPrecision);

        // Consider the maximum precision to avoid performance problems.
        if (targetPrecision > MAX_PRECISION) {
            targetPrecision = MAX_PRECISION;
        }

        return convertWithScale(numerator, denominator, targetPrecision);
    }

    private static int getEffectivePrecision(BigDecimal value) {
        if (value.scale() < 0) {
            return 0;
        }
        //去掉末尾0，防被误判
        value = value.stripTrailingZeros();
        //兼容1E+3形式
        value = new BigDecimal(value.toPlainString());
        return value.scale();
    }

    private static Fraction convertWithScale(BigDecimal num, BigDecimal den, int precision) {
        BigInteger scaleFactor = BigInteger.TEN.pow(precision);
        // toBigInteger truncates toward zero, so only digits past the capped scale are lost.
        BigInteger scaledNum = num.multiply(new BigDecimal(scaleFactor)).toBigInteger();
        BigInteger scaledDen = den.multiply(new BigDecimal(scaleFactor)).toBigInteger();

        //计算最大公约数，约分。
        BigInteger[] simplified = cancellingByGcd(scaledNum, scaledDen);

        return new Fraction(simplified[0], simplified[1]);
    }

    /**
     * 使用最大公约数进行约分，分子分母先取绝对值，结果为负时负号放在分子上
     * @param scaledNum 分子
     * @param scaledDen 分母
     */
    public static BigInteger[] cancellingByGcd(BigInteger scaledNum, BigInteger scaledDen) {
        // XOR sets the sign when exactly one input is negative: 6 and -4 give -3/2, while -6 and
        // -4 give 3/2.
        boolean negative = scaledNum.signum() < 0 ^ scaledDen.signum() < 0;
        scaledNum = scaledNum.abs();
        scaledDen = scaledDen.abs();

        BigInteger gcd = scaledNum.gcd(scaledDen);
        BigInteger simplifiedNum = scaledNum.divide(gcd);
        BigInteger simplifiedDen = scaledDen.divide(gcd);
        if (negative){
            simplifiedNum = simplifiedNum.negate();
        }
        return new BigInteger[]{simplifiedNum, simplifiedDen};
    }

}
