/*
 * Builds a small data set as JSON, loads it once for the class, then runs the capacity job on two
 * run logs whose schemes differ only in assess type, and checks the run status and the detail rows
 * written. The records are linked by id: each run log names a scheme, the scheme's demand entry
 * names resource config 9, and that config names field transfer 7, which maps sales order fields
 * onto demand fields.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The capacity assessment run as the start runs it: the planning runtime's startCalc on a run log.
 * One work centre, 8 hours a working day at 10 pieces an hour (Mon-Fri), demands in March and April 2030.
 */
class CapacityJobTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void load() throws Exception {
        StringBuilder days = new StringBuilder();
        // One entry per day from March 1 through May 31, 2030; ISO day values 1 to 5 (Monday to
        // Friday) get date type 1, Saturday and Sunday get 4.
        for (LocalDate d = LocalDate.of(2030, 3, 1); d.isBefore(LocalDate.of(2030, 6, 1)); d = d.plusDays(1)) {
            days.append(days.length() > 0 ? "," : "").append(String.format("{\"workdate\": \"%s\", \"datetype\": %d}",
                d, d.getDayOfWeek().getValue() < 6 ? 1 : 4));
        }
        // Each pair is a sales order field and the demand field it fills; the stream below
        // prefixes the second with "entryentity.", so qty maps to entryentity.demandqty.
        String[][] map = {{"id", "billid"}, {"entryentity.seq", "billentryseq"}, {"billno", "billnumber"},
            {"entryentity.date", "billdate"}, {"org", "productionorgunit"}, {"entryentity.material", "material"},
            {"entryentity.qty", "demandqty"}};
        String rows = Arrays.stream(map).map(m -> String.format("{\"sourcefieldflag\": \"%s\", \"destfieldflag\": \"entryentity.%s\"}",
            m[0], m[1])).collect(Collectors.joining(","));
        // Filled twice, as id 11 with type M and id 12 with type X; the step list is JSON inside a
        // JSON string, hence the escaped quotes.
        String scheme = "{\"id\": %d, \"createorg\": 1, \"assesstype\": \"%s\", \"outlookrange\": 91, \"requireres\": 8,"
            + " \"cellsdata_tag\": \"[{\\\"stepclass\\\": \\\"kd.mmc.mps.mservice.capability.CapInitializeStep\\\"},"
            + " {\\\"stepclass\\\": \\\"kd.mmc.mps.mservice.capability.CalcCapabilityRequireStep\\\"},"
            + " {\\\"stepclass\\\": \\\"kd.mmc.mps.mservice.capability.GenCapabilityDetailRecordStep\\\"}]\","
            + " \"orgentry\": [{\"requireorg\": 1}], \"requireentry\": [{\"datsource\": 9, \"assessenabled\": true}]}";
        String data = "{\"bos_org\": [{\"id\": 1, \"name\": \"Plant\"}], \"bd_material\": [{\"id\": 2}],"
            + "\"mpdm_calendar\": [{\"id\": 3, \"issatrest\": true, \"issunrest\": true, \"dateentry\": [" + days + "]}],"
            + "\"mpdm_workcentre\": [{\"id\": 4, \"calendar\": 3}],"
            + "\"mps_wc_capability\": [{\"id\": 5, \"createorg\": 1, \"status\": \"C\", \"enable\": \"1\", \"workcenter\": 4,"
            + " \"entryentity\": [{\"begin\": \"2030-03-01\", \"end\": \"2030-05-31\", \"usablecap\": 8, \"maxcap\": 10}]}],"
            + "\"mps_uph_define\": [{\"id\": 6, \"createorg\": 1, \"status\": \"C\", \"enable\": \"1\", \"classify\": 2,"
            + " \"entryentity\": [{\"workcenter\": 4, \"uph\": 10, \"priority\": 1}]}],"
            + "\"bos_entityobject\": [{\"id\": \"sm_salorder\"}],"
            + "\"mrp_billfieldtransfer\": [{\"id\": 7, \"srcbill\": \"sm_salorder\", \"entryentity\": [" + rows + "]}],"
            + "\"mrp_resourceregister_cf\": [{\"id\": 8}], \"msplan_resource_dataconf\": [{\"id\": 9, \"cgnumber\": 8, \"billfieldtransfer\": 7}],"
            + "\"sm_salorder\": [{\"id\": 10, \"billno\": \"SO-1\", \"org\": 1, \"entryentity\": ["
            + " {\"material\": 2, \"qty\": 1000, \"date\": \"2030-03-15\"}, {\"material\": 2, \"qty\": 2000, \"date\": \"2030-04-10\"},"
            + " {\"material\": 2, \"qty\": null, \"date\": \"2030-04-12\"}]}],"
            + "\"mps_capability_assess\": [" + String.format(scheme, 11, "M") + "," + String.format(scheme, 12, "X") + "],"
            + "\"mps_capassess_log\": ["
            + " {\"id\": 13, \"number\": \"RUN-M\", \"plangram\": 11, \"plangramentity\": \"mps_capability_assess\", \"startdate\": \"2030-03-01\"},"
            + " {\"id\": 14, \"number\": \"RUN-X\", \"plangram\": 12, \"plangramentity\": \"mps_capability_assess\", \"startdate\": \"2030-03-01\"}]}";
        // The loader takes a path, so the data goes through a file in the class's temporary
        // directory.
        Path file = dir.resolve("capacity.json");
        Files.write(file, data.getBytes(StandardCharsets.UTF_8));
        DataLoader.load(file.toString());
    }

    /**
     * Sorted as text so the result does not depend on query order; "4 1760…" comes before "4 240…"
     * because '1' sorts before '2'. trim drops the trailing space left by an empty info column.
     */
    private static List<String> detailRows(long runLog) {
        return QueryServiceHelper.query("mps_capassess_detail", "entryentity.month month, entryentity.orderqty qty,"
            + " entryentity.planqty plan, entryentity.capbyhour hours, entryentity.availablehour free, entryentity.expinfo info",
            new QFilter[] {new QFilter("runlog", "=", runLog)}).stream()
            .map(r -> String.format("%s %s/%s %sh of %sh %s", r.getInt("month"), plain(r, "qty"), plain(r, "plan"),
                plain(r, "hours"), plain(r, "free"), r.getString("info")).trim())
            .sorted().collect(Collectors.toList());
    }

    private static String plain(DynamicObject row, String field) {
        // stripTrailingZeros alone could give 1E+3 for 1000, so toPlainString writes it out as
        // 1000; 100.00 becomes 100.
        return row.getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    @Test
    void monthlyRunAllocatesDemandAndShowsShortfallAndIdleCapacity() throws Exception {
        // At 10 pieces an hour, March's 1000 take 100 of 168 hours; April's 2000 fill all 1760
        // pieces, and the remaining 240 appear as a second row with no hours and the shortage
        // message.
        DynamicObject log = (DynamicObject) Main.JOBS.get("capacity").run(new String[] {"RUN-M"});

        assertEquals("A", log.getString("calculatestatus"));
        // March 21 days x 8 h = 168 h (1680 pieces), April 176 h (1760), May 184 h without demand.
        // The April demand without a quantity is skipped and does not stop the run.
        assertEquals(Arrays.asList(
            "3 1000/1000 100h of 168h",
            "4 1760/2000 176h of 176h",
            "4 240/2000 0h of 176h 无供应，有需求。",
            "5 0/0 0h of 184h 无需求，有供应。"), detailRows(13L));
    }

    @Test
    void unknownAssessTypeStopsTheRunWithTheStepsError() throws Exception {
        // Scheme 12 carries assess type X, which the run rejects.
        DynamicObject log = (DynamicObject) Main.JOBS.get("capacity").run(new String[] {"RUN-X"});

        assertEquals("B", log.getString("calculatestatus"));
        // The first step entry of log 14 holds the failed step's error text.
        DynamicObject first = QueryServiceHelper.query("mps_capassess_log", "entryentity.entrydetailmsg_tag msg",
            new QFilter[] {new QFilter("id", "=", 14L)}).get(0);
        assertTrue(first.getString("msg").startsWith("java.lang.RuntimeException: [X] unknown assess type."));
        // The failed run writes no detail rows.
        assertTrue(detailRows(14L).isEmpty());
    }
}
