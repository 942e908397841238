/*
 * Groups capacity buckets by organization, then by work center, in a map of lists. addCapability
 * allows only one bucket per year and countDate for each work center. getSupply finds the bucket
 * whose from..end span covers a timestamp, and toIterator goes through every bucket across all
 * organizations and work centers.
 */
package kd.mmc.mps.mservice.capability.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CapabilitySupplyTable {

    // 生产组织:工作中心:产能
    private Map<Long, Map<Long, List<CapabilitySupply>>> datas = new HashMap<>(7);

    /**
     * 添加产能资源
     * 
     * @param orgId
     * @param wcId
     * @param supply
     */
    public List<Object[]> addCapability(Long orgId, Long wcId, CapabilitySupply supply) {
        // The organization and work-center levels are created on first use.
        Map<Long, List<CapabilitySupply>> orgRefs = datas.get(orgId);
        if (orgRefs == null) {
            datas.put(orgId, orgRefs = new HashMap<>());
        }

        List<CapabilitySupply> wcRefs = orgRefs.get(wcId);
        if (wcRefs == null) {
            orgRefs.put(wcId, wcRefs = new ArrayList<>(7));
        }

        // If a bucket with the same year and countDate exists, its splits are returned and the new
        // bucket is dropped. A null return means the bucket was added. Callers can use a non-null
        // result to merge splits into the existing bucket.
        for (CapabilitySupply capabilitySupply : wcRefs) {
            if (capabilitySupply.getYear().equals(supply.getYear())
                    && capabilitySupply.getCountDate().equals(supply.getCountDate())) {
                return capabilitySupply.getSplits();
            }
        }
        wcRefs.add(supply);

        return null;
    }

    public Map<Long, Map<Long, List<CapabilitySupply>>> getDatas() {
        return datas;
    }

    public CapabilitySupply getSupply(Long orgId, Long wcId, Long date) {
        Map<Long, List<CapabilitySupply>> supplys = datas.get(orgId);
        if (supplys == null) {
            return null;
        }

        List<CapabilitySupply> caps = supplys.get(wcId);
        if (caps == null) {
            return null;
        }

        // Bounds are inclusive on both ends. The first bucket in insertion order that covers the
        // date wins. A missing organization, work center or bucket gives null.
        for (CapabilitySupply supply : caps) {
            if (supply.getFrom() <= date && date <= supply.getEnd()) {
                return supply;
            }
        }
        return null;
    }

    /**
     * Iterators over the live lists are captured when this is called, so those lists must not
     * change while iterating.
     */
    public Iterator<CapabilitySupply> toIterator() {
        return new InnerIterator(datas.values().iterator());
    }

    private static class InnerIterator implements Iterator<CapabilitySupply> {

        Iterator<Iterator<CapabilitySupply>> allIter;
        Iterator<CapabilitySupply> currentIter;

        private InnerIterator(Iterator<Map<Long, List<CapabilitySupply>>> allIter) {
            List<Iterator<CapabilitySupply>> tmp = new ArrayList<Iterator<CapabilitySupply>>(7);
            Iterator<List<CapabilitySupply>> iter;
            while (allIter.hasNext()) {
                iter = allIter.next().values().iterator();
                while (iter.hasNext()) {
                    tmp.add(iter.next().iterator());
                }
            }
            this.allIter = tmp.iterator();
        }

        /**
         * When the current list is used up, moves on through the remaining lists, skipping empty
         * ones, until it finds an element or runs out.
         */
        @Override
        public boolean hasNext() {
            boolean ret = currentIter == null ? false : currentIter.hasNext();
            if (!ret) {
                do {
                    if (!allIter.hasNext()) {
                        break;
                    }
                    currentIter = allIter.next();
                    ret = currentIter.hasNext();
                } while (!ret);
            }
            return ret;
        }

        @Override
        public CapabilitySupply next() {
            // currentIter is set only by hasNext, so next must follow at least one hasNext call.
            if (currentIter == null) {
                throw new RuntimeException("call hasNext method first to init iterator.");
            }
            return currentIter.next();
        }

    }

}
