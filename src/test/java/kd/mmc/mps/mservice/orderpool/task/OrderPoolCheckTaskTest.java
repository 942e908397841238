/*
 * Tests the order-check task end to end and its bizIds parser. A fixture is loaded, and the task
 * runs once with check type "1" and no bizIds, then with type "2" for one organisation. After each
 * run the test reads the result fields on two orders and counts their check-detail records. A
 * second test runs an organisation with no default run plan and expects a failed feedback. The
 * private parser is reached through reflection.
 */
package kd.mmc.mps.mservice.orderpool.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import host.DataLoader;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class OrderPoolCheckTaskTest {

    /** Runs the task as the scheduler would and returns its last custom feedback. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> run(String orgId, String checkType, String bizIds) {
        Map<String, Object> params = new HashMap<>();
        params.put("orgId", orgId);
        params.put("checkType", checkType);
        params.put("bizIds", bizIds);
        OrderPoolCheckTask task = new OrderPoolCheckTask();
        task.execute(RequestContext.get(), params);
        List<Map<String, Object>> feedbacks = task.getFeedbacks();
        // The result is the "customdata" map of the last feedback only. An empty feedback list
        // makes get(-1) throw IndexOutOfBoundsException.
        return (Map<String, Object>) feedbacks.get(feedbacks.size() - 1).get("customdata");
    }

    private static DynamicObject order(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "mps_orderpoolmodel");
    }

    /**
     * Counts the check-detail records that point at the order through srcid. The tests pair type
     * "1" with check type "1" and type "2" with check type "2".
     */
    private static int details(long orderId, String type) {
        return BusinessDataServiceHelper.load("mps_checkdetail", "id",
                new QFilter[] {new QFilter("srcid", "=", orderId), new QFilter("type", "=", type)}).length;
    }

    @Test
    void orderCheckAndDataCheckEndInSuccessWithResultsOnTheOrders() throws Exception {
        DataLoader.load("src/test/resources/orderpool/check-task.json");

        // Order 763001 should pass with "A". Order 763002 should get "B" and exactly one type-"1"
        // detail.
        Map<String, Object> first = run("193001", "1", null);
        assertEquals(Boolean.TRUE, first.get("success"));
        assertEquals("successNotice", first.get("msgType"));
        assertEquals("A", order(763001L).getString("ordercheckresult"));
        assertEquals("B", order(763002L).getString("ordercheckresult"));
        assertEquals(1, details(763002L, "1"));

        // The bizIds text uses the bracketed list form that parseBizIds accepts.
        Map<String, Object> second = run("193001", "2", "[193001]");
        assertEquals(Boolean.TRUE, second.get("success"));
        assertEquals("A", order(763001L).getString("productcheckresult"));
        assertEquals("B", order(763002L).getString("productcheckresult"));
        assertEquals("Lot given", order(763002L).getString("productabnormalinfo"));
        assertEquals(1, details(763002L, "2"));
        // The run plan's runstatus must still be null after both runs.
        assertTrue(BusinessDataServiceHelper.loadSingle(733001L, "mps_orderpoolrunplan").getString("runstatus") == null);
    }

    @Test
    void orgWithoutDefaultRunPlanEndsInNoPlanFeedback() {
        Map<String, Object> feedback = run("193999", "1", null);
        assertEquals(Boolean.FALSE, feedback.get("success"));
        // The task must give back exactly this message when no run plan matches.
        assertEquals("未找到符合条件的运行方案。", feedback.get("msg"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void parseBizIdsAcceptsBracketsSpacesAndEmptyPiecesAndRejectsText() throws Exception {
        Method parse = OrderPoolCheckTask.class.getDeclaredMethod("parseBizIds", String.class);
        parse.setAccessible(true);
        OrderPoolCheckTask task = new OrderPoolCheckTask();
        // Comparing toArray order with a list asserts that the set drops the second 12 and keeps
        // first-appearance order.
        assertEquals(Arrays.asList(12L, 3L), Arrays.asList(((Set<Long>) parse.invoke(task, "[12, 3,12]")).toArray()));
        // Empty pieces between or after commas are skipped, not parsed.
        assertEquals(Arrays.asList(12L, 3L), Arrays.asList(((Set<Long>) parse.invoke(task, "12,,3,")).toArray()));
        // The (Object) cast passes null as the one argument, not as the varargs array. A null
        // input yields an empty set.
        assertEquals(Collections.emptySet(), parse.invoke(task, (Object) null));
        // Reflection wraps whatever the parser throws, so the real NumberFormatException is read
        // from getCause.
        InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> parse.invoke(task, "[12,x]"));
        assertTrue(e.getCause() instanceof NumberFormatException);
    }
}
