/*
 * Date functions for the planning engine. convertDate drops the time of day, so two dates compare
 * equal when they fall on the same day; it delegates to the capability DateUtils, in the JVM
 * default time zone.
 */
package kd.mmc.mps.common.util;

import java.util.Date;

public class DateUtils {

    private DateUtils() {
    }

    /**
     * 转为当天零点
     */
    public static Date convertDate(Date date) {
        return kd.mmc.mps.mservice.capability.DateUtils.atStartOfDay(date);
    }
}
