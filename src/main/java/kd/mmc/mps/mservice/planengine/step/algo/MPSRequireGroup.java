/*
 * Holds the require indexes merged into one group and, once merging ends, redistributes the supply
 * quantities those requires already occupy so that each require draws first on supplies of its own
 * org. mergeFinish pools the occupied quantity of each supply across the group and records each
 * require's total, then groups the pooled supplies by supply org in SupplySortComparator order.
 * Each require's entry in require2supplyQty is then cleared and refilled up to its former total,
 * taking from its own org's supplies before those of other orgs. The caller's map is changed in
 * place, and requires appear in the order they were added.
 */
package kd.mmc.mps.mservice.planengine.step.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.enums.DefaultField;
import kd.mmc.mps.mservice.planengine.model.table.RequireRowData;
import kd.mmc.mps.mservice.planengine.model.table.RowData;
import kd.mmc.mps.mservice.planengine.step.sub.comparator.SupplySortComparator;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;

/**
 * 合并需求组，合并完成后按组织重新分配组内已占用的供给
 */
public class MPSRequireGroup {
    /**
     * The first element is the seed require. Because requires are refilled in list order, earlier
     * requires get first pick of the pooled supplies.
     */
    private final List<Integer> requires = new ArrayList<>(1);
    public MPSRequireGroup(int requireIdx) {
        this.requires.add(requireIdx);
    }
    public void addMergeRequire(int mergeRequireIdx) {
        this.requires.add(mergeRequireIdx);
    }

    public void mergeFinish(IMPSEnvProvider ctx, Map<Integer, Map<Integer, BigDecimal>> require2supplyQty) {
        // Pooled quantity per supply index; during redistribution it is lowered to the amount
        // still unassigned.
        Map<Integer, BigDecimal> occupySupplyQtyMap = new LinkedHashMap<>(2);
        Map<Integer, BigDecimal> requireOccupySupply = new HashMap<>(this.requires.size());
        for (Integer idx : this.requires) {
            Map<Integer, BigDecimal> supplys = require2supplyQty.get(idx);
            if (supplys != null) {
                BigDecimal sumQty = BigDecimal.ZERO;
                for (Map.Entry<Integer, BigDecimal> entry : supplys.entrySet()) {
                    BigDecimal qty = occupySupplyQtyMap.getOrDefault(entry.getKey(), BigDecimal.ZERO);
                    qty = qty.add(entry.getValue());
                    occupySupplyQtyMap.put(entry.getKey(), qty);
                    sumQty = sumQty.add(entry.getValue());
                }
                // Only requires that had a supply map get a total; the others are skipped again in
                // the refill loop.
                requireOccupySupply.put(idx, sumQty);
            }
        }
        Map<Long, List<Integer>> org2occupySupplys = this.getOrg2occupySupplys(ctx, occupySupplyQtyMap);
        for (Integer idx : this.requires) {
            RequireRowData requireRowData = ctx.requireDatas().fetchRow(idx);
            // When the supply org is missing (<= 0), the production org is used instead, the same
            // fallback the allocation objectives use.
            Long org = MPSUtil.convert(requireRowData.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()), 0L);
            if (org <= 0) {
                org = MPSUtil.convert(requireRowData.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()), 0L);
            }
            BigDecimal rQty = requireOccupySupply.getOrDefault(idx, BigDecimal.ZERO);
            Map<Integer, BigDecimal> supplys = require2supplyQty.get(idx);
            if (supplys != null) {
                // Clearing first means the refilled map holds only the new assignments, and their
                // sum equals the old total whenever the pool holds enough.
                supplys.clear();
                List<List<Integer>> supplyList = new ArrayList<>(2);
                List<Integer> curOrgSupplys = org2occupySupplys.get(org);
                if (curOrgSupplys != null) {
                    supplyList.add(curOrgSupplys);
                }
                // Other orgs follow in HashMap iteration order, which is not sorted by org.
                for (Map.Entry<Long, List<Integer>> entry : org2occupySupplys.entrySet()) {
                    if (!org.equals(entry.getKey())) {
                        supplyList.add(entry.getValue());
                    }
                }
                for (List<Integer> occupySupplys : supplyList) {
                    if (rQty.compareTo(BigDecimal.ZERO) > 0) {
                        Iterator<Integer> its = occupySupplys.listIterator();
                        while (its.hasNext() && rQty.compareTo(BigDecimal.ZERO) > 0) {
                            Integer spIdx = its.next();
                            BigDecimal surplusQty = occupySupplyQtyMap.getOrDefault(spIdx, BigDecimal.ZERO);
                            if (surplusQty.compareTo(BigDecimal.ZERO) > 0) {
                                // For example, a require needing 10 from a supply with 4 left
                                // takes all 4 and the supply is removed from its org list, leaving
                                // the require needing 6. A require needing 3 from a supply with 4
                                // takes 3, and 1 stays for later requires.
                                if (rQty.compareTo(surplusQty) >= 0) {
                                    supplys.put(spIdx, surplusQty);
                                    rQty = rQty.subtract(surplusQty);
                                    surplusQty = BigDecimal.ZERO;
                                    its.remove();
                                } else {
                                    supplys.put(spIdx, rQty);
                                    surplusQty = surplusQty.subtract(rQty);
                                    rQty = BigDecimal.ZERO;
                                }
                                occupySupplyQtyMap.put(spIdx, surplusQty);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Builds org → supply indexes, each list in comparator order because the sort runs before
     * grouping. Supplies with no supply org are grouped under 0.
     */
    private Map<Long, List<Integer>> getOrg2occupySupplys(IMPSEnvProvider ctx, Map<Integer, BigDecimal> occupySupplyQtyMap) {
        SupplySortComparator supplySortComparator = new SupplySortComparator(ctx);
        Map<Long, List<Integer>> org2occupySupplys = new HashMap<>(4);
        List<Integer> allSupplys = new ArrayList<>(occupySupplyQtyMap.keySet());
        // 供给单据排序
        allSupplys.sort(supplySortComparator);
        for (Integer spIdx : allSupplys) {
            RowData supply = ctx.supplyDatas().fetchRow(spIdx);
            Long org = MPSUtil.convert(supply.getValue(DefaultField.SupplyField.SUPPLYORGUNIT.getName()), 0L);
            List<Integer> occupySupplys = org2occupySupplys.computeIfAbsent(org, k -> new ArrayList<>(7));
            occupySupplys.add(spIdx);
        }
        return org2occupySupplys;
    }
}
