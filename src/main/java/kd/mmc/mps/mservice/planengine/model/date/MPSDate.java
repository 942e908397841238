/*
 * Represents one entry of an organization's planning calendar: its midnight date, its day type and
 * its position in the calendar's sorted entry list. Each entry is chained to the nearest workday
 * before and after it, which lets the calendar model step across rest days without searching.
 */
package kd.mmc.mps.mservice.planengine.model.date;

import java.util.Calendar;

import kd.mmc.mps.mservice.planengine.enums.select.WorkCalendarDayType;

/**
 * 计划日历日期对象
 *
 *
 */
public class MPSDate {
    private Calendar date;
    /**
     * Nearest workday strictly earlier than this entry, or null if the calendar has none. A
     * workday entry never points to itself.
     */
    private MPSDate previousWorkDay;
    private MPSDate nextWorkDay;
    private WorkCalendarDayType dayType;
    /**
     * Index of this entry in the calendar's sorted list. getPeriod returns it, and the calendar
     * uses it as the period number.
     */
    private int dateIdx;

    /**
     * 计划日历日期对象构造方法。
     *
     * @param date     日期
     * @param dateType 日期类型
     * @param dateIdx  idx
     */
    public MPSDate(Calendar date, WorkCalendarDayType dateType, int dateIdx) {
        this.date = date;
        this.dayType = dateType;
        this.dateIdx = dateIdx;
    }

    /**
     * 获取指定与指定日期（previousWorkDay）对象之前的最近的工作日
     *
     * @return 指定日期的前一个最近的工作日
     */
    public MPSDate getPreviousWorkDay() {
        return previousWorkDay;
    }

    /**
     * 设置指定日期（previousWorkDay）的前一个最近的工作日
     *
     * @param previousWorkDay the previous work day
     */
    public void setPreviousWorkDay(MPSDate previousWorkDay) {
        this.previousWorkDay = previousWorkDay;
    }

    /**
     * 获取指定日期（nextWorkDay）之后最近的工作日。
     *
     * @return 指定日期的下一个最近的工作日
     */
    public MPSDate getNextWorkDay() {
        return nextWorkDay;
    }

    /**
     * 设置指定日期（nextWorkDay）的下一个最近的工作日
     *
     * @param nextWorkDay the next work day
     */
    public void setNextWorkDay(MPSDate nextWorkDay) {
        this.nextWorkDay = nextWorkDay;
    }

    /**
     * 获取日期对象
     *
     * @return 日期对象
     */
    public Calendar getDate() {
        return date;
    }

    /**
     * 获取日期类型
     *
     * @return 日期类型
     */
    public WorkCalendarDayType getDayType() {
        return dayType;
    }

    /**
     * 获取日期的相对索引
     *
     * @return idx索引
     */
    public int getPeriod() {
        return dateIdx;
    }
}
