/*
 * Re-plans which supplies cover a set of general replace requirements by solving one allocation
 * problem for all of them together. executeImpl first gathers the demands and the optimizable
 * supplies those demands already occupy (initRequireAndOccupySupply), then adds free qualifying
 * supplies (initCancelSupply) and filters both sides to the affected materials. Similar supplies
 * and demands are then merged into cloned representatives, and batchOpt solves the allocation with
 * MaterialAllocationLinear and splits the results back onto the original rows. An optional pass
 * swaps allocated supplies for higher-ranked leftover ones, after which adjustRequireOccupySupply
 * rewrites the balance mappings and replace sub-structures. The require2supplyQty map, the
 * inherited calcSeq counter and the detail counters are shared by these steps, so they must run in
 * this order.
 */
package kd.mmc.mps.mservice.planengine.step.sub;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.utils.StringUtils;
import kd.mmc.mps.common.enums.EnvCfgItem;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.IMPSResult;
import kd.mmc.mps.mservice.planengine.cache.MPSCacheManager;
import kd.mmc.mps.mservice.planengine.consts.Errors;
import kd.mmc.mps.mservice.planengine.consts.MPSRuntimeConsts;
import kd.mmc.mps.mservice.planengine.enums.DefaultField;
import kd.mmc.mps.mservice.planengine.enums.LocalParamField;
import kd.mmc.mps.mservice.planengine.enums.replace.ReplaceMethod;
import kd.mmc.mps.mservice.planengine.exception.MPSBizException;
import kd.mmc.mps.mservice.planengine.model.struct.Fraction;
import kd.mmc.mps.mservice.planengine.model.struct.ReplaceDataBalanceStruct;
import kd.mmc.mps.mservice.planengine.model.struct.ReplaceMaterialStruct;
import kd.mmc.mps.mservice.planengine.model.table.DataBalanceTable;
import kd.mmc.mps.mservice.planengine.model.table.RequireRowData;
import kd.mmc.mps.mservice.planengine.model.table.RowData;
import kd.mmc.mps.mservice.planengine.resolver.netdemand.DetailEntryBuilder;
import kd.mmc.mps.mservice.planengine.step.algo.AllocationPrecisionContext;
import kd.mmc.mps.mservice.planengine.step.algo.MPSCalculateService;
import kd.mmc.mps.mservice.planengine.step.algo.MPSSupplyOptService;
import kd.mmc.mps.mservice.planengine.step.algo.MaterialAllocationLinear;
import kd.mmc.mps.mservice.planengine.step.sub.comparator.RequirePriorityComparatorByIdx;
import kd.mmc.mps.mservice.planengine.step.sub.comparator.SupplyDataSortComparator;
import kd.mmc.mps.mservice.planengine.step.sub.comparator.SupplySortComparator;
import kd.mmc.mps.mservice.planengine.utils.DataBalanceUtil;
import kd.mmc.mps.mservice.planengine.utils.DecimalUtil;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;
import kd.mmc.mps.mservice.planengine.utils.ReplaceUtil;

/**
  *
  * 替代全局最优替代消料分解子步骤
  */
public class MPSReplaceGlobalOptimumSubStep extends MPSDataBalanceByReplaceSubStep {

    /**
     * 通用替代需求行索引列表
     */
    protected final List<Integer> generalReplaceRequireIdxs;
    /**
     * Counts every detail map accepted by addDetails during this step. In split-save mode it
     * decides when a batch is full, and it is stored in the cache as the detail total for the
     * material.
     */
    private int detailCnt = 0;
    /**
     * Batch number handed to the cache on each split-mode save. Each save passes the current value
     * and then increments it, so batches are numbered 0, 1, 2 in the order they are saved.
     */
    private int savedBatchCnt = 0;

    /**
     * Builds the step for one material. generalReplaceRequireIdxs are the requirement rows to
     * optimize, and calcSeq seeds the inherited counter from which adjustRequireOccupySupply takes
     * one sequence number per requirement row it visits.
     */
    public MPSReplaceGlobalOptimumSubStep(IMPSEnvProvider ctx, boolean isReplaceBalance, String materialId, ReplaceDataBalanceStruct replaceDataBalanceStruct,
                                          List<Integer> generalReplaceRequireIdxs, int calcSeq) {
        super(ctx, isReplaceBalance, materialId, replaceDataBalanceStruct);
        this.generalReplaceRequireIdxs = generalReplaceRequireIdxs;
        this.calcSeq = calcSeq;
    }

    /**
     * @return 执行结果
     */
    @Override
    protected IMPSResult executeImpl() {
        Map<Integer, List<Integer>> allNextRequires = new HashMap<>(2); // 保存需求展开的下游毛需求
        List<MaterialAllocationLinear.SupplyData> supplyDataList = new ArrayList<>(1);
        List<MaterialAllocationLinear.DemandData> demandDataList = new ArrayList<>(generalReplaceRequireIdxs.size());
        Set<String> allMaterials = new HashSet<>(2);
        // Fills both lists in place. The result is false when the config switch is off and no
        // gathered demand still has quantity to cover; in that case the step leaves the existing
        // balance untouched.
        boolean isOpt = initRequireAndOccupySupply(supplyDataList, demandDataList, allNextRequires, allMaterials);
        if (supplyDataList.isEmpty() || demandDataList.isEmpty() || !isOpt) {
            return null;
        }
        // Free supplies are appended to the same list as the released occupied ones. Unless
        // ENABLE_REPLACE_OPT_BY_ANY is on, the step also stops when no free supply qualifies, even
        // if occupied supplies were gathered.
        isOpt = initCancelSupply(supplyDataList, allMaterials);
        if (!isOpt) {
            return null;
        }
        // True when filtering empties either side, since there is then nothing to allocate.
        if (removeDemandAndSpByMaterials(demandDataList, supplyDataList, allMaterials)) {
            return null;
        }

        // Logging only: the counts are taken after filtering and before merging, so the log shows
        // the size of the input to the solver.
        if (supplyDataList.size() + demandDataList.size() >= 1000) {
            logger.warn(String.format("mrprunner-globalopt-require size: %s, supply size: %s",
                    demandDataList.size(), supplyDataList.size()));
        }

        RequirePriorityComparatorByIdx requirePriorityComparatorByIdx = new RequirePriorityComparatorByIdx(ctx, null, "");
        // Demands are put in requirement-priority order before grouping. demandGroupBy, batchOpt
        // and the write-back loop below therefore all see them in that order.
        demandDataList.sort((o1, o2) -> requirePriorityComparatorByIdx.compare(o1.getId(), o2.getId()));
        // Keeps the original SupplyData objects. batchOpt reduces only the merged clones directly,
        // while subGroupSupplyByOrigSupply lowers curQty on these originals. Afterwards, whatever
        // curQty remains on them is what adjustSupplyByPriority treats as unused supply.
        List<MaterialAllocationLinear.SupplyData> origSupplys = new ArrayList<>(supplyDataList);
        Map<MaterialAllocationLinear.SupplyData, List<MaterialAllocationLinear.SupplyData>> origSupply2List = supplyGroupBy(supplyDataList);
        Map<MaterialAllocationLinear.DemandData, List<MaterialAllocationLinear.DemandData>> origDemand2List = demandGroupBy(demandDataList);
        if (origSupply2List.size() + origDemand2List.size() >= 100) {
            logger.warn(String.format("mrprunner-globalopt-mergerequire size: %s, mergesupply size: %s",
                    origDemand2List.size(), origSupply2List.size()));
        }

        // One calculation service is shared by batchOpt, the priority adjustment and the
        // write-back, so all three resolve requirement indexes and ratios the same way.
        MPSCalculateService calcService = new MPSCalculateService(ctx, new HashMap<>(0));

        supplyDataList = new ArrayList<>(origSupply2List.keySet());
        List<Integer> allRequires = new ArrayList<>(demandDataList.size());
        // Maps a requirement row index to a map of supply row index to occupied quantity. batchOpt
        // fills it, adjustSupplyByPriority rebalances it, and adjustRequireOccupySupply turns it
        // into balance mappings.
        Map<Integer, Map<Integer, BigDecimal>> require2supplyQty = new HashMap<>(demandDataList.size());
        // Besides filling require2supplyQty, batchOpt lowers the curQty of every original demand
        // to the quantity it still has uncovered, which the loop below reads as rQty.
        supplyDataList = batchOpt(
                new ArrayList<>(origDemand2List.keySet()),
                supplyDataList, calcService, allRequires, require2supplyQty,
                origDemand2List, origSupply2List);

        // The priority swap reads the curQty left on origSupplys and the allocations in
        // require2supplyQty, so it has to run after batchOpt and before the write-back.
        boolean enableCancelSpAdjust = MPSUtil.convert(
                ctx.getCfgValue(EnvCfgItem.REPLACE_OPT_ENABLE_CANCEL_SP_ADJUST), false);
        if (enableCancelSpAdjust) { // 是否启用取消供给按优先级调整
            adjustSupplyByPriority(demandDataList, origSupplys, require2supplyQty, calcService);
        }

        List<Map<String, Object>> details = new ArrayList<>(16);
        for (MaterialAllocationLinear.DemandData demand : demandDataList) {
            // rQty is the quantity the optimization left uncovered for this demand, in
            // main-material units.
            BigDecimal rQty = demand.getCurQty();
            MPSUtil.UnitPrecisionParam unit = MPSUtil.getUnitPrecisionParam(ctx.requireDatas().getValue(DefaultField.RequireField.BASEUNIT.getName(), demand.getId()), ctx);
            // Snaps tiny residues at the base unit's scale to zero, so a demand that is fully
            // covered apart from rounding is treated as EQUAL, not LESS.
            if (DecimalUtil.areAlmostEqual(rQty, BigDecimal.ZERO, unit.scale, unit.roundingMode)) {
                rQty = BigDecimal.ZERO; // 防止最优分解后，不一致导致，消减数量没被分配完，导致数量汇总不一致的情况。
            }
            // A positive remainder marks any new mapping as LESS (partly covered); a zero
            // remainder marks it EQUAL.
            DataBalanceTable.MatchType matchType = rQty.compareTo(BigDecimal.ZERO) > 0 ? DataBalanceTable.MatchType.LESS : DataBalanceTable.MatchType.EQUAL;
            if (demand.getMaterial2Id().isEmpty()) { // 没有替代物料的直接处理
                // A demand without alternatives has its own row and its downstream rows rewritten
                // directly, with no replace structure to update.
                adjustRequireOccupySupply(demand, demand.getId(), require2supplyQty, matchType, calcService, details);
            } else { // 把优化后实际替代的数量再调整到需求替代结构中
                String replaceRequireKey = String.valueOf(ctx.requireDatas().getValue(DefaultField.RequireField.__REPLACE_REQUIRE_KEY__.getName(), demand.getId()));
                ReplaceDataBalanceStruct.ReplaceDataBalanceSubStruct replaceDataBalanceSubStruct = replaceDataBalanceStruct.getSubStruct(replaceRequireKey);
                // Stores the uncovered quantity on the replace sub-structure. The alternatives
                // then split oriQty (the quantity that can still be allocated) among themselves.
                replaceDataBalanceSubStruct.setQty(rQty, replaceDataBalanceSubStruct.getOriQty());
                BigDecimal oriQty = replaceDataBalanceSubStruct.getOriQty(); // 剩余可分解的数量
                // Alternatives are visited in material2Id insertion order, which is the order
                // their rows appear in generalReplaceRequireIdxs. Each alternative consumes part
                // of oriQty.
                for (Map.Entry<String, Integer> entry : demand.getMaterial2Id().entrySet()) {
                    Integer requireIdx = entry.getValue();
                    BigDecimal allSpQty = adjustRequireOccupySupply(demand, requireIdx, require2supplyQty,
                            matchType, calcService, details); // 按毛需求分配计算后的消料数量
                    Fraction ratio = demand.getMaterial2Ratio().getOrDefault(entry.getKey(), Fraction.ONE);
                    // The occupied quantity comes back in the alternative's own units. Multiplying
                    // by its ratio, at 10 decimals, converts it to main-material units so it can
                    // be subtracted from oriQty.
                    allSpQty = ratio.multiply(allSpQty, 10, RoundingMode.HALF_UP);
                    // 检查是不是剩余消料数量刚好等于替代数量前n行合计数量，如果是则替代数量分解数量为 oriQty- rQty
                    if (DecimalUtil.areAlmostEqual(rQty, oriQty.subtract(allSpQty), unit.scale, unit.roundingMode)) {
                        // Example: oriQty 100 and rQty 10. The first alternative takes 60, leaving
                        // 40. If the second then computes 29.9999999, then 40 − 29.9999999 is
                        // almost 10, so it is set to exactly 30 and the parts add up to 100.
                        allSpQty = oriQty.subtract(rQty);
                    }
                    oriQty = oriQty.subtract(allSpQty);
                    // Records, per alternative key, the main-material quantity that alternative
                    // covered.
                    replaceDataBalanceSubStruct.initOccupyQtyByRepMaterialKey(entry.getKey(), allSpQty);
                }
            }
        }

        // Saves the details still held in the list after the write-back, in whichever save mode is
        // configured.
        putOptimumDetails(details);

        // executeImpl returns null on every path. Its results go into the balance details, the
        // replace structures and the cache.
        return null;
    }

    /**
     * - 根据优先级调整备料优先级
     * @param demandDataList 合并后的需求
     * @param origSupplys 原始供给
     * @param require2supplyQty 分解结果
     * @param calcService 分解计算服务类
     */
    private void adjustSupplyByPriority(
            List<MaterialAllocationLinear.DemandData> demandDataList,
            List<MaterialAllocationLinear.SupplyData> origSupplys,
            Map<Integer, Map<Integer, BigDecimal>> require2supplyQty,
            MPSCalculateService calcService) {
        // Orders leftover supplies for the TreeMaps below. SpNoRepSortComparator adds the row
        // index as a final tie-break.
        SupplySortComparator supplyDataSortComparator = new SupplySortComparator(ctx);
        SpNoRepSortComparator spNoRepSortComparator = new SpNoRepSortComparator(supplyDataSortComparator);
        // Maps each supply replace key to the leftover quantity of each supply that batchOpt did
        // not fully allocate. Because of the index tie-break, two supplies that sort equal still
        // keep separate TreeMap entries.
        Map<String, TreeMap<Integer, BigDecimal>> cancelSupplyQtyMap = new HashMap<>(4);
        for (MaterialAllocationLinear.SupplyData supplyData : origSupplys) { // 存储已经取消的供给数量
            // Only originals with curQty above zero after batchOpt can be swapped in.
            if (supplyData.getCurQty().compareTo(BigDecimal.ZERO) > 0) {
                Map<Integer, BigDecimal> map =
                        cancelSupplyQtyMap.computeIfAbsent(supplyData.getMaterial(), k -> new TreeMap<>(spNoRepSortComparator));
                map.put(supplyData.getId(), supplyData.getCurQty());
            }
        }
        boolean isAdjust = !cancelSupplyQtyMap.isEmpty();
        // Another full pass over all demands runs only if the previous pass made at least one
        // swap.
        while (isAdjust) { // 有调整才进行下一轮对比调整，每次调整至少会少一笔供给数量，直到全部对比完成。
            isAdjust = false;
            // 只需对匹配的供给按优先级调整就可以了
            for (MaterialAllocationLinear.DemandData demand : demandDataList) {
                // A snapshot of this demand's alternative keys. Each key is used to look up
                // leftover supplies of that material in cancelSupplyQtyMap.
                Set<String> replaceMaterials = new HashSet<>(demand.getMaterial2Id().keySet());
                for (Map.Entry<String, Integer> entry : demand.getMaterial2Id().entrySet()) {
                    // rIdxs are this alternative's own and downstream requirement rows, whose
                    // allocations may be rebalanced.
                    List<Integer> rIdxs = calcService.getAllRequireIdxs(demand, entry.getValue());
                    for (Integer rIdx : rIdxs) {
                        Map<Integer, BigDecimal> supplyQtyMaps = require2supplyQty.get(rIdx);
                        if (supplyQtyMaps == null || supplyQtyMaps.isEmpty()) {
                            continue;
                        }
                        RequireRowData requireRowData = ctx.requireDatas().fetchRow(rIdx);
                        // The requirement's organisation is the supply org, or the production org
                        // when the supply org is missing or not positive. It is compared with each
                        // occupied supply's org below.
                        Long requireOrg = MPSUtil.convert(requireRowData.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()), 0L);
                        if (requireOrg <= 0L) { // 优先取供应组织，取不到再取生产组织
                            requireOrg = MPSUtil.convert(requireRowData.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()), 0L);
                        }
                        for (String mid : replaceMaterials) {
                            Map<Integer, BigDecimal> newSupplyQtyMaps = new HashMap<>(2);
                            Iterator<Map.Entry<Integer, BigDecimal>> spEntryIts = supplyQtyMaps.entrySet().iterator();
                            while (spEntryIts.hasNext()) {
                                Map.Entry<Integer, BigDecimal> spEntry = spEntryIts.next();
                                RowData sp = ctx.supplyDatas().fetchRow(spEntry.getKey());
                                BigDecimal qty = spEntry.getValue();
                                Long org = MPSUtil.convert(sp.getValue(DefaultField.SupplyField.SUPPLYORGUNIT.getName()), 0L);
                                // Tells isMatchSupply whether the currently occupied supply comes
                                // from the requirement's own organisation.
                                boolean isSelfOrgSp = requireOrg.equals(org);
                                TreeMap<Integer, BigDecimal> cancelSps = cancelSupplyQtyMap.get(mid);
                                if (cancelSps != null) {
                                    // Iterating a copy of the keys lets entries be removed from or
                                    // updated in cancelSps inside the loop. Being a HashSet, the
                                    // copy does not follow the TreeMap's sort order.
                                    Set<Integer> keySets = new HashSet<>(cancelSps.keySet());
                                    for (Integer key : keySets) {
                                        RowData newSp = ctx.supplyDatas().fetchRow(key);
                                        BigDecimal newQty = cancelSps.getOrDefault(key, BigDecimal.ZERO);
                                        // A swap happens only when the leftover supply still has
                                        // quantity and isHightPrioritySp ranks it above the supply
                                        // now occupied.
                                        if (newQty.compareTo(BigDecimal.ZERO) > 0 &&
                                                isHightPrioritySp(demand, calcService, sp, newSp, isSelfOrgSp)) {
                                            // The part freed from the occupied supply becomes
                                            // leftover under the current alternative's key; that
                                            // key's map is created on first use.
                                            TreeMap<Integer, BigDecimal> newCancelSps =
                                                    cancelSupplyQtyMap.computeIfAbsent(entry.getKey(), k -> new TreeMap<>(spNoRepSortComparator));
                                            isAdjust = true; // 表示有调整
                                            Fraction ratio1 = demand.getMaterial2Ratio().getOrDefault(entry.getKey(), Fraction.ONE);
                                            BigDecimal ratioQty = ratio1.multiply(qty, 10, RoundingMode.HALF_UP);
                                            Fraction ratio2 = demand.getMaterial2Ratio().getOrDefault(mid, Fraction.ONE);
                                            BigDecimal newRatioQty = ratio2.multiply(newQty, 10, RoundingMode.HALF_UP);
                                            // Example: occupied sp 30 and leftover newSp 20, both
                                            // at ratio 1. Compared in main-material units, 30 >
                                            // 20, so ratioQty becomes 10 and newRatioQty becomes
                                            // 0. The smaller side is used up completely.
                                            if (ratioQty.compareTo(newRatioQty) <= 0) {
                                                newRatioQty = newRatioQty.subtract(ratioQty);
                                                ratioQty = BigDecimal.ZERO;
                                            } else {
                                                ratioQty = ratioQty.subtract(newRatioQty);
                                                newRatioQty = BigDecimal.ZERO;
                                            }

                                            // Continuing the example: addNewSpQty moves the 20
                                            // released from sp into newCancelSps and sets qty to
                                            // 10, converted back through ratio1.
                                            qty = addNewSpQty(newCancelSps, sp.getRowIdx(), qty, ratio1.dividedBy(ratioQty, 10, RoundingMode.HALF_DOWN));
                                            // The 20 taken from newSp go into newSupplyQtyMaps to
                                            // be occupied, and newQty drops to 0, converted back
                                            // through ratio2.
                                            newQty = addNewSpQty(newSupplyQtyMaps, newSp.getRowIdx(), newQty,  ratio2.dividedBy(newRatioQty, 10, RoundingMode.HALF_DOWN));
                                            if (newQty.compareTo(BigDecimal.ZERO) <= 0) {
                                                // Exhausted leftovers are removed so later
                                                // comparisons in this and later passes skip them.
                                                cancelSps.remove(key);
                                            } else {
                                                cancelSps.put(key, newQty);
                                            }
                                        }
                                        // Once the occupied supply has been fully replaced, no
                                        // further leftover supplies are tried for it.
                                        if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                                            break;
                                        }
                                    }
                                }
                                // Writes sp's reduced occupied quantity back to the requirement's
                                // map, or drops the entry when nothing is left.
                                setOrRemoveEntry(spEntryIts, spEntry, qty);
                            }
                            // New occupations are added only after the iterator over supplyQtyMaps
                            // has finished. addRequire2supplyQty may write into that same map,
                            // which would disturb an iteration still in progress.
                            addRequire2supplyQty(newSupplyQtyMaps, demand, require2supplyQty, calcService);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds origQty − curQty to idx's entry, starting from zero, and returns curQty. A caller can
     * therefore record the moved amount and reassign its running quantity in one call. Example:
     * orig 30, cur 10 adds 20 and returns 10.
     */
    private BigDecimal addNewSpQty(Map<Integer, BigDecimal> newSupplyQtyMaps, Integer idx, BigDecimal origQty, BigDecimal curQty) {
        BigDecimal addQty = origQty.subtract(curQty);
        BigDecimal defQty = newSupplyQtyMaps.getOrDefault(idx, BigDecimal.ZERO);
        defQty = defQty.add(addQty);
        newSupplyQtyMaps.put(idx, defQty);
        return curQty;
    }

    /**
     * Removal goes through the iterator so the map can be changed during iteration. Quantities of
     * zero or below are dropped rather than kept as empty occupations.
     */
    private void setOrRemoveEntry(Iterator<Map.Entry<Integer, BigDecimal>> spEntryIts, Map.Entry<Integer, BigDecimal> spEntry, BigDecimal qty) {
        if (qty.compareTo(BigDecimal.ZERO) <= 0) {
            spEntryIts.remove();
        } else {
            spEntry.setValue(qty);
        }
    }

    /**
     * Each new supply is attached to the requirement row for its own replace key.
     * getRequireIdxBySupply then picks the matching own or downstream row, and the quantity is
     * added to any amount already occupied there.
     */
    private void addRequire2supplyQty(Map<Integer, BigDecimal> newSupplyQtyMaps,
                                      MaterialAllocationLinear.DemandData demand,
                                      Map<Integer, Map<Integer, BigDecimal>> require2supplyQty,
                                      MPSCalculateService calcService) {
        // 把调整后的供给数量加到需求的占用中
        for (Map.Entry<Integer, BigDecimal> entry : newSupplyQtyMaps.entrySet()) {
            RowData sp = ctx.supplyDatas().fetchRow(entry.getKey());
            Integer rIdx = calcService.getRequireIdxByData(ReplaceUtil.getSupplyReplaceKey(ctx, sp), demand);
            List<Integer> rIdxList = calcService.getAllRequireIdxs(demand, rIdx);
            rIdx = getRequireIdxBySupply(rIdxList, sp.getRowIdx());
            Map<Integer, BigDecimal> map = require2supplyQty.computeIfAbsent(rIdx, k -> new HashMap<>(2));
            BigDecimal defQty = map.getOrDefault(entry.getKey(), BigDecimal.ZERO);
            defQty = defQty.add(entry.getValue());
            map.put(entry.getKey(), defQty);
        }
    }

    /**
     * - 判断是否在把 sp 需求替代为 newSp 需求
     * @param demand 需求
     * @param calcService 计算服务类
     * @param sp 当前供给
     * @param newSp 对比供给
     * @param isSelfOrgSp 是否为本组织供给
     * @return 如果需求可以用 newSp 替代 sp，并且 newSp 的优先级比 sp 高 则为 true，否则为 false
     */
    private boolean isHightPrioritySp(MaterialAllocationLinear.DemandData demand,
                                      MPSCalculateService calcService,
                                      RowData sp, RowData newSp,
                                      boolean isSelfOrgSp) {
        // mid is the new supply's replace key, so isMatchSupply checks whether this demand may use
        // the new supply's material at all. A supply is never compared with itself.
        String mid = ReplaceUtil.getSupplyReplaceKey(ctx, newSp);
        if (!sp.getRowIdx().equals(newSp.getRowIdx()) &&
                calcService.isMatchSupply(demand, newSp, mid, isSelfOrgSp)) {
            // A higher priority level wins. A missing level counts as −1, so any set level of 0 or
            // more beats an unset one. Example: p1 2 and p2 3 gives true.
            Integer p1 = MPSUtil.convert(sp.getValue(DefaultField.SupplyField.__PRIORITY_LEVEL__.getName()), -1);
            Integer p2 = MPSUtil.convert(newSp.getValue(DefaultField.SupplyField.__PRIORITY_LEVEL__.getName()), -1);
            if (!p1.equals(p2)) {
                return p2 > p1;
            }
            // On equal levels the earlier-dated new supply wins, and a missing date counts as 0,
            // the earliest. Equal dates give false, so equally ranked supplies are not swapped.
            Long date1 = MPSUtil.convert(sp.getValue(DefaultField.SupplyField.DATE.getName()), 0L);
            Long date2 = MPSUtil.convert(newSp.getValue(DefaultField.SupplyField.DATE.getName()), 0L);
            return date2 < date1;
        }
        return false;
    }

    /**
     * 去除没有替代物料且主物料不在替代最优范围中的需求，以及物料不在替代最优范围中的供给
     *
     * @param demandDataList 需求
     * @param supplyDataList 供给
     * @param allMaterials 替代最优影响的物料集合
     * @return 需求或供给为空时为 true
     */
    private boolean removeDemandAndSpByMaterials(List<MaterialAllocationLinear.DemandData> demandDataList, List<MaterialAllocationLinear.SupplyData> supplyDataList, Set<String> allMaterials) {
        // Demands with alternatives are always kept. A plain demand is kept only when its main
        // material column is in allMaterials.
        demandDataList.removeIf(demandData -> {
            RequireRowData requireData = ctx.requireDatas().fetchRow(demandData.getId());
            // 主物料
            String material = String.valueOf(requireData.getValue(DefaultField.RequireField.MATERIAL.getName()));
            // 没有替代物料且主物料不在替代最优范围中时移除
            return demandData.getMaterial2Id().isEmpty() && !allMaterials.contains(material);
        });
        // 删除不在替代最优计算范围中的供给
        supplyDataList.removeIf(supplyData -> {
            // Supplies are filtered by their material column, not by their replace key.
            RowData sp = ctx.supplyDatas().fetchRow(supplyData.getId());
            String material = String.valueOf(sp.getValue(DefaultField.SupplyField.MATERIAL.getName()));
            return !allMaterials.contains(material);
        });
        return demandDataList.isEmpty() || supplyDataList.isEmpty();
    }

    /**
     * Merges supplies with the same supply org, supply replace key and priority level into one
     * cloned representative whose origQty is the sum of its members. The LinkedHashMap keeps
     * groups in first-seen order, and each group lists its original members.
     */
    private Map<MaterialAllocationLinear.SupplyData, List<MaterialAllocationLinear.SupplyData>> supplyGroupBy(List<MaterialAllocationLinear.SupplyData> supplyDataList) {
        Map<MaterialAllocationLinear.SupplyData, List<MaterialAllocationLinear.SupplyData>> origSupply2List = new LinkedHashMap<>(4);
        for (MaterialAllocationLinear.SupplyData sp : supplyDataList) {
            boolean isMerge = false;
            RowData supply1 = ctx.supplyDatas().fetchRow(sp.getId());
            // Every supply is unlocked and has its adjustment suggestion cleared as it enters
            // grouping, whether or not it is merged.
            DataBalanceUtil.unLockSupplyAndClearAdjustSuggest(ctx, supply1);
            for (Map.Entry<MaterialAllocationLinear.SupplyData, List<MaterialAllocationLinear.SupplyData>> entry : origSupply2List.entrySet()) {
                MaterialAllocationLinear.SupplyData origSupply = entry.getKey();
                RowData supply2 = ctx.supplyDatas().fetchRow(origSupply.getId());
                List<MaterialAllocationLinear.SupplyData> list = entry.getValue();

                Long org1 = MPSUtil.convert(supply1.getValue(DefaultField.SupplyField.SUPPLYORGUNIT.getName()), 0L);
                Long org2 = MPSUtil.convert(supply2.getValue(DefaultField.SupplyField.SUPPLYORGUNIT.getName()), 0L);

                // Each supply is compared with the representative's row, and it joins the first
                // group that matches.
                if (org1.equals(org2)) {
                    String mid1 = ReplaceUtil.getSupplyReplaceKey(ctx, supply1);
                    String mid2 = ReplaceUtil.getSupplyReplaceKey(ctx, supply2);
                    if (mid1.equals(mid2)) {
                        Integer p1 = MPSUtil.convert(supply1.getValue(DefaultField.SupplyField.__PRIORITY_LEVEL__.getName()), -1);
                        Integer p2 = MPSUtil.convert(supply2.getValue(DefaultField.SupplyField.__PRIORITY_LEVEL__.getName()), -1);
                        if (p1.equals(p2)) {
                            isMerge = true;
                        }
                    }
                }

                if (isMerge) {
                    list.add(sp);
                    // Example: A 30 and B 50 with the same org, key and level give one
                    // representative with origQty 80 and the member list [A, B].
                    origSupply.addOrigQty(sp.getOrigQty());
                    break;
                }
            }
            if (!isMerge) {
                // Summing onto a clone leaves the original supply's quantities unchanged. The
                // original is listed as the group's first member.
                MaterialAllocationLinear.SupplyData origSupply = sp.clone();
                List<MaterialAllocationLinear.SupplyData> list = origSupply2List.computeIfAbsent(origSupply, k -> new ArrayList<>(7));
                list.add(sp);
            }
        }

        SupplyDataSortComparator supplyDataSortComparator = new SupplyDataSortComparator();
        SpSortComparator spSortComparator = new SpSortComparator(supplyDataSortComparator, ctx);
        for (Map.Entry<MaterialAllocationLinear.SupplyData, List<MaterialAllocationLinear.SupplyData>> entry : origSupply2List.entrySet()) {
            List<MaterialAllocationLinear.SupplyData> spList = entry.getValue();
            // Each group is sorted with SupplyDataSortComparator. This fixes the order in which
            // subGroupSupplyByOrigSupply uses up the members.
            spList.sort(spSortComparator);
        }

        return origSupply2List;
    }

    /**
     * Orders supply row indexes with SupplySortComparator and breaks ties by index. The order is
     * then total, so a TreeMap never merges two distinct supplies.
     */
    private static class SpNoRepSortComparator implements Comparator<Integer> {
        private final SupplySortComparator supplyDataSortComparator;

        private SpNoRepSortComparator(SupplySortComparator supplyDataSortComparator) {
            this.supplyDataSortComparator = supplyDataSortComparator;
        }

        @Override
        public int compare(Integer o1, Integer o2) {
            int cp = supplyDataSortComparator.compare(o1, o2);
            return cp != 0 ? cp : o1.compareTo(o2);
        }
    }

    /**
     * Adapts the row-level SupplyDataSortComparator to SupplyData by fetching each supply's row
     * before comparing.
     */
    private static class SpSortComparator implements Comparator<MaterialAllocationLinear.SupplyData> {

        private final SupplyDataSortComparator supplyDataSortComparator;
        private final IMPSEnvProvider ctx;

        private SpSortComparator(SupplyDataSortComparator supplyDataSortComparator, IMPSEnvProvider ctx) {
            this.supplyDataSortComparator = supplyDataSortComparator;
            this.ctx = ctx;
        }

        @Override
        public int compare(MaterialAllocationLinear.SupplyData o1, MaterialAllocationLinear.SupplyData o2) {
            RowData sp1 = ctx.supplyDatas().fetchRow(o1.getId());
            RowData sp2 = ctx.supplyDatas().fetchRow(o2.getId());
            return supplyDataSortComparator.compare(sp1, sp2);
        }
    }

    /**
     * Merges demands that pass isMergeDemand into cloned representatives with summed origQty,
     * keeping the original members in a list. Optionally, demands are merged only when their
     * requirement dates match, until a batch-size number of representatives exists.
     */
    private Map<MaterialAllocationLinear.DemandData, List<MaterialAllocationLinear.DemandData>> demandGroupBy(List<MaterialAllocationLinear.DemandData> demandDataList) {
        // 是否替代全局优拆分为按日期批次分解，默认为：否
        boolean enableSplitOptByRequireDate = MPSUtil.convert(
                ctx.getCfgValue(EnvCfgItem.ENABLE_SPLIT_REPLACE_OPT_BY_REQUIRE_DATE), false);
        // The batch size defaults to 50 when unset or not positive and is capped at 200. A
        // configured 500 becomes 200.
        int batch = MPSUtil.convert(ctx.getCfgValue(EnvCfgItem.REPLACE_OPT_REQUIRE_BATCH), 0); // 每批次需求数量
        if (batch <= 0) {
            batch = 50;
        }
        batch = Math.min(batch, 200);

        Map<MaterialAllocationLinear.DemandData, List<MaterialAllocationLinear.DemandData>> origDemand2List = new LinkedHashMap<>(8);
        List<MaterialAllocationLinear.DemandData> oriDemands = new ArrayList<>(8);
        Long planDate = ctx.getPlanDate().getTime();
        for (MaterialAllocationLinear.DemandData demandData : demandDataList) {
            boolean isMerge = false;
            RequireRowData rowData1 = ctx.requireDatas().fetchRow(demandData.getId());
            // Missing or past requirement dates are moved to the plan date, so all overdue demands
            // count as the same date.
            Long requireDate1 = getRequireDate(rowData1, planDate);

            // 从最后加入的合并需求开始倒序查找可合并的需求
            for (int i = oriDemands.size() - 1; i >= 0; i--) {
                // Representatives are scanned newest first, so a demand joins the most recent
                // compatible group.
                MaterialAllocationLinear.DemandData origDemand = oriDemands.get(i);
                // Always finds an existing list, because each representative is inserted together
                // with its list.
                List<MaterialAllocationLinear.DemandData> list = origDemand2List.computeIfAbsent(origDemand, k -> new ArrayList<>(7));
                RequireRowData rowData2 = ctx.requireDatas().fetchRow(origDemand.getId());
                Long requireDate2 = getRequireDate(rowData2, planDate);
                // Example with batch 50: while fewer than 50 representatives exist, only same-date
                // demands merge. After that, dates are ignored and any compatible representative
                // can absorb a demand, which stops dates from creating further groups.
                if (enableSplitOptByRequireDate && oriDemands.size() < batch) {
                    // 合并后的需求数少于批次数时，只合并需求日期相同的需求
                    isMerge = requireDate1.equals(requireDate2) && isMergeDemand(demandData, rowData1, origDemand, rowData2);
                } else {
                    isMerge = isMergeDemand(demandData, rowData1, origDemand, rowData2);
                }

                if (isMerge) { // 匹配则创建真实的需求索引
                    list.add(demandData);
                    // The representative's origQty grows by each merged member's origQty.
                    origDemand.addOrigQty(demandData.getOrigQty());
                    break;
                }
            }
            if (!isMerge) { // 没有匹配上，则创建新的 demand 来避免，修改到原始数据的情况
                MaterialAllocationLinear.DemandData origDemand = demandData.clone();
                // The new representative becomes a merge target for later demands.
                oriDemands.add(origDemand);
                List<MaterialAllocationLinear.DemandData> list = origDemand2List.computeIfAbsent(origDemand, k -> new ArrayList<>(7));
                list.add(demandData);
            }
        }
        return origDemand2List;
    }

    /**
     * Example: with plan date P, a requirement dated before P or with no date yields P, and a
     * later date is returned unchanged.
     */
    private Long getRequireDate(RowData rowData, Long planDate) {
        Long requireDate = MPSUtil.convert(rowData.getValue(DefaultField.RequireField.DATE.getName()), planDate);
        return requireDate < planDate ? planDate : requireDate; // 早于计划日期的需求按计划日期处理
    }

    /**
     * - 判断需求是否合并
     *   1.需求的 供给组织 相同
     *   2.有替代物料时替代物料及比例都相同，否则替代键相同
     * @param demandData 需求d
     * @param rowData1 需求d RequireRowData
     * @param origDemand 合并后需求
     * @param rowData2  合并后需求 RequireRowData
     * @return 是否合并
     */
    private boolean isMergeDemand(MaterialAllocationLinear.DemandData demandData,
                                  RequireRowData rowData1,
                                  MaterialAllocationLinear.DemandData origDemand,
                                  RequireRowData rowData2) {
        boolean isMerge = false;
        Long org1 = getSupplyOrgByRequire(rowData1);
        // Both organisations come from getSupplyOrgByRequire, that is, the supply org or else the
        // production org.
        Long org2 = getSupplyOrgByRequire(rowData2); // 供应组织
        if (org1.equals(org2)) {
            // 当前需求替代数量比例
            Map<String, Fraction> material2Ratio1 = demandData.getMaterial2Ratio();
            Map<String, Fraction> material2Ratio2 = origDemand.getMaterial2Ratio();
            // Equal sizes, plus every key of the first map having an equal ratio in the second,
            // mean both demands hold the same alternatives. A key missing from the second map
            // gives null and blocks the merge.
            if (material2Ratio1.size() == material2Ratio2.size()) {
                if (!material2Ratio1.isEmpty()) {
                    isMerge = true;
                    // 替代物料及比例都相同才合并
                    for (Map.Entry<String, Fraction> m2ratioEntry : material2Ratio1.entrySet()) {
                        Fraction ratio1 = m2ratioEntry.getValue();
                        Fraction ratio2 = material2Ratio2.get(m2ratioEntry.getKey());
                        if (!Objects.equals(ratio1, ratio2)) {
                            isMerge = false;
                            break;
                        }
                    }
                } else {
                    // 没有替代物料时按替代键判断
                    String mid1 = ReplaceUtil.getReplaceKey(ctx, rowData1);
                    String mid2 = ReplaceUtil.getReplaceKey(ctx, rowData2);
                    isMerge = mid1.equals(mid2);
                }
            }
        }
        return isMerge;
    }

    /**
     * Solves one allocation over the merged supplies and demands. It then hands each
     * representative's solved quantities out to its original demands in order and records the
     * occupation per original supply in require2supplyQty. Merged supplies whose quantity reaches
     * zero are removed from the returned list.
     */
    private List<MaterialAllocationLinear.SupplyData> batchOpt(
            List<MaterialAllocationLinear.DemandData> entryDemandDatas,
            List<MaterialAllocationLinear.SupplyData> supplyDataList,
            MPSCalculateService calcService,
            List<Integer> allRequires,
            Map<Integer, Map<Integer, BigDecimal>> require2supplyQty,
            Map<MaterialAllocationLinear.DemandData, List<MaterialAllocationLinear.DemandData>> origDemand2List,
            Map<MaterialAllocationLinear.SupplyData, List<MaterialAllocationLinear.SupplyData>> origSupply2List) {
        double[] solution = null;
        Map<String, Integer> key2objIdx = new HashMap<>(entryDemandDatas.size());
        if (!supplyDataList.isEmpty()) {
            // The solver uses the largest decimal scale among the supplies' base units. Units with
            // 2 and 4 decimals give 4.
            int maxPrecision = 0;
            for (MaterialAllocationLinear.SupplyData sp : supplyDataList) {
                RowData supplyRow = ctx.supplyDatas().fetchRow(sp.getId());
                MPSUtil.UnitPrecisionParam unitParam = MPSUtil.getUnitPrecisionParam(supplyRow.getValue(DefaultField.SupplyField.BASEUNIT.getName()), ctx);
                maxPrecision = Math.max(maxPrecision, unitParam.scale);
            }
            AllocationPrecisionContext precisionContext = new AllocationPrecisionContext(maxPrecision);
            MaterialAllocationLinear materialAllocationLinear = new MaterialAllocationLinear(supplyDataList, entryDemandDatas, calcService, precisionContext);
            String benchMarkGroupNo = (String) ctx.getLocalParams(LocalParamField.BENCH_MARK_GROUPNO.name());
            // allocation fills key2objIdx, which maps keys to positions in the solution array.
            solution = materialAllocationLinear.allocation(key2objIdx, benchMarkGroupNo);
        }

        // Positions in supplyDataList of merged supplies whose curQty has reached zero.
        Set<Integer> delSps = new HashSet<>(2);
        for (MaterialAllocationLinear.DemandData demand : entryDemandDatas) {
            // The original demands merged into this representative, or the representative alone
            // when no group was recorded for it.
            List<MaterialAllocationLinear.DemandData> realDemands = origDemand2List.get(demand);
            if (realDemands == null) {
                realDemands = new ArrayList<>(1);
                realDemands.add(demand);
            }

            for (MaterialAllocationLinear.DemandData realDemand : realDemands) {
                if (realDemand.getMaterial2Id().isEmpty()) {
                    // Collects every own and downstream requirement index of the original demand
                    // into allRequires.
                    allRequires.addAll(calcService.getAllRequireIdxs(realDemand, realDemand.getId()));
                } else { // 添加所有替代物料下的下游需求行索引
                    for (Map.Entry<String, Integer> entry : realDemand.getMaterial2Id().entrySet()) {
                        allRequires.addAll(calcService.getAllRequireIdxs(realDemand, entry.getValue()));
                    }
                }

                BigDecimal sumAllocationQty = BigDecimal.ZERO;
                if (solution != null) {
                    // Supplies are walked in list order, and the walk ends as soon as the original
                    // demand is fully covered.
                    for (int sIdx = 0; sIdx < supplyDataList.size() && realDemand.getCurQty().compareTo(sumAllocationQty) > 0; ++sIdx) {
                        MaterialAllocationLinear.SupplyData supply = supplyDataList.get(sIdx);
                        String key = String.format("", demand.getId(), supply.getMaterial(), supply.getId());
                        Integer idx = key2objIdx.get(key);
                        if (idx != null) {
                            double allocation = solution[idx];
                            // Example: a solution entry of 80 shared by real demands of 50 and 40.
                            // The first takes 50 and the entry drops to 30; the second takes 30
                            // and leaves 10 uncovered.
                            allocation = Math.min(allocation, realDemand.getCurQty().subtract(sumAllocationQty).doubleValue());
                            if (allocation > 0) {
                                RowData supplyData = ctx.supplyDatas().fetchRow(supply.getId());
                                MPSUtil.UnitPrecisionParam unit = MPSUtil.getUnitPrecisionParam(supplyData.getValue(DefaultField.SupplyField.BASEUNIT.getName()), ctx);
                                Fraction subRatio = calcService.getSubRatioFraction(supply, realDemand, Fraction.ONE);
                                // Converts the allocation from demand units to supply units
                                // through the sub ratio, at the supply unit's scale.
                                BigDecimal allocatQty = subRatio.dividedBy(BigDecimal.valueOf(allocation), unit.scale, unit.roundingMode);
                                if (DecimalUtil.areAlmostEqual(allocatQty, supply.getCurQty(),  unit.scale, unit.roundingMode)) {
                                    // A result within rounding of the supply's remainder takes
                                    // exactly the remainder, so the supply can reach zero and be
                                    // removed.
                                    allocatQty = supply.getCurQty();
                                }
                                if (allocatQty.compareTo(BigDecimal.ZERO) > 0) {
                                    supply.subCurQty(allocatQty);
                                    if (supply.getCurQty().compareTo(BigDecimal.ZERO) <= 0) {
                                        delSps.add(sIdx);
                                    }
                                    Integer requireIdx = calcService.getRequireIdxByData(supply, realDemand);
                                    // The allocation is recorded in require2supplyQty only when a
                                    // requirement row matches this supply. The supply's curQty is
                                    // reduced either way.
                                    if (requireIdx != null) {
                                        List<Integer> nexts = calcService.getAllRequireIdxs(realDemand, requireIdx);
                                        Integer i = getRequireIdxBySupply(nexts, supply.getId());
                                        Map<Integer, BigDecimal> supplyQtyMap = require2supplyQty.computeIfAbsent(i, k -> new HashMap<>(2));
                                        // Splits the quantity taken from the merged supply over
                                        // its original members.
                                        subGroupSupplyByOrigSupply(supplyQtyMap, supply, origSupply2List, allocatQty);
                                    }
                                }
                                // sumAllocationQty is kept in demand units, the same units as
                                // realDemand's curQty.
                                sumAllocationQty = sumAllocationQty.add(BigDecimal.valueOf(allocation));
                            }
                            // Lowering the entry stops later original demands of the same
                            // representative from reusing the quantity.
                            solution[idx] -= allocation;
                        }
                    }

                    RequireRowData requireRowData = ctx.requireDatas().fetchRow(realDemand.getId());
                    MPSUtil.UnitPrecisionParam unit = MPSUtil.getUnitPrecisionParam(requireRowData.getValue(DefaultField.RequireField.BASEUNIT.getName()), ctx);
                    // Snapping to curQty when within rounding leaves an exact zero remainder on a
                    // covered demand.
                    if (DecimalUtil.areAlmostEqual(sumAllocationQty, realDemand.getCurQty(), unit.scale, unit.roundingMode)) {
                        sumAllocationQty = realDemand.getCurQty();
                    }
                }
                // curQty becomes the uncovered remainder that executeImpl later reads as rQty.
                realDemand.subCurQty(sumAllocationQty);
            }
        }

        if (!delSps.isEmpty()) {
            // Removal is by position, matching how the indexes were collected.
            supplyDataList = batchRemove(supplyDataList, delSps);
        }

        return supplyDataList;
    }

    /**
     * Picks the requirement row a supply should be attached to. An empty list gives null and a
     * single row is taken as is. Otherwise a row whose organisation equals the supply's org wins,
     * then the first row whose demand-group key equals the supply's key; null is returned when
     * neither is found.
     */
    private Integer getRequireIdxBySupply(List<Integer> requires, Integer supplyIdx) {
        if (requires.isEmpty()) {
            return null;
        }

        if (requires.size() == 1) {
            return requires.get(0);
        }

        RowData supply = ctx.supplyDatas().fetchRow(supplyIdx);
        String supplyKey = MPSSupplyOptService.getSupplyKeyByDemandGroup(ctx, supply);
        Long sOrg = MPSUtil.convert(supply.getValue(DefaultField.SupplyField.SUPPLYORGUNIT.getName()), 0L);
        Integer equalOrgIdx = null;
        Integer matchIdx = null;
        for (Integer rIdx : requires) {
            RequireRowData requireRowData = ctx.requireDatas().fetchRow(rIdx);
            Long rOrg = getSupplyOrgByRequire(requireRowData);

            // An organisation match ends the search immediately and takes precedence over any key
            // match found earlier.
            if (sOrg.equals(rOrg)) {
                equalOrgIdx = rIdx;
                break;
            }
            // Only the first key match is remembered.
            if (matchIdx == null) {
                String requireKey = MPSSupplyOptService.getRequireKeyByDemandGroup(ctx, requireRowData);
                if (supplyKey.equals(requireKey)) {
                    matchIdx = rIdx;
                }
            }
        }

        return equalOrgIdx != null ? equalOrgIdx : matchIdx;
    }

    /**
     * Returns the supply org, or the production org when the supply org is missing or not
     * positive. The result is 0 when neither is set.
     */
    private Long getSupplyOrgByRequire(RequireRowData requireRowData) {
        Long rOrg = MPSUtil.convert(requireRowData.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()), 0L);
        if (rOrg <= 0L) {
            rOrg = MPSUtil.convert(requireRowData.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()), 0L);
        }
        return rOrg;
    }

    // 分解完成后把合并供给的分配数量拆回到原始供给上
    private void subGroupSupplyByOrigSupply(Map<Integer, BigDecimal> supplyQtyMap, MaterialAllocationLinear.SupplyData origSupply, Map<MaterialAllocationLinear.SupplyData,
            List<MaterialAllocationLinear.SupplyData>> origSupply2List, BigDecimal allocatQty) {
        // A supply without a group records nothing.
        List<MaterialAllocationLinear.SupplyData> groupSupplys = origSupply2List.getOrDefault(origSupply, new ArrayList<>(0));
        Iterator<MaterialAllocationLinear.SupplyData> ites = groupSupplys.listIterator();
        while (ites.hasNext() && allocatQty.compareTo(BigDecimal.ZERO) > 0) {
            MaterialAllocationLinear.SupplyData supplyData = ites.next();
            // Example: members A 30 and B 50, allocating 40. A records 30 and is removed from the
            // group, then B records 10 and keeps 40.
            if (allocatQty.compareTo(supplyData.getCurQty()) >= 0) {
                allocatQty = allocatQty.subtract(supplyData.getCurQty());
                // put replaces any value already stored for this supply id in supplyQtyMap.
                supplyQtyMap.put(supplyData.getId(), supplyData.getCurQty());
                supplyData.subCurQty(supplyData.getCurQty());
                // Removing used-up members lets later calls skip them.
                ites.remove();
            } else {
                supplyData.subCurQty(allocatQty);
                supplyQtyMap.put(supplyData.getId(), allocatQty);
                allocatQty = BigDecimal.ZERO;
            }
        }
    }
    /**
     * - 调整需求占用的供给
     * @param demand 需求
     * @param id 需求索引
     * @param require2supplyQty 需求占用供给数量
     * @param matchType 匹配类型
     * @param calcService 计算服务类
     * @param details 详情信息
     * @return 返回按需求行，设置后总占用的供给数量
     */
    private BigDecimal adjustRequireOccupySupply(
            MaterialAllocationLinear.DemandData demand,
            Integer id, Map<Integer, Map<Integer, BigDecimal>> require2supplyQty,
            DataBalanceTable.MatchType matchType,
            MPSCalculateService calcService,
            List<Map<String, Object>> details) {
        // Rewrites the balance mapping of each own and downstream row of requirement id from
        // require2supplyQty. Optimized supplies are dropped, the new occupations added, and the
        // requirement quantity reduced. Returns the total occupied quantity, including supplies
        // that were kept.
        List<Integer> rIdxs = calcService.getAllRequireIdxs(demand, id);
        BigDecimal allSpQty = BigDecimal.ZERO;
        BigDecimal origQty = demand.getOrigQty();
        MPSSupplyOptService mrpSupplyOptService = new MPSSupplyOptService(ctx);
        for (Integer requireIdx : rIdxs) {
            // A row with no allocation uses an empty map, so existing mappings are still cleaned
            // of optimized supplies.
            Map<Integer, BigDecimal> occupySupplys = require2supplyQty.getOrDefault(requireIdx, new HashMap<>(0));
            DataBalanceTable.RSMapping rsMapping = ctx.calcBalanceDetails().getMappingByRequireRowIdx(requireIdx);
            // Every visited row takes the next sequence number, even when nothing is written for
            // it.
            int seq = calcSeq++;
            if (rsMapping != null) {
                List<RowData> supplys = rsMapping.getSupplys();
                BigDecimal sumSp = BigDecimal.ZERO;
                if (supplys != null) {
                    // Records the mapping as it was before the change. The same requirement is
                    // recorded again after the change below.
                    putOptimumDetail(details, rsMapping.getRequire(), supplys, "", origQty);
                    // Only real rows (index ≥ 0) that are optimizable are dropped; they were
                    // released into the allocation earlier.
                    supplys.removeIf(sp -> sp.getRowIdx() >= 0 && mrpSupplyOptService.isOptSupply(sp)); // 移除参与优化的供给
                    for (RowData sp : supplys) {
                        // Newly created supplies are left out of the kept total.
                        if (!mrpSupplyOptService.isNewCreateSupply(sp)) {
                            sumSp = sumSp.add(MPSUtil.convert(sp.getValue(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO));
                        }
                    }
                } else {
                    supplys = new ArrayList<>(occupySupplys.size());
                }
                // setNewOccupySupply adds the new occupations to supplys and returns their total.
                // The quantity of kept supplies is added on top.
                sumSp = mrpSupplyOptService.setNewOccupySupply(rsMapping.getRequire(), occupySupplys, supplys, seq).add(sumSp);
                BigDecimal newRQty = MPSUtil.convert(rsMapping.getRequire().getValue(DefaultField.RequireField.__SUPPLY_QTY__.getName()), BigDecimal.ZERO);
                // Example: __SUPPLY_QTY__ 100, kept supplies 20 and new occupations 50 give an
                // open QTY of 30.
                newRQty = newRQty.subtract(sumSp);
                rsMapping.getRequire().update(DefaultField.RequireField.QTY.getName(), newRQty); // 按占用的供给数量扣减需求数量
                allSpQty = allSpQty.add(sumSp);
                putOptimumDetail(details, rsMapping.getRequire(), supplys, "", origQty);
                if (supplys.isEmpty()) {
                    // A mapping left without supplies is marked LESS.
                    rsMapping.setMt(DataBalanceTable.MatchType.LESS);
                }
            } else if (!occupySupplys.isEmpty()) {
                RequireRowData requireRowData = ctx.requireDatas().fetchRow(requireIdx);
                List<RowData> supplys = new ArrayList<>(occupySupplys.size());
                BigDecimal sumSp = mrpSupplyOptService.setNewOccupySupply(requireRowData, occupySupplys, supplys, seq);
                // A row that had no mapping gets a new one, marked with the demand's match type.
                ctx.calcBalanceDetails().addMapping(requireRowData, supplys, matchType);
                allSpQty = allSpQty.add(sumSp);
                putOptimumDetail(details, requireRowData, supplys, "", origQty);
            }
        }
        return allSpQty;
    }

    /**
     * Adds one detail map per supply, each combining the requirement's fields with that supply's
     * fields. An empty supply list adds nothing.
     */
    private void putOptimumDetail(List<Map<String, Object>> details, RequireRowData require, List<RowData> supplys, String type, BigDecimal origQty) {
        Map<String, Object> entry = new HashMap<>(32);
        entry.put("type", type);
        Fraction ratio = ReplaceUtil.getMainReplaceRatio(require);
        // The main replace ratio is stored truncated to 10 decimals; the same ratio scales
        // demandqty below.
        entry.put("repqtyratio", ratio.toDecimal(10, RoundingMode.DOWN));
        entry.put("material", require.getValue(DefaultField.RequireField.MATERIAL.getName()));
        entry.put("demandbilltype", require.getValue(DefaultField.CommonField.__MODEL_NUMBER__.name()));
        entry.put("billid", require.getValue(DefaultField.RequireField.BILLID.getName()));
        entry.put("billno", require.getValue(DefaultField.RequireField.BILLNUMBER.getName()));
        Object date = require.getValue(DefaultField.RequireField.__SRC_DATE__.getName());
        // Falls back to the requirement date when no source date is set.
        if (date == null) {
            date = require.getValue(DefaultField.RequireField.DATE.getName());
        }
        entry.put("demanddate", date);
        entry.put("billentryid", require.getValue(DefaultField.RequireField.BILLENTRYID.getName()));
        entry.put("billentryseq", require.getValue(DefaultField.RequireField.BILLENTRYSEQ.getName()));
        entry.put("srcdemandqty", origQty);
        entry.put("requireorg", require.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
        entry.put("reqpriority", require.getValue(DefaultField.RequireField.__PRIORITY_LEVEL__.getName()));
        entry.put("origindemanddate", require.getValue(DefaultField.RequireField.__ORIGIN_DEMAND_DATE__.getName()));
        entry.put("replaceplan", MPSUtil.convert(require.getValue(DefaultField.RequireField.REPLACEPLAN.getName()), 0L));
        entry.put("isreplaceplanmm", require.getValue(DefaultField.RequireField.ISREPLACEPLANMM.getName()));
        entry.put("reppriority", require.getValue(DefaultField.RequireField.REPLACEPRIORITY.getName()));
        entry.put("replacestra", require.getValue(DefaultField.RequireField.REPLACESTRA.getName()));
        entry.put("replacemethod", require.getValue(DefaultField.RequireField.REPLACEMETHOD.getName()));
        entry.put("replaceratio", require.getValue(DefaultField.RequireField.REPLACERATIO.getName()));
        entry.put("isratiosplit", require.getValue(DefaultField.RequireField.ISRATIOSPLIT.getName()));
        entry.put("", require.getValue(DefaultField.RequireField.ISBYQTY.getName())); // 是否按数量
        entry.put("cpsreplacetype", require.getValue(DefaultField.RequireField.CPSREPLACETYPE.getName())); // 物料清单替代类型
        entry.put("grouprepclass", require.getValue(DefaultField.RequireField.GROUPREPCLASS.getName())); // 组替代类别
        String benchMarkGroupNo = (String) ctx.getLocalParams(LocalParamField.BENCH_MARK_GROUPNO.name());
        entry.put("replace_packageno", StringUtils.isNotBlank(benchMarkGroupNo) ? benchMarkGroupNo : "");
        entry.put("reqsourcebillno", require.getValue(DefaultField.RequireField.__REQUIRE_SOURCE__.getName()));


        for (RowData supply : supplys) {
            // Each supply gets its own copy of the requirement fields.
            Map<String, Object> sEntry = new HashMap<>(entry);
            sEntry.put("supplybilltype", supply.getValue(DefaultField.CommonField.__MODEL_NUMBER__.name()));
            sEntry.put("suppriority", supply.getValue(DefaultField.SupplyField.__PRIORITY_LEVEL__.getName()));
            BigDecimal sQty = MPSUtil.convert(supply.getValue(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO);
            sEntry.put("supplyqty", sQty);
            // demandqty is the supply quantity scaled by the main replace ratio, truncated to 10
            // decimals.
            sEntry.put("demandqty", ratio.multiply(sQty, 10, RoundingMode.DOWN));
            sEntry.put("supplybillid", supply.getValue(DefaultField.SupplyField.BILLID.getName()));
            sEntry.put("supplybillno", supply.getValue(DefaultField.SupplyField.BILLNUMBER.getName()));
            sEntry.put("supplydate", supply.getValue(DefaultField.SupplyField.DATE.getName()));
            sEntry.put("supplybillentryid", supply.getValue(DefaultField.SupplyField.BILLENTRYID.getName()));
            sEntry.put("supplybillentryseq", supply.getValue(DefaultField.SupplyField.BILLENTRYSEQ.getName()));
            sEntry.put("supplyorg", supply.getValue(DefaultField.SupplyField.SUPPLYORGUNIT.getName()));
            sEntry.put("calc_seq", supply.getValue(DefaultField.SupplyField.__BALANCE_CALC_SEQ__.getName()));
            sEntry.put("supplydetail", DetailEntryBuilder.buildSupplyDetail(supply));
            // addDetails validates and counts the entry, and in split mode may save it straight
            // away.
            addDetails(details, sEntry);
        }
    }

    /**
     * 保存替代最优分解的明细信息到缓存中
     */
    protected void putOptimumDetails(List<Map<String, Object>> details) {
        // 分批保存模式
        String detailSaveMode = (String) ctx.getCfgValue(EnvCfgItem.DETAIL_SAVING_MODE);
        // In split mode, addDetails has already saved every full batch. Only the remainder is
        // saved here, followed by the running total under this step's material.
        if ("BY_SPLIT".equals(detailSaveMode)) {
            int batch = getDetailSaveBatch();
            if (!details.isEmpty()) {
                // Saves the remaining list, if any, as the next numbered batch.
                MPSCacheManager.getInst().setReplaceOptimumDetails2(ctx, materialId, details, batch, savedBatchCnt++);
            }
            // 保存明细总条数
            MPSCacheManager.getInst().putData(ctx, MPSRuntimeConsts.getReplaceOptimumSplitKey(ctx.getMPSContextId(), materialId), String.valueOf(detailCnt));
        } else { //进行最终的全部统一的一次缓存保存
            // Otherwise every detail is saved at once, grouped by each entry's material, together
            // with a count per material.
            Map<String, List<Map<String, Object>>> detailMap = new HashMap<>(1);
            // 按物料分组后统一更新分解明细到缓存中
            for (Map<String, Object> detail : details) {
                String material = String.valueOf(detail.get("material")); // 主物料
                List<Map<String, Object>> ds = detailMap.computeIfAbsent(material, k -> new ArrayList<>(16));
                ds.add(detail);
            }
            for (Map.Entry<String, List<Map<String, Object>>> entry : detailMap.entrySet()) {
                MPSCacheManager.getInst().setReplaceOptimumDetails(ctx, entry.getKey(), entry.getValue());
                MPSCacheManager.getInst().putData(ctx, MPSRuntimeConsts.getReplaceOptimumSplitKey(ctx.getMPSContextId(), entry.getKey()), String.valueOf(entry.getValue().size()));
            }
        }
    }

    private void addDetails(List<Map<String, Object>> details, Map<String, Object> entry) {
        String mid = MPSUtil.convert(entry.get("material"), "");
        BigDecimal requireQty = MPSUtil.convert(entry.get("demandqty"), BigDecimal.ZERO);
        BigDecimal supplyQty = MPSUtil.convert(entry.get("supplyqty"), BigDecimal.ZERO);
        // A demand or supply quantity that isExceededQty flags aborts the step. The error reports
        // the material's first data field, the bill number, the entry sequence and the larger of
        // the two quantities.
        if (MPSUtil.isExceededQty(requireQty) || MPSUtil.isExceededQty(supplyQty)) {
            String[] strings = ctx.getMaterialDataById(mid);
            throw new MPSBizException(Errors.getDetailExceededQtyError(), strings[0], entry.get("billno"), entry.get("billentryseq")
                    , requireQty.compareTo(supplyQty) >= 0 ? requireQty.toPlainString(): supplyQty.toPlainString());
        }
        // The counter grows before the batch check, so with a batch size of 5000 the 5000th detail
        // saves the list as batch 0 and clears it.
        ++detailCnt;
        details.add(entry);
        String detailSaveMode = (String) ctx.getCfgValue(EnvCfgItem.DETAIL_SAVING_MODE);
        if ("BY_SPLIT".equals(detailSaveMode)) {
            int batch = getDetailSaveBatch();
            if (detailCnt % batch == 0) {
                MPSCacheManager.getInst().setReplaceOptimumDetails2(ctx, materialId, details, batch, savedBatchCnt++);
                details.clear();
            }
        }
    }

    /**
     * Rebuilds the list without the given positions, keeping the order of the rest. Positions
     * outside the list are ignored.
     */
    private <T> List<T> batchRemove(List<T> list, Set<Integer> indices) {
        List<T> newList = new ArrayList<>(list.size() - indices.size());
        for (int i = 0; i < list.size(); ++i) {
            if (!indices.contains(i)) {
                newList.add(list.get(i));
            }
        }
        return newList;
    }

    private int getDetailSaveBatch() {
        // Reads the configured batch size; a value of 0 or less falls back to 5000.
        int batch = (Integer) ctx.getCfgValue(EnvCfgItem.DETAIL_SAVING_BATCH);
        if (batch <= 0) {
            batch = 5000; // 默认每批保存 5000 条
        }

        return batch;
    }

    /**
     * 初始化替代供给和占用
     *
     * @param supplyDataList 供给数据
     * @param demandDataList 需求数据
     * @param allNextRequires 所有下游需求行索引列表
     * @param allMaterials 所有替代物料
     * @return 是否存在参与优化的供给与需求
     */
    private boolean initRequireAndOccupySupply(
            List<MaterialAllocationLinear.SupplyData> supplyDataList, List<MaterialAllocationLinear.DemandData> demandDataList,
            Map<Integer, List<Integer>> allNextRequires, Set<String> allMaterials) {
        // When this switch is on, the method reports that optimization is needed even if no demand
        // has open quantity.
        boolean enableReplaceOptByAny = MPSUtil.convert(ctx.getCfgValue(EnvCfgItem.ENABLE_REPLACE_OPT_BY_ANY), false);
        Map<String, MaterialAllocationLinear.DemandData> replaceKey2Demand = new HashMap<>(4);
        boolean isOpt = false;
        MPSSupplyOptService mrpSupplyOptService = new MPSSupplyOptService(ctx);
        for (Integer requireIdx : generalReplaceRequireIdxs) {
            // The demand quantity before occupied supplies are deducted further down. Rows with no
            // quantity are skipped.
            BigDecimal quantity = getOrigQty(requireIdx, replaceKey2Demand);
            if (quantity.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            Map<String, Integer> material2Id = new LinkedHashMap<>(2);
            Map<String, Fraction> material2Ratio = new HashMap<>(2);
            Map<Integer, List<Integer>> nextRequires = new HashMap<>(0);

            RequireRowData requireData = ctx.requireDatas().fetchRow(requireIdx);
            // Requirements flagged with an exception are left out.
            if (MPSUtil.hasException(String.valueOf(requireData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName())))) {
                continue;
            }
            boolean isOnWork = MPSUtil.convert(requireData.getValue(DefaultField.RequireField.__ISONWORK__.getName()), false);

            // 在制需求不参与优化
            if (isOnWork) {
                continue;
            }

            String replaceRequireKey = requireData.getString(DefaultField.RequireField.__REPLACE_REQUIRE_KEY__.getName());
            // A missing sub-structure means the row is a plain demand without alternatives.
            ReplaceDataBalanceStruct.ReplaceDataBalanceSubStruct replaceDataBalanceSubStruct = replaceDataBalanceStruct.getSubStruct(replaceRequireKey);
            MaterialAllocationLinear.DemandData demandData = new MaterialAllocationLinear.DemandData(requireIdx, material2Id, quantity, material2Ratio, nextRequires);
            if (replaceDataBalanceSubStruct != null) {
                String material = String.valueOf(requireData.getValue(DefaultField.RequireField.MATERIAL.getName()));
                allMaterials.add(material);
                if (replaceKey2Demand.get(replaceRequireKey) != null) { // 替代关系只处理一次
                    // All alternatives of one replace key share the first DemandData. Later rows
                    // only add their key, ratio and downstream list to that demand's maps.
                    demandData = replaceKey2Demand.get(replaceRequireKey);
                    material2Id = demandData.getMaterial2Id();
                    material2Ratio = demandData.getMaterial2Ratio();
                    nextRequires = demandData.getNextRequires();
                } else {
                    replaceKey2Demand.put(replaceRequireKey, demandData);
                    demandDataList.add(demandData);
                }
                // Each alternative row is registered under its own replace key with its main
                // replace ratio.
                material2Id.put(ReplaceUtil.getReplaceKey(ctx, requireData), requireIdx);
                material2Ratio.put(ReplaceUtil.getReplaceKey(ctx, requireData), ReplaceUtil.getMainReplaceRatio(requireData));
                // The group needs optimization while its sub-structure still has quantity above
                // zero.
                if (replaceDataBalanceSubStruct.getQty().compareTo(BigDecimal.ZERO) > 0) {
                    isOpt = true;
                }
            } else {
                demandDataList.add(demandData);
                // A plain demand is tagged with its own replace key. It needs optimization when
                // its existing mapping still has open quantity.
                demandData.setMaterial(ReplaceUtil.getReplaceKey(ctx, requireData));
                DataBalanceTable.RSMapping rsMapping = ctx.calcBalanceDetails().getMappingByRequireRowIdx(requireIdx);
                if (rsMapping != null && MPSUtil.convert(rsMapping.getRequire().getValue(DefaultField.RequireField.QTY.getName()), BigDecimal.ZERO).compareTo(BigDecimal.ZERO) > 0) {
                    isOpt = true;
                }
            }

            // 逐层展开下游毛需求
            List<Integer> nextIdxs = getGrossOrgRequire(ctx.requireDatas().fetchRow(requireIdx));
            // innerRequires receives every downstream gross requirement, expanded one level at a
            // time.
            List<Integer> innerRequires = new ArrayList<>(nextIdxs.size());
            if (!nextIdxs.isEmpty()) {
                // The same list object is registered on the demand and in allNextRequires, so
                // later additions show in both.
                nextRequires.put(requireIdx, innerRequires);
                allNextRequires.put(requireIdx, innerRequires);
                // Each pass replaces nextIdxs with the gross requirements of the previous level,
                // so innerRequires ends up listing all descendants in level order.
                while (!nextIdxs.isEmpty()) {
                    List<Integer> srcIdxs = new ArrayList<>(nextIdxs);
                    nextIdxs.clear();
                    for (Integer n : srcIdxs) {
                        innerRequires.add(n);
                        RequireRowData rSub = ctx.requireDatas().fetchRow(n);
                        nextIdxs.addAll(getGrossOrgRequire(rSub));
                    }
                }
            }
            // Visits the requirement and every descendant to look at the supplies they currently
            // occupy.
            Queue<Integer> queue = new LinkedList<>();
            queue.add(requireIdx);
            queue.addAll(innerRequires);
            while (!queue.isEmpty()) {
                Integer rIdx = queue.poll();
                DataBalanceTable.RSMapping rsMapping = ctx.calcBalanceDetails().getMappingByRequireRowIdx(rIdx);
                if (rsMapping != null && rsMapping.getSupplys() != null) {
                    for (RowData supplyData : rsMapping.getSupplys()) {
                        BigDecimal sQty = MPSUtil.convert(supplyData.getValue(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO);
                        // Optimizable real supplies are released into the allocation as
                        // candidates, with their full occupied quantity.
                        if (supplyData.getRowIdx() >= 0 && mrpSupplyOptService.isOptSupply(supplyData)) {
                            MaterialAllocationLinear.SupplyData sp = new MaterialAllocationLinear.SupplyData(supplyData.getRowIdx(), sQty, ReplaceUtil.getSupplyReplaceKey(ctx, supplyData));
                            supplyDataList.add(sp);
                        } else if (!mrpSupplyOptService.isNewCreateSupply(supplyData)){ // 减去已占用的非新建供给数量
                            // Other occupied supplies stay in place, so their quantity is deducted
                            // from the demand's origQty. Example: origQty 100 with a fixed supply
                            // of 30 leaves 70 to optimize.
                            demandData.addOrigQty(sQty.negate());
                        }
                    }
                }
            }
        }
        // True when the config switch is on or at least one demand still has open quantity.
        return enableReplaceOptByAny || isOpt;
    }

    /**
     * Returns the demand quantity for a requirement row. A replace group returns its
     * sub-structure's remaining quantity minus what earlier substitute alternatives hold; a plain
     * row returns its mapping's supply quantity, or zero without a mapping.
     */
    private BigDecimal getOrigQty(Integer rIdx, Map<String, MaterialAllocationLinear.DemandData> replaceKey2Demand) {
        RequireRowData requireData = ctx.requireDatas().fetchRow(rIdx);
        String replaceRequireKey = requireData.getString(DefaultField.RequireField.__REPLACE_REQUIRE_KEY__.getName());
        ReplaceDataBalanceStruct.ReplaceDataBalanceSubStruct replaceDataBalanceSubStruct = replaceDataBalanceStruct.getSubStruct(replaceRequireKey);
        if (replaceDataBalanceSubStruct != null) {
            // Later rows of the same group reuse the shared demand's origQty, so the group is
            // counted only once.
            if (replaceKey2Demand.get(replaceRequireKey) != null) { // 替代关系只处理一次
                return replaceKey2Demand.get(replaceRequireKey).getOrigQty();
            }
            BigDecimal oriQty = replaceDataBalanceSubStruct.getOriQty(); // 剩余可分解的数量
            List<ReplaceMaterialStruct> replaceMaterialStructs = sortReplaceStructList(replaceDataBalanceSubStruct.getReplaceStruct());
            // 排除掉最后一个替代策略，因为最后一个替代策略不需要去处理
            for (int i = 0; i < replaceMaterialStructs.size() - 1; ++i) {
                // Alternatives are taken in sortReplaceStructList order, excluding the last one.
                ReplaceMaterialStruct struct = replaceMaterialStructs.get(i);
                // Only alternatives using the SUBSTITUTE method have their occupied quantity
                // deducted.
                if (ReplaceMethod.SUBSTITUTE.getValue().equals(struct.getReplaceMethod())) {
                    // 扣减替代物料已占用的数量
                    oriQty = oriQty.subtract(replaceDataBalanceSubStruct.getOccupyQtyByRepMaterialKey(ReplaceUtil.getReplaceKey(ctx, struct)));
                }
            }
            return oriQty;
        }
        DataBalanceTable.RSMapping rsMapping = ctx.calcBalanceDetails().getMappingByRequireRowIdx(rIdx);
        if (rsMapping != null) {
            // A plain row's quantity is the supply quantity recorded on its mapped requirement.
            return MPSUtil.convert(rsMapping.getRequire().getValue(DefaultField.RequireField.__SUPPLY_QTY__.getName()), BigDecimal.ZERO);
        }
        return BigDecimal.ZERO;
    }

    /**
     * 从供给中选出可替代拆分优化的供给列表，优化条件：
     *  1.供给数量大于 0 且物料在相关物料中
     *  2.非手工创建
     *  3.未被占用
     *  4.非替代供给
     *  5.非异常供给
     *  6.非清库供给
     *  7.可参与优化的供给
     * @param supplyDataList 所有替代供给
     * @param allMaterials 相关物料
     * @return 是否存在优化的供给
     */
    private boolean initCancelSupply(List<MaterialAllocationLinear.SupplyData> supplyDataList, Set<String> allMaterials) {
        // When this switch is on, the method reports success even if no free supply qualifies.
        boolean enableReplaceOptByAny = MPSUtil.convert(ctx.getCfgValue(EnvCfgItem.ENABLE_REPLACE_OPT_BY_ANY), false);
        boolean isOpt = false;
        MPSSupplyOptService mrpSupplyOptService = new MPSSupplyOptService(ctx);
        // Scans every supply row, not only those linked to the gathered demands.
        for (int i = 0; i < ctx.supplyDatas().size(); ++i) {
            RowData supply = ctx.supplyDatas().fetchRow(i);
            Object isLocked = supply.getValue(DefaultField.SupplyField.__IS_OCCUPIED__.name());
            Object isReplace = supply.getValue(DefaultField.SupplyField.__IS_REPLACE__.getName());
            Object isManualCop = supply.getValue(DefaultField.SupplyField.__MANUAL_CREATE_COP__.getName());
            BigDecimal sQty = MPSUtil.convert(supply.getValue(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO);
            String mid = String.valueOf(supply.getValue(DefaultField.SupplyField.MATERIAL.getName()));
            // A missing flag counts as false, so a supply is excluded only when a flag is
            // explicitly set.
            if (sQty.compareTo(BigDecimal.ZERO) > 0 && allMaterials.contains(mid) &&
                    (isManualCop == null || !(Boolean) isManualCop) && (isLocked == null || !(Boolean) isLocked) && (isReplace == null || !(Boolean) isReplace) &&
                    !MPSUtil.hasExceptionSupply(String.valueOf(supply.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName()))) &&
                    !DataBalanceUtil.isRemoveStorageSupply(ctx, supply) && mrpSupplyOptService.isOptSupply(supply)) {
                isOpt = true;
                // Each qualifying supply enters the allocation with its full quantity and its
                // supply replace key.
                MaterialAllocationLinear.SupplyData sp = new MaterialAllocationLinear.SupplyData(supply.getRowIdx(), sQty, ReplaceUtil.getSupplyReplaceKey(ctx, supply));
                supplyDataList.add(sp);
            }
        }
        // True when the switch is on or at least one free supply qualified.
        return enableReplaceOptByAny || isOpt;
    }

}
