/*
 * Drives the order pool's receive step. Data sets are loaded through DataLoader, and orders are
 * pulled in through OrderManager's builder or an OrderReceiver called directly. The stored
 * mps_orderpoolmodel rows are then read back by source bill id to check their priorities and that
 * no source row is taken twice.
 */
package kd.mmc.mps.mservice.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import host.DataLoader;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mps.mservice.orderpool.receiver.impl.OrderReceiver;

class OrderPoolReceiveJobTest {

    /** billno -> priority of the stored pool orders made from the given source bills. */
    private static Map<String, Integer> stored(Long... srcBillIds) {
        // A TreeMap sorts by billno, so the comparison with the expected map does not depend on
        // load order.
        Map<String, Integer> out = new TreeMap<>();
        for (DynamicObject o : BusinessDataServiceHelper.load("mps_orderpoolmodel", "id,billno,priority",
                new QFilter[] {new QFilter("srcbillid", "in", Arrays.asList(srcBillIds))})) {
            out.put(o.getString("billno"), o.getInt("priority"));
        }
        return out;
    }

    @Test
    void receivesAllOrdersThenWeighsThemByThePriorityModel() throws Exception {
        DataLoader.load("src/test/resources/orderpool/receive-job.json");
        RequestContext.get().setUserId("1001");

        // calPriority follows receiveAllOrders in the chain, so the weights land on the orders
        // just received.
        new OrderManager.OrderManagerBuilder().receiveAllOrders().calPriority("OrderPriority", 721001L).build();

        // Model: earliest delivery date first, then the larger quantity; the first gets the highest weight.
        Map<String, Integer> expected = new TreeMap<>();
        expected.put("SO-102_1", 3);
        expected.put("SO-101_2", 2);
        expected.put("SO-101_1", 1);
        assertEquals(expected, stored(811001L, 811002L));

        List<DynamicObject> again = new OrderManager.OrderManagerBuilder().receiveAllOrders().build().getOrders();
        // Integer division by 1000 picks the rows of source bills 811001 and 811002. A second
        // receive must return none of them and store nothing new.
        assertEquals(0, again.stream().filter(o -> o.getLong("srcbillid") / 1000 == 811).count());
        assertEquals(3, stored(811001L, 811002L).size());
    }

    @Test
    void skipsSourceRowsWhoseBillAndEntryAreAlreadyInThePool() throws Exception {
        DataLoader.load("src/test/resources/orderpool/receive-dup.json");

        List<DynamicObject> received = new OrderReceiver().receive(new HashSet<>(Collections.singletonList(712001L)));

        // Same bill, other entry (SO-201_2) and other bill, same seq (SO-202_1) are new.
        assertEquals(Arrays.asList("SO-201_2", "SO-202_1"),
                Arrays.asList(received.stream().map(o -> o.getString("billno")).sorted().toArray()));
        // Three stored orders from these bills: the two just received plus the one already in the
        // pool.
        assertEquals(3, stored(812001L, 812002L).size());
    }
}
