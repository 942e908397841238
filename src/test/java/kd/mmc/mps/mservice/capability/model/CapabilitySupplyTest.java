/*
 * Exercises CapabilitySupply.consume and CapabilitySupplyTable. consume fills a bucket up to its
 * hour limit times the uph and returns the quantity left over. CapabilitySupplyTable keeps one
 * bucket per key pair and period and finds it by a date inside that period.
 */
package kd.mmc.mps.mservice.capability.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The allocation of demand against a work centre's capacity bucket, which the capacity assessment rests on.
 */
class CapabilitySupplyTest {

    /**
     * Every bucket uses the keys 10 and 20 and year 2026. from and end bound the period, and
     * countDate tells buckets apart in the lookups.
     */
    private static CapabilitySupply bucket(long from, long end, int countDate) {
        CapabilitySupply supply = new CapabilitySupply(1L, 10L, 20L, null, null, null, null, from, end, 2026, countDate);
        // 5 days of 8 hours, 10 at most
        supply.setSplit(Collections.singletonList(new Object[]{new BigDecimal(5), new BigDecimal(8), new BigDecimal(10)}));
        return supply;
    }

    @Test
    void consumeAllocatesUpToCapacityAndFlagsTheShortfall() {
        CapabilitySupply supply = bucket(0L, 100L, 1);
        Map<String, BigDecimal> planQty = new HashMap<>();
        Set<String> shortfall = new HashSet<>();
        Map<String, BigDecimal> hours = new HashMap<>();

        // 40 hours x uph 10 = 400 can be made; 350 fits
        BigDecimal left = supply.consume(0, new BigDecimal(350), BigDecimal.TEN, planQty, 10L, 20L, 0L, shortfall, 2026, 1, hours);
        assertEquals(0, left.signum());
        assertTrue(shortfall.isEmpty());

        // the hour map lowers the limit to 30 x 10 = 300: 350 leaves 50 and a shortfall
        hours.put("20-2026-1", new BigDecimal(30));
        // planQty and shortfall are keyed 10-20-0-2026-1, built from the long, year and period
        // arguments, while the hour override is looked up as 20-2026-1.
        left = supply.consume(1, new BigDecimal(350), BigDecimal.TEN, planQty, 10L, 20L, 0L, shortfall, 2026, 1, hours);
        assertEquals(new BigDecimal(50), left);
        assertEquals(Collections.singleton("10-20-0-2026-1"), shortfall);
        // planQty accumulates over calls: 350 from the first call plus the 300 allocated now gives
        // 650.
        assertEquals(new BigDecimal(650), planQty.get("10-20-0-2026-1"));
        assertEquals(new BigDecimal(300), supply.getConsumes().get(1));
    }

    @Test
    void tableKeepsOneBucketPerPeriodAndFindsItByDate() {
        CapabilitySupplyTable table = new CapabilitySupplyTable();
        CapabilitySupply first = bucket(0L, 100L, 1);
        assertNull(table.addCapability(10L, 20L, first));
        // A second bucket for the same period is not added. The call returns the splits of the
        // bucket already held, and that first bucket stays the one found below.
        assertSame(first.getSplits(), table.addCapability(10L, 20L, bucket(0L, 100L, 1)));
        table.addCapability(10L, 20L, bucket(101L, 200L, 2));

        // Both ends are inclusive: 100 is the first bucket's end, 101 the second's start, and 201
        // lies past every period.
        assertSame(first, table.getSupply(10L, 20L, 100L));
        assertEquals(2, table.getSupply(10L, 20L, 101L).getCountDate());
        assertNull(table.getSupply(10L, 20L, 201L));
        assertNull(table.getSupply(11L, 20L, 50L));
    }
}
