package kd.mmc.mps.mservice.planengine.resolver.netdemand;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.business.helper.IntellExceBizMetricsHelper;
import kd.mmc.mps.business.info.IntellExceBizMetricsRecord;
import kd.mmc.mps.common.enums.EnvCfgItem;
import kd.mmc.mps.common.enums.ExceptionInfo;
import kd.mmc.mps.common.util.MPSORGUtil;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.cache.MPSCacheManager;
import kd.mmc.mps.mservice.planengine.consts.Errors;
import kd.mmc.mps.mservice.planengine.consts.MPSRuntimeConsts;
import kd.mmc.mps.mservice.planengine.enums.DefaultField;
import kd.mmc.mps.mservice.planengine.enums.DefaultField.RequireField;
import kd.mmc.mps.mservice.planengine.enums.DefaultField.SupplyField;
import kd.mmc.mps.mservice.planengine.enums.LocalParamField;
import kd.mmc.mps.mservice.planengine.enums.MultiThreadCacheKey;
import kd.mmc.mps.mservice.planengine.enums.strategy.BillAdjustStrategy;
import kd.mmc.mps.mservice.planengine.enums.strategy.BillSplitStrategy;
import kd.mmc.mps.mservice.planengine.enums.strategy.BillSupplyStrategy;
import kd.mmc.mps.mservice.planengine.enums.strategy.MaterialAttribute;
import kd.mmc.mps.mservice.planengine.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mps.mservice.planengine.enums.strategy.PriorityLevelCalcMode;
import kd.mmc.mps.mservice.planengine.exception.MPSBizException;
import kd.mmc.mps.mservice.planengine.integrate.entity.CacheDatas;
import kd.mmc.mps.mservice.planengine.integrate.entity.PlanModel;
import kd.mmc.mps.mservice.planengine.integrate.entity.RequireDataModel;
import kd.mmc.mps.mservice.planengine.integrate.entity.RunLogModel;
import kd.mmc.mps.mservice.planengine.manager.MultiThreadCacheManager;
import kd.mmc.mps.mservice.planengine.model.struct.ByQtyStruct;
import kd.mmc.mps.mservice.planengine.model.struct.ReplaceDataBalanceStruct;
import kd.mmc.mps.mservice.planengine.model.struct.ReplaceStruct;
import kd.mmc.mps.mservice.planengine.model.table.ColumnDatas;
import kd.mmc.mps.mservice.planengine.model.table.DataBalanceTable;
import kd.mmc.mps.mservice.planengine.model.table.RequireRowData;
import kd.mmc.mps.mservice.planengine.model.table.RowData;
import kd.mmc.mps.mservice.planengine.model.table.res.BOMStructDataTable;
import kd.mmc.mps.mservice.planengine.model.table.res.RequirementDataTable;
import kd.mmc.mps.mservice.planengine.model.table.res.SupplymentDataTable;
import kd.mmc.mps.mservice.planengine.model.wrapper.SimplePlanOrder;
import kd.mmc.mps.mservice.planengine.resolver.AbstractMPSBaseResolver;
import kd.mmc.mps.mservice.planengine.step.result.MPSDataBalanceResult;
import kd.mmc.mps.mservice.planengine.step.result.MPSPlanOrderCreateResult;
import kd.mmc.mps.mservice.planengine.step.sub.MPSCalQty4SupplyOrgSubStep;
import kd.mmc.mps.mservice.planengine.step.sub.MPSCreatePlanOrderSubStep;
import kd.mmc.mps.mservice.planengine.step.sub.MPSDataBalanceByReplaceSubStep;
import kd.mmc.mps.mservice.planengine.step.sub.MPSDataBalanceSubStep;
import kd.mmc.mps.mservice.planengine.step.sub.MPSDependentReqSubStep;
import kd.mmc.mps.mservice.planengine.step.sub.MPSMergeRuleSubStep;
import kd.mmc.mps.mservice.planengine.step.sub.MPSRequireAdjustSubStep;
import kd.mmc.mps.mservice.planengine.step.sub.MPSReuqirePriorityLevelCalcSubStep;
import kd.mmc.mps.mservice.planengine.step.sub.MPSSafeInvResolveSubStep;
import kd.mmc.mps.mservice.planengine.step.sub.MPSYieldCalSubStep;
import kd.mmc.mps.mservice.planengine.step.sub.batchpolicy.MPSBatchPolicySubStep;
import kd.mmc.mps.mservice.planengine.utils.BenchMarkCalcUtil;
import kd.mmc.mps.mservice.planengine.utils.DataBalanceUtil;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;
import kd.mmc.mps.mservice.planengine.utils.ReplaceUtil;
import kd.mpscmm.msplan.business.framework.result.DataAmountResult;
import kd.mpscmm.msplan.business.framework.task.TaskMessage;

/**
 ** 数据平衡任务
 **/
public class MPSDataBalanceResolver extends AbstractMPSBaseResolver {

    protected int llc;
    protected String materialId;
    protected List<String> groupMIds;
    protected RequirementDataTable requireTbl;
    protected SupplymentDataTable supplyTbl;
    protected BOMStructDataTable bomTbl;
    protected int requireCount;
    protected int supplyCount;
    protected int dependentCount;
    private String threadName;
    protected MPSPlanOrderCreateResult result;
    protected String outputType;
    private boolean isDynamicBOM;
    protected ReplaceDataBalanceStruct replaceDataBalanceStruct;
    protected Map<String, List<MPSRequireAdjustSubStep.SplitActionInfo>> adjusts = new HashMap<>();
    protected MPSDependentReqSubStep mpsDependentReqSubStep;
    protected DataAmountResult dataAmountResult = new DataAmountResult();

    private boolean setup() {
        requireTbl.clear();
        supplyTbl.clear();
        ctx.calcBalanceDetails().getMappings().clear();
        if (isDynamicBOM)
            bomTbl.clear();
        if (groupMIds != null) {
            for (String mId : groupMIds) {
                materialId = mId;
                llc = bomTbl.getMaterialLLc(materialId, llc);
                setupSingle();
            }
        } else {
            setupSingle();
        }
        ctx.getFlexDataTable().loadFlexValues();
        return requireCount != 0 || supplyCount != 0;
    }

    private void setupSingle() {
        Map<String, String> map = MPSCacheManager.getInst().getSubDataMap(ctx, "require-" + materialId);
        if (map != null) {
            for (Entry<String, String> entry : map.entrySet()) {
                String[] splits = MPSRuntimeConsts.splitDataKey(entry.getKey());
                ctx.restoreTableDatas(splits[0], splits[1], materialId,
                        JSON.parseArray(entry.getValue(), Object[].class), true);
            }
        }
        map = MPSCacheManager.getInst().getSubDataMap(ctx, "supply-" + materialId);
        if (map != null && map.size() > 0) {
            List<Entry<String, String>> sorted = new ArrayList<>(map.size());
            sorted.addAll(map.entrySet());
            sorted.sort((o1, o2) -> {
                String[] splits1 = MPSRuntimeConsts.splitDataKey(o1.getKey());
                String[] splits2 = MPSRuntimeConsts.splitDataKey(o2.getKey());
                return splits1[1].compareTo(splits2[1]);
            });
            for (Entry<String, String> entry : sorted) {
                String[] splits = MPSRuntimeConsts.splitDataKey(entry.getKey());
                ctx.restoreTableDatas(splits[0], splits[1], materialId,
                        JSON.parseArray(entry.getValue(), Object[].class), false);
            }
        }
        requireCount = requireTbl.size();
        supplyCount = supplyTbl.size();
    }

    @Override
    public DataAmountResult innerHandle(TaskMessage event) {
        threadName = Thread.currentThread().getName();
        long start = System.currentTimeMillis();
        try {
            Object tmp = event.getMetadata(MultiThreadCacheKey.KEY_MATERIAL_ID_BY_GROUP.name());
            if (tmp != null) {
                groupMIds = JSON.parseArray(tmp.toString(), String.class);
                groupMIds.sort(String::compareTo);
            }
            llc = Integer.parseInt(event.getMetadata(MultiThreadCacheKey.KEY_LLC.name())
                    .toString());
            materialId = event.getMetadata(MultiThreadCacheKey.KEY_MATERIAL_ID.name())
                    .toString();
            this.event = event;
            isDynamicBOM = (Boolean) ctx.getCfgValue(EnvCfgItem.DYNAMIC_BOM_RESTORE);
            requireTbl = ctx.requireDatas();
            supplyTbl = ctx.supplyDatas();
            bomTbl = ctx.bomDatas();
            mpsDependentReqSubStep = getDependentReqStep();
            if (!setup())
                return dataAmountResult;

            llc = Integer.parseInt(event.getMetadata(MultiThreadCacheKey.KEY_LLC.name()).toString());
            materialId = event.getMetadata(MultiThreadCacheKey.KEY_MATERIAL_ID.name()).toString();
            RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
            outputType = requireDataModel.getOutputType();
            StringBuilder sb = new StringBuilder();
            sb.append("MPSCalcWorker[eid=").append(event.getMessageId())
                    .append(", mid=").append(materialId)
                    .append(", rc=").append(requireCount)
                    .append(", sc=").append(supplyCount)
                    .append(", llc=").append(llc)
                    .append(']');
            sb.append(" start at ").append(new Date().toLocaleString());
            sb.append(threadName);
            Thread.currentThread().setName(sb.toString());
            innerexecute();
        } finally {
            ctx.requireDatas().clear();
            ctx.supplyDatas().clear();
            ctx.getRsMappings().clear();
            ctx.getSpecialCycleCache().clear();
            ctx.getProduct2MAllocateQty().clear();
            clearLocalParams();
            Thread.currentThread().setName(threadName);
            long resolverTime = (System.currentTimeMillis() - start);
            if (resolverTime > 10000) {
                logger.warn(String.format("mpsrunner-slowcal-worker-info :ctxid: %s, mpsrunner-event-resolve(%s), evtid: %s,materialId: %s, timecost: %s(S), rCnt: %s, sCnt: %s",
                        event.getMessageId(), event.getClass().getName(), event.getMessageId(), materialId,
                        resolverTime / 1000, requireCount, supplyCount));
            }
        }
        return dataAmountResult;
    }

    private void clearLocalParams() {
        for (LocalParamField field : LocalParamField.values()) {
            ctx.removeLocalParam(field.name());
        }
    }

    protected void innerexecute() {
        long totalStart = System.currentTimeMillis();
        Date innerExecStartDate = new Date();
        IntellExceBizMetricsRecord innerMetrics = new IntellExceBizMetricsRecord();
        RunLogModel innerRunLog = ctx.getService(RunLogModel.class);
        innerMetrics.setNumber(innerRunLog.getNumber() + "_data_balance_inner");
        innerMetrics.setEntity(materialId);
        innerMetrics.recordStartTime();
        long loadSupplyExtTime = 0;
        long safeInvAdvanceTime = 0;
        long requireAdjustTime = 0;
        long yieldCalTime = 0;
        long initDataTime = 0;
        long loadRequireExtTime = 0;
        long calQty4SupplyOrgTime = 0;
        long mergeRuleTime = 0;
        long requirePriorityTime = 0;
        long balanceStepTime = 0;
        long saveTime = 0;
        long start = System.currentTimeMillis();
        logDetailIfEnabled("mpsrunner-setup requiresize: %s, llc: %s, supplysize: %s, mid: %s, timecost: %s(ms)",
                ctx.requireDatas().size(), ctx.supplyDatas().size(), llc, materialId, System.currentTimeMillis() - start);
        start = System.currentTimeMillis();
        ctx.loadSupplyMaterialExtProps();
        loadSupplyExtTime = System.currentTimeMillis() - start;
        logDetailIfEnabled("mpsrunner-loadSupplyMaterialExtProps llc: %s, mid: %s, timecost: %s(ms)",
                llc, materialId, loadSupplyExtTime);

        start = System.currentTimeMillis();
        executeSafeInvRequireAdvanceStep();
        safeInvAdvanceTime = System.currentTimeMillis() - start;
        logDetailIfEnabled("mpsrunner-executeSafeInvRequireAdvanceStep llc: %s, mid: %s, timecost: %s(ms), rCnt: %s",
                llc, materialId, safeInvAdvanceTime, requireTbl.size());

        start = System.currentTimeMillis();
        executeRequireAdjustStep();
        requireAdjustTime = System.currentTimeMillis() - start;

        start = System.currentTimeMillis();
        executeYieldCalStep();
        yieldCalTime = System.currentTimeMillis() - start;
        logDetailIfEnabled("mpsrunner-MPSYieldCalSubStep llc: %s, mid: %s, timecost: %s(ms)",
                llc, materialId, yieldCalTime);

        start = System.currentTimeMillis();
        initSupplyData(supplyTbl);
        boolean isReplaceBalance = ctx.isReplace() && groupMIds != null;

        Set<Long> byQtymIds = new HashSet<>(2); // 设置分配数量的组织分配数量

        if (isReplaceBalance) {
            replaceDataBalanceStruct = new ReplaceDataBalanceStruct();
            initReplaceData(byQtymIds);
        }
        initByQty(byQtymIds);
        ctx.testEnvStatus();
        initDataTime = System.currentTimeMillis() - start;

        start = System.currentTimeMillis();
        ctx.loadRequireMaterialExtProps();
        loadRequireExtTime = System.currentTimeMillis() - start;
        logDetailIfEnabled("mpsrunner-loadRequireMaterialExtProps llc: %s, mid: %s, timecost: %s(ms), rCnt: %s, sCnt: %s",
                llc, materialId, loadRequireExtTime, requireTbl.size(), supplyTbl.size());

        start = System.currentTimeMillis();
        executeCalQty4SupplyOrg();
        calQty4SupplyOrgTime = System.currentTimeMillis() - start;
        logDetailIfEnabled("mpsrunner-MPSCalQty4SupplyOrg llc: %s, mid: %s, timecost: %s(ms), rCnt: %s",
                llc, materialId, calQty4SupplyOrgTime, requireTbl.size());

        start = System.currentTimeMillis();
        executeMergeRuleStep();
        mergeRuleTime = System.currentTimeMillis() - start;
        logDetailIfEnabled("mpsrunner-MPSMergeRuleSubStep llc: %s, mid: %s, timecost: %s(ms), rCnt: %s",
                llc, materialId, mergeRuleTime, requireTbl.size());

        start = System.currentTimeMillis();
        executeRequirePriorityStep();
        requirePriorityTime = System.currentTimeMillis() - start;
        logDetailIfEnabled("mpsrunner-MPSMReuqirePriorityLevelCalcStep llc: %s, mid: %s, timecost: %s(ms)",
                llc, materialId, requirePriorityTime);

        start = System.currentTimeMillis();
        executeBalanceStep();
        balanceStepTime = System.currentTimeMillis() - start;
        logDetailOrSlowIfEnabled("mpsrunner-executeBalanceStep llc: %s, mid: %s, timecost: %s(ms), rCnt: %s, sCnt: %s, rsMappingCnt: %s",
                start, llc, materialId, balanceStepTime, requireTbl.size(), supplyTbl.size(), ctx.calcBalanceDetails().getUnVisitedSize());

        start = System.currentTimeMillis();
        ctx.requireDatas().lockAll();
        saveDatas();
        saveTime = System.currentTimeMillis() - start;
        logDetailIfEnabled("mpsrunner-saveDatas llc: %s, mid: %s, timecost: %s(ms)",
                llc, materialId, saveTime);

        innerMetrics.setIdcount(String.valueOf(requireCount));  // 记录日志（匹配）
        innerMetrics.calQueryTime();
        Map<String,String> innerLabels = innerMetrics.getLabels();
        innerLabels.put("materialid", materialId);
        innerLabels.put("llc", String.valueOf(llc));
        innerLabels.put("requirecount", String.valueOf(requireCount));
        innerLabels.put("supplycount", String.valueOf(supplyCount));
        innerLabels.put("loadsupplyexttime", String.valueOf(loadSupplyExtTime));
        innerLabels.put("safeinvadvancetime", String.valueOf(safeInvAdvanceTime));
        innerLabels.put("requireadjusttime", String.valueOf(requireAdjustTime));
        innerLabels.put("yieldcaltime", String.valueOf(yieldCalTime));
        innerLabels.put("initdatatime", String.valueOf(initDataTime));
        innerLabels.put("loadrequireexttime", String.valueOf(loadRequireExtTime));
        innerLabels.put("calqty4supplyorgtime", String.valueOf(calQty4SupplyOrgTime));
        innerLabels.put("mergeruletime", String.valueOf(mergeRuleTime));
        innerLabels.put("requireprioritytime", String.valueOf(requirePriorityTime));
        innerLabels.put("balancesteptime", String.valueOf(balanceStepTime));
        innerLabels.put("savetime", String.valueOf(saveTime));
        innerLabels.put("totaltime", String.valueOf(System.currentTimeMillis() - totalStart));
        IntellExceBizMetricsHelper.bizMetrics("mps_mpscalculate", innerExecStartDate,innerLabels);

        MPSRequireAdjustSubStep.flushAdjustInfos(ctx, adjusts);
    }

    protected void initSupplyData(SupplymentDataTable supplyTbl) {

    }

    protected void executeYieldCalStep() {
        new MPSYieldCalSubStep(ctx, 0).execute();
    }

    protected void executeMergeRuleStep() {
        new MPSMergeRuleSubStep(ctx).execute();
    }

    protected void executeRequireAdjustStep() {
        new MPSRequireAdjustSubStep(ctx).execute();
    }

    protected void registDataAdjustInfo(RowData supply, Map<String, Object> entry) {
        if (supply.getValue(DefaultField.SupplyField.ADJUST_SOURCE_BILLNO.getName()) == null) {
            int flag = MPSUtil.convert(supply.getValue(
                    DefaultField.SupplyField.__ADJUST_FLAG__.name()), BillAdjustStrategy.NONE.getValue());
            BillAdjustStrategy adjustStrategy = BillAdjustStrategy.parseInt(flag);
            if (adjustStrategy == BillAdjustStrategy.NONE &&
                    BillAdjustStrategy.CANCEL.getAlias().equals(entry.get("adjustsuggest"))) {
                adjustStrategy = BillAdjustStrategy.CANCEL;
            }
            MPSRequireAdjustSubStep.registDataAdjustInfo(ctx, adjusts, supply, adjustStrategy);
            entry.put("supplyadjustsourcebillno", supply.getValue(DefaultField.SupplyField.ADJUST_SOURCE_BILLNO.getName()));
        }
    }

    protected void executeRequirePriorityStep() {
        PriorityLevelCalcMode plcm = ctx.getPriorityLevelCalcMode();
        if (ctx.requireDatas().size() > 0) {
            if (llc == 0 || PriorityLevelCalcMode.RECALC == plcm) {
                new MPSReuqirePriorityLevelCalcSubStep(ctx).execute();
            } else if (PriorityLevelCalcMode.INHERIT == plcm) {
                new MPSReuqirePriorityLevelCalcSubStep(ctx, true).execute();
            }
        }
    }

    protected void executeCalQty4SupplyOrg() {
        new MPSCalQty4SupplyOrgSubStep(ctx).execute();
    }

    protected void executeBatchpolicy(){
        new MPSBatchPolicySubStep(ctx, mpsDependentReqSubStep).execute();
    }

    protected void saveDatas() {
        long saveStart = System.currentTimeMillis();
        Date saveExecStartDate = new Date();
        IntellExceBizMetricsRecord saveMetrics = new IntellExceBizMetricsRecord();
        RunLogModel saveRunLog = ctx.getService(RunLogModel.class);
        saveMetrics.setNumber(saveRunLog.getNumber() + "_data_balance_save");
        saveMetrics.setEntity(materialId);
        saveMetrics.recordStartTime();
        long batchPolicyTime = 0;
        long dependentCalcTime = 0;
        long planOrderTime = 0;
        long cachePOTime = 0;
        long rsMappingTime = 0;
        long cancelSupplyTime = 0;
        long cacheDetailTime = 0;
        long refreshDependentTime = 0;
        ctx.testEnvStatus();
        long start = System.currentTimeMillis();
        MultiThreadCacheManager.setCacheData(MultiThreadCacheKey.KEY_MAPPING_START_IDX, 0);
        requireTbl.clear();
        boolean isEnableRequireZip = (Boolean) ctx.getCfgValue(EnvCfgItem.ENABLE_REQUIRE_COMPRESS_STORAGE);
        if (isEnableRequireZip) {
            for (DataBalanceTable.RSMapping rsMapping : ctx.calcBalanceDetails().getUnVisitedMappings()) {
                RequireRowData requireRowData = rsMapping.getRequire();
                requireRowData.clearRealSrcIdx();
            }
        }
        start = System.currentTimeMillis();
        executeBatchpolicy();
        batchPolicyTime = System.currentTimeMillis() - start;
        logDetailOrSlowIfEnabled("mpsrunner-executeBatchpolicy llc: %s, mid: %s, timecost: %s(ms), rCnt: %s, sCnt: %s, RSMappingSize: %s",
                start, llc, materialId, batchPolicyTime, requireCount, supplyCount, ctx.calcBalanceDetails().getUnVisitedSize());

        start = System.currentTimeMillis();
        MultiThreadCacheManager.setCacheData(MultiThreadCacheKey.KEY_MAPPING_END_IDX,
                ctx.calcBalanceDetails().getUnVisitedMappings().size());
        executeDependentCalcStep();
        dependentCount = requireTbl.size();
        dependentCalcTime = System.currentTimeMillis() - start;
        logDetailIfEnabled("mpsrunner-executeDependentCalcStep llc: %s, mid: %s, timecost: %s(ms)",
                llc, materialId, dependentCalcTime);

        start = System.currentTimeMillis();
        executePlanOrderStep();
        planOrderTime = System.currentTimeMillis() - start;
        logDetailIfEnabled("mpsrunner-executePlanOrderStep llc: %s, mid: %s, timecost: %s(ms)",
                llc, materialId, planOrderTime);

        start = System.currentTimeMillis();
        logDetailIfEnabled("mpsrunner-pocount llc: %s, mid: %s, count: %s",
                llc, materialId, this.result.getDataAmount());
        cachePOTime = System.currentTimeMillis() - start;
        logDetailIfEnabled("mpsrunner-cachePO llc: %s, mid: %s, timecost: %s(ms)",
                llc, materialId, cachePOTime);

        start = System.currentTimeMillis();
        List<Map<String, Object>> details = new LinkedList<>();
        saveRSMappings(details);
        rsMappingTime = System.currentTimeMillis() - start;
        logDetailIfEnabled("mpsrunner-saveRSMappings llc: %s, mid: %s, timecost: %s(ms)",
                llc, materialId, rsMappingTime);

        start = System.currentTimeMillis();
        List<RowData> cops = cancelSupplys(details);
        cancelSupplyTime = System.currentTimeMillis() - start;
        logDetailIfEnabled("mpsrunner-cancelSupplys llc: %s, mid: %s, timecost: %s(ms)",
                llc, materialId, cancelSupplyTime);

        start = System.currentTimeMillis();
        putMaterialDetails(details);
        dataAmountResult.setDataAmount("REQUIRE_COUNT", requireCount);
        dataAmountResult.setDataAmount("SUPPLY_COUNT", supplyCount);
        dataAmountResult.setDataAmount("DETAIL_COUNT", detailCnt);
        dataAmountResult.setDataAmount("DEPENDENT_COUNT", dependentCount);
        cacheDetailTime = System.currentTimeMillis() - start;
        logDetailIfEnabled("mpsrunner-cacheDetails llc: %s, mid: %s, timecost: %s(ms)",
                llc, materialId, cacheDetailTime);

        start = System.currentTimeMillis();
        ctx.calcBalanceDetails().clear();
        supplyTbl.clear();
        refreshDependentRequires();
        refreshCopSupplys(cops);
        refreshDependentTime = System.currentTimeMillis() - start;
        logDetailIfEnabled("mpsrunner-refreshDependentRequires llc: %s, mid: %s, timecost: %s(ms)",
                llc, materialId, refreshDependentTime);
        if (isDynamicBOM)
            bomTbl.clear();
        saveMetrics.calQueryTime();
        saveMetrics.setIdcount(String.valueOf(detailCnt));
        Map<String,String> saveLabels = saveMetrics.getLabels();
        saveLabels.put("materialid",materialId);
        saveLabels.put("llc",String.valueOf(llc));
        saveLabels.put("requirecount",String.valueOf(requireCount));
        saveLabels.put("supplycount",String.valueOf(supplyCount));
        saveLabels.put("dependentcount",String.valueOf(dependentCount));
        saveLabels.put("detailcount",String.valueOf(detailCnt));
        saveLabels.put("batchpolicytime",String.valueOf(batchPolicyTime));
        saveLabels.put("dependentcalctime",String.valueOf(dependentCalcTime));
        saveLabels.put("planordertime",String.valueOf(planOrderTime));
        saveLabels.put("cachepotime",String.valueOf(cachePOTime));
        saveLabels.put("rsmappingtime",String.valueOf(rsMappingTime));
        saveLabels.put("cancelsupplytime",String.valueOf(cancelSupplyTime));
        saveLabels.put("cachedetailtime",String.valueOf(cacheDetailTime));
        saveLabels.put("refreshdependenttime",String.valueOf(refreshDependentTime));
        saveLabels.put("totaltime",String.valueOf(System.currentTimeMillis()-saveStart));
        IntellExceBizMetricsHelper.bizMetrics("mps_mpscalculate", saveExecStartDate,saveLabels);
    }

    protected void putMaterialDetails(List<Map<String, Object>> details) {
        String detailSaveMode = (String) ctx.getCfgValue(EnvCfgItem.DETAIL_SAVING_MODE);
        if ("BY_SPLIT".equals(detailSaveMode)){
            int batch = getDetailSaveBatch();
            if (!details.isEmpty())
                MPSCacheManager.getInst().setMaterialDetails2(ctx, materialId, details, batch, savedBatchCnt++);
            MPSCacheManager.getInst().putData(ctx, MPSRuntimeConsts.getBalanceSplitKey(ctx.getMPSContextId(), materialId), String.valueOf(detailCnt));
        }
        else {
            Map<String, List<Map<String, Object>>> detailMap = new HashMap<>(1);
            for (Map<String, Object> detail : details) {
                String material = String.valueOf(detail.get("material"));
                List<Map<String, Object>> ds = detailMap.computeIfAbsent(material, k -> new ArrayList<>(16));
                ds.add(detail);
            }

            for (Entry<String, List<Map<String, Object>>> entry : detailMap.entrySet()) {
                MPSCacheManager.getInst().setMaterialDetails(ctx, entry.getKey(), entry.getValue());
                MPSCacheManager.getInst().putData(ctx, MPSRuntimeConsts.getBalanceSplitKey(ctx.getMPSContextId(), entry.getKey()), String.valueOf(entry.getValue().size()));
            }
        }
    }

    protected void executeSafeInvRequireAdvanceStep() {
        new MPSSafeInvResolveSubStep(ctx).execute();
    }

    protected void executeDependentCalcStep() {
        mpsDependentReqSubStep.execute();
    }

    protected MPSDependentReqSubStep getDependentReqStep() {

        return new MPSDependentReqSubStep(ctx);
    }

    protected MPSDataBalanceResult executeBalanceStep() {
        Object isIndependReplace = event.getMetadata(MultiThreadCacheKey.IS_INDEPENDENT_REPLACE.name());
        boolean isReplaceBalance = groupMIds != null && !groupMIds.isEmpty() &&
                !MPSUtil.convert(isIndependReplace, Boolean.FALSE);
        if (isReplaceBalance) {
            return (MPSDataBalanceResult) new MPSDataBalanceByReplaceSubStep(ctx, true, materialId,
                    replaceDataBalanceStruct).execute();
        } else {
            return (MPSDataBalanceResult) new MPSDataBalanceSubStep(ctx, true).execute();
        }
    }

    protected MPSPlanOrderCreateResult executePlanOrderStep() {
        MPSCreatePlanOrderSubStep step = new MPSCreatePlanOrderSubStep(ctx);
        result = (MPSPlanOrderCreateResult) step.execute();
        return result;
    }

    protected Map<String, Integer> midAndOrg2mAttr = new HashMap<>(2);

    protected void saveRSMappings(List<Map<String, Object>> details) {
        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
        RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
        boolean mergeDetailData = (Boolean) ctx.getCfgValue(EnvCfgItem.MERGE_DETAIL_DATA);
        for (DataBalanceTable.RSMapping mapping : ctx.calcBalanceDetails().getMappings()) {
            if (!mapping.isCalDetail()) {
                continue;
            }
            RequireRowData require = mapping.getRequire();
            List<RowData> supplys = mapping.getSupplys();

            if (mergeDetailData) {
                supplys = mergeSupply(supplys);
            }

            int mAttr = MPSUtil.convert(require.getValue(DefaultField.RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue());
            if (BillSupplyStrategy.INVENTORY.getValue().equals(require.getString(DefaultField.RequireField.DEMAND_SUPPLY_STRATEGY.getName()))) {
                mAttr = MaterialAttribute.STORAGEPART.getValue();
            }
            if (mapping.getPoList() != null) {
                BigDecimal virtualQty = mapping.getVirtualQty();
                for (SimplePlanOrder spo : mapping.getPoList()) {
                    HashMap<String, Object> entry = new HashMap<>();
                    BigDecimal rQty = spo.getQty() == null ? mapping.getrQty() : spo.getQty();
                    String exceptionMsg = spo.getExceptionMsg();
                    String exceptionNumber = spo.getExceptionNumber();
                    entry.put("materialattr", mAttr);
                    entry.put("material", require.getValue(DefaultField.RequireField.MATERIAL.getName()));
                    entry.put("configuredcode", require.getValue(DefaultField.RequireField.CONFIGUREDCODE.getName()));
                    entry.put("tracknumber", require.getValue(DefaultField.RequireField.TRACKNUMBER.getName()));
                    Object supplyAuxpty = require.getLong(DefaultField.RequireField.SUPPLY_MATERIALFLEXPROPS.getName());
                    supplyAuxpty = supplyAuxpty == null ? spo.getAuxProperty() : supplyAuxpty;
                    if (supplyAuxpty != null) {
                        entry.put("supplyauxpty", supplyAuxpty);
                    }
                    String poNum = getPoNum(spo, mAttr);

                    rQty = DataBalanceUtil.getDetailQty(rQty, virtualQty, require);
                    if (BigDecimal.ZERO.compareTo(rQty) >= 0) {
                        continue;
                    }
                    Long supplyDate = spo.getSupplyDate();
                    if (supplyDate == null && require.getValue(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName()) != null) {
                        supplyDate = MPSUtil.convert(require.getValue(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName()), 0L);
                    }
                    Long date = supplyDate == null ?
                            (Long) require.getValue(DefaultField.RequireField.DATE.getName()) : supplyDate;
                    entry.put("supplybilltype", ResManager.loadKDString("新建计划订单", "MPSDataBalanceResolver_0", "mmc-mps-mservice", new Object[0]));
                    entry.put("supplybillno", poNum);
                    entry.put("supplydate", date);
                    if (!mapping.isClearRequire()) {
                        putRequireDetail(ctx, entry, require, mapping.isExceptionData(), llc);
                        entry.put("demandqty", rQty);
                    }
                    else {
                        entry.put("top_require_date", require.getValue(DefaultField.RequireField.TOP_REQUIRE_DATE.getName()));
                    }
                    entry.put("supmaterial", require.getValue(DefaultField.RequireField.MATERIAL.getName()));
                    entry.put("supplybillf7", outputType);
                    entry.put("supplyqty", rQty);
                    entry.put("originsupplyqty", rQty);
                    entry.put("adjustsuggest", BillAdjustStrategy.NONE.getAlias());
                    entry.put("supplybillentryseq", 0);
                    entry.put("supplyorg", spo.getProductOrgUnit());
                    entry.put("supplybillid", spo.getId());
                    entry.put("sexpmsg", exceptionMsg);
                    entry.put("sexpnumber", exceptionNumber);
                    entry.put("supplyoperator", require.getValue(DefaultField.RequireField.REQUIREOPERAOTR.getName()));
                    entry.put("supplantag", setPlanTag(ctx, require.getValue(DefaultField.RequireField.__PLAN_TAG__.getName())));
                    //存在调整标识时，按调整数量和调整日期记录建议
                    if (spo.getAdjustFlag() != null) {
                        entry.put("adjustqty", spo.getQty());
                        entry.put("adjustdate", spo.getAdjustDate());
                        entry.put("adjustsuggest", BillAdjustStrategy.parseInt(spo.getAdjustFlag()).getAlias());
                        entry.put("supplydate", spo.getAdjustDate());
                    }

                    entry.put("eventid", event.getMessageId());
                    entry.put("resolverip", MPSRuntimeConsts.getIP());

                    //按跟踪号、WBS匹配时记录供应维度
                    Long supply_tracknumber = require.getLong(DefaultField.RequireField.SUPPLY_TRACKNUMBER.getName());
                    Object isTrackMatch = require.getValue(DefaultField.RequireField.IS_TRACK_MATCH.getName());
                    if (MPSUtil.convert(isTrackMatch, Boolean.FALSE)) {
                        entry.put("suptracknumber", supply_tracknumber != null ? supply_tracknumber : spo.getTrackNumber());
                    }
                    Long supply_wbs = require.getLong(DefaultField.RequireField.SUPPLY_WBS.getName());
                    Object isWbsMatch = require.getValue(DefaultField.RequireField.IS_WBS_MATCH.getName());
                    if (MPSUtil.convert(isWbsMatch, Boolean.FALSE)) {
                        entry.put("supplywbs", supply_wbs != null ? supply_wbs : spo.getWbs());
                    }
                    entry.put("supplyproject", spo.getProject());
                    entry.put("supplysupplier", spo.getSupplier());
                    entry.put("supplyplanscope", spo.getPlanScope());

                    if (!entry.containsKey("ismerge")) {
                        entry.put("ismerge", 0);
                    }

                    addDetails(details, entry);
                }
            }

            if (supplys != null) {
                BigDecimal rQty = MPSUtil.convert(require.getValue(DefaultField.RequireField.__SUPPLY_QTY__.getName()), BigDecimal.ZERO);
                for (RowData supply : supplys) {
                    HashMap<String, Object> entry = new HashMap<>();
                    entry.put("materialattr", mAttr);
                    String key = String.valueOf(supply.getValue(DefaultField.SupplyField.MATERIAL.getName())) + '\u0001' +
                            supply.getValue(DefaultField.SupplyField.SUPPLYORGUNIT.getName());
                    midAndOrg2mAttr.putIfAbsent(key, mAttr);
                    BigDecimal sQty = MPSUtil.convert(supply.getValue(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO);
                    if (rQty.compareTo(sQty) >= 0) {
                        rQty = rQty.subtract(sQty);
                    } else {
                        sQty = rQty;
                        rQty = BigDecimal.ZERO;
                    }
                    putRequireDetail(ctx, entry, require, mapping.isExceptionData(), llc);
                    entry.put("demandqty", sQty);
                    if (sQty.compareTo(BigDecimal.ZERO) == 0
                            && "1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                        logger.warn(String.format("mpsrunner-save-detail-require: %s", require));
                        logger.warn(String.format("mpsrunner-save-detail-supply: %s", supply));
                    }
                    entry.put("material", require.getValue(DefaultField.RequireField.MATERIAL.getName()));
                    putSupplyDetail(ctx, entry, supply, llc);
                    registDataAdjustInfo(supply, entry);
                    entry.put("eventid", event.getMessageId());
                    entry.put("resolverip", MPSRuntimeConsts.getIP());
                    if (!entry.containsKey("ismerge")) {
                        entry.put("ismerge", 0);
                    }
                    addDetails(details, entry);
                    //记录特殊物料调整类型
                    isSpecialMatAdjust(entry, require, supply);
                }
            }

            if (mapping.getPoList() == null || mapping.getPoList().isEmpty()) {
                if (supplys == null || supplys.isEmpty()) {
                    HashMap<String, Object> entry = new HashMap<>();
                    entry.put("materialattr", mAttr);
                    putRequireDetail(ctx, entry, require, mapping.isExceptionData(), llc);
                    Object isMergeReq = require.getValue(DefaultField.RequireField.__IS_MERGE_.getName());
                    if (isMergeReq == Boolean.TRUE) {
                        entry.put("ismerge", isMergeReq);
                        entry.put("mergebillno", require.getValue(DefaultField.RequireField.__MERGE_REQBILL_NUM_.getName()));
                        entry.put("mergebillentryseq", require.getValue(DefaultField.RequireField.__MERGE_REQBILL_ENTRYSEQ_.getName()));
                        entry.put("mergebillid", require.getValue(DefaultField.RequireField.__MERGE_REQBILL_ID_.getName()));
                        entry.put("mergebillentryid", require.getValue(DefaultField.RequireField.__MERGE_REQBILL_ENTRYID_.getName()));
                    } else if (require.getValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName()) == null
                            && "1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                        logger.warn(String.format("mpsrunner-oom-require-data, mid: %s, rowdatas: %s", materialId, require));
                    }
                    entry.put("eventid", event.getMessageId());
                    entry.put("resolverip", MPSRuntimeConsts.getIP());
                    if (!entry.containsKey("ismerge")) {
                        entry.put("ismerge", 0);
                    }
                    addDetails(details, entry);
                }
            }
        }
    }

    private List<RowData> mergeSupply(List<RowData> supplys) {
        if (supplys == null || supplys.isEmpty()) {
            return supplys;
        }

        List<RowData> result = new ArrayList<>(supplys.size());
        Map<String, RowData> supplyMap = new HashMap<>(supplys.size());
        for (RowData supply : supplys) {
            //启用级联调整的供应不参与合并
            boolean isCascadeAdjust = ctx.isCascadeAdjustEnabled(supply.getString(DefaultField.CommonField.__MODEL_ID__.name()));
            if (isCascadeAdjust) {
                result.add(supply);
                continue;
            }
            String supplyBillId = MPSUtil.convert(supply.getString(DefaultField.SupplyField.BILLID.getName()), "");
            String supplyEntryId = MPSUtil.convert(supply.getString(DefaultField.SupplyField.BILLENTRYID.getName()), "");
            String mergeKey = supplyBillId + '\u0001' + supplyEntryId;
            if (supplyMap.containsKey(mergeKey)) {
                RowData mergeSupplyRow = supplyMap.get(mergeKey);

                BigDecimal mergeQty = MPSUtil.convert(mergeSupplyRow.getBigDecimal(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO);
                BigDecimal qty = MPSUtil.convert(supply.getBigDecimal(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO);
                mergeSupplyRow.update(DefaultField.SupplyField.QTY.getName(), mergeQty.add(qty));

                BigDecimal mergeOriQty = MPSUtil.convert(mergeSupplyRow.getBigDecimal(DefaultField.SupplyField.ORIGINQTY.getName()), BigDecimal.ZERO);
                BigDecimal oriQty = MPSUtil.convert(supply.getBigDecimal(DefaultField.SupplyField.ORIGINQTY.getName()), BigDecimal.ZERO);
                mergeSupplyRow.update(DefaultField.SupplyField.ORIGINQTY.getName(), mergeOriQty.add(oriQty));

                BigDecimal mergeAdjustQty = MPSUtil.convert(mergeSupplyRow.getBigDecimal(DefaultField.SupplyField.__ADJUST_QTY__.getName()), BigDecimal.ZERO);
                BigDecimal adjustQty = MPSUtil.convert(supply.getBigDecimal(DefaultField.SupplyField.__ADJUST_QTY__.getName()), BigDecimal.ZERO);
                mergeSupplyRow.update(DefaultField.SupplyField.__ADJUST_QTY__.getName(), mergeAdjustQty.add(adjustQty));
            } else {
                supplyMap.put(mergeKey, supply);
            }
        }
        result.addAll(supplyMap.values());

        return result;
    }

    private void isSpecialMatAdjust(HashMap<String, Object> entry, RequireRowData require, RowData supply) {
        if (require == null) {
            return;
        }
        if ((checkDimExist(require, supply, RequireField.IS_TRACK_MATCH.getName(), RequireField.TRACKNUMBER.getName(), SupplyField.TRACKNUMBER.getName()) ||
                checkDimExist(require, supply, RequireField.IS_PROJECT_MATCH.getName(), RequireField.PROJECTNUMBER.getName(), SupplyField.PROJECTNUMBER.getName()) ||
                checkDimExist(require, supply, RequireField.IS_WBS_MATCH.getName(), RequireField.WBS.getName(), SupplyField.WBS.getName())) &&
                "im_inv_realbalance".equals(supply.getValue(SupplyField.BILL_ENTITY.getName()))) {
            entry.put("specialmatadjusttype", "1");
        }
    }

    private boolean checkDimExist(RequireRowData require, RowData supply, String isDimMatchField, String requireField, String supplyField) {

        Boolean isDimMatch = MPSUtil.convert(require.getValue(isDimMatchField), Boolean.FALSE);
        if (isDimMatch && !"0".equals(MPSUtil.convert(require.getValue(requireField), "0"))
                && "0".equals(MPSUtil.convert(supply.getValue(supplyField), "0"))) {
            return true;
        }
        return false;
    }

    private int detailCnt = 0;
    private int savedBatchCnt = 0;
    private static final String CTRL_STRATEGY_PRIVATE = "7";  // 控制策略为专用

    protected void addDetails(List<Map<String, Object>> details, HashMap<String, Object> entry) {
        String mid = MPSUtil.convert(entry.get("material"), "");
        BigDecimal requireQty = MPSUtil.convert(entry.get("demandqty"), BigDecimal.ZERO);
        BigDecimal supplyQty = MPSUtil.convert(entry.get("supplyqty"), BigDecimal.ZERO);
        if (!MPSUtil.isExceededQty(requireQty) && !MPSUtil.isExceededQty(supplyQty)) {
            detailCnt++;
            details.add(entry);
            String detailSaveMode = (String) ctx.getCfgValue(EnvCfgItem.DETAIL_SAVING_MODE);
            if ("BY_SPLIT".equals(detailSaveMode)) {
                int batch = getDetailSaveBatch();
                if (detailCnt % batch == 0) {
                    MPSCacheManager.getInst().setMaterialDetails2(ctx, materialId, details, batch, savedBatchCnt++);
                    details.clear();
                }
            }
        } else {
            String[] strings = ctx.getMaterialDataById(mid);
            throw new MPSBizException(Errors.getDetailExceededQtyError(),
                    strings[0], entry.get("billno"), entry.get("billentryseq"),
                    requireQty.compareTo(supplyQty) >= 0 ? requireQty.toPlainString() : supplyQty.toPlainString());
        }
    }

    private int getDetailSaveBatch() {
        int batch = (int) ctx.getCfgValue(EnvCfgItem.DETAIL_SAVING_BATCH);
        if (batch <= 0) {
            batch = 5000;
        }
        return batch;
    }

    protected String getPoNum(SimplePlanOrder spo, int mAttr) {
        if (mAttr != MaterialAttribute.PURCHASEDPART.getValue()) {
            return spo.getNumber();
        }
        if (result.getNumMap().isEmpty()) {
            return spo.getNumber();
        }
        String num = String.valueOf(result.getNumMap().get(spo.getNumber()));
        if (num == null || "null".equalsIgnoreCase(num)) {
            return spo.getNumber();
        }
        return num;
    }

    protected List<RowData> cancelSupplys(List<Map<String, Object>> details) {
        SupplymentDataTable supplys = ctx.supplyDatas();
        List<RowData> cops = new ArrayList<>(16);
        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
        for (int i = 0; i < supplys.size(); i++) {
            RowData supply = supplys.fetchRow(i);
            Object isLocked = supply.getValue(DefaultField.SupplyField.__IS_OCCUPIED__.name());
            BillSplitStrategy ajustType = MPSUtil.getStrategy(ctx, supply);
            Object isManualCop = supply.getValue(DefaultField.SupplyField.__MANUAL_CREATE_COP__.getName());

            clearByFlexCycleMatchRequire(supply);

            if (isManualCop != null && (Boolean) isManualCop) {
                cops.add(supply);
                supply.update(DefaultField.SupplyField.__MANUAL_CREATE_COP__.getName(), null);
                supplys.updateValue(DefaultField.SupplyField.__MANUAL_CREATE_COP__.getName(), i, null);
            } else if (isLocked == null || !(Boolean) isLocked) {
                HashMap<String, Object> entry = new HashMap<>();
                entry.put("material", supply.getValue(DefaultField.SupplyField.MATERIAL.getName()));
                entry.put("configuredcode", supply.getValue(DefaultField.SupplyField.CONFIGUREDCODE.getName()));
                BillAdjustStrategy adjustStrategy = BillAdjustStrategy.CANCEL;
                putSupplyDetail(ctx, entry, supply, llc);
                entry.put("adjustsuggest", adjustStrategy.getAlias());
                entry.put("eventid", event.getMessageId());
                entry.put("resolverip", MPSRuntimeConsts.getIP());
                boolean isRecordOOR = ctx.getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;
                // 仓库没有了，生成isOOR的Cancel建议
                if (isRemoveStorageSupply(supply)) {
                    String exceptionMsg = ExceptionInfo.CODE_103.getName();
                    String exceptionNumber = ExceptionInfo.CODE_103.getCode();
                    exceptionNumber = MPSUtil
                            .appendExceptionNumber(supply.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName()),
                                    exceptionNumber);
                    exceptionMsg = MPSUtil
                            .appendExceptionMsg(supply.getValue(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName()),
                                    exceptionMsg);
                    supply.update(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName(), exceptionNumber);
                    supply.update(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName(), exceptionMsg);
                }

                if (!MPSUtil.hasExceptionSupply(
                        String.valueOf(supply.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName())))
                        || isRecordOOR) {
                    String supplyKey = String.valueOf(supply.getValue(DefaultField.SupplyField.MATERIAL.getName())) +
                            '\u0001' + supply.getValue(DefaultField.SupplyField.SUPPLYORGUNIT.getName());
                    Integer mAttr = MPSUtil.convert(
                            supply.getValue(DefaultField.SupplyField.MATERIALATTR.getName()),
                            MaterialAttribute.OTHER.getValue());
                    if (mAttr == null || MaterialAttribute.OTHER.getValue() == mAttr) {
                        mAttr = midAndOrg2mAttr.getOrDefault(supplyKey, MaterialAttribute.OTHER.getValue());
                    }
                    entry.put("materialattr", mAttr);
                    entry.put("planmode", supply.getValue(DefaultField.SupplyField.PLANMODE.getName()));
                    entry.put("sexpnumber", supply.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName()));
                    entry.put("sexpmsg", supply.getValue(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName()));
                    if (!entry.containsKey("ismerge")) {
                        entry.put("ismerge", 0);
                    }

                    //整单调整的特殊处理
                    Object tmp = supply.get(DefaultField.SupplyField.__HAS_WHOLE_ADJUST__.name());
                    if (tmp != null && (BillSplitStrategy.WHOLE == ajustType
                            || BillSplitStrategy.NONE == ajustType)) {
                        boolean isCancel = MPSUtil.convert(tmp, false);
                        if (isCancel) {
                            String exceptionMsg = BillSplitStrategy.WHOLE == ajustType ?
                                    ExceptionInfo.CODE_99.getName() :
                                    ExceptionInfo.CODE_124.getName();
                            String exceptionNumber = BillSplitStrategy.WHOLE == ajustType ?
                                    ExceptionInfo.CODE_99.getCode() :
                                    ExceptionInfo.CODE_124.getCode();
                            exceptionNumber = MPSUtil
                                    .appendExceptionNumber(supply.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName()),
                                            exceptionNumber);
                            exceptionMsg = MPSUtil
                                    .appendExceptionMsg(supply.getValue(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName()),
                                            exceptionMsg);
                            entry.put("sexpnumber", exceptionNumber);
                            entry.put("sexpmsg", exceptionMsg);
                            entry.put("adjustsuggest", BillAdjustStrategy.NONE.getAlias());
                        }
                    }

                    if (BillAdjustStrategy.CANCEL.getAlias().equals(entry.get("adjustsuggest"))) {
                        entry.put("adjustqty", entry.get("originsupplyqty"));
                    }

                    //虚拟供应不记录取消明细
                    if (!MPSUtil.convert(supply.getBoolean(DefaultField.SupplyField.__VIRTUAL_SUPPLY__.getName()), false)) {

                        //记录特殊物料调整类型
                        isSpecialMatAdjustCancel(entry, supply);

                        registDataAdjustInfo(supply, entry);
                        addDetails(details, entry);
                    }
                }
            }
        }
        return cops;
    }

    private void clearByFlexCycleMatchRequire(RowData supply) {

        if (supply.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName()) != null &&
                "51".equals(supply.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName()))) {
            supply.update(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName(), "");
            supply.update(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName(), "");
        }
    }

    private void isSpecialMatAdjustCancel(HashMap<String, Object> entry, RowData supply) {
        if ((checkDimExistCanel(supply, DefaultField.SupplyField.IS_TRACK_MATCH.getName(), DefaultField.SupplyField.TRACKNUMBER.getName()) ||
                checkDimExistCanel(supply, DefaultField.SupplyField.IS_PROJECT_MATCH.getName(), DefaultField.SupplyField.PROJECTNUMBER.getName()) ||
                checkDimExistCanel(supply, DefaultField.SupplyField.IS_WBS_MATCH.getName(), DefaultField.SupplyField.WBS.getName())) &&
                "im_inv_realbalance".equals(supply.getValue(DefaultField.SupplyField.BILL_ENTITY.getName()))) {
            entry.put("specialmatadjusttype", "2");
        }
    }

    private boolean checkDimExistCanel(RowData supply, String isDimMatchField, String supplyField) {

        Boolean isDimMatch = MPSUtil.convert(supply.getValue(isDimMatchField), Boolean.FALSE);
        if (isDimMatch && !"0".equals(MPSUtil.convert(supply.getValue(supplyField), "0"))) {
            return true;
        }
        return false;
    }

    protected boolean isRemoveStorageSupply(RowData supply) {
        return DataBalanceUtil.isRemoveStorageSupply(ctx, supply);
    }

    protected void refreshCopSupplys(List<RowData> cops) {
        Map<String, List<Object[]>> mToData = new HashMap<>(1);
        for (RowData cop : cops) {
            String materialId = String.valueOf(cop.getValue(DefaultField.SupplyField.MATERIAL.getName()));
            List<Object[]> datas = mToData.computeIfAbsent(materialId, k -> new ArrayList<>());
            datas.add(cop.getValues());
        }
        for (Entry<String, List<Object[]>> entry : mToData.entrySet()) {
            String cacheKey = MPSRuntimeConsts.getDataKey(event.getMessageId(), null, entry.getKey());
            MPSCacheManager.getInst().putSubData(ctx, "supply-" + entry.getKey(),
                    cacheKey, JSON.toJSONString(entry.getValue(),
                            new SerializerFeature[] { SerializerFeature.DisableCircularReferenceDetect }));
        }
    }

    protected void refreshDependentRequires() {
        ColumnDatas col = ctx.requireDatas().getCol(DefaultField.RequireField.MATERIAL.getName());
        Iterator<Comparable<?>> iter = col.iterator();
        String v = "1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG)) ?
                MPSCacheManager.getInst().getData(ctx, MPSRuntimeConsts.getCalculatedMaterialKey(ctx.getMPSContextId())) :
                null;
        Set<String> calculatedMaterials = new HashSet<>(16);
        if (v != null) {
            calculatedMaterials.addAll(JSON.parseArray(v, String.class));
        }
        while (iter.hasNext()) {
            ctx.testEnvStatus();
            Object id = iter.next();
            String materialId = String.valueOf(id);
            String cacheKey = MPSRuntimeConsts.getDataKey(event.getMessageId(), null, materialId);
            List<Integer> rows = col.get(id);
            List<Object[]> datas = new ArrayList<>(rows.size());
            for (Integer i : rows) {
                Object[] value = ctx.requireDatas().getSrcDatas().getDatas().get(i);
                boolean isBomPass = MPSUtil.convert(value[ctx.requireDatas().getColIdx().get(DefaultField.RequireField.__IS_EXPANDABLE__.getName())], Boolean.TRUE);
                if (isBomPass) {    // 仅缓存可展开的需求
                    datas.add(value);
                }
            }
            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG)))
                logger.warn(String.format("mpsrunner-refreshDependentRequires mid:%s, cnt: %s", materialId, datas.size()));
            if (!datas.isEmpty()) {
                MPSCacheManager.getInst().putSubData(ctx, "require-" + materialId,
                        cacheKey, JSON.toJSONString(datas,
                                new SerializerFeature[]{SerializerFeature.DisableCircularReferenceDetect}));
                if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG)) && calculatedMaterials.contains(materialId)) {
                    logger.warn(String.format("mpsrunner-benchmarkreplace-dependrequireloss mid: %s, cnt: %s, group: %s", materialId,
                            datas.size(), groupMIds != null ? Arrays.toString(groupMIds.toArray()) : "[]"));
                }
            }
        }
    }

    protected void putRequireDetail(IMPSEnvProvider ctx, HashMap<String, Object> entry, RequireRowData require, boolean isExceptionData, int llc) {
        DetailEntryBuilder.putRequire(ctx, entry, require, isExceptionData, llc);
    }

    protected void putSupplyDetail(IMPSEnvProvider ctx, HashMap<String, Object> entry, RowData supply, int llc) {
        DetailEntryBuilder.putSupply(ctx, entry, supply, llc);
    }

    private static Object setPlanTag(IMPSEnvProvider ctx, Object obj) {
        return DetailEntryBuilder.setPlanTag(ctx, obj);
    }

    /**
     * 根据配置记录日志，并自动添加上下文ID
     *
     * @param msgPattern 日志消息模式
     * @param args       日志参数
     */
    private void logDetailIfEnabled(String msgPattern, Object... args) {
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("ctxid: %s, " + msgPattern, prependCtxId(args)));
        }
    }

    /**
     * 记录日志，如果配置启用或耗时超过阈值则记录日志
     *
     * @param msgPattern 日志消息模式
     * @param startTime  开始时间（毫秒时间戳）
     * @param args       日志参数
     */
    private void logDetailOrSlowIfEnabled(String msgPattern, long startTime, Object... args) {
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG)) ||
                (System.currentTimeMillis() - startTime) > 10000) {
            logger.warn(String.format("ctxid: %s, " + msgPattern, prependCtxId(args)));
        }
    }

    /**
     * 将上下文ID添加到参数数组的第一个位置
     *
     * @param args 原始参数数组
     * @return 包含上下文ID的新参数数组
     */
    private Object[] prependCtxId(Object[] args) {
        Object[] result = new Object[args.length + 1];
        result[0] = ctx.getMPSContextId();
        System.arraycopy(args, 0, result, 1, args.length);
        return result;
    }

    protected void initReplaceData(Set<Long> byQtymIds) {
        int size = requireTbl.size();
        BenchMarkCalcUtil.ReplaceRequireFillParam benchMarkRequireFillParam = new BenchMarkCalcUtil.ReplaceRequireFillParam();
        benchMarkRequireFillParam.setCtx(ctx);
        benchMarkRequireFillParam.setByQtymIds(byQtymIds);
        benchMarkRequireFillParam.setMpsDependentReqSubStep(mpsDependentReqSubStep);
        benchMarkRequireFillParam.setReplaceDataBalanceStruct(replaceDataBalanceStruct);
        for (int i = 0; i < size; i++) {
            RequireRowData requireData = requireTbl.fetchRow(i);
            boolean ret = MPSUtil.convert(requireData.getValue(
                    DefaultField.RequireField.ISSTOCK.getName()), Boolean.FALSE);
            if (!ret) {
                ReplaceStruct replaceStruct = ReplaceUtil.getReplaceStructByRequire(requireData);
                BenchMarkCalcUtil.fillReplaceRequireByReplaceStruct(benchMarkRequireFillParam, requireData, replaceStruct, true);
            }
        }
        //填充替代需求后刷新需求和供应数量
        requireCount = requireTbl.size();
        supplyCount = supplyTbl.size();
    }

    protected void initByQty(Set<Long> byQtymIds) {
        for (int i = 0; i < requireTbl.size(); i++) {
            RequireRowData requireData = requireTbl.fetchRow(i);
            Long product = MPSUtil.convert(requireData.getValue(
                    DefaultField.RequireField.PRODUCT.getName()), 0L);
            boolean isByQty = MPSUtil.convert(requireData.getValue(
                    DefaultField.RequireField.ISBYQTY.getName()), Boolean.FALSE);
            boolean isDepend = MPSUtil.convert(requireData.getValue(
                    DefaultField.RequireField.__ISDEPENDENT__.getName()), Boolean.FALSE);
            if (isByQty && !isDepend) {
                byQtymIds.add(product);
            }
        }
        if (!byQtymIds.isEmpty()) {
            MPSORGUtil orgUtil = new MPSORGUtil();
            PlanModel planModel = ctx.getService(PlanModel.class);

            Set<Long> requireOrgs = MPSUtil.setStringParseLong(planModel.getRequirorgs());
            Map<String, Map<String, ByQtyStruct>> product2MAllocateQty = ctx.getProduct2MAllocateQty();
            //按数量分配
            QFilter qFilterMid = new QFilter("material", "in", byQtymIds);
            QFilter qFilterStatus = new QFilter("status", "=", "C");
            qFilterStatus.and("enable", "=", "1");
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
                    "mpdm_replacebyqty",
                    "id,createorg,material,ctrlstrategy,entryentity.replacemateriel as repmaterial ,entryentity.unallocatedqty as qty, entryentity.qty as sumqty",
                    new QFilter[]{qFilterMid, qFilterStatus}, null)) {
                Map<String, String> key2CtrlStrategy = new HashMap<>();
                for (Row row : dataSet) {
                    Long orgId = row.getLong("createorg");
                    Long id = row.getLong("id");
                    Long product = row.getLong("material");
                    String ctrlstrategy = row.getString("ctrlstrategy");
                    String repmaterial = row.getString("repmaterial");
                    BigDecimal qty = row.getBigDecimal("qty");
                    BigDecimal sumqty = row.getBigDecimal("sumqty");
                    //按数量分配数据
                    ByQtyStruct byQtyStruct = new ByQtyStruct(qty);
                    byQtyStruct.setSumqty(sumqty);  // 总分配数量

                    Set<Long> relationOrgs = orgUtil.getRelationOrg(orgId, id, "mpdm_replacebyqty",
                            ctrlstrategy, requireOrgs);
                    for (Long org : relationOrgs) {
                        String key = String.format("%s\u0001%s", org, product);
                        String fullKey = String.format("%s\u0001%s", key, repmaterial);
                        if (shouldPutByQty(fullKey, ctrlstrategy, key2CtrlStrategy)) {
                            key2CtrlStrategy.put(fullKey, ctrlstrategy);
                            product2MAllocateQty.computeIfAbsent(key, k -> new HashMap<>(1)).put(repmaterial, byQtyStruct);
                        }
                    }
                }
            }
        }
    }

    private boolean shouldPutByQty(String fullKey, String ctrlstrategy, Map<String, String> key2CtrlStrategy) {
        String existStrategy = key2CtrlStrategy.get(fullKey);

        // 如果已经存在专用策略，不允许被覆盖
        if (CTRL_STRATEGY_PRIVATE.equals(existStrategy)) {
            return false;
        }

        // 如果新策略是专用策略，允许覆盖
        if (CTRL_STRATEGY_PRIVATE.equals(ctrlstrategy)) {
            return true;
        }

        // 否则只有在key不存在时才put
        return existStrategy == null;
    }
}
