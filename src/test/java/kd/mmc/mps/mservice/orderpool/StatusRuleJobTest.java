package kd.mmc.mps.mservice.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataLoader;
import kd.bos.bec.model.EntityEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Status rules on two pool orders of one source bill: order 1 (qty 8, due 12-25, close status A)
 * and order 2 (qty 10, due 12-20, no close status). The status configuration is stored as seq 3
 * SHIPPED (out >= qty), 2 STARTED (started > 0), 1 CONFIRMED (orderno filled), 0 CLOSED (close
 * status B); ids are offset by B.
 */
class StatusRuleJobTest {

    private static final long B = 910000L;

    @BeforeEach
    void load() throws Exception {
        DataLoader.load("src/test/resources/orderpool/statusrule.json");
        RequestContext.get().setOrgId(B + 100001);
    }

    /** Runs the rule over the source bills as other applications call it. */
    private static void rule(long ruleId, long... srcBillIds) {
        List<Long> ids = new ArrayList<>();
        for (long id : srcBillIds) {
            ids.add(B + id);
        }
        DispatchServiceHelper.invokeBizService("mmc", "mps", "IStatusRuleExecuteService", "executeStatusRule", B + ruleId, ids);
    }

    /** The platform's event for an operation on production order 4001. */
    private static void event(String operation) {
        new BillIntegration().handleEvent(new EntityEvent(1L, "pom_mftorder", operation,
                Collections.singletonList(String.valueOf(B + 4001))));
    }

    /** "order 1" -> "STATUS:value" of the field, for the two orders. */
    private static Map<String, String> orders(String field) {
        Map<String, String> out = new TreeMap<>();
        for (DynamicObject o : BusinessDataServiceHelper.load("mps_orderpoolmodel", "id,orderstatus," + field,
                new QFilter[] {new QFilter("srcbillid", "=", B + 3001)})) {
            Object v = o.get(field);
            String text = v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString()
                    : v instanceof Date ? new SimpleDateFormat("MM-dd").format((Date) v) : String.valueOf(v);
            out.put("order " + (o.getLong("id") - B - 7000), o.getDynamicObject("orderstatus").getString("number") + ":" + text);
        }
        return out;
    }

    private static Map<String, String> expect(String order1, String order2) {
        Map<String, String> out = new TreeMap<>();
        out.put("order 1", order1);
        out.put("order 2", order2);
        return out;
    }

    private static long logRows() {
        return DB.query(DBRoute.of("scm"), "select count(*) from t_mps_srulelogentry", null, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    @Test
    void startedSpreadsEarliestFirstCappedAtOrderQtyAndUnstartedTakesItBackEachRunLogged() throws Exception {
        long before = logRows();

        rule(801, 4001);
        // 12 started: order 2 (due first) is capped at 10, order 1 takes the other 2
        assertEquals(expect("STARTED:2", "STARTED:10"), orders("orderstartqty"));

        rule(802, 4001);
        assertEquals(expect("CONFIRMED:0", "CONFIRMED:0"), orders("orderstartqty"));

        // no source bill ids: returns at once, no log row
        rule(801);
        assertEquals(2, logRows() - before);
    }

    @Test
    void billEventRunsOnlyRulesWhoseOperationListHoldsTheOperation() throws Exception {
        long before = logRows();

        // "tart" is inside "start,restart" and "unstart" but equals none of their codes
        event("tart");
        assertEquals(expect("CONFIRMED:0", "CONFIRMED:0"), orders("orderstartqty"));
        assertEquals(0, logRows() - before);

        event("start");
        assertEquals(expect("STARTED:2", "STARTED:10"), orders("orderstartqty"));
        assertEquals(1, logRows() - before);
    }

    @Test
    void shippedSpreadsTheSameWayAndTheHighestMatchingStatusSeqWins() throws Exception {
        rule(803, 5001);

        // 15 shipped: order 2 is full (CONFIRMED and SHIPPED match, seq 3 wins), order 1 is partly shipped
        assertEquals(expect("CONFIRMED:5", "SHIPPED:10"), orders("orderoutqty"));
        assertEquals(expect("CONFIRMED:12-18", "SHIPPED:12-18"), orders("actshipdate"));
    }

    @Test
    void shippedOnABillWithoutMatchingRowsTouchesNoOrder() throws Exception {
        long before = logRows();

        // no shipped row of bill 5999 matches: no order is loaded or saved, no log row
        rule(803, 5999);
        assertEquals(0, logRows() - before);
    }

    @Test
    void defaultRuleCopiesTheSourceFieldThenRunsTheUpdateActionByItsCondition() throws Exception {
        // neither order is closed; order 2's empty close status sets no status either
        rule(804, 4001);

        assertEquals(expect("CONFIRMED:12-22", "CONFIRMED:12-22"), orders("planfinishdate"));
        // planfinishdate > deliverydate holds for order 2 only
        assertEquals(expect("CONFIRMED:", "CONFIRMED:计划完工晚于交期"), orders("orderabnormalinfo"));
    }

    @Test
    void defaultRuleMatchesADateFieldOnTheDay() throws Exception {
        // MO 4002 finishes on 12-20, the due date of order 2 only
        rule(805, 4002);

        assertEquals(expect("CONFIRMED:null", "CONFIRMED:12-20"), orders("planfinishdate"));
    }
}
