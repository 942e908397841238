package kd.mmc.mps.mservice.capability;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.exception.KDBizException;

/**
 * The period rules of the capacity assessment: weeks cut by Thursday, week and month labels, overlap of ranges.
 * 2024 starts on a Monday, so its week numbers are the same under every locale's first-week rule.
 */
class DateUtilsTest {

    private static Date date(int y, int m, int d) {
        return Date.from(LocalDate.of(y, m, d).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static LocalDate local(long millis) {
        return new Date(millis).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    @Test
    void weeksAreTheMondayToSundayWeeksOfEachThursdayClippedToTheRange() {
        // Wednesday 3 January to Wednesday 17 January: the Thursdays 4 and 11 January; the 17th's Thursday is outside.
        List<String> weeks = DateUtils.getThursdayWeeksBetween(LocalDate.of(2024, 1, 3), LocalDate.of(2024, 1, 17))
            .stream().map(WeekInfo::toString).collect(Collectors.toList());
        assertEquals(Arrays.asList("Year: 2024, Week: 01, Start: 2024-01-03, End: 2024-01-07, Days: 5",
            "Year: 2024, Week: 02, Start: 2024-01-08, End: 2024-01-14, Days: 7"), weeks);

        // A range ending before its first Thursday has no week.
        assertTrue(DateUtils.getThursdayWeeksBetween(LocalDate.of(2024, 1, 5), LocalDate.of(2024, 1, 10)).isEmpty());
    }

    @Test
    void labelsOfMonthsAndWeeks() {
        // Last day of a 1-based month, leap February and December included.
        assertEquals(LocalDate.of(2024, 2, 29), local(DateUtils.getLastDayByMonth(2024, 2)));
        assertEquals(LocalDate.of(2024, 12, 31), local(DateUtils.getLastDayByMonth(2024, 12)));
        assertEquals(LocalDate.of(2024, 1, 14), local(DateUtils.getLastDayByWeek(2024, 2)));
        long wed = date(2024, 1, 10).getTime();
        assertEquals(2, DateUtils.getWeek(wed));
        assertEquals(1, DateUtils.getMonth(wed));
        assertEquals(2024, DateUtils.getYear(wed));
        // Week 5 (29 January to 4 February) belongs to February, whose Thursday it holds; the month is 0-based.
        assertArrayEquals(new int[] {2024, 1, 5}, DateUtils.getWeekLabel(2024, 5));
        // Day bounds: midnight and the last millisecond.
        Date noon = Date.from(LocalDateTime.of(2024, 1, 10, 12, 30).atZone(ZoneId.systemDefault()).toInstant());
        assertEquals(wed, DateUtils.atStartOfDay(noon).getTime());
        assertEquals(date(2024, 1, 11).getTime() - 1, DateUtils.atEndOfDay(noon).getTime());
    }

    @Test
    void rangesThatTouchOverlapAndNullDatesAreRefused() {
        Tuple<Date, Date> jan1to5 = new Tuple<>(date(2024, 1, 1), date(2024, 1, 5));
        Tuple<Date, Date> jan5to9 = new Tuple<>(date(2024, 1, 5), date(2024, 1, 9));
        Tuple<Date, Date> jan6to9 = new Tuple<>(date(2024, 1, 6), date(2024, 1, 9));
        assertTrue(DateUtils.isOverlap(Arrays.asList(jan1to5, jan5to9)));
        assertFalse(DateUtils.isOverlap(Arrays.asList(jan1to5, jan6to9)));
        assertFalse(DateUtils.isOverlap(Collections.singletonList(jan1to5)));
        assertEquals(date(2024, 1, 6), DateUtils.maxDate(date(2024, 1, 5), date(2024, 1, 6)));
        assertThrows(KDBizException.class,
            () -> DateUtils.isOverlap(Arrays.asList(jan1to5, new Tuple<Date, Date>(null, date(2024, 1, 9)))));
    }
}
