/*
 * Compares two decimals after rounding both to the given scale, and treats them as equal when they
 * differ by at most one unit in the last place.
 */
package kd.mmc.mps.mservice.planengine.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * BigDecimal工具类
 */
public class DecimalUtil {

	/**
	 * 判断bd1和bd2在指定精度下是否近似相等
	 * @param bd1
	 * @param bd2
	 * @param precision
	 * @param roundingMode
	 * @return
	 */
    public static boolean areAlmostEqual(BigDecimal bd1, BigDecimal bd2, int precision, RoundingMode roundingMode) {
        // 设置允许的误差范围，这里我们根据精度来设置
        BigDecimal tolerance = BigDecimal.ONE.scaleByPowerOfTen(-precision);
        // Example with precision 2 and HALF_UP: 1.004 and 1.013 round to 1.00 and 1.01, a
        // difference of 0.01, so they count as equal.
        bd1 = bd1.setScale(precision, roundingMode);
        bd2 = bd2.setScale(precision, roundingMode);
        // 直接取两个数的差的绝对值
        BigDecimal difference = bd1.subtract(bd2).abs();
        // 比较差值与允许的误差范围
        return difference.compareTo(tolerance) <= 0;
    }
}
