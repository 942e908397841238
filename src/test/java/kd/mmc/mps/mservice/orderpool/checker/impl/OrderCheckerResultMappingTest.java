package kd.mmc.mps.mservice.orderpool.checker.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.DataLoader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class OrderCheckerResultMappingTest {

    private static List<DynamicObject> check(long planId, Long... orderIds) {
        List<DynamicObject> orders = new ArrayList<>();
        for (Long id : orderIds) {
            orders.add(BusinessDataServiceHelper.loadSingle(id, "mps_orderpoolmodel"));
        }
        return new OrderChecker().check(orders, BusinessDataServiceHelper.loadSingle(planId, "mps_orderpoolrunplan"));
    }

    private static String outcome(DynamicObject order) {
        return order.getString("ordercheckresult") + " " + order.getString("orderabnormalinfo");
    }

    @Test
    void itemResultsMapToTheOrderResult() throws Exception {
        DataLoader.load("src/test/resources/orderpool/check-mapping.json");

        // Items: quantity given, lot given. All pass -> A; failed items -> B, their names joined.
        List<DynamicObject> checked = check(734001L, 764001L, 764002L, 764003L);
        assertEquals(Arrays.asList("A null", "B Lot given", "B Quantity given；Lot given"),
                Arrays.asList(outcome(checked.get(0)), outcome(checked.get(1)), outcome(checked.get(2))));

        // Items: lot given (B), then a condition that gives no true/false (C): C outranks B.
        checked = check(734002L, 764004L);
        assertEquals("C 资源检查方案执行异常", outcome(checked.get(0)));

        // The same items the other way round (C, then B): still C.
        checked = check(734003L, 764004L);
        assertEquals("C 资源检查方案执行异常", outcome(checked.get(0)));
    }
}
