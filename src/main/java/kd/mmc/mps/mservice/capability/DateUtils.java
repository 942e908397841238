/*
 * Converts between epoch milliseconds, Date and LocalDate values and calendar labels (year, month,
 * week), and tests lists of date ranges for overlap. Every conversion uses the JVM default time
 * zone, and week logic treats Monday as the first day. The Calendar-based helpers start from
 * Calendar.getInstance(), so they keep the current time of day and take the default locale's rule
 * for how many days the first week of a year needs. compareDate is the one comparator behind
 * maxDate, minDate and both isOverlap methods, so a null date anywhere in those paths raises
 * KDBizException. getThursdayWeeksBetween produces the WeekInfo rows.
 */
package kd.mmc.mps.mservice.capability;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DateUtils {

    /**
     * Only compareDate writes to this logger, just before it rethrows its null-date exception.
     */
    private static final Log logger = LogFactory.getLog(DateUtils.class);
    
    /**
     * Milliseconds in 24 hours (24 × 60 × 60 × 1000); getLastDayByMonth subtracts it to step back
     * one day. The field is public, static and not final, so an assignment anywhere changes that
     * result.
     */
    public static Long ONE_DAY_MILLISECONDS = 86400000l;

    /**
     *
     * 功能描述:日期时间戳得到年份
     * 
     * @param 日期时间戳
     * @return 年份
     */
    public static int getYear(Long date) {
        // The year is that of the local date in the default zone. In UTC+8, an instant at 00:30 on
        // 1 January gives the new year even though it is still 31 December in UTC.
        LocalDate localDate = Instant.ofEpochMilli(date).atZone(ZoneId.systemDefault()).toLocalDate();
        return localDate.getYear();
    }

    /**
     *
     * 功能描述: 根据年和周号获取最后一天
     * 
     * @param 年
     * @param 周号
     * @return 最后一天
     */
    public static Long getLastDayByWeek(int year, int week) {
        // Setting DAY_OF_WEEK to SUNDAY under a Monday first day moves to the last day of that
        // week. Hours, minutes and milliseconds stay at the current time of day.
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.WEEK_OF_YEAR, week);
        cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        return cal.getTimeInMillis();
    }

    /**
     *
     * 功能描述:根据年份和月份获取最后一天
     * 
     * @param 年份
     * @param 月份
     * @return 最后一天
     */
    public static  Long getLastDayByMonth(int year,int month){
        // month goes in as Calendar.MONTH, which counts January as 0, so a 1-based month selects
        // the following month, and day 1 of that month minus one day is the last day of the
        // requested month. Example: 2024, 2 → 1 March 2024 → minus 86400000 ms → 29 February 2024.
        // Month 12 is rolled by the lenient Calendar into January of the next year, so 2024, 12
        // gives 31 December 2024. The time of day stays current.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR,year);
        cal.set(Calendar.MONTH,month);
        cal.set(Calendar.DAY_OF_MONTH,1);
        return cal.getTimeInMillis()-ONE_DAY_MILLISECONDS;
    }

    /**
     * 
     * 功能描述:得到指定日期的周数,第一天为星期一
     * 
     * @param date 日期
     * @return 周数
     */
    public static  int getWeek(Long date){
        // Week numbers follow a Monday first day, and the minimal days of week 1 come from the
        // default locale, so the first and last weeks of a year depend on that locale.
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTimeInMillis(date);
        return calendar.get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * 
     * 功能描述:得到指定日期的周所在年份,第一天为星期一
     * 
     * @param date 日期
     * @return 年份
     */
    public static int getWeekYear(Long date){
        // Same week definition as getWeek, so the two always agree: 2020-12-30 is week 1 of 2021.
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTimeInMillis(date);
        return calendar.getWeekYear();
    }

    /**
     * 
     * 功能描述:得到指定日期的月份
     * 
     * @param date 日期
     * @return 月数
     */
    public static int getMonth(Long date) {
        // Returns 1–12 with January = 1, unlike getWeekLabel, whose month is Calendar's 0-based
        // value.
        LocalDate localDate = Instant.ofEpochMilli(date).atZone(ZoneId.systemDefault()).toLocalDate();
        return localDate.getMonth().getValue();
    }

    /**
     *
     * 功能描述:根据年和周号获取周所在的年，月，周
     * 
     * @param 年
     * @param 周号
     * @return 周所在的年，月，周
     */
    public static int[] getWeekLabel(int year, int week){
        // The label is taken from the Thursday of the Monday-first week, so a week spanning two
        // months or two years gets the month and year that hold its Thursday. The month returned
        // is Calendar.MONTH (January = 0). Year and week are read back after the calendar
        // normalises, so they can differ from the inputs when that Thursday lies in the
        // neighbouring year.
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.WEEK_OF_YEAR, week);
        cal.set(Calendar.DAY_OF_WEEK,Calendar.THURSDAY);
        year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        week = cal.get(Calendar.WEEK_OF_YEAR);
        return new int[]{year,month,week};
    }
    /**
     * 判断是否重叠
     *
     * @param dateRangeList
     * @return
     */
    public static boolean isOverlap(List<Tuple<Date, Date>> dateRangeList) {
        // A null list or a list of fewer than two ranges has no pair to overlap, so the result is
        // false.
        if (dateRangeList == null || dateRangeList.size() < 2) {
            return false;
        }
        boolean isOverlap = false;
        // Each pair (i, j) with i < j is compared once, O(n²). The flag and the two breaks stop at
        // the first overlapping pair.
        for (int i = 0; i < dateRangeList.size(); i++) {
            for (int j = i + 1; j < dateRangeList.size(); j++) {
                Tuple<Date, Date> range1 = dateRangeList.get(i);
                Tuple<Date, Date> range2 = dateRangeList.get(j);
                if (isOverlap(range1, range2)) {
                    isOverlap = true;
                    break;
                }
            }
            if (isOverlap) {
                break;
            }
        }
        return isOverlap;
    }

    /**
     * 判断两个日期范围是否重叠
     *
     * @param dateRange1
     * @param dateRange2
     * @return
     */
    private static boolean isOverlap(Tuple<Date, Date> dateRange1, Tuple<Date, Date> dateRange2) {
        // Both ends of each range are inclusive. A null start or end makes compareDate throw
        // KDBizException.
        Date startDate1 = dateRange1.item1;
        Date endDate1 = dateRange1.item2;
        Date startDate2 = dateRange2.item1;
        Date endDate2 = dateRange2.item2;
        // Identical ranges return true before the general test runs.
        if (DateUtils.compareDate(startDate1, startDate2) == 0 && DateUtils.compareDate(endDate1, endDate2) == 0) {
            return true;
        }
        Date maxStartDate = maxDate(startDate1, startDate2);
        Date minEndDate = minDate(endDate1, endDate2);
        // Ranges overlap when the latest start is not after the earliest end. For [1 Jan, 5 Jan]
        // and [5 Jan, 9 Jan], the max start is 5 Jan and the min end is 5 Jan, the comparison
        // gives 0, and the ranges count as overlapping even though they only touch.
        return compareDate(maxStartDate, minEndDate) <= 0;
    }

    /**
     * 比较date1和date2较大的日期
     *
     * @param dates
     * @return
     */
    public static Date maxDate(Date... dates) {
        // Returns null when no dates are given. With two or more dates, any null makes compareDate
        // throw KDBizException.
        Optional<Date> optional = Stream.of(dates).max(DateUtils::compareDate);
        return optional.orElse(null);
    }

    /**
     * 比较date1和date2较小的日期
     *
     * @param dates
     * @return
     */
    public static Date minDate(Date... dates) {
        // Mirrors maxDate: null for no dates, KDBizException from compareDate when a null is
        // compared.
        Optional<Date> optional = Stream.of(dates).min(DateUtils::compareDate);
        return optional.orElse(null);
    }

    /**
     * 比较两个日期大小，大于0：date1 > date2，等于0：date1 = date2，小于0：date1 < date2
     *
     * @param date1
     * @param date2
     * @return
     */
    public static int compareDate(final Date date1, final Date date2) {
        // A null on either side is logged with both values and raised as a localized
        // KDBizException instead of being ordered.
        if (date1 == null || date2 == null) {
            KDBizException exception = new KDBizException(ResManager.loadKDString("比较的日期为空，请查看日期分析。", "DateUtils_0", "mmc-mps-mservice"));
            logger.error(String.format("日期比较错误：date1:[%s], date2:[%s]", date1, date2), exception);
            throw exception;
        }
        long t1 = date1.getTime();
        long t2 = date2.getTime();
        // Compares at millisecond precision. Long.compare returns only -1, 0 or 1.
        return Long.compare(t1, t2);
    }

    /**
     * 获取两个日期之间所有周四所在周的周信息
     *
     * @param startDate
     * @param endDate
     * @return
     */
    public static List<WeekInfo> getThursdayWeeksBetween(LocalDate startDate, LocalDate endDate) {
        // Adds one entry per Thursday in [startDate, endDate]; its week runs Monday to Sunday,
        // clipped to the range. Example: 2024-01-01 (Monday) to 2024-01-10 gives a single entry,
        // 2024-01-01..2024-01-07 with 7 days. 8–10 January are not reported, because their
        // Thursday (the 11th) falls after endDate.
        List<WeekInfo> weeks = new ArrayList<>(8);

        // 获取开始日期和结束日期之间的所有周四
        LocalDate firstThursday = startDate.with(TemporalAdjusters.nextOrSame(DayOfWeek.THURSDAY));
        // endDate itself is included. If endDate is before the first Thursday, or before
        // startDate, the list is empty.
        for (LocalDate thursday = firstThursday; !thursday.isAfter(endDate); thursday = thursday.plusWeeks(1)) {
            // 计算包含该周四的周的开始和结束日期
            LocalDate weekStart = thursday.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)); // 周一
            LocalDate weekEnd = thursday.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY)); // 周日

            // 调整周的开始和结束日期以符合限制
            if (weekStart.isBefore(startDate)) {
                weekStart = startDate;
            }
            if (weekEnd.isAfter(endDate)) {
                weekEnd = endDate;
            }

            // 计算周期内的实际天数
            int daysInWeek = (int) (weekEnd.toEpochDay() - weekStart.toEpochDay()) + 1;

            // 使用星期数字段获取周数和年份
            int year = thursday.get(WeekFields.of(Locale.getDefault()).weekBasedYear());
            // The week number and year both follow the default locale's WeekFields, so year is
            // the Thursday's week-based year, not its calendar year.
            int weekNumber = thursday.get(WeekFields.of(Locale.getDefault()).weekOfWeekBasedYear());
            // 将周信息添加到列表中
            weeks.add(new WeekInfo(year, weekNumber, weekStart, weekEnd, daysInWeek));
        }
        return weeks;
    }

    /**
     * 获取给定日期当天的开始时间（00:00:00）
     *
     * @param date
     * @return
     */
    public static Date atStartOfDay(Date date) {
        // Truncates to local midnight in the default zone. On a day whose midnight is skipped by a
        // zone change, java.time picks the earliest valid time that day.
        return Date.from(date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * 获取给定日期当天的结束时间（23:59:59.999999999）
     *
     * @param date
     * @return
     */
    public static Date atEndOfDay(Date date) {
        // LocalTime.MAX carries nanoseconds, but Date keeps only milliseconds, so the result is
        // 23:59:59.999 local time.
        return Date.from(date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().atTime(LocalTime.MAX).atZone(ZoneId.systemDefault()).toInstant());
    }

}
