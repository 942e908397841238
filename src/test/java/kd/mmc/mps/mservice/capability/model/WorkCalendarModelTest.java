package kd.mmc.mps.mservice.capability.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.DataLoader;

/**
 * The work calendar the capacity buckets count their days with. Calendar 1 covers Monday 3 to Sunday
 * 9 June 2030 (no daylight-saving change near): Wednesday is a half working day, Thursday a holiday,
 * the weekend rests. Days are given as offsets from that Monday.
 */
class WorkCalendarModelTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void load() throws Exception {
        String week = "{\"id\": 1, \"issatrest\": true, \"issunrest\": true, \"dateentry\": ["
            + "{\"workdate\": \"2030-06-03\", \"datetype\": 1}, {\"workdate\": \"2030-06-04\", \"datetype\": 1},"
            + "{\"workdate\": \"2030-06-05\", \"datetype\": 2}, {\"workdate\": \"2030-06-06\", \"datetype\": 3},"
            + "{\"workdate\": \"2030-06-07\", \"datetype\": 1}, {\"workdate\": \"2030-06-08\", \"datetype\": 4},"
            + "{\"workdate\": \"2030-06-09\", \"datetype\": 4}]}";
        String allRest = "{\"id\": 2, \"issatrest\": true, \"issunrest\": true, \"ismonrest\": true, \"istuerest\": true,"
            + " \"iswedrest\": true, \"isthurest\": true, \"isfrirest\": true, \"dateentry\": [{\"workdate\": \"2030-06-03\", \"datetype\": 1}]}";
        Path file = dir.resolve("calendar.json");
        Files.write(file, ("{\"mpdm_calendar\": [" + week + "," + allRest + "]}").getBytes(StandardCharsets.UTF_8));
        DataLoader.load(file.toString());
    }

    private static final LocalDate MONDAY = LocalDate.of(2030, 6, 3);

    private static Date at(int offset) {
        return Date.from(MONDAY.plusDays(offset).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static long offset(Calendar cal) {
        return cal.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay() - MONDAY.toEpochDay();
    }

    @Test
    void workDaySequenceCountsHalfDaysAsHalfAndCarriesOnOutsideTheEntries() {
        WorkCalendarModel cal = new WorkCalendarModel(1L);
        String[] expected = {"1", "2", "2.5", "2.5", "3.5", "3.5", "3.5"};
        for (int d = 0; d < 7; d++) {
            assertEquals(new BigDecimal(expected[d]), cal.getWorkDaySeq(at(d)), "Monday + " + d);
        }
        // Three days before the first entry: 3 + 1; two days after the last entry: its 3.5 plus the
        // working Monday and Tuesday.
        assertEquals(BigDecimal.valueOf(4), cal.getWorkDaySeq(at(-3)));
        assertEquals(new BigDecimal("5.5"), cal.getWorkDaySeq(at(8)));
    }

    @Test
    void workingDatesForwardBackwardAndNthAway() {
        WorkCalendarModel cal = new WorkCalendarModel(1L);
        // The holiday moves to Friday or back to the half day; a working day stays.
        assertEquals(4, offset(cal.getDate(at(3), false)));
        assertEquals(2, offset(cal.getDate(at(3), true)));
        assertEquals(1, offset(cal.getDate(at(1), false)));
        // Outside the entries the weekday flags decide: a working Monday stays, as inside them.
        assertEquals(7, offset(cal.getDate(at(7), false)));
        assertEquals(2, offset(cal.getDate(at(0), false, 2)));
        // Past the last working entry the count goes on by weekday: the next Monday, then Tuesday.
        assertEquals(8, offset(cal.getDate(at(4), false, 2)));
        assertEquals(0, offset(cal.getDate(at(4), true, 3)));
        assertEquals(0, offset(cal.getMinDate().getDate()));
        assertEquals(4, offset(cal.getMaxDate().getDate()));
    }

    @Test
    void restDaysEndDateAndACalendarWithoutWorkDays() {
        WorkCalendarModel cal = new WorkCalendarModel(1L);
        // Monday to next Monday: the holiday and the weekend; the half day works.
        assertEquals(3, cal.calcRestDays(at(0).getTime(), at(7).getTime()));
        // Beyond the entries the weekday flags count: one more weekend.
        assertEquals(2, cal.calcRestDays(at(7).getTime(), at(14).getTime()));
        cal.setEndDate(at(0), 2);
        assertEquals(at(2), cal.getEndDate());
        cal.setEndDate(at(0), 30);
        assertEquals(at(4), cal.getEndDate());

        RuntimeException e = assertThrows(RuntimeException.class, () -> new WorkCalendarModel(2L));
        assertEquals("NO_WORK_DAY_IN_CALENDAR", e.getMessage());
    }
}
