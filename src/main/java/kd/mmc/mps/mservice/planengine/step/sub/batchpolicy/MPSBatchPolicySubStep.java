/*
 * Turns the unvisited requirement-supply mappings of a plan run into batches according to each
 * requirement's batch policy. Mappings are grouped by material. In each group, net and
 * yield-adjusted quantities are computed first. Direct and fixed policies then go straight to
 * their processors, while cycle policies are collected per material plan id and merged by
 * specified, dynamic or fixed periods. Merging folds a mapping's quantity into a group head and
 * stops the absorbed mapping from making its own order; only heads reach DirectBatchProcessor.
 * Finally every mapping held in the context's rsMappings is put back into the unvisited list with
 * order generation switched off.
 */
package kd.mmc.mps.mservice.planengine.step.sub.batchpolicy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mps.common.enums.EnvCfgItem;
import kd.mmc.mps.common.util.DateUtils;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.IMPSResult;
import kd.mmc.mps.mservice.planengine.consts.Tips;
import kd.mmc.mps.mservice.planengine.enums.BatchPolicyType;
import kd.mmc.mps.mservice.planengine.enums.DefaultField;
import kd.mmc.mps.mservice.planengine.enums.strategy.MaterialAttribute;
import kd.mmc.mps.mservice.planengine.integrate.entity.PlanModel;
import kd.mmc.mps.mservice.planengine.model.table.DataBalanceTable.MatchType;
import kd.mmc.mps.mservice.planengine.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mps.mservice.planengine.model.table.RequireRowData;
import kd.mmc.mps.mservice.planengine.model.table.RowData;
import kd.mmc.mps.mservice.planengine.step.sub.AbstractMPSSubStep;
import kd.mmc.mps.mservice.planengine.step.sub.MPSDependentReqSubStep;
import kd.mmc.mps.mservice.planengine.utils.DataBalanceUtil;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;
import kd.mmc.mps.mservice.planengine.vo.DynamicCycleVo;
import kd.mmc.mps.mservice.planengine.vo.MergeCycleVo;

/**
 * 批量原则子决策生成
 */
public class MPSBatchPolicySubStep extends AbstractMPSSubStep {

    /**
     * Used only by logDebugInfo, which writes at warn level when detail logging is configured.
     */
    protected static final Log logger = LogFactory.getLog(MPSBatchPolicySubStep.class);
    /**
     * Supplies findBOM, which calcYield uses to find the BOM row whose yield is copied onto a
     * requirement; nothing else in this step calls it.
     */
    private final MPSDependentReqSubStep mrpmDependentReqStep;

    /**
     * Takes the dependent-requirement step only for its BOM lookup in calcYield; no work happens
     * until executeImpl runs.
     */
    public MPSBatchPolicySubStep(IMPSEnvProvider ctx, MPSDependentReqSubStep mrpmDependentReqStep) {
        super(ctx);

        this.mrpmDependentReqStep = mrpmDependentReqStep;
    }

    /**
     * Always returns null; the outcome is written into the mappings themselves (quantities, dates,
     * flags and child lists) and into whatever the processors produce.
     */
    @Override
    protected IMPSResult executeImpl() {
        // Grouping is built once from this list, so mappings appended later by
        // processRemainingRichMappings are not grouped or batched in this pass.
        List<RSMapping> allList = super.ctx.calcBalanceDetails().getUnVisitedMappings();

        PlanModel planModel = ctx.getService(PlanModel.class);
        // When the plan's isbatchpolicy flag is false (the default is true), processByPolicyType
        // dispatches nothing, so each group only gets its quantities recalculated.
        boolean isbatchpolicy = (Boolean) planModel.getPlanDataByParam("isbatchpolicy", true);

        Map<String, List<RSMapping>> map;
        try (TraceSpan span = Tracer.create("MPSBatchPolicySubStep.splitRSMappingByMaterial", "splitRSMappingByMaterial")) {
            // Keyed by the material string; HashMap iteration means material groups are processed
            // in no fixed order.
            map = this.splitRSMappingByMaterial(allList);
        }

        for (Map.Entry<String, List<RSMapping>> entry : map.entrySet()) {

            List<RSMapping> calList = entry.getValue();

            // 计算净需求和剩余良品数据
            try (TraceSpan span = Tracer.create("MPSBatchPolicySubStep.calQty", "calQty")) {
                // Must run before dispatch: shouldSkipMapping and every processor read the rQty
                // set here, and calcNetDemand may also move the requirement DATE.
                this.calQty(calList);
            }

            logDebugInfo("mpsrunner-calcsplit-batch-begin", calList.size());

            // A fresh set of buckets per material group keeps cycle merging inside one material
            // and stops earlier groups' mappings from being processed again.
            CycleMappingsMaps cycleMaps = initCycleMappingsMaps();

            logDebugInfo("mpsrunner-calcsplit-batch-end", calList.size());
            // Recreated for each material group and passed to both the direct and fixed processors
            // of this group only.
            Map<Integer, Boolean> cache = new HashMap<>(16);// 单次循环内的匹配缓存
            processBatchPolicies(calList, isbatchpolicy, cycleMaps, cache);

            logDebugInfo("mpsrunner-calcsplit-executeCycleBatch-begin", -1);
            try (TraceSpan span = Tracer.create("MPSBatchPolicySubStep.executeCycleBatch", "executeCycleBatch")) {
                // Runs only after every mapping of the group has been dispatched, because cycle
                // merging needs each material plan's complete list; specified, dynamic and fixed
                // cycles are handled in that order.
                this.executeCycleBatch(cycleMaps.specialMappings, cycleMaps.dynamicMappings, cycleMaps.fixedMappings);
            }
            logDebugInfo("mpsrunner-calcsplit-executeCycleBatch-end", -1);

            logDebugInfo("mpsrunner-calcsplit-executeCyclePurQuotaAllocation-begin", -1);


        }


        // 剩余的供需关系重新加入未访问列表，不再生成计划订单
        processRemainingRichMappings();

        return null;
    }
    private CycleMappingsMaps initCycleMappingsMaps() {
        CycleMappingsMaps maps = new CycleMappingsMaps();
        maps.specialMappings = new HashMap<>(3);
        maps.fixedMappings = new HashMap<>(3);
        maps.dynamicMappings = new HashMap<>(3);
        return maps;
    }
    
    /**
     * Dispatches in list order, which is the order mappings were appended for this material.
     */
    private void processBatchPolicies(List<RSMapping> calList, boolean isbatchpolicy,
                                       CycleMappingsMaps cycleMaps, Map<Integer, Boolean> cache) {
        for (RSMapping mapping : calList) {
            RequireRowData require = mapping.getRequire();

            if (shouldSkipMapping(mapping, require)) {
                continue;
            }

            String batchpolicy = require.getString(DefaultField.RequireField.BATCHPOLICY.getName());
            // Whatever fromCode returns other than DIRECT, FIXED or CYCLE leaves the mapping
            // untouched in processByPolicyType.
            BatchPolicyType policyType = BatchPolicyType.fromCode(batchpolicy);

            processByPolicyType(mapping, policyType, isbatchpolicy, cycleMaps, cache);
        }
    }
    
    /**
     * Skip rules, checked in order: no plan strategy (the default strategy field is the fallback)
     * or an exception number that MPSUtil.hasException recognises; a net quantity of zero or
     * below; or a mapping flagged as not to be batched. Skipped mappings get no order from this
     * step.
     */
    private boolean shouldSkipMapping(RSMapping mapping, RequireRowData require) {
        Object strategy = require.getValue(DefaultField.RequireField.PLAN_STRATEGY.getName());
        if (strategy == null) {
            strategy = require.getValue(DefaultField.RequireField.DEFAULT_PLAN_STRATEGY.getName());
        }
        if (strategy == null || MPSUtil.hasException(MPSUtil.convert(require.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()), ""))) {
            // 无计划策略或存在异常的数据，无需生成订单
            return true;
        }

        // This is the net, yield-adjusted quantity from calQty; for example, a demand of 100 fully
        // covered by a supply of 100 gives 0 and is skipped.
        if (mapping.getrQty().compareTo(BigDecimal.ZERO) <= 0) {
            return true;
        }

        return mapping.isNoBatchMapping();
    }
    
    /**
     * Direct and fixed policies are handled at once, with a new processor object built for each
     * mapping, while cycle mappings are only collected here.
     */
    private void processByPolicyType(RSMapping mapping, BatchPolicyType policyType,
                                    boolean isbatchpolicy, CycleMappingsMaps cycleMaps, Map<Integer, Boolean> cache) {
        if (BatchPolicyType.DIRECT == policyType && isbatchpolicy) {
            try (TraceSpan span = Tracer.create("MPSBatchPolicySubStep.splitOrdersByDirectLotPolicy", "splitOrdersByDirectLotPolicy")) {
                new DirectBatchProcessor(ctx).splitOrdersByDirectLotPolicy(mapping, cache);
            }
        } else if (BatchPolicyType.FIXED == policyType && isbatchpolicy) {
            try (TraceSpan span = Tracer.create("MPSBatchPolicySubStep.splitOrdersByFixedLotPolicy", "splitOrdersByFixedLotPolicy")) {
                new FixedBatchProcessor(ctx).splitOrdersByFixedLotPolicy(mapping, cache);
            }
        } else if (BatchPolicyType.CYCLE == policyType && isbatchpolicy) {
            // Only collected; merging and order splitting wait for executeCycleBatch, after the
            // whole group has been seen.
            this.initCycleMappings(cycleMaps.specialMappings, cycleMaps.dynamicMappings, cycleMaps.fixedMappings, mapping);
        }
    }
    
    /**
     * Walks every list in ctx.getRsMappings() and returns each mapping to the unvisited list.
     * Before that, it turns off plan-order and dependent-requirement creation, clears any poList,
     * and overwrites the requirement QTY with the current rQty.
     */
    private void processRemainingRichMappings() {
        Map<Long, List<RSMapping>> mappingMap = ctx.getRsMappings();
        for (Map.Entry<Long, List<RSMapping>> entryList : mappingMap.entrySet()) {
            List<RSMapping> mappingList = entryList.getValue();
            for (RSMapping mapping : mappingList) {
                mapping.setGenPlanOrder(false);
                mapping.setClearRequire(true);
                // Writes back the rQty as calQty set it or as doMergeWork increased it, so the
                // requirement row shows the quantity left after this step.
                mapping.getRequire().update(DefaultField.RequireField.QTY.getName(), mapping.getrQty());
                if (mapping.getPoList() != null) {
                    mapping.getPoList().clear();
                }

                mapping.setCreateDepentRequire(false);

                // Grouping in executeImpl was already built before this runs, so these appended
                // mappings are not batched again in the current pass.
                super.ctx.calcBalanceDetails().getUnVisitedMappings().add(mapping);
            }
        }
    }
    
    /**
     * Logs only when RECORD_DETAIL_LOG is configured as "1". A negative size leaves out the size
     * part, which is why callers pass -1 for phases with no count. The phase text follows the
     * fixed mpsrunner-calcsplit- prefix.
     */
    private void logDebugInfo(String phase, int size) {
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            String sizeInfo = size >= 0 ? String.format("size: %s,", size) : "";
            logger.warn(String.format("ctxid: %s, mpsrunner-calcsplit-%s,%s unmapsize: %s",
                    ctx.getMPSContextId(), phase, sizeInfo, ctx.calcBalanceDetails().getUnVisitedMappings().size()));
        }
    }

    /**
     * Per-material buckets of cycle-policy mappings keyed by material plan id; each mapping lands
     * in at most one bucket, with fixed chosen before dynamic and dynamic before specified.
     */
    private static class CycleMappingsMaps {
        Map<Long, List<RSMapping>> specialMappings;
        Map<Long, List<RSMapping>> fixedMappings;
        Map<Long, List<RSMapping>> dynamicMappings;
    }

    /**
     * 需求按物料ID分组
     *
     * @param allList
     * @return
     */
    private Map<String, List<RSMapping>> splitRSMappingByMaterial(List<RSMapping> allList) {
        // Each list keeps its mappings in input order.
        Map<String, List<RSMapping>> map = new HashMap<>(16);
        for (RSMapping mapping : allList) {

            // 查询出需求数据
            RequireRowData requireRowData = mapping.getRequire();
            String mid = requireRowData.getString(DefaultField.RequireField.MATERIAL.getName());

            // getOrDefault followed by put keeps one list per material; a null material string
            // forms its own group, since HashMap accepts a null key.
            List<RSMapping> calcList = map.getOrDefault(mid, new ArrayList<>(16));
            calcList.add(mapping);
            map.put(mid, calcList);
        }
        return map;
    }

    /**
     * 计算净需求和剩余良品数据
     * @param calList
     */
    protected void calQty(List<RSMapping> calList) {
        // Order per mapping matters. calcNetDemand first sets rQty from the supply offset.
        // calcYield then replaces that net figure with the value MPSUtil.calcYield derives from it
        // and the yield.
        RequireRowData rData;
        BigDecimal rQty;
        for (RSMapping rsMapping : calList) {
            // 计算净需求和剩余良品数据
            calcNetDemand(rsMapping);
            rData = rsMapping.getRequire();
            rQty = rsMapping.getrQty();
            BigDecimal newrQty = this.calcYield(rQty, rData);
            rsMapping.setrQty(newrQty);
        }
    }

    /**
     * 按供给情况对需求进行抵消，计算净需求
     * @param mapping 供需关系
     */
    protected void calcNetDemand(RSMapping mapping) {

        // Starts from the requirement's __SUPPLY_QTY__ value (0 when missing) and subtracts each
        // linked supply's QTY; for example, 100 minus supplies of 30 and 50 leaves 20.
        BigDecimal rQty = MPSUtil.convert(
                mapping.getRequire().getValue(DefaultField.RequireField.__SUPPLY_QTY__.getName()), BigDecimal.ZERO);

        if (mapping.getSupplys() != null) {
            for (RowData s : mapping.getSupplys()) {
                rQty = rQty.subtract(MPSUtil.convert(s.getValue(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO));
            }
        }

        mapping.setrQty(rQty);
        // Zero or below means fully covered: the match type becomes EQUAL and the date is left
        // alone. A positive remainder moves the requirement DATE by MPSUtil's calendar rule and
        // may turn EQUAL into LESS.
        if (rQty.compareTo(BigDecimal.ZERO) <= 0) {
            mapping.setMt(MatchType.EQUAL);
        }
        else {
            RequireRowData require = mapping.getRequire();
            // The cast expects DATE to hold a Long. The calendar-adjusted value replaces DATE in
            // place.
            Long date = (Long) require.getValue(DefaultField.RequireField.DATE.getName());
            date = MPSUtil.getNetRequireDateTimeByCalendar(ctx, date, require);
            require.update(DefaultField.RequireField.DATE.getName(), date);

            changeMatchType(mapping);
        }
    }

    /**
     * 匹配类型为相等且需求无异常时，改为小于
     */
    protected void changeMatchType(RSMapping mapping) {
        // Only an EQUAL mapping without an exception number changes, to LESS; any other type is
        // kept. A null exception number is read as an empty string before the check.
        RequireRowData requireData = mapping.getRequire();
        String exp = requireData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()) == null
                ? "" : String.valueOf(requireData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()));
        if(mapping.getMt() == MatchType.EQUAL && !MPSUtil.hasException(exp)){
            mapping.setMt(MatchType.LESS);
        }
    }

    /**
     * 由毛需求求良品数量
     * @return
     */
    protected BigDecimal calcYield(BigDecimal rQty,RequireRowData require) {

        //计算良品率
        BigDecimal yield = BigDecimal.ONE;

        // Yield stays 1 unless yield handling is enabled in the context and the quantity is
        // positive; a zero or negative rQty still goes through MPSUtil.calcYield, but with yield
        // 1.
        if(this.ctx.isYield() && rQty.compareTo(BigDecimal.ZERO) > 0){
            // A missing material attribute counts as a purchased part, which skips the BOM lookup
            // below.
            Integer mAttr = MPSUtil.convert(require.getValue(DefaultField.RequireField.MATERIALATTR.getName()),
                    MaterialAttribute.PURCHASEDPART.getValue());
            int bomRowIdx = -1;
            // The BOM yield is consulted only when YIELD_FROM_BOM is configured true; otherwise
            // the requirement's own YIELD field is used as it stands.
            boolean fromBom = MPSUtil.convert(this.ctx.getCfgValue(EnvCfgItem.YIELD_FROM_BOM), Boolean.FALSE);
            if((MaterialAttribute.PURCHASEDPART.getValue() != mAttr ) && fromBom){ //外采件不关联BOM
                // findBOM returns a row index, negative when nothing is found. On a hit with a
                // non-null BOM yield, that yield overwrites the requirement's YIELD, so the BOM
                // value is what gets read just below.
                bomRowIdx = this.mrpmDependentReqStep.findBOM(require, rQty);
                if(bomRowIdx >= 0) {
                    RowData bomData = this.ctx.bomDatas().fetchRow(bomRowIdx);
                    if(bomData.getValue(DefaultField.BOMField.YIELD.getName()) != null) {
                        require.update(DefaultField.RequireField.YIELD.getName(),
                                bomData.getValue(DefaultField.BOMField.YIELD.getName()));
                    }

                }

            }
            Object myield = require.getValue(DefaultField.RequireField.YIELD.getName());
            yield = MPSUtil.toBigDecimal(myield);

        }

        // The base unit and the false flag are passed straight through; how they affect the result
        // is decided inside MPSUtil.calcYield.
        return MPSUtil.calcYield(
                yield,
                require.getValue(DefaultField.RequireField.BASEUNIT.getName()),
                rQty,
                this.ctx,
                false);

    }

    /**初始化周期集合
     *
     * @param specialMappings
     * @param dynamicMappings
     * @param fixedMappings
     * @param mapping
     */
    private void  initCycleMappings(Map<Long, List<RSMapping>> specialMappings,
                                    Map<Long, List<RSMapping>> dynamicMappings,
                                    Map<Long, List<RSMapping>> fixedMappings,
                                    RSMapping mapping) {
        // Missing period fields and a missing material plan id all convert to 0, so a mapping with
        // no plan id or no positive period is dropped and gets no order from cycle batching.
        // Example: fixed 0, dynamic 3, specified 5 puts the mapping in the dynamic bucket, because
        // the first positive setting in that order wins.
        RequireRowData require = mapping.getRequire();
        Integer fixedperiod = MPSUtil.convert(require.getValue(DefaultField.RequireField.FIXEDPERIOD.getName()), 0);
        Integer dynamicperiod = MPSUtil.convert(require.getValue(DefaultField.RequireField.DYNAMICCYCLE.getName()), 0);
        Long specialperiod = MPSUtil.convert(require.getValue(DefaultField.RequireField.SPECIFIEDPERIOD.getName()), 0L);
        Long materialPlanId = MPSUtil.convert(require.getValue(DefaultField.RequireField.__MATERIALPLAN__.getName()), 0L);

        if (materialPlanId != null && materialPlanId > 0) {
            if (fixedperiod > 0) {
                addRSMapping(fixedMappings, materialPlanId, mapping);
            } else if (dynamicperiod > 0) {
                addRSMapping(dynamicMappings, materialPlanId, mapping);
            } else if (specialperiod > 0) {
                addRSMapping(specialMappings, materialPlanId, mapping);
            }
        }
    }

    /**
     * 处理周期批次
     * @param specialMappings
     * @param dynamicMappings
     * @param fixedMappings
     */
    private void executeCycleBatch(Map<Long, List<RSMapping>> specialMappings, Map<Long, List<RSMapping>> dynamicMappings, Map<Long, List<RSMapping>> fixedMappings) {
        // Each bucket's period is read from its first mapping only, and every mapping in a bucket
        // shares one material plan id. Lists are never empty, because addRSMapping always adds
        // before storing. A null period becomes 0, which the deal methods treat as nothing to do.
        for (Map.Entry<Long, List<RSMapping>> specialentry : specialMappings.entrySet()) {
            List<RSMapping> specialList = specialentry.getValue();
            RequireRowData require = specialList.get(0).getRequire();
            long specialperiod = require.getLong(DefaultField.RequireField.SPECIFIEDPERIOD.getName()) == null ? 0L : require.getLong(DefaultField.RequireField.SPECIFIEDPERIOD.getName());
            dealSpecialCycles(this.ctx, specialList, specialperiod);
        }

        for (Map.Entry<Long, List<RSMapping>> dynamicentry : dynamicMappings.entrySet()) {
            List<RSMapping> dynamicList = dynamicentry.getValue();
            RequireRowData require = dynamicList.get(0).getRequire();
            Integer dynamicperiod = require.getInteger(DefaultField.RequireField.DYNAMICCYCLE.getName()) == null ? 0 : require.getInteger(DefaultField.RequireField.DYNAMICCYCLE.getName());
            dealDynamicCycles(this.ctx, dynamicList, dynamicperiod);
        }

        for (Map.Entry<Long, List<RSMapping>> fixedEntry : fixedMappings.entrySet()) {
            List<RSMapping> fixedList = fixedEntry.getValue();
            RequireRowData require = fixedList.get(0).getRequire();
            Integer fixedperiod = require.getInteger(DefaultField.RequireField.FIXEDPERIOD.getName()) == null ? 0 : require.getInteger(DefaultField.RequireField.FIXEDPERIOD.getName());
            try(TraceSpan span = Tracer.create("MPSBatchPolicySubStep.executeCycleBatch-dealFixedCycles", "executeCycleBatch-dealFixedCycles")) {
                dealFixedCycles(this.ctx, fixedList, fixedperiod);
            }
        }
    }

    /**
     * 周期合并保存
     * @param map
     * @param materialPlanId
     * @param mapping
     */
    private void addRSMapping(Map<Long, List<RSMapping>> map, long materialPlanId, RSMapping mapping) {
        // Creates a LinkedList on first use; dealSpecialCycles later removes merged entries
        // through the iterator, which a LinkedList does without shifting elements.
        if (map.get(materialPlanId) == null) {
            List<RSMapping> mappingList = new LinkedList<>();
            mappingList.add(mapping);
            map.put(materialPlanId, mappingList);
        } else {
            List<RSMapping> mappingList = map.get(materialPlanId);
            mappingList.add(mapping);
        }
    }


    /**
     * 处理指定周期批次
     *
     * @param mappings
     * @param specialperiod
     */
    private void dealSpecialCycles(IMPSEnvProvider provider, List<RSMapping> mappings, long specialperiod) {
        // A non-positive cycle id gives these mappings no order from this method.
        if (specialperiod <= 0) {
            return;
        }

        // A fresh match cache for this bucket, shared with the direct-processor calls at the end.
        Map<Integer, Boolean> cache = new HashMap<>(mappings.size());

        //按原始需求日期预排序
        sortRsMappingsByRequireDate(mappings);

        // Cycles arrive ordered by merge date; the walk below only moves forward through them and
        // never goes back.
        List<MergeCycleVo> cycleList = getMergeCycleVos(provider, specialperiod);

        Iterator<MergeCycleVo> cycleIts = cycleList.iterator();
        // With no cycles configured, nothing in this bucket is merged or ordered.
        if (cycleList.isEmpty()) {
            return;
        }

        MergeCycleVo cycleVo = cycleIts.next();
        Iterator<RSMapping> rsIts = mappings.iterator();
        // TreeMap keyed by cycle start time, so orders are created cycle by cycle in time order;
        // each value lists the group heads of that cycle.
        Map<Long, List<RSMapping>> rsMappingMap = new TreeMap<>();
        RSMapping nxmapping = null;
        boolean isMatch = false;
        mappingLoop:
        while (rsIts.hasNext()) {
            nxmapping = rsIts.next();
            // Records the quantity before any merge, so a mapping that later becomes a head keeps
            // its own original figure in beforeMergedQty.
            ensureBeforeMergedQty(nxmapping);
            // Uses the original demand date rather than DATE, because DATE may already have been
            // moved by calcNetDemand and is rewritten to the merge date below.
            Date nxDate = new Date((Long) nxmapping.getRequire().getValue(DefaultField.RequireField.__ORIGIN_DEMAND_DATE__.getName()));

            // Advances to the first cycle ending on or after this date. If none remains, the outer
            // loop stops, and this mapping and all later ones (sorted, so also later in time) get
            // no order here.
            if (nxDate.compareTo(cycleVo.getEndDate()) > 0) {
                while (true) {
                    if (cycleIts.hasNext()) {
                        cycleVo = cycleIts.next();
                    } else {
                        break mappingLoop;
                    }

                    if (nxDate.compareTo(cycleVo.getEndDate()) <= 0) {
                        break;
                    }
                }
            }

            long cycleTime = cycleVo.getStartDate().getTime();
            // Inside [start, end] the requirement DATE becomes the cycle's merge date. Example:
            // cycles day 1–10 merging on day 5 and day 11–20 merging on day 15, with matching
            // mappings on days 3, 8 and 12. Day 3 heads the first cycle dated day 5, day 8 merges
            // into it, and day 12 heads the second cycle dated day 15.
            if (nxDate.compareTo(cycleVo.getStartDate()) >= 0 && nxDate.compareTo(cycleVo.getEndDate()) <= 0) {
                nxDate = cycleVo.getMergeDate();
                nxmapping.getRequire().update(DefaultField.RequireField.DATE.getName(), nxDate.getTime());
                List<RSMapping> rsMappingList = null;
                if (rsMappingMap.get(cycleTime) != null) {
                    rsMappingList = rsMappingMap.get(cycleVo.getStartDate().getTime());
                    for (RSMapping rsMapping : rsMappingList) {
                        ensureBeforeMergedQty(rsMapping);
                        // A merge needs equal material attributes and DataBalanceUtil.isMatch in
                        // both directions; the search stops at the first head that qualifies.
                        if (isSameMaterialAttribute(rsMapping, nxmapping) && DataBalanceUtil.isMatch(provider, rsMapping.getRequire(), nxmapping.getRequire(), true, cache) &&
                                DataBalanceUtil.isMatch(provider, nxmapping.getRequire(), rsMapping.getRequire(), true, cache)) {
                            // Removed through the iterator, the only structural change allowed on
                            // the bucket list while it is being iterated.
                            rsIts.remove();
                            // Adds this quantity to the head, then copies the head's DATE (already
                            // the merge date), tracking number, WBS and flex props onto this
                            // mapping as a child.
                            doMergeWork(provider, nxmapping, rsMapping);//合并
                            isMatch = true;
                            break;
                        }

                    }
                } else {
                    rsMappingList = new ArrayList<>(cycleList.size());
                }
                // An unmatched mapping becomes a new head of this cycle; isMatch is reset after a
                // merge so the next mapping starts clean.
                if (!isMatch) {//不匹配加到单独组内
                    rsMappingList.add(nxmapping);
                    rsMappingMap.put(cycleTime, rsMappingList);
                } else {
                    isMatch = false;
                    continue;//匹配继续
                }
            } else if (nxDate.compareTo(cycleVo.getStartDate()) < 0) {
            }
        }

        //同一周期，混批情况统一生成订单
        for (Map.Entry<Long, List<RSMapping>> rsMappingListEntry : rsMappingMap.entrySet()) {
            // Only heads were kept in the map, so merged children get no order of their own; each
            // head's rQty already includes its children.
            List<RSMapping> rsMappingList = rsMappingListEntry.getValue();
            for (RSMapping rsMapping : rsMappingList) {
                new DirectBatchProcessor(provider).splitOrdersByDirectLotPolicy(rsMapping, cache); // 默认按直接批量生成订单
            }
        }
    }

    /**
     * Checks the provider's special-cycle cache by cycle id first. On a miss, it queries the
     * mpdm_mergecycle entries for that id sorted by merge date ascending, normalizes the three
     * dates through MPSUtil, and caches the list. An empty result is cached too, so later buckets
     * with the same id skip the query.
     */
    private List<MergeCycleVo> getMergeCycleVos(IMPSEnvProvider provider, long specialperiod) {
        List<MergeCycleVo> cycleList = new ArrayList<>(3);

        // 策略获取周期数据
        QFilter idFilter = new QFilter("id", "=", specialperiod);
        //获取周期按计划策略批量缓存，当周期存在当前的计划策略id，则从缓存里获取周期数据，否则查库
        if (provider.getSpecialCycleCache().get(specialperiod) != null) {
            // Unchecked cast; the cache entry for this id is the list stored by this method.
            cycleList = provider.getSpecialCycleCache().get(specialperiod);
        } else {
            // try-with-resources closes the DataSet even when reading a row throws.
            try (DataSet dataSet = QueryServiceHelper
                .queryDataSet(
                    "MPSBatchPolicySubStep",
                    "mpdm_mergecycle",
                    "entryentity.entrystartdate entrystartdate,entryentity.entryenddate entryenddate,entryentity.entrymergedate entrymergedate",
                    new QFilter[] {idFilter}, "entryentity.entrymergedate asc")) {
                MergeCycleVo mergeDateVo;
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    mergeDateVo =
                        new MergeCycleVo(
                            MPSUtil.normalize(row.getDate("entrystartdate")),
                            MPSUtil.normalize(row.getDate("entryenddate")),
                            MPSUtil.normalize(row.getDate("entrymergedate")));
                    cycleList.add(mergeDateVo);
                }
            }
            provider.getSpecialCycleCache().put(specialperiod, cycleList);
        }
        return cycleList;
    }

    private void sortRsMappingsByRequireDate(List<RSMapping> mappings) {
        // Sorts in place, ascending by original demand date; a mapping without that value throws
        // NullPointerException on unboxing. Collections.sort is stable, so equal dates keep their
        // earlier relative order.
        Collections.sort(mappings, (mapping1, mapping2) -> {
            long date1 = (Long) mapping1.getRequire().getValue(DefaultField.RequireField.__ORIGIN_DEMAND_DATE__.getName());
            long date2 = (Long) mapping2.getRequire().getValue(DefaultField.RequireField.__ORIGIN_DEMAND_DATE__.getName());

            Date v1Date = new Date(date1);
            Date v2Date = new Date(date2);
            return v1Date.compareTo(v2Date);
        });
    }

    /**
     * 处理动态周期批次
     *
     * @param mappings
     * @param dynamicperiod
     */
    private void dealDynamicCycles(IMPSEnvProvider provider, List<RSMapping> mappings, Integer dynamicperiod) {
        // The period is a count, not a span of days: it caps how many merged mappings dated on a
        // day other than the head's day a group can take.
        if (dynamicperiod <= 0) {
            return;
        }

        Map<Integer, Boolean> cache = new HashMap<>(mappings.size());

        //预排序
        sortRsMappingsByRequireDate(mappings);

        Iterator<RSMapping> rsIts = mappings.iterator();
        RSMapping nxMapping;
        boolean isMatch = false;
        // One DynamicCycleVo per group, holding the head mapping and the count, which starts at 1
        // for the head.
        List<DynamicCycleVo> dynamicCycleVos = new ArrayList<>(dynamicperiod);
        while (rsIts.hasNext()) {
            nxMapping = rsIts.next();
            ensureBeforeMergedQty(nxMapping);
            // The earliest mapping always opens the first group.
            if (dynamicCycleVos.isEmpty()) {
                DynamicCycleVo dynamicCycleVo = new DynamicCycleVo(nxMapping, 1);
                dynamicCycleVos.add(dynamicCycleVo);
                continue;
            }
            Iterator<DynamicCycleVo> dynamicCycleVoIterator = dynamicCycleVos.iterator();
            DynamicCycleVo dynamicCycleVo;
            while (dynamicCycleVoIterator.hasNext()) {
                dynamicCycleVo = dynamicCycleVoIterator.next();
                RSMapping dsMapping = dynamicCycleVo.getRsMapping();
                ensureBeforeMergedQty(dsMapping);

                // Heads with another material attribute are passed over, so one sorted bucket can
                // hold several open groups at once.
                if (!isSameMaterialAttribute(dsMapping, nxMapping)) {
                    continue;
                }

                // 取原始需求日期
                long dynamicCycleTime = 0L;
                long nxTime = 0L;
                // A missing original date falls back to 0 in this comparison.
                if (dynamicCycleVo.getRsMapping().getRequire().getValue(DefaultField.RequireField.__ORIGIN_DEMAND_DATE__.getName()) != null) {
                    dynamicCycleTime = (long) dynamicCycleVo.getRsMapping().getRequire().getValue(DefaultField.RequireField.__ORIGIN_DEMAND_DATE__.getName());
                }
                if (nxMapping.getRequire().getValue(DefaultField.RequireField.__ORIGIN_DEMAND_DATE__.getName()) != null) {
                    nxTime = (long) nxMapping.getRequire().getValue(DefaultField.RequireField.__ORIGIN_DEMAND_DATE__.getName());
                }

                //毛需求时间比较(间隔)，按天比较
                Date dynamicCycleDate = DateUtils.convertDate(new Date(dynamicCycleTime));
                Date nxDate = DateUtils.convertDate(new Date(nxTime));

                // 同一天或动态周期计数未满时可合并
                boolean isDynamicMatch = (dynamicCycleDate.compareTo(nxDate) == 0) || (dynamicCycleVo.getCount() < dynamicperiod);
                // Example with period 2 and matching mappings on days 1, 1, 2 and 3. The head is
                // day 1 with count 1, and the second day 1 merges without counting. Day 2 differs
                // and 1 < 2, so it merges and the count becomes 2. Day 3 differs and 2 is not
                // below 2, so it opens a new group.
                if (isDynamicMatch && DataBalanceUtil.isMatch(provider, dsMapping.getRequire(), nxMapping.getRequire(), true, cache) &&
                        DataBalanceUtil.isMatch(provider, nxMapping.getRequire(), dsMapping.getRequire(), true, cache)) {
                    // The count rises only when the merged mapping's day differs from the head's
                    // day.
                    if (dynamicCycleDate.compareTo(nxDate) != 0) { //毛需求时间不同，从动态间隔第二笔开始加一
                        dynamicCycleVo.setCount(dynamicCycleVo.getCount() + 1);
                    }
                    this.doMergeWork(provider, nxMapping, dsMapping);
                    isMatch = true;
                    break;
                }
            }

            // A mapping that no group accepted becomes a new head; isMatch is reset after a merge.
            if (!isMatch) {//不匹配加到单独组内
                dynamicCycleVo = new DynamicCycleVo(nxMapping, 1);
                dynamicCycleVos.add(dynamicCycleVo);
            } else {
                isMatch = false;
            }
        }

        // Only heads are sent on, each carrying the quantities merged into it.
        for (DynamicCycleVo dynamicCycleVo : dynamicCycleVos) {
            new DirectBatchProcessor(provider).splitOrdersByDirectLotPolicy(dynamicCycleVo.getRsMapping(), cache);
        }
    }

    /**
     * 处理固定周期批次
     *
     * @param mappings
     * @param fixedperiod
     */
    private void dealFixedCycles(IMPSEnvProvider provider, List<RSMapping> mappings, Integer fixedperiod) {
        // A non-positive period gives these mappings no order from this method.
        if (fixedperiod <= 0) {
            return;
        }

        //启用物料扩展属性
        boolean isFlexPropMatch = (boolean) provider.getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS);

        // Match cache for this bucket, shared with the direct-processor calls at the end.
        Map<Integer, Boolean> cache = new HashMap<>(mappings.size());

        // One MergeCache per window start, so a key lookup can often replace a full scan of the
        // window's heads.
        Map<Long, MergeCache> mergeCaches = new HashMap<>(7);

        //预排序
        sortRsMappingsByRequireDate(mappings);

        Iterator<RSMapping> rsits = mappings.iterator();
        RSMapping nxmapping;
        Date startdate = null;
        Date nxdate = null;
        Date endDate = null;
        boolean isMatch = false;
        // Maps each window start time to the heads opened in that window; the TreeMap keeps order
        // creation chronological.
        Map<Long, List<RSMapping>> rsMappingMap = new TreeMap<>();
        while (rsits.hasNext()) {
            try (TraceSpan span = Tracer.create("MPSBatchPolicySubStep.dealFixedCycles-mappingCycles", "dealFixedCycles-mappingCycles")) {
                nxmapping = rsits.next();

                long requireFlexedProp = MPSUtil.convert(nxmapping.getRequire().getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()),0L);
                // With extended material properties enabled, the key comes from
                // DataBalanceUtil.createDataCacheKey including the flex property value; otherwise
                // it comes from createCacheKey.
                Integer nxmappingKey = isFlexPropMatch ? DataBalanceUtil.createDataCacheKey(nxmapping.getRequire(), provider.r2s(), requireFlexedProp) : DataBalanceUtil.createCacheKey(nxmapping.getRequire(), provider.r2s());
                ensureBeforeMergedQty(nxmapping);

                // The first, earliest mapping fixes the anchor; every window starts a whole number
                // of periods after it.
                if (startdate == null) {
                    startdate = new Date((Long) nxmapping.getRequire().getValue(DefaultField.RequireField.__ORIGIN_DEMAND_DATE__.getName()));
                }

                nxdate = new Date((Long) nxmapping.getRequire().getValue(DefaultField.RequireField.__ORIGIN_DEMAND_DATE__.getName()));
                // Windows are steps of fixedperiod days from the anchor. Example with period 7 and
                // the first mapping on day 0: a mapping on day 15 advances the window to day 7–14
                // and then to day 14–21, so it is grouped under day 14.
                endDate = MPSUtil.addDays(startdate, fixedperiod);
                while (nxdate.compareTo(endDate) >= 0) {
                    startdate = MPSUtil.addDays(startdate, fixedperiod);
                    endDate = MPSUtil.addDays(startdate, fixedperiod);
                }

                // The window start time is both the map key and the DATE given to heads of this
                // window.
                long startTime = startdate.getTime();

                if (nxdate.compareTo(startdate) >= 0 && nxdate.compareTo(endDate) <= 0) {

                    processMappingInFixedCycle(provider, nxmapping, nxmappingKey, startTime, rsMappingMap, mergeCaches, cache, isMatch);
                }
            }
        }

        // Orders are split only after every mapping has been placed, so each head carries its
        // final merged quantity.
        executeDirectBatchForMergedMappings(provider, rsMappingMap, cache);
    }

    /**
     * Three paths. A key hit in the window's cache merges at once. Failing that, a full scan with
     * two-way isMatch merges and records the key in merges, so the next mapping with that key
     * takes the fast path. Failing both, the mapping becomes a new head dated at the window start.
     * A window seen for the first time goes straight to addFirstMappingInCycle.
     */
    private void processMappingInFixedCycle(IMPSEnvProvider provider, RSMapping nxmapping, Integer nxmappingKey, long startTime, Map<Long, List<RSMapping>> rsMappingMap, Map<Long, MergeCache> mergeCaches, Map<Integer, Boolean> cache, boolean isMatch) {
        if (rsMappingMap.get(startTime) != null) {
            MergeCache current = mergeCaches.get(startTime);
            List<RSMapping> rsMappingList = rsMappingMap.get(startTime);

            // This fast path checks only the material attribute and does not call
            // DataBalanceUtil.isMatch.
            RSMapping matchedMapping = tryFastSearchMatch(current, nxmapping, nxmappingKey);
            if (matchedMapping != null) {
                doMergeWork(provider, nxmapping, matchedMapping);
                return;
            }

            matchedMapping = findMatchingMapping(provider, rsMappingList.iterator(), nxmapping, cache);
            if (matchedMapping != null) {
                doMergeWork(provider, nxmapping, matchedMapping);
                current.getMerges().put(nxmappingKey, matchedMapping);
            } else {
                addUnmatchedMapping(nxmapping, nxmappingKey, startTime, rsMappingList, current);
            }
        } else {
            addFirstMappingInCycle(nxmapping, nxmappingKey, startTime, rsMappingMap, mergeCaches);
        }
    }

    /**
     * unMerges is checked first. When it has an entry but the material attribute differs, merges
     * is not tried, and the null result sends the caller to the full scan.
     */
    private RSMapping tryFastSearchMatch(MergeCache current, RSMapping nxmapping, Integer nxmappingKey) {
        RSMapping dsMapping = current.getUnMerges().get(nxmappingKey);
        if (dsMapping != null) {
            try (TraceSpan span = Tracer.create("MPSBatchPolicySubStep.dealFixedCycles-fast-unMerged", "dealFixedCycles-fast-unMerged")) {
                if (isSameMaterialAttribute(dsMapping, nxmapping)) {
                    return dsMapping;
                }
            }
            return null;
        }

        dsMapping = current.getMerges().get(nxmappingKey);
        if (dsMapping != null) {
            try (TraceSpan span = Tracer.create("MPSBatchPolicySubStep.dealFixedCycles-fast-merged", "dealFixedCycles-fast-merged")) {
                if (isSameMaterialAttribute(dsMapping, nxmapping)) {
                    return dsMapping;
                }
            }
            return null;
        }

        return null;
    }

    /**
     * Returns the first head in list order with an equal material attribute and isMatch true in
     * both directions, or null when none qualifies.
     */
    private RSMapping findMatchingMapping(IMPSEnvProvider provider, Iterator<RSMapping> rsMappingIterator, RSMapping nxmapping, Map<Integer, Boolean> cache) {
        while (rsMappingIterator.hasNext()) {
            try (TraceSpan span = Tracer.create("MPSBatchPolicySubStep.dealFixedCycles-mergeCycles", "dealFixedCycles-mergeCycles")) {
                RSMapping dsMapping = rsMappingIterator.next();

                if (!isSameMaterialAttribute(dsMapping, nxmapping)) {
                    continue;
                }

                if (DataBalanceUtil.isMatch(provider, dsMapping.getRequire(), nxmapping.getRequire(), true, cache) &&
                        DataBalanceUtil.isMatch(provider, nxmapping.getRequire(), dsMapping.getRequire(), true, cache)) {
                    return dsMapping;
                }
            }
        }
        return null;
    }

    /**
     * The new head is dated at the window start and indexed under its key in unMerges, replacing
     * any earlier head stored there under the same key.
     */
    private void addUnmatchedMapping(RSMapping nxmapping, Integer nxmappingKey, long startTime, List<RSMapping> rsMappingList, MergeCache current) {
        try (TraceSpan span = Tracer.create("MPSBatchPolicySubStep.dealFixedCycles-unMerged", "dealFixedCycles-unMerged")) {
            nxmapping.getRequire().update(DefaultField.RequireField.DATE.getName(), startTime);
            rsMappingList.add(nxmapping);
            current.getUnMerges().put(nxmappingKey, nxmapping);
        }
    }

    /**
     * Creates the window's head list and its MergeCache together, so processMappingInFixedCycle
     * can rely on a cache existing whenever the list does.
     */
    private void addFirstMappingInCycle(RSMapping nxmapping, Integer nxmappingKey, long startTime, Map<Long, List<RSMapping>> rsMappingMap, Map<Long, MergeCache> mergeCaches) {
        try (TraceSpan span = Tracer.create("MPSBatchPolicySubStep.dealFixedCycles-unMerged", "dealFixedCycles-unMerged")) {
            nxmapping.getRequire().update(DefaultField.RequireField.DATE.getName(), startTime);
            List<RSMapping> rsMappingList = new LinkedList<>();
            rsMappingList.add(nxmapping);
            rsMappingMap.put(startTime, rsMappingList);

            MergeCache current = new MergeCache(7);
            mergeCaches.put(startTime, current);
            current.getUnMerges().put(nxmappingKey, nxmapping);
        }
    }

    private void executeDirectBatchForMergedMappings(IMPSEnvProvider provider, Map<Long, List<RSMapping>> rsMappingMap, Map<Integer, Boolean> cache) {
        for (Map.Entry<Long, List<RSMapping>> rsMappingListEntry : rsMappingMap.entrySet()) {
            List<RSMapping> rsMappingList = rsMappingListEntry.getValue();
            for (RSMapping rsMapping : rsMappingList) {
                try (TraceSpan span = Tracer.create("MPSBatchPolicySubStep.dealFixedCycles-splitOrdersByDirectLotPolicy", "dealFixedCycles-splitOrdersByDirectLotPolicy")) {
                    new DirectBatchProcessor(provider).splitOrdersByDirectLotPolicy(rsMapping, cache); // 默认按直接进行批量生成订单
                }
            }
        }
    }

    /**
     * 合并，将nxmapping，合到dsMapping上面去
     *
     * @param nxmapping
     * @param dsMapping
     */
    private void doMergeWork(IMPSEnvProvider provider, RSMapping nxmapping, RSMapping dsMapping) {
        // virtualQty keeps the head's quantity from before its first merge. Example: a head of 20
        // absorbing 15 and then 10 ends with virtualQty 20 and rQty 45, and both absorbed mappings
        // are barred from their own plan orders and dependent requirements.
        if (dsMapping.getVirtualQty() == null) {
            dsMapping.setVirtualQty(dsMapping.getrQty());
        }
        dsMapping.setrQty(dsMapping.getrQty().add(nxmapping.getrQty()));
        nxmapping.setGenPlanOrder(false);//被合并的需求不再单独生成订单
        nxmapping.setCreateDepentRequire(false);

        addChildMapping(dsMapping, nxmapping);
    }

    /**
     * The child takes the parent's DATE as it stands at merge time, so callers set the head's date
     * (merge date or window start) before merging. The child's supply tracking number, supply WBS
     * and supply flex props are filled from the parent's own tracking number, WBS and flex props.
     */
    private void addChildMapping(RSMapping parentMapping, RSMapping childMapping) {
        if (parentMapping.getChildMappings() == null) {
            parentMapping.setChildMappings(new LinkedList<>());
        }
        childMapping.getRequire().update(DefaultField.RequireField.DATE.getName(), parentMapping.getRequire().getValue(DefaultField.RequireField.DATE.getName()));
        // 供给跟踪号、WBS、扩展属性取父级需求的值
        childMapping.getRequire().update(DefaultField.RequireField.SUPPLY_TRACKNUMBER.getName(), parentMapping.getRequire().getValue(DefaultField.RequireField.TRACKNUMBER.getName()));
        childMapping.getRequire().update(DefaultField.RequireField.SUPPLY_WBS.getName(), parentMapping.getRequire().getValue(DefaultField.RequireField.WBS.getName()));
        childMapping.getRequire().update(DefaultField.RequireField.SUPPLY_MATERIALFLEXPROPS.getName(), parentMapping.getRequire().getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()));
        parentMapping.getChildMappings().add(childMapping);
    }

    /**
     * Per fixed window, maps a cache key to a head. unMerges holds heads opened under their own
     * key; merges holds heads that a mapping of that key was merged into by full scan.
     */
    private static class MergeCache {
        private Map<Integer, RSMapping> unMerges;
        private Map<Integer, RSMapping> merges;

        public MergeCache(int initCapacity) {
            this.unMerges = new HashMap<>(initCapacity);
            this.merges = new HashMap<>(initCapacity);
        }

        public Map<Integer, RSMapping> getUnMerges() {
            return unMerges;
        }

        public Map<Integer, RSMapping> getMerges() {
            return merges;
        }
    }

    /**
     * A missing attribute counts as OTHER on both sides, so two missing attributes compare equal,
     * and a missing one also equals an explicit OTHER.
     */
    private static boolean isSameMaterialAttribute(RSMapping mapping1, RSMapping mapping2) {
        Object attr1 = mapping1.getRequire().getValue(DefaultField.RequireField.MATERIALATTR.getName());
        Object attr2 = mapping2.getRequire().getValue(DefaultField.RequireField.MATERIALATTR.getName());
        Integer materialAttr1 = MPSUtil.convert(attr1,MaterialAttribute.OTHER.getValue());
        Integer  materialAttr2 = MPSUtil.convert(attr2,MaterialAttribute.OTHER.getValue());
        return materialAttr1.equals(materialAttr2);
    }

    /**
     * Sets beforeMergedQty only once, so it holds the quantity from before any merge, provided it
     * runs before the mapping first takes part in a merge.
     */
    private static void ensureBeforeMergedQty(RSMapping mapping) {
        if (mapping.getBeforeMergedQty() == null) {
            mapping.setBeforeMergedQty(mapping.getrQty());
        }
    }


    @Override
    public String getDesc() {
        return Tips.getBatchPolicy();
    }

}
