/*
 * Detaches optimizable supplies from each requirement's supply mapping and redistributes them
 * among requirements that share a demand group. executeImpl sorts the shared list of requirement
 * indexes. It then strips qualifying supplies from every RSMapping and records their quantities
 * per requirement. Next it merges requirements into MPSRequireGroup instances keyed by demand
 * group and lets each group finish its merge over those quantities. Finally it hands the
 * quantities to MPSSupplyOptService to rebuild the mappings, which advances calcSeq.
 */
package kd.mmc.mps.mservice.planengine.step.sub;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.IMPSResult;
import kd.mmc.mps.mservice.planengine.enums.DefaultField;
import kd.mmc.mps.mservice.planengine.model.table.DataBalanceTable;
import kd.mmc.mps.mservice.planengine.model.table.RequireRowData;
import kd.mmc.mps.mservice.planengine.model.table.RowData;
import kd.mmc.mps.mservice.planengine.step.algo.MPSRequireGroup;
import kd.mmc.mps.mservice.planengine.step.algo.MPSSupplyOptService;
import kd.mmc.mps.mservice.planengine.step.sub.comparator.RequirePriorityComparatorByIdx;
import kd.mmc.mps.mservice.planengine.utils.DataBalanceUtil;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;

public class MPSRSMappingOptAdjustSubStep extends AbstractMPSSubStep {

    /**
     * Requirement row indexes supplied by the caller; this step reorders the list in place and
     * empties it before returning.
     */
    protected final List<Integer> allRequires;

    /**
     * Calculation sequence passed to the supply rebuild, then overwritten with the value
     * adjustRSMappingByResult returns.
     */
    protected int calcSeq;

    public MPSRSMappingOptAdjustSubStep(IMPSEnvProvider ctx, List<Integer> allRequires, int calcSeq) {
        super(ctx);
        this.allRequires = allRequires;
        this.calcSeq = calcSeq;
    }

    @Override
    protected IMPSResult executeImpl() {
        //按需求优先级及下标排序
        RequirePriorityComparatorByIdx requirePriorityComparatorByIdx =
                new RequirePriorityComparatorByIdx(ctx, null, "");
        // Sorting first decides which requirement becomes a group's main requirement below, and
        // the order in which the LinkedHashMap keeps requirements.
        allRequires.sort(requirePriorityComparatorByIdx);
        //需求下标优先，供方下标其次
        Map<Integer, Map<Integer, BigDecimal>> require2supplyQty = new LinkedHashMap<>();
        MPSSupplyOptService mrpSupplyOptService = new MPSSupplyOptService(ctx);
        for (Integer idx : allRequires) {
            DataBalanceTable.RSMapping rsMapping = ctx.calcBalanceDetails().getMappingByRequireRowIdx(idx);
            if (rsMapping == null) {
                continue;
            }
            List<RowData> supplys = rsMapping.getSupplys();
            if (supplys == null) {
                //跳过无供应情况；
                continue;
            }
            // Maps supply row index to quantity for this requirement, in the order the supplies
            // appear in the mapping.
            Map<Integer, BigDecimal> spMap = new LinkedHashMap<>();
            Iterator<RowData> ites = supplys.listIterator();
            while (ites.hasNext()) {
                RowData sp = ites.next();
                if (sp.getRowIdx() < 0) {
                    //跳过下标为负的供应行
                    continue;
                }
                if (!mrpSupplyOptService.isOptSupply(sp)) {
                    continue;
                }
                // Each optimizable supply is reset before release: its balance calculation
                // sequence is nulled, and it is unlocked with its adjustment suggestion cleared,
                // so the rebuild can assign it afresh.
                sp.update(DefaultField.SupplyField.__BALANCE_CALC_SEQ__.getName(), null);
                DataBalanceUtil.unLockSupplyAndClearAdjustSuggest(ctx, sp);
                // A missing quantity falls back to zero.
                BigDecimal sQty = MPSUtil.convert(sp.getValue(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO);
                spMap.put(sp.getRowIdx(), sQty);
                // Removing through the iterator takes the supply out of the list returned by
                // getSupplys without a ConcurrentModificationException; until reassignment the
                // supply is tracked only through spMap.
                ites.remove();
            }
            // Requirements with no optimizable supply get no entry and are skipped by the grouping
            // loop.
            if (!spMap.isEmpty()) {
                require2supplyQty.put(idx.intValue(), spMap);
            }
        }
        //按需求分组合并
        Map<Object, MPSRequireGroup> group2Requires = new HashMap<>(4);
        for (Integer idx : allRequires) {
            Map<Integer, BigDecimal> spQtyMap = require2supplyQty.get(idx.intValue());
            if (spQtyMap == null) {
                //无优化供料需求
                continue;
            }
            //首个需求作为分组主需求；
            RequireRowData requireRowData = ctx.requireDatas().fetchRow(idx.intValue());
            // Requirements whose demand-group keys are equal share one group. With
            // sorted input, e.g. rows 7 then 3 in the same group, row 7 becomes the main
            // requirement and row 3 a merged one.
            Object key = MPSSupplyOptService
                    .getRequireKeyByDemandGroup(ctx, requireRowData);
            MPSRequireGroup mrpRequireGroup = group2Requires.get(key);
            if (mrpRequireGroup == null) {
                mrpRequireGroup = new MPSRequireGroup(idx);
                group2Requires.put(key,mrpRequireGroup);
                // The first member only creates the group; it is not also passed to
                // addMergeRequire.
                continue;
            }
            mrpRequireGroup.addMergeRequire(idx);
        }
        // Cleared only after the grouping loop, which still iterates this list.
        allRequires.clear();
        for (MPSRequireGroup requireGroup : group2Requires.values()) {
            // Every group finishes merging over require2supplyQty before adjustRSMappingByResult
            // reads the same map.
            requireGroup.mergeFinish(ctx, require2supplyQty);
        }
        group2Requires.clear();
        group2Requires=null;
        calcSeq = mrpSupplyOptService.adjustRSMappingByResult(require2supplyQty, calcSeq);
        // No result object is produced; the effects are on the balance details and the supply
        // rows.
        return null;
    }

    @Override
    public String getDesc() {
        return null;
    }
}
