/*
 * Runs the upgrade job the way the start does. A small JSON data set is written to a temp file and
 * loaded through DataLoader, and the job registered as "upgrade" in Main.JOBS is run with no
 * arguments. The test then reads the per-hook UpgradeResult map the job returns and the use-range
 * rows left in t_bd_ctrlorguserange.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * The upgrade hooks, run as the start runs them after the upgrade's SQL step.
 */
class UpgradeJobTest {

    @Test
    void hooksPresetTheUseRangeAndTheThreeCallHookReturnsItsLastResult(@TempDir Path dir) throws Exception {
        // every record but mrp_algoregister's, so the three-call hook's first call fails
        Path data = dir.resolve("upgrade.json");
        Files.write(data, ("{\"mps_orderstatuscfg\": [{\"id\": 2376104051919040512}],"
                + "\"mps_scenecustomcfg\": [{\"id\": 2363189796597302272}],"
                + "\"mrp_calplanconfig\": [{\"id\": 2355243459767535616}],"
                + "\"mrp_businessplan\": [{\"id\": 2355243106321836032}]}").getBytes(StandardCharsets.UTF_8));
        DataLoader.load(data.toString());

        @SuppressWarnings("unchecked")
        Map<String, UpgradeResult> results = (Map<String, UpgradeResult>) Main.JOBS.get("upgrade").run(new String[0]);

        // Results are keyed by the hook's simple class name. A missing key gives null, so
        // isSuccess throws instead of the assertion failing.
        assertTrue(results.get("MpsOrderStatusCfgUpgradeServiceImpl").isSuccess());
        assertTrue(results.get("MpsSceneCustomCfgUpgradeServiceImpl").isSuccess());
        assertTrue(results.get("MrpBusinessPlanOrderPoolUpgradeServiceImpl").isSuccess());
        // Ordering by fentity fixes the list order, so mrp_businessplan comes before
        // mrp_calplanconfig whatever order the hooks inserted them in.
        List<String> ranges = DB.query(DBRoute.of("sys"), "select fentity, fuseorgid from t_bd_ctrlorguserange order by fentity", null, rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(rs.getString(1) + "@" + rs.getLong(2));
            }
            return rows;
        });
        // One row per entity, all on org 100000, so no entity got a second use-range row.
        assertEquals(Arrays.asList("mps_orderstatuscfg@100000", "mps_scenecustomcfg@100000", "mrp_businessplan@100000",
                "mrp_calplanconfig@100000"), ranges);
    }
}
