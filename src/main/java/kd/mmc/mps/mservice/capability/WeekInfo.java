/*
 * Immutable holder for one week's label and date span: the constructor sets every field and there
 * are no setters. DateUtils.getThursdayWeeksBetween builds one per Thursday, with the start and
 * end already clipped to the requested range.
 */
package kd.mmc.mps.mservice.capability;

import java.time.LocalDate;

/**
 * 用于保存周信息的类
 */
public class WeekInfo {
    private int year;
    private int weekNumber;
    private LocalDate weekStart;
    private LocalDate weekEnd;
    /**
     * Stored as given and not checked against weekStart and weekEnd. From getThursdayWeeksBetween
     * it is the inclusive day count, 1 to 7.
     */
    private int daysInWeek;

    public WeekInfo(int year, int weekNumber, LocalDate weekStart, LocalDate weekEnd, int daysInWeek) {
        this.year = year;
        this.weekNumber = weekNumber;
        this.weekStart = weekStart;
        this.weekEnd = weekEnd;
        this.daysInWeek = daysInWeek;
    }

    @Override
    public String toString() {
        // Pads the week number to two digits, for example "Week: 03".
        return String.format("Year: %d, Week: %02d, Start: %s, End: %s, Days: %d", year, weekNumber, weekStart, weekEnd,
                daysInWeek);
    }

    public int getYear() {
        return year;
    }

    public int getWeekNumber() {
        return weekNumber;
    }

    public LocalDate getWeekStart() {
        return weekStart;
    }

    public LocalDate getWeekEnd() {
        return weekEnd;
    }

    public int getDaysInWeek() {
        return daysInWeek;
    }
}
