package kd.mmc.mps.mservice.planengine.step.sub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.mmc.mps.common.enums.EnvCfgItem;
import kd.mmc.mps.common.enums.ExceptionInfo;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.IMPSResult;
import kd.mmc.mps.mservice.planengine.cache.MPSCacheManager;
import kd.mmc.mps.mservice.planengine.consts.MPSRuntimeConsts;
import kd.mmc.mps.mservice.planengine.enums.DefaultField;
import kd.mmc.mps.mservice.planengine.enums.LocalParamField;
import kd.mmc.mps.mservice.planengine.enums.replace.GroupRepType;
import kd.mmc.mps.mservice.planengine.enums.replace.ReplaceMethod;
import kd.mmc.mps.mservice.planengine.enums.replace.ReplaceStrategy;
import kd.mmc.mps.mservice.planengine.enums.strategy.MaterialAttribute;
import kd.mmc.mps.mservice.planengine.integrate.entity.PlanModel;
import kd.mmc.mps.mservice.planengine.model.struct.ByQtyStruct;
import kd.mmc.mps.mservice.planengine.model.struct.Fraction;
import kd.mmc.mps.mservice.planengine.model.struct.ReplaceDataBalanceStruct;
import kd.mmc.mps.mservice.planengine.model.struct.ReplaceDataBalanceStruct.ReplaceDataBalanceSubStruct;
import kd.mmc.mps.mservice.planengine.model.struct.ReplaceMaterialStruct;
import kd.mmc.mps.mservice.planengine.model.struct.ReplaceStruct;
import kd.mmc.mps.mservice.planengine.model.table.ColumnDatas;
import kd.mmc.mps.mservice.planengine.model.table.DataBalanceTable;
import kd.mmc.mps.mservice.planengine.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mps.mservice.planengine.model.table.RequireRowData;
import kd.mmc.mps.mservice.planengine.model.table.RowData;
import kd.mmc.mps.mservice.planengine.model.table.res.RequirementDataTable;
import kd.mmc.mps.mservice.planengine.step.sub.comparator.RequirePriorityComparator;
import kd.mmc.mps.mservice.planengine.utils.DataBalanceUtil;
import kd.mmc.mps.mservice.planengine.utils.DecimalUtil;
import kd.mmc.mps.mservice.planengine.utils.EnhancedFractionConverter;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;
import kd.mmc.mps.mservice.planengine.utils.ReplaceUtil;

import org.apache.commons.lang.math.NumberUtils;

/**
 * 物料替代场景，带数据平衡功能
 **/
public class MPSDataBalanceByReplaceSubStep extends MPSDataBalanceSubStep {

    /**
     * 替代数据集
     */
    protected ReplaceDataBalanceStruct replaceDataBalanceStruct;
    /**
     * 物料id
     */
    protected String materialId = "";

    /**
     * 非组合计划一般替代的净需求行idx
     */
    protected Set<Integer> generalReplaceRequireIdxs = new LinkedHashSet<>();
    /**
     * 跳过匹配时记录的需求行idx与其候选供应行idx，用于按优先级分日期匹配
     */
    protected Map<Integer, List<Integer>> rep2supplys = new HashMap<>(2);
    /**
     * 当前按优先级匹配的时间
     */
    protected Long curSupplyDate = 0L;

    protected MPSCalQty4SupplyOrgSubStep mpsCalQty4SupplyOrg;

    /**
     * 参数构造
     *
     * @param ctx                      计算上下文
     * @param isRequirePriorityBalance 是否净需求优先级计算
     */
    public MPSDataBalanceByReplaceSubStep(IMPSEnvProvider ctx, boolean isRequirePriorityBalance,
                                          String materialId, ReplaceDataBalanceStruct replaceDataBalanceStruct) {
        super(ctx, isRequirePriorityBalance);
        this.materialId = materialId;
        this.replaceDataBalanceStruct = replaceDataBalanceStruct;
        this.mpsCalQty4SupplyOrg = new MPSCalQty4SupplyOrgSubStep(ctx);
    }

    @Override
    protected IMPSResult executeImpl() {
        return super.executeImpl();
    }

    @Override
    protected void cycleOccupy(Iterator<Comparable<?>> priorityIter, ColumnDatas rCol) {
        List<Comparable<?>> requires = new ArrayList<>();
        RequirementDataTable requireTbl = ctx.requireDatas();
        while (priorityIter.hasNext()) {
            requires.add(priorityIter.next());
        }
        isCenterWarehouseCycle = !isCenterWareHouseByOrgPriority();
        generalReplaceRequireIdxs.clear();
        isRequirePriorityBalance = true;
        isNullValueMatch = true;
        replaceRequireBalance(requires, rCol, mpsCalQty4SupplyOrg);
        centerWarehouseMatch();
        afterReplaceRequireBalance(mpsCalQty4SupplyOrg);
        if (!generalReplaceRequireIdxs.isEmpty()) {
            generalReplaceOptimumDataBalance(new ArrayList<>(generalReplaceRequireIdxs));
        }
        afterReplaceOp();
        executeRsMappingOptAdjust();
    }


    protected void executeRsMappingOptAdjust() {
        //是否需求根据优先级重新优化匹配供方
        boolean optRSMapping = MPSUtil.convert(ctx.getCfgValue(EnvCfgItem.OPT_REQUIRE_RE_MATCH_SUPPLY_BY_PRIORITY), Boolean.FALSE);
        if (optRSMapping && enableRsMappingOptAdjust()) {
            DataBalanceTable dataBalanceTable = ctx.calcBalanceDetails();
            List<DataBalanceTable.RSMapping> rsMappings = dataBalanceTable.getUnVisitedMappings();
            List<Integer> optRequires = new ArrayList<>(7);
            for (DataBalanceTable.RSMapping mapping : rsMappings) {
                if (mapping.getSupplys() == null || mapping.getSupplys().isEmpty()) {
                    continue;
                }
                optRequires.add(mapping.getRequire().getRowIdx());
            }
            new MPSRSMappingOptAdjustSubStep(ctx, optRequires, ctx.calcBalanceDetails().getCalcSeq()).execute();
        }
    }

    /**
     * 替代场景计算后执行
     *
     * @param mpsCalQty4SupplyOrg
     */
    protected void afterReplaceRequireBalance(MPSCalQty4SupplyOrgSubStep mpsCalQty4SupplyOrg) {

    }


    /**
     * 替代组计算逻辑
     *
     * @param requires
     * @param rCol
     * @param mpsCalQty4SupplyOrg
     */
    protected void replaceRequireBalance(List<Comparable<?>> requires, ColumnDatas rCol, MPSCalQty4SupplyOrgSubStep mpsCalQty4SupplyOrg) {
        StringBuilder key = new StringBuilder();
        RequirementDataTable requireTbl = ctx.requireDatas();
        int[] prioritys = ctx.getSupplyPrioritys();
        prioritys = getPrioritys(prioritys);
        List<List<Integer>> requireList = new ArrayList<>(requires.size());
        boolean isFirstCalcNoReplaceRequire = isFirstCalcNoReplaceRequireImpl();
        Set<String> subReplaceOldMaterials = new HashSet<>(2);
        for (ReplaceDataBalanceSubStruct replaceDataBalanceSubStruct : replaceDataBalanceStruct.getAllSubStruct()) {
            //取所有替代逻辑计算有序结果
            ReplaceStruct replaceStruct = replaceDataBalanceSubStruct.getReplaceStruct();
            List<ReplaceMaterialStruct> replaceMs = sortReplaceStructList(replaceStruct);
            for (int i = 0; i < replaceMs.size() - 1; i++) {
                //除去优先级最后的替代行
                ReplaceMaterialStruct replaceMaterialStruct = replaceMs.get(i);
                if (replaceMaterialStruct.getRequireRowData() == null ||
                        !ReplaceMethod.SUBSTITUTE.getValue().equals(replaceMaterialStruct.getReplaceMethod())
                        || isRealByQtySub(replaceMaterialStruct.getRequireRowData())) {
                    continue;
                }
                //替代方式为SUBSTITUTE且不是真实的按数量替代需求
                if (isFirstCalcNoReplaceRequire) {
                    subReplaceOldMaterials.add(replaceMaterialStruct.getMaterial());
                }
                replaceMaterialStruct.getRequireRowData().update(DefaultField.RequireField.__BENCH_OLD_MATERIAL__.getName(), true);
            }
        }
        for (Comparable<?> next : requires) {
            List<Integer> requireRowIdxs = rCol.get(next);
            sortRequireByDefault(requireTbl, key, requireRowIdxs);
            //优先计算非替代的独立需求
            if (isFirstCalcNoReplaceRequire && !requireRowIdxs.isEmpty()) {
                Iterator<Integer> its = requireRowIdxs.listIterator();
                List<Integer> noRepalceRequires = new ArrayList<>(1);
                while (its.hasNext()) {
                    Integer idx = its.next();
                    RequireRowData requireData = ctx.requireDatas().fetchRow(idx);
                    if (isNoReplaceRequire(subReplaceOldMaterials, requireData)) {
                        noRepalceRequires.add(idx);
                        its.remove();
                    }
                }
                for (Integer idx : noRepalceRequires) {
                    RequireRowData requireData = requireTbl.fetchRow(idx);
                    singleRequireBalance(requireData, idx, prioritys, mpsCalQty4SupplyOrg);
                }
            }
            if (!requireRowIdxs.isEmpty()) {
                requireList.add(requireRowIdxs);
            }
        }
        beforeReplaceRequireBalance(requireList);
        for (List<Integer> requireRowIdxs : requireList) {
            ctx.testEnvStatus();
            for (Integer idx : requireRowIdxs) {
                RequireRowData requireData = requireTbl.fetchRow(idx);
                singleRequireBalance(requireData, idx, prioritys, mpsCalQty4SupplyOrg);
            }
        }
    }


    /**
     * 替代场景计算占用前执行
     *
     * @param requireList
     */
    protected void beforeReplaceRequireBalance(List<List<Integer>> requireList) {

    }

    /**
     * 净需求计算逻辑
     *
     * @param requireData
     * @param idx
     * @param prioritys
     * @param mpsCalQty4SupplyOrg
     */
    protected void singleRequireBalance(RequireRowData requireData, int idx, int[] prioritys, MPSCalQty4SupplyOrgSubStep mpsCalQty4SupplyOrg) {
        String replaceRequireKey = requireData.getString(DefaultField.RequireField.__REPLACE_REQUIRE_KEY__.getName());
        boolean isReplaceRequire = replaceRequireKey != null;
        if (isReplaceRequire) {
            ReplaceStruct replaceStruct = getReplaceStructByReplaceRequireKey(replaceRequireKey);
            if (replaceStruct == null) {
                return;
            }
            ReplaceDataBalanceSubStruct replaceDataBalanceSubStruct = replaceDataBalanceStruct.getSubStruct(replaceRequireKey);
            boolean isCombination = replaceStruct.isCombination();
            String replacestra = replaceStruct.getReplaceStra();
            boolean isWholeStra = ReplaceStrategy.WHOLE.getValue().equals(replacestra) || ReplaceStrategy.WHOLE_AND_MIX.getValue().equals(replacestra);
            //使用按组排序后的净需求
            List<Integer> replaceRequires = addReplaceRequire(replaceStruct, requireData, idx, generalReplaceRequireIdxs);
            if (isCombination) {
                recalculateMainMaterialMark(replaceRequires, replaceStruct, replaceDataBalanceSubStruct);
            }
            replaceRequires.removeIf(this::isSubReplaceRequire);
            createReplaceSubRequireBySupplyNet(mpsCalQty4SupplyOrg, replaceRequires);
            if (isWholeStra) {
                singleWholeReplaceRequireBalance(prioritys, replaceRequires, replaceDataBalanceSubStruct);
            } else {
                singleMixReplaceRequireBalance(prioritys, replaceRequires);
            }
        } else {
            createReplaceSubRequireBySupplyNet(mpsCalQty4SupplyOrg, idx);
            modifyOccupy(samePeriodOccupy(Collections.singletonList(idx)));
            boolean consideredSpecialRequire = MPSUtil.convert(ctx.getCfgValue(EnvCfgItem
                    .REPLACE_OPT_CONSIDERED_SPECIAL_REQUIRE), Boolean.FALSE);
            boolean isGlobalQtyOptimum = isGlobalQtyOptimum();
            if (isGlobalQtyOptimum && consideredSpecialRequire) {
                generalReplaceRequireIdxs.add(idx);
            }
        }
    }

    /**
     * 添加替代行，一组替代行会在替代组内计算占用
     *
     * @param replaceStruct
     * @param requireData
     * @param idx
     * @param generalReplaceRequireIdxs
     * @return
     */
    protected List<Integer> addReplaceRequire(ReplaceStruct replaceStruct, RequireRowData requireData, int idx,
                                              Set<Integer> generalReplaceRequireIdxs) {
        boolean isCombination = replaceStruct.isCombination();
        String replacestra = replaceStruct.getReplaceStra();
        String idxStr = MPSUtil.convert(requireData.getValue(DefaultField.RequireField.__REPLACE_SUB_REQUIRE_KEY__.getName()), "");
        List<Integer> replaceRequires = new ArrayList<>(4);
        addRequireIdxByReplaceGroup(replaceStruct, replaceRequires, generalReplaceRequireIdxs, isCombination, replacestra, idx);
        for (String i : idxStr.split("\u0001")) {
            if (NumberUtils.isNumber(i)) {
                int ridx = Integer.parseInt(i);
                addRequireIdxByReplaceGroup(replaceStruct, replaceRequires, generalReplaceRequireIdxs, isCombination, replacestra, ridx);
            }
        }
        return replaceRequires;
    }

    /**
     * 准备整组替代的净需求行
     *
     * @param prioritys
     * @param replaceRequires
     * @param replaceDataBalanceSubStruct
     */
    protected void singleWholeReplaceRequireBalance(int[] prioritys, List<Integer> replaceRequires, ReplaceDataBalanceSubStruct replaceDataBalanceSubStruct) {
        List<Integer> single = new ArrayList<>(1);
        RequirementDataTable requireTbl = ctx.requireDatas();
        for (Integer i : replaceRequires) {
            RequireRowData r1 = requireTbl.fetchRow(i);
            BigDecimal supplyQty = DataBalanceUtil.calcUsableSupplyQty(r1, ctx, isCenterWarehouseCycle);
            List<Integer> idxs = getGrossOrgRequire(r1);
            while (!idxs.isEmpty()) {
                List<Integer> srcIdxs = new ArrayList<>(idxs);
                idxs.clear();
                for (Integer n : srcIdxs) {
                    RequireRowData rSub = requireTbl.fetchRow(n);
                    supplyQty = supplyQty.add(DataBalanceUtil.calcUsableSupplyQty(rSub, ctx, isCenterWarehouseCycle));
                    idxs.addAll(getGrossOrgRequire(rSub));
                }
            }
            supplyQty = getRQtyByQtySubstitute(r1, supplyQty);
            if (MPSUtil.convert(r1.getBigDecimal(DefaultField.RequireField.QTY.getName()), BigDecimal.ZERO).compareTo(supplyQty) <= 0) {
                //可用供应满足需求数量时，由第一个满足的需求占用供应
                singleWholeReplaceRequireModifyOccupy(single, i);
                break;
            }
        }
        if (replaceDataBalanceSubStruct.getQty().compareTo(BigDecimal.ZERO) > 0) {
            ReplaceStruct replaceStruct = replaceDataBalanceSubStruct.getReplaceStruct();
            if (ReplaceStrategy.WHOLE.getValue().equals(replaceStruct.getReplaceStra())) {
                if (!replaceRequires.isEmpty()) {
                    //取第一个替代方式非SUBSTITUTE的需求，否则取最后一个需求
                    int curIdx = -1;
                    for (Integer r : replaceRequires) {
                        String replacemethod = String.valueOf(requireTbl.getValue(DefaultField.RequireField.REPLACEMETHOD.getName(), r));
                        if (!ReplaceMethod.SUBSTITUTE.getValue().equals(replacemethod)) {
                            curIdx = r;
                            break;
                        } else {
                            curIdx = r;
                        }
                    }
                    singleWholeReplaceRequireModifyOccupy(single, curIdx);
                }
            } else {
                singleMixReplaceRequireBalance(prioritys, replaceRequires);
            }
        }
    }

    private void singleWholeReplaceRequireModifyOccupy(List<Integer> single, int idx) {
        single.clear();
        single.add(idx);
        ctx.putLocalParam(LocalParamField.__IS_WHOLE_REPLACE_CALC__.name(), "1");
        modifyOccupy(samePeriodOccupy(single));
        ctx.putLocalParam(LocalParamField.__IS_WHOLE_REPLACE_CALC__.name(), "0");
        single.clear();
        RequirementDataTable requireTbl = ctx.requireDatas();
        RequireRowData requireData = requireTbl.fetchRow(idx);
        String exe = MPSUtil.convert(requireData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()), "");
        RSMapping rsMapping = ctx.calcBalanceDetails().getMappingByRequireRowIdx(idx);
        BigDecimal supplyQty = MPSUtil.convert(requireData.getValue(DefaultField.RequireField.QTY.getName()), BigDecimal.ZERO);
        if (rsMapping != null) {
            supplyQty = MPSUtil.convert(rsMapping.getRequire().getValue(DefaultField.RequireField.__SUPPLY_QTY__.getName()), BigDecimal.ZERO);
        }
        if (isRealByQtySub(requireData) && !MPSUtil.hasException(exe) && !exe.contains("117")) {
            Map<Integer, BigDecimal> innerRequireIdxs = new HashMap<>(2);
            Map<Integer, BigDecimal> lastInnerRequireIdxs = new HashMap<>(2);
            BigDecimal rQty = byQtyInner2SupplyQty.containsKey(idx) ? getRQtyByQtySubstitute(requireData, supplyQty.subtract(byQtyInner2SupplyQty.getOrDefault(idx, BigDecimal.ZERO))) : getRQtyByQtySubstitute(requireData, MPSUtil.convert(requireData.getValue(DefaultField.RequireField.QTY.getName()), BigDecimal.ZERO));
            if (rQty.compareTo(BigDecimal.ZERO) > 0) {
                innerRequireIdxs.put(idx, rQty);
                while (!innerRequireIdxs.isEmpty()) {
                    Map<Integer, BigDecimal> nextRequireIdxs = new HashMap<>(2);
                    for (Map.Entry<Integer, BigDecimal> entry : innerRequireIdxs.entrySet()) {
                        if (entry.getKey() < 0) {
                            continue;
                        }
                        RequireRowData rowData = ctx.requireDatas().fetchRow(entry.getKey());
                        BigDecimal qty = entry.getValue();
                        String internalUuid = MPSUtil.convert(rowData.getValue(DefaultField.RequireField.__INTERNAL_TRANSFER_UUID__.getName()), "");
                        if (StringUtils.isNotEmpty(internalUuid)) {
                            String[] strings = internalUuid.split("\u0001");
                            if (strings.length > 0) {
                                for (String str : strings) {
                                    if (str.contains("#")) {
                                        String[] k1 = str.split("#");
                                        int n = Integer.parseInt(k1[0]);
                                        BigDecimal ratio = new BigDecimal(k1[1]);
                                        nextRequireIdxs.put(n, MPSUtil.multiply(qty, ratio));
                                    }
                                }
                            } else {
                                lastInnerRequireIdxs.put(entry.getKey(), entry.getValue());
                            }
                        } else {
                            lastInnerRequireIdxs.put(entry.getKey(), entry.getValue());
                        }
                    }
                    innerRequireIdxs.clear();
                    innerRequireIdxs.putAll(nextRequireIdxs);
                }
                for (Map.Entry<Integer, BigDecimal> entry : lastInnerRequireIdxs.entrySet()) {
                    RequireRowData rowData = ctx.requireDatas().fetchRow(entry.getKey());
                    addQtySubstitutePlanOrder(ctx.calcBalanceDetails(), rowData, new ArrayList<>(), entry.getValue());
                    afterAddQtySubstitutePlanOrder(rowData, entry.getValue());
                }
            } else {
                afterAddQtySubstitutePlanOrder(requireData, BigDecimal.ZERO);
            }
            byQtyInner2SupplyQty.remove(idx);
        }
        putRQtyByQtySubstitute(requireData, supplyQty);
    }

    /**
     * 优先级 +替代料总匹配量
     *
     * @param prioritys
     * @param replaceRequires
     */
    protected void singleMixReplaceRequireBalance(int[] prioritys, List<Integer> replaceRequires) {
        boolean isReplaceTotalQtyPriority = isReplaceTotalQtyPriority();
        List<Integer> subReplaceRequires = new ArrayList<>(2);
        RequirementDataTable requireTbl = ctx.requireDatas();
        Iterator<Integer> ites = replaceRequires.listIterator();
        while (ites.hasNext()) {
            Integer idx = ites.next();
            RequireRowData requireRowData = requireTbl.fetchRow(idx);
            String replaceMethod = String.valueOf(requireRowData.getValue(DefaultField.RequireField.REPLACEMETHOD.getName()));
            Integer replacePriority = MPSUtil.convert(requireRowData.getValue(DefaultField.RequireField.REPLACEPRIORITY.getName()), Integer.valueOf(0));
            //混合替代，替代方式为SUBSTITUTE的需求先单独占用
            if (ReplaceMethod.SUBSTITUTE.getValue().equals(replaceMethod)) {
                String replaceRequireKey = requireRowData.getString(DefaultField.RequireField.__REPLACE_REQUIRE_KEY__.getName());
                ReplaceStruct replaceStruct = getReplaceStructByReplaceRequireKey(replaceRequireKey);
                beforeSingleSubReplaceBalance(prioritys, mpsCalQty4SupplyOrg, replaceStruct, requireRowData, replacePriority);
                singleWholeReplaceRequireModifyOccupy(subReplaceRequires, idx);
                ites.remove();
            }
        }
        if (!replaceRequires.isEmpty()) {
            if (!isReplaceTotalQtyPriority && prioritys.length > 0 && replaceRequires.size() != 1) {
                singleReplaceRequireByPriority(prioritys, replaceRequires);
            } else {
                singleReplaceRequireBySupplySum(replaceRequires);
            }
        }
    }

    protected void beforeSingleSubReplaceBalance(int[] prioritys, MPSCalQty4SupplyOrgSubStep mpsCalQty4SupplyOrg, ReplaceStruct replaceStruct, RequireRowData requireRowData, Integer replacePriority) {
    }

    protected void singleReplaceRequireBySupplySum(List<Integer> replaceRequires) {
        modifyOccupy(samePeriodOccupy(replaceRequires));
        List<Integer> otherOrgRequires = otherOrgRequireIdxs.pollAll();
        if (!otherOrgRequires.isEmpty()) {
            singleReplaceRequireBySupplySum(otherOrgRequires);
        }
    }

    protected void singleReplaceRequireByPriority(int[] prioritys, List<Integer> replaceRequires) {
        ctx.putLocalParam(LocalParamField.__IS_SKIP_REQUIRE__.name(), "1");
        modifyOccupy(samePeriodOccupy(replaceRequires));
        ctx.putLocalParam(LocalParamField.__IS_SKIP_REQUIRE__.name(), "0");
        Map<Integer, TreeSet<Long>> supplyByPriority = new HashMap<>();
        for (Map.Entry<Integer, List<Integer>> entry : rep2supplys.entrySet()) {
            for (Integer supplyIdx : entry.getValue()) {
                RowData supply = ctx.supplyDatas().fetchRow(supplyIdx);
                Integer priority = MPSUtil.convert(supply.getValue(DefaultField.SupplyField.__PRIORITY_LEVEL__.getName()), Integer.valueOf(0));
                supplyByPriority.computeIfAbsent(priority, k -> new TreeSet<>()).add(MPSUtil.convert(supply.getValue(DefaultField.SupplyField.DATE.getName()), Long.valueOf(0L)));
            }
        }
        isRequirePriorityBalance = false;
        DataBalanceTable dataBalanceTable = ctx.calcBalanceDetails();
        for (int priority : prioritys) {
            currentPriotiry = priority;
            TreeSet<Long> supplyDates = supplyByPriority.get(priority);
            if (supplyDates != null) {
                for (Long date : supplyDates) {
                    curSupplyDate = date;
                    //按供应日期顺序，对无异常的需求记录占用
                    for (Integer requireIdx : replaceRequires) {
                        RequireRowData requireRowData = ctx.requireDatas().fetchRow(requireIdx);
                        String excNum = String.valueOf(requireRowData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()));
                        if (!MPSUtil.hasException(excNum)) {
                            modifyOccupyRecord(requireRowData, dataBalanceTable);
                        }
                    }
                }
            } else {
                curSupplyDate = 0L;
                modifyOccupy(samePeriodOccupy(replaceRequires));
            }
        }
        isRequirePriorityBalance = true;
        rep2supplys.clear();
        curSupplyDate = 0L;
        List<Integer> otherOrgRequires = otherOrgRequireIdxs.pollAll();
        if (!otherOrgRequires.isEmpty()) {
            singleReplaceRequireByPriority(prioritys, otherOrgRequires);
        }
    }

    @Override
    protected boolean isSkipRequire(IMPSEnvProvider ctx, RequireRowData requireData, List<Integer> supplys) {
        boolean isSkipRequire = MPSUtil.convert(ctx.getLocalParams(LocalParamField.__IS_SKIP_REQUIRE__.name()), Boolean.FALSE);
        if (isSkipRequire) {
            rep2supplys.put(requireData.getRowIdx(), supplys);
            return true;
        }
        return super.isSkipRequire(ctx, requireData, supplys);
    }

    @Override
    protected boolean isMatchSupply(IMPSEnvProvider ctx, RequireRowData requireData, RowData supply) {
        boolean isMatchSupply = super.isMatchSupply(ctx, requireData, supply);
        if (!isMatchSupply) {
            return false;
        }
        if (curSupplyDate <= 0) {
            return true;
        }
        Long suuplyDate = MPSUtil.convert(supply.getValue(DefaultField.SupplyField.DATE.getName()), Long.valueOf(0L));
        return curSupplyDate.equals(suuplyDate);
    }

    @Override
    protected List<Integer> findSupplys(boolean isCenterWarehouseCycle, RowData requireData, IMPSEnvProvider ctx) {
        return rep2supplys.containsKey(requireData.getRowIdx()) ? new ArrayList<>(rep2supplys.get(requireData.getRowIdx()))
                : super.findSupplys(isCenterWarehouseCycle, requireData, ctx);
    }


    /**
     * 添加替代组的行索引
     *
     * @param replaceStruct
     * @param replaceRequires
     * @param generalReplaceRequireIdxs
     * @param isCombination
     * @param replacestra
     * @param ridx
     */
    private void addRequireIdxByReplaceGroup(ReplaceStruct replaceStruct, List<Integer> replaceRequires,
                                             Set<Integer> generalReplaceRequireIdxs, boolean isCombination,
                                             String replacestra, int ridx) {
        RequirementDataTable requireDatas = ctx.requireDatas();
        RequireRowData requireRowData = requireDatas.fetchRow(ridx);
        String replacemethod = String.valueOf(requireRowData.getValue(DefaultField.RequireField.REPLACEMETHOD.getName()));
        if (isOptReplaceRequire(isCombination, replacestra)) {
            if (ReplaceMethod.REPLACE.getValue().equals(replacemethod)) {
                //记录可以启用全局优化的需求行索引
                generalReplaceRequireIdxs.add(ridx);
            } else {
                int priority = MPSUtil.convert(requireRowData.getValue(DefaultField.RequireField.REPLACEPRIORITY.getName()), Integer.valueOf(0)).intValue();
                List<ReplaceMaterialStruct> replaceMaterialStructs = sortReplaceStructList(replaceStruct);
                if (!replaceMaterialStructs.isEmpty()) {
                    ReplaceMaterialStruct lastStruct = replaceMaterialStructs.get(replaceMaterialStructs.size() - 1);
                    if (lastStruct.getPriority() == priority) {
                        generalReplaceRequireIdxs.add(ridx);
                    }
                }
            }
        }
        replaceRequires.add(ridx);
    }

    private boolean isOptReplaceRequire(boolean isCombination, String replacestra) {
        boolean isGlobalQtyOptimum = isGlobalQtyOptimum();
        return isGlobalQtyOptimum && !isCombination && ReplaceStrategy.MIX.getValue().equals(replacestra);
    }


    protected boolean isSubReplaceRequire(int ridx) {
        Integer subKey = MPSUtil.convert(ctx.requireDatas().getValue(DefaultField.RequireField.__COMBINATION_REPLACE_SUB_REQUIRE__.getName(), ridx), Integer.valueOf(-1));
        if (subKey != null && subKey >= 0) {
            return true;
        }
        return false;
    }


    /**
     * 重算组合替代料分组的主料的替代比例
     * 按需求有最大最小值，设置分组为主料，计算需求覆盖量
     *
     * @param wholeReplaceList
     * @param replaceStruct
     * @param replaceDataBalanceSubStruct
     */
    private void recalculateMainMaterialMark(List<Integer> wholeReplaceList, ReplaceStruct replaceStruct, ReplaceDataBalanceSubStruct replaceDataBalanceSubStruct) {
        boolean isFlexPropMatch = (boolean) ctx.getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS);
        RequirementDataTable requireTbl = ctx.requireDatas();
        boolean isRecalculate = false;
        Map<String, ReplaceMaterialStruct> replaceMaterialStructMap = new HashMap<>(wholeReplaceList.size());
        Integer mainIdx = null;
        for (Integer i : wholeReplaceList) {
            RequireRowData requireData = requireTbl.fetchRow(i);
            ReplaceMaterialStruct replaceMaterialStruct = ReplaceUtil.getReplaceMaterialStructByReplaceRequire(ctx, replaceStruct, requireData, isFlexPropMatch);
            if (replaceMaterialStruct != null) {
                if (!replaceMaterialStruct.isMarkMainMaterial() && !replaceMaterialStruct.getRepMaterials().isEmpty()) {
                    boolean isMinGroup = !GroupRepType.MAX_CPS.getValue().equals(replaceMaterialStruct.getGroupRepClass());
                    requireData.update(DefaultField.RequireField.ISREPLACEPLANMM.getName(), true);
                    replaceMaterialStruct.getRequireRowData().update(DefaultField.RequireField.ISREPLACEPLANMM.getName(), true);
                    BigDecimal supplyQty = DataBalanceUtil.calcUsableSupplyQty(requireData, ctx, isCenterWarehouseCycle);
                    supplyQty = getRQtyByQtySubstitute(requireData, supplyQty);
                    BigDecimal requireQty = MPSUtil.convert(requireData.getValue(DefaultField.RequireField.QTY.getName()), BigDecimal.ZERO);
                    BigDecimal groupRatio = requireQty.compareTo(BigDecimal.ZERO) > 0 ? supplyQty.divide(requireQty, 10, 5) : BigDecimal.ZERO;
                    String groupKey = null;
                    for (Map.Entry<String, RequireRowData> entry : replaceMaterialStruct.getRepMaterials().entrySet()) {
                        RequireRowData row = entry.getValue();
                        if (row.getRowIdx() >= 0) {
                            row = ctx.requireDatas().fetchRow(row.getRowIdx());
                            entry.setValue(row);
                        }
                        row.update(DefaultField.RequireField.ISREPLACEPLANMM.getName(), false);
                        Object spOrg = row.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName());
                        if (spOrg == null) {
                            row.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(), row.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
                        }
                        supplyQty = DataBalanceUtil.calcUsableSupplyQty(row, ctx, isCenterWarehouseCycle);
                        requireQty = MPSUtil.convert(row.getValue(DefaultField.RequireField.QTY.getName()), BigDecimal.ZERO);
                        BigDecimal ratio = requireQty.compareTo(BigDecimal.ZERO) > 0 ? supplyQty.divide(requireQty, 10, 5) : BigDecimal.ZERO;
                        if (isMinGroup) {
                            if (groupRatio.compareTo(ratio) > 0) {
                                groupKey = entry.getKey();
                                groupRatio = ratio;
                            }
                        } else if (groupRatio.compareTo(ratio) < 0) {
                            groupKey = entry.getKey();
                            groupRatio = ratio;
                        }
                    }
                    if (groupKey != null) {
                        RequireRowData row = replaceMaterialStruct.getRepMaterials().remove(groupKey);
                        int oldIdx = row.getRowIdx();
                        row = requireTbl.fetchRow(oldIdx);
                        Object mainRequireKey = row.getValue(DefaultField.RequireField.__COMBINATION_REPLACE_SUB_REQUIRE__.getName());
                        Object idxStr = requireData.getValue(DefaultField.RequireField.__REPLACE_SUB_REQUIRE_KEY__.getName());
                        row.update(DefaultField.RequireField.ISREPLACEPLANMM.getName(), true);
                        row.update(DefaultField.RequireField.__COMBINATION_REPLACE_SUB_REQUIRE__.getName(), null);
                        row.update(DefaultField.RequireField.__REPLACE_SUB_REQUIRE_KEY__.getName(), idxStr);
                        requireData.update(DefaultField.RequireField.ISREPLACEPLANMM.getName(), false);
                        requireData.update(DefaultField.RequireField.__MAIN_REPLACE_RATIO__.getName(), null);
                        requireData.update(DefaultField.RequireField.__COMBINATION_REPLACE_SUB_REQUIRE__.getName(), mainRequireKey);
                        requireData.update(DefaultField.RequireField.__REPLACE_SUB_REQUIRE_KEY__.getName(), null);
                        Object[] rowV = row.getValues();
                        Object[] requireV = requireData.getValues();
                        requireTbl.getSrcDatas().getDatas().update(i, rowV);
                        requireTbl.getSrcDatas().getDatas().update(oldIdx, requireV);
                        requireData = requireTbl.fetchRow(i);
                        row = requireTbl.fetchRow(oldIdx);
                        replaceMaterialStruct.getRepMaterials().put(ReplaceUtil.getReplaceKey(ctx, row), row);
                        replaceMaterialStruct.setRequireRowData(requireData);
                        replaceMaterialStruct.setMaterial(String.valueOf(requireData.getValue(DefaultField.RequireField.MATERIAL.getName())));
                        replaceMaterialStruct.setMaterialAuxproperty(MPSUtil.convert(requireData.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()), Long.valueOf(0L)));
                        isRecalculate = true;
                    }
                } else {
                    requireData.update(DefaultField.RequireField.ISREPLACEPLANMM.getName(), true);
                    replaceMaterialStruct.getRequireRowData().update(DefaultField.RequireField.ISREPLACEPLANMM.getName(), true);
                    for (Map.Entry<String, RequireRowData> entry : replaceMaterialStruct.getRepMaterials().entrySet()) {
                        RequireRowData row = entry.getValue();
                        row.update(DefaultField.RequireField.ISREPLACEPLANMM.getName(), false);
                        requireTbl.updateValue(DefaultField.RequireField.ISREPLACEPLANMM.getName(), row.getRowIdx(), false);
                    }
                }
                replaceMaterialStructMap.put(ReplaceUtil.getReplaceKey(ctx, replaceMaterialStruct), replaceMaterialStruct);
            }
            if (ReplaceUtil.isNoReplaceMaterialAndMainMaterial(ctx, replaceStruct, requireData)) {
                mainIdx = i;
            }
        }
        if (isRecalculate && mainIdx != null) {
            RequireRowData requireData = requireTbl.fetchRow(mainIdx);
            replaceDataBalanceSubStruct.setQty(MPSUtil.convert(requireData.getValue(DefaultField.RequireField.QTY.getName()), BigDecimal.ZERO));
            for (Integer i : wholeReplaceList) {
                RequireRowData row = requireTbl.fetchRow(i);
                Fraction ratio;
                if (mainIdx.equals(i)) {
                    ratio = Fraction.ONE;
                } else {
                    ratio = EnhancedFractionConverter.convertToFraction(MPSUtil.convert(requireData.getValue(DefaultField.RequireField.QTY.getName()),
                            BigDecimal.ZERO), MPSUtil.convert(row.getValue(DefaultField.RequireField.QTY.getName()), BigDecimal.ZERO));
                }
                ReplaceMaterialStruct replaceMaterialStruct = replaceMaterialStructMap.get(ReplaceUtil.getReplaceKey(ctx, row));
                if (replaceMaterialStruct != null) {
                    row.update(DefaultField.RequireField.__MAIN_REPLACE_RATIO__.getName(), ratio);
                    replaceMaterialStruct.getRequireRowData().update(DefaultField.RequireField.__MAIN_REPLACE_RATIO__.getName(), ratio);
                }
            }
        }
    }

    protected ReplaceStruct getReplaceStructByReplaceRequireKey(String replaceRequireKey) {
        ReplaceDataBalanceSubStruct replaceDataBalanceSubStruct = replaceDataBalanceStruct.getSubStruct(replaceRequireKey);
        ReplaceStruct replaceStruct = null;
        if (replaceDataBalanceSubStruct != null) {
            replaceStruct = replaceDataBalanceSubStruct.getReplaceStruct();
        }
        return replaceStruct;
    }

    /**
     * 换料计算后处理逻辑
     */
    protected void afterReplaceOp() {
        List<DynamicObject> saves = new ArrayList<>(100);
        //<父物料，<替代键-替代方案，行json字符串>>
        Map<String, Map<String, String>> parentMaterial2PlanOrderEntryCache = new HashMap<>(4);
        RequirePriorityComparator requirePriorityComparator = new RequirePriorityComparator(ctx);
        String calcTag = String.format("createReplaceLog.size-%s", replaceDataBalanceStruct.size());
        try (TraceSpan ts = Tracer.create("MPSDataBalanceByReplaceSubStep.afterReplaceOp." + calcTag, calcTag)) {
            for (ReplaceDataBalanceSubStruct subStruct : replaceDataBalanceStruct.getAllSubStruct(requirePriorityComparator)) {
                List<RequireRowData> newChildren = createRequireGenPlanOrder(subStruct);
                createReplaceLogAndRestorePlanOrder(subStruct, newChildren, saves, parentMaterial2PlanOrderEntryCache);
            }
        }
        putPlanOrderCacheAndSaveReplaceLog(parentMaterial2PlanOrderEntryCache, saves);
        replaceDataBalanceStruct.clear();
        innerRequireAfterDo();
    }

    protected void putPlanOrderCacheAndSaveReplaceLog(Map<String, Map<String, String>> parentMaterial2PlanOrderEntryCache, List<DynamicObject> saves) {
        writeReplacePlanOrderCache(parentMaterial2PlanOrderEntryCache);
        if (!saves.isEmpty()) {
            SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
            saves.clear();
        }
    }

    protected void createReplaceLogAndRestorePlanOrder(ReplaceDataBalanceSubStruct subStruct, List<RequireRowData> newChildren, List<DynamicObject> saves, Map<String, Map<String, String>> parentMaterial2PlanOrderEntryCache) {
        RequireRowData requireData = subStruct.getReplaceStruct().getMainReplaceM().getRequireRowData();
        String parentMaterial = String.valueOf(requireData.getValue(DefaultField.RequireField.__PARENT_MATERIAL__.getName()));
        String replaceKey = String.valueOf(requireData.getValue(DefaultField.RequireField.__REPLACE_KEY__.getName()));
        List<RequireRowData> result = ReplaceUtil.restorePlanOrderByReplaceLog(newChildren, subStruct.getReplaceStruct(), subStruct.getOriQty(), ctx);
        saves.addAll(ReplaceUtil.createReplaceLog(ctx, subStruct.getReplaceStruct(), result, subStruct.getOriQty()));
        saveDynamicObj(saves);
        Map<String, String> planOrderEntryCache = parentMaterial2PlanOrderEntryCache.computeIfAbsent(parentMaterial, k -> new HashMap<>(16));
        List<Object[]> resultValues = new ArrayList<>(result.size());
        for (RequireRowData require : result) {
            resultValues.add(require.getValues());
        }
        String key = MPSRuntimeConsts.getGroupKey(replaceKey, String.valueOf(requireData.getValue(DefaultField.RequireField.REPLACEPLAN.getName())));
        planOrderEntryCache.put(key, JSON.toJSONString(resultValues, SerializerFeature.DisableCircularReferenceDetect));
    }

    /**
     * 替代计划单缓存写入次数，用于区分缓存键
     */
    private int writeCount = 0;

    protected void writeReplacePlanOrderCache(Map<String, Map<String, String>> parentMaterial2PlanOrderEntryCache) {
        String cacheKey = MPSRuntimeConsts.getGroupKey(ctx.getMPSContextId(), materialId, String.valueOf(writeCount));
        String calcTag = String.format("restorePlanOrder.size-%s", parentMaterial2PlanOrderEntryCache.size());
        try (TraceSpan ts = Tracer.create("MPSDataBalanceByReplaceSubStep.afterReplaceOp." + calcTag, calcTag)) {
            //处理替代计划单缓存
            for (Map.Entry<String, Map<String, String>> entry : parentMaterial2PlanOrderEntryCache.entrySet()) {
                MPSCacheManager.getInst().putSubData(ctx, MPSRuntimeConsts.getReplacePlanOrderKey(entry.getKey()), cacheKey, JSON.toJSONString(entry.getValue()));
            }
        }
        parentMaterial2PlanOrderEntryCache.clear();
        writeCount++;
    }

    protected void saveDynamicObj(List<DynamicObject> saves) {
        if (saves.size() >= 5000) {
            SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
            saves.clear();
        }
    }

    protected List<RequireRowData> createRequireGenPlanOrder(ReplaceDataBalanceSubStruct subStruct) {
        Map<String, BigDecimal> replaceKey2netDemandQty = new HashMap<>(4);
        return createRequireGenPlanOrder(subStruct, replaceKey2netDemandQty, subStruct.getQty());
    }

    protected List<RequireRowData> createRequireGenPlanOrder(ReplaceDataBalanceSubStruct subStruct,
                                                             Map<String, BigDecimal> replaceKey2netDemandQty, BigDecimal qty) {
        ReplaceStruct replaceStruct = subStruct.getReplaceStruct();
        List<ReplaceMaterialStruct> replaceMList = sortReplaceStructList(replaceStruct);
        List<Integer> netDemandIdxs = new ArrayList<>(2);
        List<RequireRowData> newChildren = new ArrayList<>(2);
        if (subStruct.isConsiderRatioReplace()) {
            handleGrossRatioReplace(netDemandIdxs, newChildren, replaceMList);
        } else {
            handleReplaceNetDemand(qty, subStruct, replaceMList, replaceKey2netDemandQty);
            handleReplaceRsMapping(netDemandIdxs, newChildren, subStruct, replaceMList, replaceKey2netDemandQty);
        }
        replaceLastMatch(netDemandIdxs);
        return newChildren;
    }

    protected void replaceLastMatch(List<Integer> netDemandIdxs) {
        //标记替代最终匹配，占用时跳过替代数量的分配处理
        ctx.putLocalParam(LocalParamField.__IS_REPLACE_LAST_MATCH__.name(), "1");
        createReplaceSubRequireBySupplyNet(mpsCalQty4SupplyOrg, netDemandIdxs);
        modifyOccupy(samePeriodOccupy(netDemandIdxs));
        centerWarehouseMatch();
        ctx.putLocalParam(LocalParamField.__IS_REPLACE_LAST_MATCH__.name(), "0");
    }

    protected List<ReplaceMaterialStruct> sortReplaceStructList(ReplaceStruct replaceStruct) {
        List<ReplaceMaterialStruct> replaceMs = replaceStruct.getReplaceMs();
        List<ReplaceMaterialStruct> replaceMList = new ArrayList<>(replaceMs.size() + 1);
        replaceMList.add(replaceStruct.getMainReplaceM());
        replaceMList.addAll(replaceMs);
        replaceMList.sort((o1, o2) -> (o1.getPriority() - o2.getPriority()));
        return replaceMList;
    }

    protected boolean considerAdvDays(List<ReplaceMaterialStruct> replaceMList) {
        PlanModel planModel = ctx.getService(PlanModel.class);
        boolean considerAdvDays = (boolean) planModel.getPlanDataByParam("isconsideradvdays", false);
        if (!considerAdvDays) {
            return false;
        }
        for (ReplaceMaterialStruct struct : replaceMList) {
            RequireRowData row = struct.getRequireRowData();
            int value = MPSUtil.convert(row.getValue(DefaultField.RequireField.MATERIALATTR.getName()),
                    Integer.valueOf(10070)).intValue();
            //物料属性须为PURCHASEDPART或STORAGEPART
            if (MaterialAttribute.PURCHASEDPART.getValue() != value && MaterialAttribute.STORAGEPART.getValue() != value) {
                return false;
            }
        }
        return true;
    }

    private Long getPlanDateByRequireData(RequireRowData row, BigDecimal qty) {
        List<Integer> idxs = getGrossOrgRequire(row);
        List<Integer> lastIdxs = new ArrayList<>(1);
        while (!idxs.isEmpty()) {
            List<Integer> srcIdxs = new ArrayList<>(idxs);
            idxs.clear();
            for (Integer n : srcIdxs) {
                RequireRowData rSub = ctx.requireDatas().fetchRow(n);
                List<Integer> next = getGrossOrgRequire(rSub);
                if (next.isEmpty()) {
                    lastIdxs.add(n);
                } else {
                    idxs.addAll(next);
                }
            }
        }
        if (lastIdxs.isEmpty()) {
            lastIdxs.add(row.getRowIdx());
        }
        long date = Long.MAX_VALUE;
        for (Integer idx : lastIdxs) {
            RequireRowData requireRowData = ctx.requireDatas().fetchRow(idx).clone();
            MPSUtil.calcDate(requireRowData, qty, ctx);
            Long orderDate = MPSUtil.convert(requireRowData.getValue(DefaultField.RequireField.__ORDER_DATE__.getName()),
                    Long.valueOf(ctx.getPlanDate().getTime()));
            date = Math.min(date, orderDate);
        }
        return date;
    }


    @SuppressWarnings("all")
    static class ReplaceNetDemandResult {
        private boolean isRatioSplit = false;
        private ReplaceMaterialStruct lastReplaceStruct = null;
        private List<ReplaceMaterialStruct> splitReplaceStructs = new ArrayList<>(2);
        private BigDecimal allRatio = BigDecimal.ZERO;
        private Map<ReplaceMaterialStruct, BigDecimal> replaceMaterialStructBigDecimalMap = null;

        boolean isRatioSplit() {
            return isRatioSplit;
        }

        void setRatioSplit(boolean ratioSplit) {
            isRatioSplit = ratioSplit;
        }

        ReplaceMaterialStruct getLastReplaceStruct() {
            return lastReplaceStruct;
        }

        void setLastReplaceStruct(ReplaceMaterialStruct lastReplaceStruct) {
            this.lastReplaceStruct = lastReplaceStruct;
        }

        List<ReplaceMaterialStruct> getSplitReplaceStructs() {
            return splitReplaceStructs;
        }

        void setSplitReplaceStructs(List<ReplaceMaterialStruct> splitReplaceStructs) {
            this.splitReplaceStructs = splitReplaceStructs;
        }

        BigDecimal getAllRatio() {
            return allRatio;
        }

        void setAllRatio(BigDecimal allRatio) {
            this.allRatio = allRatio;
        }

        Map<ReplaceMaterialStruct, BigDecimal> getReplaceMaterialStructBigDecimalMap() {
            return replaceMaterialStructBigDecimalMap;
        }

        void setReplaceMaterialStructBigDecimalMap(Map<ReplaceMaterialStruct, BigDecimal> replaceMaterialStructBigDecimalMap) {
            this.replaceMaterialStructBigDecimalMap = replaceMaterialStructBigDecimalMap;
        }
    }

    protected ReplaceNetDemandResult getReplaceNetDemandResult(ReplaceStruct replaceStruct, List<ReplaceMaterialStruct> replaceMList, BigDecimal rQty) {
        boolean isRatioSplit = false;
        ReplaceMaterialStruct lastReplaceStruct = null;
        List<ReplaceMaterialStruct> splitReplaceStructs = new ArrayList<>(2);
        BigDecimal allRatio = BigDecimal.ZERO;
        boolean considerAdvDays = considerAdvDays(replaceMList);
        TreeMap<Long, List<ReplaceMaterialStruct>> date2struct = new TreeMap<>();
        for (ReplaceMaterialStruct struct : replaceMList) {
            if (ReplaceMethod.SUBSTITUTE.getValue().equals(struct.getReplaceMethod())) {
                lastReplaceStruct = struct;
                continue;
            }
            if (!struct.isRatioSplit() || ReplaceStrategy.WHOLE.getValue().equals(replaceStruct.getReplaceStra())) {
                lastReplaceStruct = struct;
                break;
            }
            isRatioSplit = true;
            if (considerAdvDays) {
                //考虑提前期时，只分配下单日期不早于计划日期的物料
                Long orderDate = getPlanDateByRequireData(struct.getRequireRowData(), getRealRQty(struct.getRequireRowData(), MPSUtil.multiply(rQty, struct.getReplaceRatio())));
                if (ctx.getPlanDate().getTime() <= orderDate) {
                    allRatio = allRatio.add(struct.getReplaceRatio());
                    splitReplaceStructs.add(struct);
                }
                date2struct.computeIfAbsent(orderDate, k -> new ArrayList<>(2)).add(struct);
            } else {
                if (struct.getReplaceRatio().compareTo(BigDecimal.ZERO) > 0) {
                    allRatio = allRatio.add(struct.getReplaceRatio());
                    splitReplaceStructs.add(struct);
                }
            }
        }
        if (isRatioSplit && allRatio.compareTo(BigDecimal.ZERO) <= 0 && considerAdvDays) {
            //无可分配比例时，取下单日期最晚的物料
            if (splitReplaceStructs.isEmpty()) {
                List<ReplaceMaterialStruct> list = date2struct.isEmpty() ? null : date2struct.get(date2struct.lastKey());
                if (list != null && !list.isEmpty()) {
                    splitReplaceStructs.addAll(list);
                }
            }
            for (ReplaceMaterialStruct struct : splitReplaceStructs) {
                if (struct.getReplaceRatio().compareTo(BigDecimal.ZERO) > 0) {
                    allRatio = allRatio.add(struct.getReplaceRatio());
                }
            }
            if (!splitReplaceStructs.isEmpty() && allRatio.compareTo(BigDecimal.ZERO) <= 0) {
                allRatio = new BigDecimal("100");
                BigDecimal avRatio = allRatio.divide(new BigDecimal(splitReplaceStructs.size()),
                        2, RoundingMode.HALF_DOWN);
                BigDecimal sumRatio = BigDecimal.ZERO;
                for (int i = 0; i < splitReplaceStructs.size(); i++) {
                    ReplaceMaterialStruct struct = splitReplaceStructs.get(i);
                    struct.setReplaceRatio(avRatio);
                    if (splitReplaceStructs.size() == i + 1) {
                        struct.setReplaceRatio(allRatio.subtract(sumRatio));
                    }
                    sumRatio = sumRatio.add(avRatio);
                }
            }
            splitReplaceStructs.removeIf(replaceMaterialStruct ->
                    replaceMaterialStruct.getReplaceRatio().compareTo(BigDecimal.ZERO) <= 0);
        }
        if (isRatioSplit && splitReplaceStructs.isEmpty()) {
            for (ReplaceMaterialStruct struct : replaceMList) {
                if (ReplaceMethod.REPLACE.getValue().equals(struct.getReplaceMethod())) {
                    splitReplaceStructs.add(struct);
                    struct.setReplaceRatio(new BigDecimal("100"));
                    allRatio = struct.getReplaceRatio();
                    break;
                }
            }
        }
        Map<ReplaceMaterialStruct, BigDecimal> replaceMaterialStructBigDecimalMap = null;
        if (replaceMaterialStructBigDecimalMap != null && !replaceMaterialStructBigDecimalMap.isEmpty()) {
            isRatioSplit = true;
            splitReplaceStructs.clear();
            splitReplaceStructs.addAll(replaceMaterialStructBigDecimalMap.keySet());
        }
        ReplaceNetDemandResult replaceNetDemandResult = new ReplaceNetDemandResult();
        replaceNetDemandResult.setAllRatio(allRatio);
        replaceNetDemandResult.setLastReplaceStruct(lastReplaceStruct);
        replaceNetDemandResult.setRatioSplit(isRatioSplit);
        replaceNetDemandResult.setSplitReplaceStructs(splitReplaceStructs);
        replaceNetDemandResult.setReplaceMaterialStructBigDecimalMap(replaceMaterialStructBigDecimalMap);
        return replaceNetDemandResult;
    }

    /**
     * 处理替代净需求
     *
     * @param rQty
     * @param subStruct
     * @param replaceMList
     * @param replaceKey2netDemandQty
     */
    protected void handleReplaceNetDemand(BigDecimal rQty, ReplaceDataBalanceSubStruct subStruct, List<ReplaceMaterialStruct> replaceMList, Map<String, BigDecimal> replaceKey2netDemandQty) {
        handleReplaceNetDemand(rQty, subStruct, replaceMList, replaceKey2netDemandQty, false);
    }

    /**
     * 处理替代净需求
     *
     * @param rQty
     * @param subStruct
     * @param replaceMList
     * @param replaceKey2netDemandQty
     * @param onlyAddNetDemandQty
     */
    protected void handleReplaceNetDemand(BigDecimal rQty, ReplaceDataBalanceSubStruct subStruct,
                                          List<ReplaceMaterialStruct> replaceMList, Map<String, BigDecimal> replaceKey2netDemandQty,
                                          boolean onlyAddNetDemandQty) {
        ReplaceStruct replaceStruct = subStruct.getReplaceStruct();
        ReplaceNetDemandResult replaceNetDemandResult = getReplaceNetDemandResult(replaceStruct, replaceMList, rQty);
        boolean isRatioSplit = replaceNetDemandResult.isRatioSplit();
        ReplaceMaterialStruct lastReplaceStruct = replaceNetDemandResult.getLastReplaceStruct();
        List<ReplaceMaterialStruct> splitReplaceStructs = replaceNetDemandResult.getSplitReplaceStructs();
        BigDecimal allRatio = replaceNetDemandResult.getAllRatio();
        Map<ReplaceMaterialStruct, BigDecimal> replaceMaterialStructBigDecimalMap = replaceNetDemandResult.getReplaceMaterialStructBigDecimalMap();
        if (!isRatioSplit && lastReplaceStruct != null) {
            createNetDemandByRQty(subStruct, lastReplaceStruct, replaceKey2netDemandQty,
                    setQtyPrecisionByUnit(rQty, lastReplaceStruct.getRequireRowData()), onlyAddNetDemandQty);
        } else {
            if (isRatioSplit && !splitReplaceStructs.isEmpty()) {
                BigDecimal surplusRQty = rQty;
                for (int i = 0; i < splitReplaceStructs.size() - 1; i++) {
                    ReplaceMaterialStruct struct = splitReplaceStructs.get(i);
                    BigDecimal replaceRatio = struct.getReplaceRatio();
                    BigDecimal newRQty = MPSUtil.multiply(rQty, replaceRatio).divide(allRatio, 10, 5);
                    if (replaceMaterialStructBigDecimalMap != null && replaceMaterialStructBigDecimalMap.get(struct) != null) {
                        newRQty = replaceMaterialStructBigDecimalMap.get(struct);
                    }
                    newRQty = setQtyPrecisionByUnit(newRQty, struct.getRequireRowData());
                    surplusRQty = surplusRQty.subtract(newRQty);
                    createNetDemandByRQty(subStruct, struct, replaceKey2netDemandQty, newRQty, onlyAddNetDemandQty);
                }
                lastReplaceStruct = splitReplaceStructs.get(splitReplaceStructs.size() - 1);
                createNetDemandByRQty(subStruct, lastReplaceStruct, replaceKey2netDemandQty,
                        surplusRQty, onlyAddNetDemandQty);
            }
        }
    }

    /**
     * 处理替代RS匹配
     *
     * @param netDemandIdxs
     * @param newChildren
     * @param subStruct
     * @param replaceMList
     * @param replaceKey2netDemandQty
     */
    @SuppressWarnings("all")
    protected void handleReplaceRsMapping(List<Integer> netDemandIdxs, List<RequireRowData> newChildren, ReplaceDataBalanceSubStruct subStruct, List<ReplaceMaterialStruct> replaceMList, Map<String, BigDecimal> replaceKey2netDemandQty) {
        for (ReplaceMaterialStruct struct : replaceMList) {
            String replaceKey = ReplaceUtil.getReplaceKey(ctx, struct);
            BigDecimal occupyRQty = subStruct.getOccupyQtyByRepMaterialKey(replaceKey);
            BigDecimal netDemandQty = replaceKey2netDemandQty.getOrDefault(replaceKey, BigDecimal.ZERO);
            BigDecimal byQty = subStruct.getByQtyByRepMaterialKey(replaceKey);
            if (byQty != null) {
                removeByQtyOrderSupply(struct);
                Fraction ratio = ReplaceUtil.getMainReplaceRatio(struct.getRequireRowData());
                netDemandQty = netDemandQty.add(ratio.multiply(byQty, 10, RoundingMode.DOWN));
            }
            if (occupyRQty.compareTo(BigDecimal.ZERO) > 0) {
                boolean isVirRequire = MPSUtil.convert(struct.getRequireRowData().getValue(DefaultField.RequireField.IS_VIRTUAL_REQUIRE.getName()), Boolean.FALSE);
                if (isVirRequire && occupyRQty.compareTo(netDemandQty) > 0) {
                    //虚拟需求超出净需求的部分拆为跳过供应的需求行
                    createRequireByReplaceMaterialStruct(subStruct, struct, occupyRQty.subtract(netDemandQty), newChildren, true, true);
                    if (netDemandQty.compareTo(BigDecimal.ZERO) > 0) {
                        createRequireByReplaceMaterialStruct(subStruct, struct, netDemandQty, newChildren, true, false);
                    }
                } else {
                    createRequireByReplaceMaterialStruct(subStruct, struct, occupyRQty, newChildren, true, false);
                }
                RSMapping rsMapping = ctx.calcBalanceDetails().getMappingByRequireRowIdx(struct.getRequireRowData().getRowIdx());
                if (rsMapping != null) {
                    rsMapping.getRequire().update(DefaultField.RequireField.QTY.getName(), getRealRQty(rsMapping.getRequire(), netDemandQty));
                    rsMapping.getRequire().update(DefaultField.RequireField.__SUPPLY_QTY__.getName(), getRealRQty(rsMapping.getRequire(), occupyRQty));
                } else if (struct.getRequireRowData().getRowIdx() >= 0) {
                    ctx.requireDatas().updateValue(DefaultField.RequireField.QTY.getName(), struct.getRequireRowData().getRowIdx(), getRealRQty(struct.getRequireRowData(), occupyRQty));
                    ctx.calcBalanceDetails().addMapping(ctx.requireDatas().fetchRow(struct.getRequireRowData().getRowIdx()), new ArrayList<>(0), DataBalanceTable.MatchType.LESS);
                }
                if (struct.getRepMaterials() != null) {
                    for (Map.Entry<String, RequireRowData> entry : struct.getRepMaterials().entrySet()) {
                        RSMapping subMapping = ctx.calcBalanceDetails().getMappingByRequireRowIdx(entry.getValue().getRowIdx());
                        BigDecimal qty = getSubReplaceRequireQtyByMainReplaceRequire(occupyRQty, struct.getRequireRowData(), subStruct, entry.getValue());
                        if (subMapping != null) {
                            BigDecimal origQty = qty.add(subStruct.getOccupyQtyByRepMaterialKey(ReplaceUtil.getReplaceKey(ctx, entry.getValue())));
                            subMapping.getRequire().update(DefaultField.RequireField.QTY.getName(), qty);
                            subMapping.getRequire().update(DefaultField.RequireField.__SUPPLY_QTY__.getName(), origQty);
                        }
                        ctx.requireDatas().updateValue(DefaultField.RequireField.QTY.getName(), entry.getValue().getRowIdx(), qty);
                        if (qty.compareTo(BigDecimal.ZERO) > 0) {
                            netDemandIdxs.add(entry.getValue().getRowIdx());
                        }
                    }
                }
            } else {
                //无占用数量时，清除需求供应映射
                RSMapping rsMapping = ctx.calcBalanceDetails().getMappingByRequireRowIdx(struct.getRequireRowData().getRowIdx());
                if (rsMapping != null) {
                    if (!isRealByQtySub(rsMapping.getRequire())
                            || !String.valueOf(rsMapping.getRequire().getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName())).contains("117")) {
                        removeRsMapping(struct.getRequireRowData().getRowIdx(), rsMapping);
                    } else {
                        rsMapping.getRequire().update(DefaultField.RequireField.QTY.getName(), BigDecimal.ZERO);
                        rsMapping.getRequire().update(DefaultField.RequireField.__SUPPLY_QTY__.getName(), BigDecimal.ZERO);
                    }
                }
                if (struct.getRepMaterials() != null) {
                    for (Map.Entry<String, RequireRowData> entry : struct.getRepMaterials().entrySet()) {
                        RSMapping subMapping = ctx.calcBalanceDetails().getMappingByRequireRowIdx(entry.getValue().getRowIdx());
                        if (subMapping != null) {
                            removeRsMapping(entry.getValue().getRowIdx(), subMapping);
                        }
                    }
                }
            }
        }
    }

    /**
     * 处理毛需求占比替代
     *
     * @param netDemandIdxs
     * @param newChildren
     * @param replaceMList
     */
    protected void handleGrossRatioReplace(List<Integer> netDemandIdxs, List<RequireRowData> newChildren, List<ReplaceMaterialStruct> replaceMList) {
        for (ReplaceMaterialStruct struct : replaceMList) {
            BigDecimal origQty = fillReplaceGrossRequire(struct.getRequireRowData(), newChildren);
            if (origQty.compareTo(BigDecimal.ZERO) > 0) {
                HashMap<String, RequireRowData> repMap = struct.getRepMaterials();
                if (repMap != null && !repMap.isEmpty()) {
                    for (Map.Entry<String, RequireRowData> entry : repMap.entrySet()) {
                        RequireRowData repRow = entry.getValue();
                        BigDecimal newQty = fillReplaceGrossRequire(repRow, newChildren);
                        if (newQty.compareTo(BigDecimal.ZERO) > 0) {
                            netDemandIdxs.add(repRow.getRowIdx());
                        }
                    }
                }
            }
        }
    }

    /**
     * 毛需求填充，根据需求行重新填充补齐缺失字段
     *
     * @param rowData     需求行
     * @param newChildren 新增需求行数组
     * @return 需要的数量
     */
    private BigDecimal fillReplaceGrossRequire(RequireRowData rowData, List<RequireRowData> newChildren) {
        BigDecimal newQty = getReplaceGrossRequireQty(rowData);
        if (newQty.compareTo(BigDecimal.ZERO) > 0) {
            rowData = rowData.clone();
            rowData = DataBalanceUtil.fillDependentRequire(rowData.getBomRow(), rowData, ctx);
            rowData.update(DefaultField.RequireField.QTY.getName(), newQty);
            calcStandQty(newQty, rowData);
            newChildren.add(rowData);
        }
        return newQty;
    }

    /**
     * 计算毛需求的数量，毛需求匹配供应的情况, 优先取mapping的供应数量，无的情况取require的数量
     *
     * @param rowData 当前毛需求
     * @return 毛需求数量
     */
    private BigDecimal getReplaceGrossRequireQty(RequireRowData rowData) {
        BigDecimal qty = MPSUtil.convert(ctx.requireDatas().getValue(DefaultField.RequireField.QTY.getName(), rowData.getRowIdx()), BigDecimal.ZERO);
        DataBalanceTable.RSMapping rsMapping = ctx.calcBalanceDetails().getMappingByRequireRowIdx(rowData.getRowIdx());
        return rsMapping != null ? MPSUtil.convert(rsMapping.getRequire().getValue(
                DefaultField.RequireField.__SUPPLY_QTY__.getName()), BigDecimal.ZERO) : qty;
    }

    /**
     * 清除按数量替代生成的计划订单供应（异常编码115）
     *
     * @param struct 替代物料结构体
     */
    protected void removeByQtyOrderSupply(ReplaceMaterialStruct struct) {
        RequireRowData requireData = struct.getRequireRowData();
        List<Integer> idxs = getAllGrossOrgRequire(requireData);
        idxs.add(requireData.getRowIdx());
        for (Integer idx : idxs) {
            RSMapping rsMapping = ctx.calcBalanceDetails().getMappingByRequireRowIdx(idx);
            if (rsMapping != null && rsMapping.getSupplys() != null) {
                final String[] exeMsg = {"", ""};
                boolean removed = rsMapping.getSupplys().removeIf(rowData -> {
                    String exe = MPSUtil.convert(rowData.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName()), "");
                    if (exe.contains("115")) {
                        exeMsg[0] = MPSUtil.convert(rowData.getValue(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName()), "");
                        exeMsg[1] = MPSUtil.convert(rowData.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName()), "");
                        return true;
                    }
                    return false;
                });
                if (removed) {
                    rsMapping.setExceptionMsg(exeMsg[0]);
                    rsMapping.setExceptionNumber(exeMsg[1]);
                }
            }
        }
    }

    /**
     * 删除RS映射
     *
     * @param rowIdx    需求行索引
     * @param rsMapping 需求供应映射关系
     */
    protected void removeRsMapping(int rowIdx, RSMapping rsMapping) {
        ctx.calcBalanceDetails().removeRsMapping(rowIdx, rsMapping);
    }


    private void createNetDemandByRQty(ReplaceDataBalanceSubStruct subStruct, ReplaceMaterialStruct struct,
                                       Map<String, BigDecimal> replaceKey2netDemandQty, BigDecimal rQty, boolean onlyAddNetDemandQty) {
        if (rQty.compareTo(BigDecimal.ZERO) > 0) {
            String replaceKey = ReplaceUtil.getReplaceKey(ctx, struct);
            replaceKey2netDemandQty.put(replaceKey, rQty.add(replaceKey2netDemandQty.getOrDefault(replaceKey, BigDecimal.ZERO)));
            if (!onlyAddNetDemandQty) {
                subStruct.addOccupyQtyByRepMaterialKey(replaceKey, rQty);
            }
        }
    }

    private BigDecimal getRealRQty(RequireRowData requireData, BigDecimal rQty) {
        Fraction ratio = ReplaceUtil.getMainReplaceRatio(requireData);
        MPSUtil.UnitPrecisionParam unitPrecisionParam = MPSUtil.getUnitPrecisionParam(requireData.getValue(
                DefaultField.RequireField.BASEUNIT.getName()), ctx);
        return ratio.dividedBy(rQty, unitPrecisionParam.scale, unitPrecisionParam.roundingMode);
    }

    private void createRequireByReplaceMaterialStruct(ReplaceDataBalanceSubStruct replaceDataBalanceSubStruct, ReplaceMaterialStruct struct, BigDecimal rQty, List<RequireRowData> newChildren) {
        createRequireByReplaceMaterialStruct(replaceDataBalanceSubStruct, struct, rQty, newChildren, false, false);
    }

    private void createRequireByReplaceMaterialStruct(ReplaceDataBalanceSubStruct replaceDataBalanceSubStruct, ReplaceMaterialStruct struct, BigDecimal rQty, List<RequireRowData> newChildren, boolean isFillRequire, boolean isJumpSupply) {
        RequireRowData requireData = struct.getRequireRowData();
        if (isFillRequire) {
            requireData = requireData.clone();
            requireData = DataBalanceUtil.fillDependentRequire(requireData.getBomRow(), requireData, ctx);
            requireData.update(DefaultField.RequireField.ISJUMPSUPPLY.getName(), isJumpSupply);
        }
        BigDecimal qty = getRealRQty(requireData, rQty);
        requireData.update(DefaultField.RequireField.QTY.getName(), qty);
        calcStandQty(qty, requireData);
        newChildren.add(requireData);
        createSubRequireByReplaceMaterialStruct(replaceDataBalanceSubStruct, struct, newChildren, isFillRequire, isJumpSupply);
    }

    private void createSubRequireByReplaceMaterialStruct(ReplaceDataBalanceSubStruct replaceDataBalanceSubStruct, ReplaceMaterialStruct struct, List<RequireRowData> newChildren, boolean isFillRequire, boolean isJumpSupply) {

        RequireRowData requireData = struct.getRequireRowData();
        Fraction ratio = ReplaceUtil.getMainReplaceRatio(requireData);
        BigDecimal mQty = MPSUtil.toBigDecimal(requireData.getValue(DefaultField.RequireField.__CHILDQTY__.getName()));
        MPSUtil.UnitPrecisionParam unitPrecisionParam = MPSUtil.getUnitPrecisionParam(requireData.getValue(
                DefaultField.RequireField.BASEUNIT.getName()), ctx);
        HashMap<String, RequireRowData> repMap = struct.getRepMaterials();
        if (repMap != null) {
            BigDecimal qty = replaceDataBalanceSubStruct.getOccupyQtyByRepMaterialKey(ReplaceUtil.getReplaceKey(ctx, struct));
            qty = ratio.dividedBy(qty, unitPrecisionParam.scale, unitPrecisionParam.roundingMode);
            for (Map.Entry<String, RequireRowData> entry : repMap.entrySet()) {
                RequireRowData repRow = entry.getValue();
                if (isFillRequire) {
                    repRow = repRow.clone();
                    repRow = DataBalanceUtil.fillDependentRequire(repRow.getBomRow(), repRow, ctx);
                    repRow.update(DefaultField.RequireField.ISJUMPSUPPLY.getName(), isJumpSupply);
                }
                BigDecimal newQty = ReplaceUtil.calcReplaceMaterialQty(qty, mQty, repRow, ctx);
                repRow.update(DefaultField.RequireField.QTY.getName(), newQty);
                calcStandQty(newQty, repRow);
                newChildren.add(repRow);
            }
        }
    }

    protected void calcStandQty(BigDecimal qty, RequireRowData rowData) {
        // A=(数量-固定损耗)*(1-损耗率); B=(数量-固定损耗)/(1+损耗率)
        boolean isScrapRation = ctx.isScrapRation();
        if (isScrapRation) {
            BigDecimal scraprate = MPSUtil.convert(rowData.getValue(DefaultField.RequireField.__DYNAMICSCRAPRATIO__.getName()), BigDecimal.ZERO);
            BigDecimal fixedscrap = MPSUtil.convert(rowData.getValue(DefaultField.RequireField.__FIXSCRAP__.getName()), BigDecimal.ZERO);
            String wastagerateformula = MPSUtil.convert(rowData.getValue(DefaultField.RequireField.__DYNAMICSCRAPFORMULA__.getName()), "B");
            MPSUtil.UnitPrecisionParam unitPrecisionParam = MPSUtil.getUnitPrecisionParam(rowData.getValue(
                    DefaultField.RequireField.BASEUNIT.getName()), ctx);
            BigDecimal startQty = qty;
            if (wastagerateformula.equals("A")) {
                startQty = MPSUtil.multiply(qty.subtract(fixedscrap), BigDecimal.ONE.subtract(scraprate)).setScale(unitPrecisionParam.scale, unitPrecisionParam.roundingMode);
            } else if (wastagerateformula.equals("B")) {
                startQty = (qty.subtract(fixedscrap)).divide(BigDecimal.ONE.add(scraprate), unitPrecisionParam.scale, unitPrecisionParam.roundingMode);
            }
            rowData.update(DefaultField.RequireField.STAND_QTY.getName(), startQty);
        } else {
            rowData.update(DefaultField.RequireField.STAND_QTY.getName(), qty);
        }
    }


    /**
     * 一般替代全局优化数据平衡
     */
    @SuppressWarnings("all")
    private void generalReplaceOptimumDataBalance(List<Integer> generalReplaceRequireIdxs) {
        new MPSReplaceGlobalOptimumSubStep(ctx, isRequirePriorityBalance,
                materialId, replaceDataBalanceStruct,
                new ArrayList<>(generalReplaceRequireIdxs),
                ctx.calcBalanceDetails().getCalcSeq()).execute();
    }


    /**
     * 过滤替代需求中无替代子需求键的行
     *
     * @param requireTbl
     * @param rowIdx
     * @return
     */
    @Override
    protected boolean isFilterRequire(RequirementDataTable requireTbl, Integer rowIdx) {
        RequireRowData require = requireTbl.fetchRow(rowIdx);
        String replaceRequireKey = require.getString(DefaultField.RequireField.__REPLACE_REQUIRE_KEY__.getName());
        boolean isReplaceRequire = replaceRequireKey != null;
        return isReplaceRequire && require.getValue(DefaultField.RequireField.__REPLACE_SUB_REQUIRE_KEY__.getName()) == null;
    }


    @Override
    protected void beforeSingleModifyOccupy(RequireRowData requireData, IMPSEnvProvider ctx) {
        String replaceRequireKey = requireData.getString(DefaultField.RequireField.__REPLACE_REQUIRE_KEY__.getName());
        ReplaceDataBalanceSubStruct replaceDataBalanceSubStruct = replaceDataBalanceStruct.getSubStruct(replaceRequireKey);
        boolean lastReplace = MPSUtil.convert(ctx.getLocalParams(LocalParamField.__IS_REPLACE_LAST_MATCH__.name()), Boolean.FALSE);
        if (lastReplace || replaceDataBalanceSubStruct == null || replaceDataBalanceSubStruct.isConsiderRatioReplace()) {
            super.beforeSingleModifyOccupy(requireData, ctx);
        } else {
            //组合替代子料需求：按主料已占用数量折算后减去自身已占用数量
            //其他需求：按替代比例折算替代数量
            BigDecimal replaceQty;
            Integer idx = requireData.getInteger(DefaultField.RequireField.__COMBINATION_REPLACE_SUB_REQUIRE__.getName());
            if (idx != null) {
                replaceQty = getSubReplaceRequireQty(requireData, replaceDataBalanceSubStruct, idx);
            } else {
                Fraction ratio = ReplaceUtil.getMainReplaceRatio(requireData);
                replaceQty = ratio.dividedBy(replaceDataBalanceSubStruct.getQty(), 10, RoundingMode.DOWN);
            }
            replaceQty = setQtyPrecisionByUnit(replaceQty, requireData);
            BigDecimal byOrderQty = replaceDataBalanceSubStruct.getByQtyByRepMaterialKey(ReplaceUtil.getReplaceKey(ctx, requireData));
            replaceQty = byOrderQty != null ? byOrderQty : getRQtyByQtySubstitute(requireData, replaceQty);
            requireData.update(DefaultField.RequireField.QTY.getName(), replaceQty);
            if (requireData.getNewQrequireQty() != null) {
                requireData.setNewQrequireQty(replaceQty);
            }
        }

    }

    protected BigDecimal setQtyPrecisionByUnit(BigDecimal qty, RequireRowData requireData) {
        MPSUtil.UnitPrecisionParam unit = MPSUtil.getUnitPrecisionParam(requireData.getValue(
                DefaultField.RequireField.BASEUNIT.getName()), ctx);
        return qty.setScale(unit.scale, unit.roundingMode);
    }

    protected BigDecimal getSubReplaceRequireQty(RequireRowData requireData, ReplaceDataBalanceSubStruct replaceDataBalanceSubStruct, int idx) {
        RequireRowData mainRequire = ctx.requireDatas().fetchRow(idx);
        BigDecimal replaceQty = replaceDataBalanceSubStruct.getOccupyQtyByRepMaterialKey(ReplaceUtil.getReplaceKey(ctx, mainRequire));
        if (replaceQty.compareTo(BigDecimal.ZERO) > 0) {
            replaceQty = getSubReplaceRequireQtyByMainReplaceRequire(replaceQty, mainRequire, replaceDataBalanceSubStruct, requireData);
        }
        return replaceQty;
    }


    protected BigDecimal getSubReplaceRequireQtyByMainReplaceRequire(BigDecimal replaceQty, RequireRowData mainRequire, ReplaceDataBalanceSubStruct replaceDataBalanceSubStruct, RequireRowData requireData) {
        Fraction ratio = ReplaceUtil.getMainReplaceRatio(mainRequire);
        //替代子件与组合替代主件子件用量比
        BigDecimal mQty = MPSUtil.toBigDecimal(mainRequire.getValue(DefaultField.RequireField.__CHILDQTY__.getName()));
        BigDecimal childQty = MPSUtil.toBigDecimal(requireData.getValue(DefaultField.RequireField.__CHILDQTY__.getName()));
        Fraction mQtyRatio = EnhancedFractionConverter.convertToFraction(mQty, childQty);
        ratio = ratio.multiply(mQtyRatio);
        replaceQty = ratio.dividedBy(replaceQty, 10, RoundingMode.DOWN);
        return replaceQty.subtract(replaceDataBalanceSubStruct.getOccupyQtyByRepMaterialKey(ReplaceUtil.getReplaceKey(ctx, requireData)));
    }

    @Override
    protected void addMapping(DataBalanceTable detailTbl, RequireRowData requireData, List<RowData> occupyData, DataBalanceTable.MatchType matchType) {
        String replaceRequireKey = requireData.getString(DefaultField.RequireField.__REPLACE_REQUIRE_KEY__.getName());
        boolean lastReplace = MPSUtil.convert(ctx.getLocalParams(LocalParamField.__IS_REPLACE_LAST_MATCH__.name()), Boolean.FALSE);
        if (!occupyData.isEmpty() && StringUtils.isNotEmpty(replaceRequireKey) && !lastReplace) {
            ReplaceDataBalanceSubStruct replaceDataBalanceSubStruct = replaceDataBalanceStruct.getSubStruct(replaceRequireKey);
            if (replaceDataBalanceSubStruct != null && !replaceDataBalanceSubStruct.isConsiderRatioReplace()) {
                BigDecimal sum = BigDecimal.ZERO;
                for (RowData s : occupyData) {
                    sum = sum.add(MPSUtil.toBigDecimal(s.getValue(DefaultField.SupplyField.QTY.getName())));
                }
                BigDecimal byOrderQty = replaceDataBalanceSubStruct.getByQtyByRepMaterialKey(ReplaceUtil.getReplaceKey(ctx, requireData));
                if (byOrderQty != null) {
                    replaceDataBalanceSubStruct.subByQtyByRepMaterialKey(ReplaceUtil.getReplaceKey(ctx, requireData), sum);
                } else {
                    String replacemethod = requireData.getString(DefaultField.RequireField.REPLACEMETHOD.getName());
                    boolean isbyqty = MPSUtil.convert(requireData.getValue(DefaultField.RequireField.ISBYQTY.getName()), Boolean.FALSE);
                    boolean isInternalSubRequire = MPSUtil.convert(requireData.getValue(DefaultField.RequireField.__IS_SUB_INTERNAL_.getName()), Boolean.FALSE);
                    isInternalSubRequire = isInternalSubRequire || requireData.getValue(DefaultField.RequireField.__INTERNAL_OCCUPY_SUPPLY__.getName()) != null;
                    if (ReplaceMethod.SUBSTITUTE.getValue().equals(replacemethod) && isbyqty &&
                            isInternalSubRequire) {
                        //调拨内部替代料
                        Integer srcIdx = MPSUtil.convert(requireData.getValue(DefaultField.RequireField.__IS_SRC_INTERNAL_.getName()), requireData.getRowIdx());
                        byQtyInner2SupplyQty.put(srcIdx, byQtyInner2SupplyQty.getOrDefault(srcIdx, BigDecimal.ZERO).add(sum));
                    }
                    Integer idx = requireData.getInteger(DefaultField.RequireField.__COMBINATION_REPLACE_SUB_REQUIRE__.getName());
                    if (idx != null) {
                        replaceDataBalanceSubStruct.addOccupyQtyByRepMaterialKey(ReplaceUtil.getReplaceKey(ctx, requireData), sum);
                    } else {
                        //比例折算的数量只要接近剩余替代数量，就直接扣减剩余替代数量
                        Fraction ratio = ReplaceUtil.getMainReplaceRatio(requireData);
                        MPSUtil.UnitPrecisionParam unit = MPSUtil.getUnitPrecisionParam(requireData.getValue(
                                DefaultField.RequireField.BASEUNIT.getName()), ctx);
                        BigDecimal setQtyPrecisionByUnit = ratio.multiply(sum, unit.scale, RoundingMode.UP);
                        BigDecimal subQty = setQtyPrecisionByUnit.compareTo(replaceDataBalanceSubStruct.getQty()) < 0 &&
                                !DecimalUtil.areAlmostEqual(setQtyPrecisionByUnit, replaceDataBalanceSubStruct.getQty(),
                                        unit.scale, unit.roundingMode) ? ratio.multiply(sum, unit.scale, unit.roundingMode)
                                : replaceDataBalanceSubStruct.getQty();
                        replaceDataBalanceSubStruct.subQty(ReplaceUtil.getReplaceKey(ctx, requireData), subQty);
                    }
                }

            }
        }
        super.addMapping(detailTbl, requireData, occupyData, matchType);
    }

    protected void addQtySubstitutePlanOrder(DataBalanceTable detailTbl, RequireRowData requireData, List<RowData> occupyData, BigDecimal qty) {
        String replaceRequireKey = requireData.getString(DefaultField.RequireField.__REPLACE_REQUIRE_KEY__.getName());
        if (StringUtils.isNotEmpty(replaceRequireKey)) {
            ReplaceDataBalanceSubStruct replaceDataBalanceSubStruct = replaceDataBalanceStruct.getSubStruct(replaceRequireKey);
            if (replaceDataBalanceSubStruct != null) {
                String replacemethod = requireData.getString(DefaultField.RequireField.REPLACEMETHOD.getName());
                boolean isbyqty = MPSUtil.convert(requireData.getValue(DefaultField.RequireField.ISBYQTY.getName()), Boolean.FALSE);
                if (ReplaceMethod.SUBSTITUTE.getValue().equals(replacemethod) && isbyqty && !isFabricatedpart(requireData)) {
                    ByQtyStruct byQtyStruct = getByQtyStruct(requireData);
                    if (byQtyStruct != null && qty.compareTo(BigDecimal.ZERO) > 0) {
                        RowData supply = getPlanOrderSupply(ctx, requireData, qty);
                        supply.update(DefaultField.SupplyField.ORIGINQTY.getName(), supply.getValue(DefaultField.SupplyField.QTY.getName()));
                        supply.update(DefaultField.SupplyField.QTY.getName(), qty);
                        supply.update(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName(), ExceptionInfo.CODE_115.getName());
                        supply.update(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName(), ExceptionInfo.CODE_115.getCode());
                        supply = ctx.supplyDatas().fetchRow(ctx.supplyDatas().fill(supply));
                        //锁定新建的计划订单供应给当前需求
                        List<Integer> sps = new ArrayList<>(1);
                        sps.add(supply.getRowIdx());
                        ctx.supplyDatas().lock(sps, requireData.getRowIdx());
                        occupyData.add(supply);
                        requireData.update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), supply.getValue(DefaultField.SupplyField.BILLNUMBER.getName()));
                        requireData.update(DefaultField.RequireField.__PO_ID__.getName(), supply.getValue(DefaultField.SupplyField.BILLID.getName()));
                        addMapping(detailTbl, requireData, occupyData, DataBalanceTable.MatchType.LESS);
                        requireData.update(DefaultField.RequireField.QTY.getName(), qty);
                    }
                }
            }
        }
    }

    protected void afterAddQtySubstitutePlanOrder(RequireRowData requireData, BigDecimal planOrderQty) {
        String replaceRequireKey = requireData.getString(DefaultField.RequireField.__REPLACE_REQUIRE_KEY__.getName());
        if (StringUtils.isNotEmpty(replaceRequireKey)) {
            ReplaceDataBalanceSubStruct replaceDataBalanceSubStruct = replaceDataBalanceStruct.getSubStruct(replaceRequireKey);
            if (replaceDataBalanceSubStruct != null) {
                replaceDataBalanceSubStruct.addByQtyByRepMaterialKey(ReplaceUtil.getReplaceKey(ctx, requireData), planOrderQty);
            }
        }
    }

    private boolean isReplaceTotalQtyPriority() {
        PlanModel planModel = ctx.getService(PlanModel.class);
        String supplyPriorityModule = (String) planModel.getPlanDataByParam("replacesppriority", "A");
        return ("A".equals(supplyPriorityModule) || StringUtils.isEmpty(supplyPriorityModule));
    }

    protected boolean isGlobalQtyOptimum() {
        PlanModel planModel = ctx.getService(PlanModel.class);
        return (boolean) planModel.getPlanDataByParam("isreplaceoptimum", false);
    }

    protected boolean enableRsMappingOptAdjust() {
        return isFirstCalcNoReplaceRequireImpl();
    }

    protected boolean isFirstCalcNoReplaceRequireImpl() {
        PlanModel planModel = ctx.getService(PlanModel.class);
        //若为true，先计算独立需求，剩余库存才分配给替代需求
        return (boolean) planModel.getPlanDataByParam("isfirstcalcindepend", false);
    }

    protected boolean isNoReplaceRequire(Set<String> subReplaceOldMaterials, RequireRowData requireData) {
        String material = String.valueOf(requireData.getValue(DefaultField.RequireField.MATERIAL.getName()));
        return subReplaceOldMaterials.contains(material) && isNoReplaceRequire(requireData);
    }

    protected boolean isNoReplaceRequire(RequireRowData requireData) {
        String replaceRequireKey = requireData.getString(DefaultField.RequireField.__REPLACE_REQUIRE_KEY__.getName());
        boolean isReplaceRequire = replaceRequireKey != null;
        return !isReplaceRequire;
    }

    protected void createReplaceSubRequireBySupplyNet(MPSCalQty4SupplyOrgSubStep mpsCalQty4SupplyOrg, List<Integer> idxs) {
        for (Integer idx : idxs) {
            createReplaceSubRequireBySupplyNet(mpsCalQty4SupplyOrg, idx.intValue());
        }
    }

    @Override
    protected boolean isByQtySubAndInDepend(RequireRowData requireData) {
        boolean isbyqty = MPSUtil.convert(requireData.getValue(DefaultField.RequireField.ISBYQTY.getName()), Boolean.FALSE);
        boolean isDepend = MPSUtil.convert(requireData.getValue(DefaultField.RequireField.__ISDEPENDENT__.getName()), Boolean.FALSE);
        return isbyqty && !isDepend;
    }
}
