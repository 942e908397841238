package host;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The MPS plan calculation as the start runs it: the planning runtime's startCalc on a run log.
 * Plan MPS-T1 (approved, yield on) over four materials: T-FGA (sales demand 100, production order 30,
 * on-hand 10 in a store and 10 in a balance without one, BOM 2 x T-C, lot for lot), T-FGB (demand 50,
 * then 20, fixed batch 40 split by 40), T-C (yield 80 %) and T-S (static safety stock 20). Plan MPS-T2
 * is the same but not approved.
 */
class MpsPlanJobTest {

    private static final long FGA = 7100011L, FGB = 7100012L, COMP = 7100013L, SAFE = 7100014L;

    @BeforeAll
    static void run() throws Exception {
        DataLoader.load("src/test/resources/planengine/mps-plan-job.json");
        Main.JOBS.get("mps-plan").run(new String[] {"T-RUN-1"});
    }

    private static DynamicObject log(String number) {
        DynamicObject row = QueryServiceHelper.queryOne("mps_plancaculate_log", "id",
            new QFilter[] {new QFilter("number", "=", number)});
        return BusinessDataServiceHelper.loadSingle(row.getLong("id"), "mps_plancaculate_log");
    }

    /** Order quantities of the run's plan orders by material, in order of their numbers. */
    private static Map<Long, List<Integer>> orders() {
        Map<Long, List<Integer>> out = new TreeMap<>();
        List<DynamicObject> pos = new ArrayList<>(QueryServiceHelper.query("mrp_planorder", "materiel,orderqty,billno",
            new QFilter[] {new QFilter("planoperatenum", "=", "T-RUN-1")}));
        pos.sort((a, b) -> a.getString("billno").compareTo(b.getString("billno")));
        for (DynamicObject po : pos) {
            out.computeIfAbsent(po.getLong("materiel"), k -> new ArrayList<>())
                .add(po.getBigDecimal("orderqty").intValueExact());
        }
        return out;
    }

    @Test
    void runEndsFinishedWithAStepLogPerStepAndTheProcessDetails() {
        DynamicObject log = log("T-RUN-1");
        assertEquals("A", log.getString("calculatestatus"));
        assertEquals(13, log.getDynamicObjectCollection("entryentity").size());
        for (DynamicObject step : log.getDynamicObjectCollection("entryentity")) {
            assertEquals("已完成", step.getString("entryresult"), step.getString("entrystepname"));
        }
        DynamicObject detail = BusinessDataServiceHelper.loadSingle(QueryServiceHelper.queryOne("mps_calcdetail", "id",
            new QFilter[] {new QFilter("caculatelog", "=", "T-RUN-1")}).getLong("id"), "mps_calcdetail");
        assertEquals(10, detail.getDynamicObjectCollection("entryentity").size());
        assertTrue(detail.getDynamicObjectCollection("entryentity").stream()
            .anyMatch(e -> "OH_Test store_Bin 1".equals(e.getString("supplydetail"))), "on-hand detail");
    }

    @Test
    void plansOrdersForTheNetDemandByTheMaterialsRules() {
        Map<Long, List<Integer>> orders = orders();
        assertAll(
            // 100 demanded, 30 supplied by the production order, 20 on hand.
            () -> assertEquals(Arrays.asList(50), orders.get(FGA), "net demand against supply and stock"),
            // 50 demanded, fixed batch 40 split by 40: two orders of 40; their surplus 30 covers the later 20.
            () -> assertEquals(Arrays.asList(40, 40), orders.get(FGB), "fixed batch"),
            // Dependent demand 2 x 50 = 100, at 80 % yield 125.
            () -> assertEquals(Arrays.asList(125), orders.get(COMP), "component at its yield"),
            () -> assertEquals(Arrays.asList(20), orders.get(SAFE), "safety stock"));
    }

    /**
     * Fast supply search on, with no search material id to trace (mps-plan-fast-match.json, added to the database:
     * plan MPS-T3, run T-RUN-3). Material T-H is demanded in plant 7100752038 (100, production order 30) and plant
     * 7171031742 (50, production order 20). The two org ids have equal String hash codes, so the demands' match keys
     * do too; each must still net only the production order of its own plant.
     */
    @Test
    void fastSupplySearchMatchesEachDemandByItsOwnKeyWhenKeysShareAHash() throws Exception {
        DataLoader.load("src/test/resources/planengine/mps-plan-fast-match.json");
        Main.JOBS.get("mps-plan").run(new String[] {"T-RUN-3"});

        assertEquals("7100752038".hashCode(), "7171031742".hashCode());
        Map<Long, Integer> byOrg = new TreeMap<>();
        for (DynamicObject po : QueryServiceHelper.query("mrp_planorder", "org,orderqty",
            new QFilter[] {new QFilter("planoperatenum", "=", "T-RUN-3"), new QFilter("materiel", "=", 7100015L)})) {
            byOrg.put(po.getLong("org"), po.getBigDecimal("orderqty").intValueExact());
        }
        Map<Long, Integer> expected = new TreeMap<>();
        expected.put(7100752038L, 70);
        expected.put(7171031742L, 30);
        assertEquals(expected, byOrg, "plan order quantity by plant");
    }

    @Test
    void unapprovedPlanEndsWithTheCodesMessage() throws Exception {
        Main.JOBS.get("mps-plan").run(new String[] {"T-RUN-2"});

        DynamicObject log = log("T-RUN-2");
        assertEquals("B", log.getString("calculatestatus"));
        String message = log.getDynamicObjectCollection("entryentity").get(0).getString("entrydetailmsg_tag");
        assertTrue(message.contains("编码“MPS-T2”计划方案未审核。"), message);
    }
}
