/*
 * An exact ratio of two whole numbers, used as the replace ratio between a main material and its
 * replacements. It is kept reduced with the sign on the numerator, so equal ratios compare equal.
 * multiply scales a quantity by the ratio and dividedBy divides a quantity by it, each rounded to
 * the given scale. The getters give the JSON form {"numerator": .., "denominator": ..} that
 * ReplaceUtil.getMainReplaceRatio reads back.
 */
package kd.mmc.mps.mservice.planengine.model.struct;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

import kd.mmc.mps.mservice.planengine.utils.EnhancedFractionConverter;

/**
 * 分数
 */
public class Fraction implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final Fraction ONE = new Fraction(BigInteger.ONE, BigInteger.ONE);

    private final BigInteger numerator;   // 分子

    private final BigInteger denominator; // 分母，恒为正

    /**
     * 约分，负号放在分子上；零为 0/1。分母不为零（调用方保证）
     */
    public Fraction(BigInteger numerator, BigInteger denominator) {
        BigInteger[] simplified = EnhancedFractionConverter.cancellingByGcd(numerator, denominator);
        this.numerator = simplified[0];
        this.denominator = simplified[1];
    }

    public BigInteger getNumerator() {
        return numerator;
    }

    public BigInteger getDenominator() {
        return denominator;
    }

    /**
     * 分数相乘
     */
    public Fraction multiply(Fraction other) {
        return new Fraction(numerator.multiply(other.numerator), denominator.multiply(other.denominator));
    }

    /**
     * 数量乘以比例：qty * 分子 / 分母，例如 30 * 1/2 = 15
     */
    public BigDecimal multiply(BigDecimal qty, int scale, RoundingMode roundingMode) {
        return qty.multiply(new BigDecimal(numerator)).divide(new BigDecimal(denominator), scale, roundingMode);
    }

    /**
     * 数量除以比例：qty * 分母 / 分子，例如 15 / (1/2) = 30；比例为零时抛出 ArithmeticException
     */
    public BigDecimal dividedBy(BigDecimal qty, int scale, RoundingMode roundingMode) {
        return qty.multiply(new BigDecimal(denominator)).divide(new BigDecimal(numerator), scale, roundingMode);
    }

    /**
     * 转为小数
     */
    public BigDecimal toDecimal(int scale, RoundingMode roundingMode) {
        return new BigDecimal(numerator).divide(new BigDecimal(denominator), scale, roundingMode);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Fraction)) {
            return false;
        }
        Fraction other = (Fraction) obj;
        return numerator.equals(other.numerator) && denominator.equals(other.denominator);
    }

    @Override
    public int hashCode() {
        return 31 * numerator.hashCode() + denominator.hashCode();
    }

    @Override
    public String toString() {
        return numerator + "/" + denominator;
    }
}
