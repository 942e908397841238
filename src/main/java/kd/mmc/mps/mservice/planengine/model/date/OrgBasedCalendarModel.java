/*
 * Loads one organization's planning calendar through a remote service and does workday arithmetic
 * on it. initData sorts the returned dates and stores each as an MPSDate in a list whose index is
 * its period. It maps each midnight Date to that index and chains every entry to its nearest
 * earlier and later workday. Queries inside the loaded range follow those chains. Dates outside
 * the range, and steps that run off either end, fall back to the weekly rest-day flags through
 * search. Every incoming date is first set to midnight so it matches the keys of periods.
 */
package kd.mmc.mps.mservice.planengine.model.date;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.BizLog;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mmc.mps.mservice.planengine.consts.Errors;
import kd.mmc.mps.mservice.planengine.enums.select.WorkCalendarDayType;
import kd.mmc.mps.mservice.planengine.exception.MPSBizException;
import kd.mmc.mps.mservice.planengine.model.MetaConsts;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;

/**
 * 基于组织的计划日历模型。
 *
 *
 */
public class OrgBasedCalendarModel {
    /**
     * The first and last entries whose day type is a workday or half workday. Both stay null when
     * no such entry was loaded.
     */
    private MPSDate maxDate = null;
    private MPSDate minDate = null;
    private String orgId = null;
    private List<MPSDate> dates;
    /**
     * Maps a midnight Date to its index in dates. getWorkDaySeq also stores extrapolated indexes
     * here for dates outside the loaded range.
     */
    private Map<Date, Integer> periods;

    /**
     * Weekly rest flags from the calendar header. They are used for dates without a loaded entry
     * and when stepping beyond either end of the loaded range.
     */
    private boolean isSatRest;
    private boolean isSunRest;
    private boolean isMonRest;
    private boolean isTueRest;
    private boolean isWenRest;
    private boolean isThuRest;
    private boolean isFriRest;

    private Date requireStartDate;
    private Date supplyStartDate;
    private Date endDate;

    /**
     * 基于组织的计划日历构造方法。
     *
     * @param orgId 日历组织ID
     */
    public OrgBasedCalendarModel(String orgId) {
        this.orgId = orgId;
        // Loading happens in the constructor, so creating a model always makes the remote call;
        // callers check isEmpty afterwards.
        initData();
    }

    /**
     * 获取需求开始时间
     *
     * @return 获取需求开始时间
     */
    public Date getRequireStartDate() {
        return this.requireStartDate;
    }

    /**
     * 设置需求开始时间
     *
     * @param planDate    the plan date
     * @param delayPeriod the delay period
     */
    public void setRequireStartDate(Date planDate, int delayPeriod) {
        this.requireStartDate = this.getStartDate(planDate, delayPeriod);
    }

    /**
     * 获取供应开始时间
     *
     * @return 供应开始时间
     */
    public Date getSupplyStartDate() {
        return this.supplyStartDate;
    }

    /**
     * 设置供应开始时间
     *
     * @param planDate    the plan date
     * @param delayPeriod the delay period
     */
    public void setSupplyStartDate(Date planDate, int delayPeriod) {
        this.supplyStartDate = this.getStartDate(planDate, delayPeriod);
    }

    /**
     * Example: a plan date on the 10th with delay 3 gives the 7th; if the first workday is the
     * 8th, the 8th is returned instead. A negative delay returns the first workday directly. An
     * unclamped result keeps the plan date's time of day.
     */
    private Date getStartDate(Date planDate, int delayPeriod) {
        if (delayPeriod < 0) {
            return this.minDate.getDate().getTime();
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(planDate);
            // Field 5 is Calendar.DATE, so this moves back delayPeriod calendar days, not
            // workdays.
            calendar.add(5, -delayPeriod);
//计算的开始时间早于minDate时用minDate, 否则取计算的开始时间
            return calendar.getTime().before(minDate.getDate().getTime()) ? minDate.getDate().getTime() : calendar.getTime();
        }
    }

    /**
     * 获取计划结束时间
     *
     * @return 计划结束时间
     */
    public Date getEndDate() {
        return this.endDate;
    }

    /**
     * 设置计划结束时间
     *
     * @param planDate  the plan date
     * @param planOutLook the plan out look
     */
    public void setEndDate(Date planDate, int planOutLook) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(planDate);
        // Adds planOutLook calendar days. Example: a plan date on the 1st with an outlook of 30
        // gives the 31st, unless the last workday is earlier, in which case the last workday is
        // used.
        calendar.add(5, planOutLook);
//计算当前结束时间比最大的maxDate大 用maxDate, 否则取结束时间
        this.endDate = calendar.getTime().after(this.maxDate.getDate().getTime()) ? maxDate.getDate().getTime() : calendar.getTime();
    }

    private void initData() {
        dates = new ArrayList(16);
        periods = new HashMap(16);

        //取第一个日历的日历数据
        JSONObject jsonObject = (JSONObject) DispatchServiceHelper.invokeBizService("bd", "mpdm", "ICalendarService",
                "getCalendarData", new Object[]{Long.valueOf(orgId),
                "A",
                "B", null, null, null});

        // On a null or unsuccessful result, dates stays empty and isEmpty reports it; only the
        // unsuccessful case is logged.
        if (jsonObject != null && jsonObject.getBoolean("issuccessful")) {

            // Only the first calendar in the returned data array is used.
            JSONObject defCal = jsonObject.getJSONArray("data").getJSONObject(0);

            // workdateentry maps a date string to a numeric day type. Each pair becomes a small
            // map so the list can be sorted by date.
            Map<String, Object> entryMap = defCal.getJSONObject("workdateentry").getInnerMap();
            List<Map<String, Object>> entrys = new ArrayList<>(entryMap.size());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Iterator<Map.Entry<String, Object>> it1 = entryMap.entrySet().iterator();
            while (it1.hasNext()) {
                Map.Entry<String, Object> entry = it1.next();

                Map<String, Object> value = new HashMap<>(2);
                value.put("workdate", MPSUtil.normalize(sdf, entry.getKey()));
                value.put("datetype", Integer.parseInt(entry.getValue().toString()));
                entrys.add(value);
            }

            // A missing flag counts as a working weekday.
            isSatRest = defCal.containsKey("issatrest") && defCal.getBoolean("issatrest");
            isSunRest = defCal.containsKey("issunrest") && defCal.getBoolean("issunrest");
            isMonRest = defCal.containsKey("ismonrest") && defCal.getBoolean("ismonrest");
            isTueRest = defCal.containsKey("istuerest") && defCal.getBoolean("istuerest");
            isWenRest = defCal.containsKey("iswedrest") && defCal.getBoolean("iswedrest");
            isThuRest = defCal.containsKey("isthurest") && defCal.getBoolean("isthurest");
            isFriRest = defCal.containsKey("isfrirest") && defCal.getBoolean("isfrirest");

            // Rejected here because search would otherwise loop forever looking for a working
            // weekday.
            if ((isSatRest && isSunRest && isMonRest && isTueRest && isWenRest && isThuRest && isFriRest)) {
                throw new MPSBizException(Errors.getNoWorkDayInCalendar());
            }

            //更新日历数据，日历排序
            Collections.sort(entrys, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                    return ((Date) o1.get("workdate")).compareTo((Date) o2.get("workdate"));
                }
            });

            MPSDate previousWork = null;
            int len = entrys.size();
            MPSDate date;
            for (int i = 0; i < len; i++) {
                Map<String, Object> entry = entrys.get(i);
                Calendar cal = Calendar.getInstance();
                cal.setTime((Date) entry.get("workdate"));

                nomalize(cal);

                WorkCalendarDayType dt = WorkCalendarDayType.valueOf(((Integer) entry.get("datetype")).intValue());
                date = new MPSDate(cal, dt, i);
                dates.add(date);
                periods.put(cal.getTime(), i);//时间和时间下标对应的关系映射
                // This is set before previousWork is updated, so a workday links to the previous
                // workday rather than to itself.
                date.setPreviousWorkDay(previousWork);
                // Rest days are stored and indexed, but they never become previousWork, minDate or
                // maxDate.
                if (!isWorkday(dt.getValue())) { // it is not workday
                    continue;
                }

                previousWork = date;
                // Example: entries 0 work, 1 rest, 2 rest, 3 work; at i = 3, entries 2, 1 and 0
                // get entry 3 as their next workday.
                setNextWork(dates, previousWork, i);

                if (minDate == null) {
                    minDate = date;
                }

                maxDate = date;
            }
        } else if (jsonObject != null) {
            BizLog.log("plancalendar empty: " + jsonObject.get("msg"));// 不抛出异常, 交给上层异常处理
        }
    }

    /**
     * Walks back from index len - 1 and stops at the first entry that already has a next workday.
     * Every entry before that one was linked by an earlier call, so each entry is linked only
     * once.
     */
    private void setNextWork(List<MPSDate> dates, MPSDate nextDate, int len) {
        for (int i = len - 1; i >= 0; i--) {
            MPSDate date = dates.get(i);
            if (date.getNextWorkDay() != null) {
                break;
            }

            date.setNextWorkDay(nextDate);
        }
    }

    /**
     * 获取计划日历最小日期
     *
     * @return 最小日期
     */
    public MPSDate getMinDate() {
        return this.minDate;
    }

    /**
     * 获取计划日历最大日期
     *
     * @return 最大日期
     */
    public MPSDate getMaxDate() {
        return this.maxDate;
    }

    /**
     * 是否为空 没有数据 true
     *
     * @return the boolean
     */
    public boolean isEmpty() {
        // True when the remote call failed or returned no entries. The query methods read
        // dates.get(0), so they must not be used on an empty model.
        return dates.isEmpty();
    }

    /**
     * 获取指定日期的天数
     *
     * @param date the date
     * @return the work day seq
     */
    public int getWorkDaySeq(Date date) {
        //将日期标准化
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        nomalize(cal);
        date = cal.getTime();

        Integer period = periods.get(date);
        // Example with 10 entries: a date 2 days before the first entry gives -(2 + 1) = -3, and a
        // date 2 days after the last entry gives (2 + 1) + 9 = 12.
        if (period == null) {
            // 不在维护的日期内, 按与日历首尾日期相差的天数推算
            if (date.compareTo(dates.get(0).getDate().getTime()) < 0) {
                period = (int) (((dates.get(0).getDate().getTimeInMillis() - cal.getTimeInMillis()) / MetaConsts.ONE_DAY) + 1);
                period = -period;
            } else {
                period = (int) ((cal.getTimeInMillis() - dates.get(dates.size() - 1).getDate().getTimeInMillis()) / MetaConsts.ONE_DAY + 1);
                period = period + (dates.size() - 1);
            }

            // The derived value is cached in periods, so later lookups of the same date return it
            // directly.
            periods.put(date, period);
            return period;
        }

        return period;
    }

    /**
     * 获取与输入日期最近的工作日，isBack 为 true 时向前查找，否则向后查找；
     * 超出日历范围时按每周休息日设置推算一天
     */
    public Calendar getDate(Date date, boolean isBack) {
//create calendar
        Calendar cal = Calendar.getInstance();
        // set calendar time as date
        cal.setTime(date);
// set calendar time to 00:00:00
        nomalize(cal);

        // try to get workday direct
        date = cal.getTime();

        // Outside the loaded entries the weekly flags decide. search starts one day on the other
        // side and moves at least one day, so a working weekday gives the input itself. Example:
        // going forward from a Saturday with Saturday and Sunday resting gives Monday.
        if (date.compareTo(dates.get(0).getDate().getTime()) < 0
                || date.compareTo(dates.get(dates.size() - 1).getDate().getTime()) > 0) {
//超出日历范围, 按每周休息日设置推算1个工作日
            cal.add(Calendar.DATE, isBack ? 1 : -1);
            search(isBack, cal, 1);
            return cal;
        }


        // Every date between the first and last entries must have an entry, because period1 is
        // unboxed for the list lookup.
        Integer period1 = periods.get(date);

        MPSDate day = dates.get(period1);
        // Unlike the stepping overload, this returns the starting entry itself when it is a
        // workday. From a rest day, the chain leads to the nearest workday in the chosen
        // direction.
        if (isBack) {
            while (day != null && !isWorkday(day.getDayType().getValue())) {
                day = day.getPreviousWorkDay();
            }
        } else {
            while (day != null && !isWorkday(day.getDayType().getValue())) {
                day = day.getNextWorkDay();
            }
        }

        //return work date or search directly
        return getWorkDate(cal, day, isBack, 1);
    }

    /**
     * A non-null day returns that entry's own Calendar object, not a copy, so callers must not
     * modify it. A null day means the chain ran off the loaded entries. The search then counts n
     * working weekdays beyond the first entry when going backward, or beyond the last entry when
     * going forward.
     */
    private Calendar getWorkDate(Calendar cal, MPSDate day, boolean isBack, int n) {
        if (day != null) {
            return day.getDate();
        }

        //从日历的首日或末日开始推算
        if (isBack) {
            MPSDate date = dates.get(0);
            cal = (Calendar) date.getDate().clone();
        } else {
            MPSDate date = dates.get(dates.size() - 1);
            cal = (Calendar) date.getDate().clone();
        }

        //推算日期
        search(isBack, cal, n);
        return cal;
    }

    /**
     * 获取与指定日期相隔 n 个工作日的日期
     *
     * @param date   起始日期
     * @param isBack 是否向前推算
     * @param n      工作日天数
     * @return 工作日
     */
    public Calendar getDate(Date date, boolean isBack, int n) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        nomalize(cal);
        date = cal.getTime();

        Date calStart = dates.get(0).getDate().getTime();
        Date calEnd = dates.get(dates.size() - 1).getDate().getTime();

        // Outside the range, the n steps are counted with the weekly flags, starting from the
        // input date.
        if (date.compareTo(calStart) < 0 || date.compareTo(calEnd) > 0) {
            search(isBack, cal, n);
            return cal;
        }
// 在日历范围内
        Integer period1 = periods.get(date);
// 在日历范围内
        MPSDate day = dates.get(period1);
        // Each link already skips rest days, so n steps move exactly n workdays. Example: n = 2
        // forward from a Monday workday, with every weekday working, ends on Wednesday. With n = 0
        // the starting entry is returned even if it is a rest day.
        if (day != null) {
            if (isBack) {
                while (n > 0 && day != null) {
                    day = day.getPreviousWorkDay();
                    n--;
                }
            } else {
                while (n > 0 && day != null) {
                    day = day.getNextWorkDay();
                    n--;
                }
            }

        }
//day==null 时这一步并未找到工作日，n 需要加回 1
        if (day == null) {
            // Example: n = 3 forward with one workday left; n is 2 after the first step and 1
            // after the failed step, and restoring it to 2 searches two working weekdays past the
            // last entry.
            n++;
        }
        return getWorkDate(cal, day, isBack, n);
    }

    /**
     * 工具方法：计算时间起止日期间的休息天数
     *
     * @param start 起始时间
     * @param end   终止时间
     */
    public int calcRestDays(Long start, Long end) {
        // Counts rest days in the half-open range from start to end after both are set to
        // midnight. Example: Monday to Thursday checks Monday, Tuesday and Wednesday. Dates with
        // an entry use that entry's day type; other dates use the weekly flags.
        int restCount = 0;
        Calendar cal = Calendar.getInstance();
        // 开始和结束时间置为当前时间的0点0分0秒
        cal.setTimeInMillis(start);
        nomalize(cal);
        start = cal.getTimeInMillis();
        cal.setTimeInMillis(end);
        nomalize(cal);
        end = cal.getTimeInMillis();

        // When start is not before end, for example the same day, the loop does not run and the
        // result is 0.
        for (; start < end; cal.add(Calendar.DATE, 1), start = cal.getTimeInMillis()) { // 最后一天不计算
            cal.setTimeInMillis(start);
            Integer idx = periods.get(cal.getTime());
            if (idx == null || idx < 0 || idx >= dates.size()) {
                // 不在日历维护的日期内, 按照每周休息日设置处理
                int dayInWeek = cal.get(Calendar.DAY_OF_WEEK);
                switch (dayInWeek) {
                    case Calendar.SUNDAY:
                        if (isSunRest) {
                            ++restCount;
                        }
                        break;
                    case Calendar.MONDAY:
                        if (isMonRest) {
                            ++restCount;
                        }
                        break;
                    case Calendar.TUESDAY:
                        if (isTueRest) {
                            ++restCount;
                        }
                        break;
                    case Calendar.WEDNESDAY:
                        if (isWenRest) {
                            ++restCount;
                        }
                        break;
                    case Calendar.THURSDAY:
                        if (isThuRest) {
                            ++restCount;
                        }
                        break;
                    case Calendar.FRIDAY:
                        if (isFriRest) {
                            ++restCount;
                        }
                        break;
                    case Calendar.SATURDAY:
                        if (isSatRest) {
                            ++restCount;
                        }
                        break;
                }

                continue;
            }

            MPSDate day = dates.get(idx);
            if (!isWorkday(day.getDayType().getValue())) { // it is not workday
                ++restCount;
            }
        }

        return restCount;
    }

    // isBack 为 true 时向前追溯 days 个工作日，false 时向后推算
    private void search(boolean isBack, Calendar cal, int days) {
        // Without this check the loop below would never finish, because no day could decrement
        // days.
        if (isMonRest && isTueRest && isWenRest && isThuRest && isFriRest && isSatRest && isSunRest) {
            throw new KDBizException(new ErrorCode("NO_WORK_DAYS",
                    ResManager.loadKDString("日历未设置工作日，计算超出计划时间失败。", "OrgBasedCalendarModel_0", "mmc-mps-mservice", new Object[0])), new Object[0]);
        }

        // The first move happens before any check, so the start day itself is never counted. A
        // rest weekday continues the loop without decrementing. Example: going back 1 from a
        // Monday with Saturday and Sunday resting gives the previous Friday.
        while (days > 0) {
            if (isBack) {
                cal.add(Calendar.DATE, -1);
            } else {
                cal.add(Calendar.DATE, 1);
            }

            int dayInWeek = cal.get(Calendar.DAY_OF_WEEK);
            switch (dayInWeek) {
                case Calendar.SUNDAY:
                    if (isSunRest) {
                        continue;
                    }
                    break;
                case Calendar.MONDAY:
                    if (isMonRest) {
                        continue;
                    }
                    break;
                case Calendar.TUESDAY:
                    if (isTueRest) {
                        continue;
                    }
                    break;
                case Calendar.WEDNESDAY:
                    if (isWenRest) {
                        continue;
                    }
                    break;
                case Calendar.THURSDAY:
                    if (isThuRest) {
                        continue;
                    }
                    break;
                case Calendar.FRIDAY:
                    if (isFriRest) {
                        continue;
                    }
                    break;
                case Calendar.SATURDAY:
                    if (isSatRest) {
                        continue;
                    }
                    break;
            }

            days--;
        }
    }

    /**
     * Half workdays are treated as workdays throughout the model.
     */
    private boolean isWorkday(int dateType) {
        return dateType == WorkCalendarDayType.WORKDAY.getValue()
                || dateType == WorkCalendarDayType.HALFWORKDAY.getValue();
    }

    // 标准化日历时间
    public static void nomalize(Calendar cal) {
        // Zeroing the time fields lets Dates match by equality, which the periods lookups depend
        // on. The Calendar is changed in place.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        // set minute in hour
        cal.set(Calendar.MINUTE, 0);
        // set second in minute
        cal.set(Calendar.SECOND, 0);
        // set millisecond in second
        cal.set(Calendar.MILLISECOND, 0);
    }
}
