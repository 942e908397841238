/*
 * Wraps the run-log record for one MPS calculation. It exposes the plan and run settings stored on
 * that record and caches values derived from it, such as the normalized plan date, the start
 * offset, the detail id and the calc-scope lookups. The constructor stamps the record with the
 * environment's context id and registers this instance in the environment, so other models can
 * fetch it by class. saveCalcDetails reads the PlanModel from the same environment, saves a new
 * detail record and hands its id to the save-event dispatcher. The scope-material queries merge
 * the log's own scope entries with bill materials that are read from the MPS cache under a key
 * built from the context id.
 */
package kd.mmc.mps.mservice.planengine.integrate.entity;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.cache.MPSCacheManager;
import kd.mmc.mps.mservice.planengine.consts.MPSRuntimeConsts;
import kd.mmc.mps.mservice.planengine.resolver.save.MPSSaveProcessDataEventDispatch;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;
import kd.mpscmm.msplan.mservice.service.mrp.runner.IExecuteLogRecorder;

public class RunLogModel {
    private DynamicObject runLog;
    private IMPSEnvProvider env;
    private Date planDate;
    private Long startTs;
    private Long detailId;

    /**
     * The passed record is mutated: its mrpid field is overwritten with the environment's context
     * id before this instance is registered.
     */
    public RunLogModel(IMPSEnvProvider env, DynamicObject dyRunLog) {

        this.runLog = dyRunLog;
        this.runLog.set("mrpid", env.getMPSContextId());
        this.env = env;
        // 注册到环境中，供其他模型获取
        env.addService(RunLogModel.class, this);

    }

    public DynamicObject getRunLog() {
        return this.runLog;
    }



    public Long getPlanId() {
        return this.runLog.getLong("plangram");
    }

    public String getPlanNumber() {
        return this.runLog.getString("programnumber");
    }

    public String getPlanEntity() {
        String str = this.runLog.getString("plangramentity");
        // Falls back to mps_planprogram when the log has no plan entity or an empty one.
        return StringUtils.isEmpty(str) ? "mps_planprogram" : str;
    }

    public boolean isAllowPast() {
        return this.runLog.getBoolean("isallowdateinpast");
    }

    public String getRunLogNumber() {
        return this.runLog.getString("number");
    }

    public String getRunLogEntity() {
        return this.runLog.getDataEntityType().getName();
    }

    /**
     * Returns the same field as getRunLogNumber; saveCalcDetails uses this accessor when it tags
     * the new records.
     */
    public String getNumber() {
        return this.runLog.getString("number");
    }

    public Object getPkValue() {
        return this.runLog.getPkValue();
    }

    public String getRunMode() {
        return this.runLog.getString("operatmodekey");
    }

    public Date getPlanDate() {
        // Computed only on the first call, so later changes to plandate on the log are not picked
        // up.
        if (this.planDate == null) {
            this.planDate = MPSUtil.normalize(this.runLog.getDate("plandate"));
        }
        return this.planDate;
    }

    public Long getPlanTs() {
        if (this.startTs == null) {
            Date pd = this.runLog.getDate("startdate");
            // Milliseconds from the normalized plan date to startdate, cached on the first call;
            // startdate must be set or this dereference fails.
            this.startTs = pd.getTime() - getPlanDate().getTime();
        }
        return this.startTs;
    }

    public Long getDetailId() {
        if (this.detailId == null) {
            // Queried only when saveCalcDetails has not already set detailId on this instance; it
            // takes one detail whose caculatelog equals the run-log number.
            DynamicObject detail = QueryServiceHelper.queryOne("mps_calcdetail", "id",
                new QFilter[] {new QFilter("caculatelog", "=", getRunLogNumber())});
            this.detailId = detail.getLong("id");
        }
        return this.detailId;
    }

    public int saveCalcDetails(IExecuteLogRecorder lr, int stepIdx) {
        // Passing nulls makes the overload save to mps_calcdetail and give the dispatcher the
        // model id "detail".
        return saveCalcDetails(null, null, lr, stepIdx);
    }

    public int saveCalcDetails(String detailEntityKey, String modelId, IExecuteLogRecorder lr, int stepIdx) {
        PlanModel planModel = this.env.getService(PlanModel.class);
        DynamicObject calcDetails = genNewDynamicObject(detailEntityKey == null ? "mps_calcdetail" : detailEntityKey);
        // Setting detailId here replaces any cached value, so later getDetailId calls return this
        // new record's id without querying.
        this.detailId = MPSUtil.genLongId();
        calcDetails.set("id", this.detailId);
        calcDetails.set("caculatelog", getNumber());
        calcDetails.set("mrpplan", planModel.getPlanId());
        calcDetails.set("createtime", Long.valueOf(System.currentTimeMillis()));
        // The detail row is saved before the dispatcher is created with its id.
        SaveServiceHelper.save(new DynamicObject[] {calcDetails});

        MPSSaveProcessDataEventDispatch iDispatchEvent = new MPSSaveProcessDataEventDispatch(env, detailId, lr, stepIdx, modelId == null ? "detail" : modelId);

        // 启用替代全局最优时，额外保存一条替代优化记录
        if((Boolean) planModel.getPlanDataByParam("isreplaceoptimum", false)) {
            DynamicObject replaceOpt = genNewDynamicObject("mps_repalce_globaloptimum");
            replaceOpt.set("id", MPSUtil.genLongId());
            replaceOpt.set("caculatelog", getNumber());
            replaceOpt.set("createtime", Long.valueOf(System.currentTimeMillis()));
            SaveServiceHelper.save(new DynamicObject[] {replaceOpt});
            // The dispatcher is given an optimum record id only when this branch runs.
            iDispatchEvent.setReplaceOptId(replaceOpt.getLong("id"));
        }

        // The dispatcher's result is returned as this method's count.
        return iDispatchEvent.dispatchEvent();

    }

    /**
     * 新建指定实体类型的动态对象
     * 
     * @param entityId
     * @return
     */
    private DynamicObject genNewDynamicObject(String entityId) {
        return BusinessDataServiceHelper.newDynamicObject(entityId);
    }

    public boolean isSingleCalc() {
        // The containsProperty check keeps the read from touching a field that the log's entity
        // type may not define; a missing field means false.
        return this.runLog.containsProperty("is_single_calc") && this.runLog.getBoolean(
                "is_single_calc");
    }


    public boolean isSelectBillToSelectMaterial() {
        // Returns true for every log.
        return true;
    }

    // 单据类型计算范围的缓存
    private Map<String, DynamicObject> calcScopeEntryMap = null;
    // 选中单据物料的缓存
    private Set<String> calcScopeMaterialStrIds = null;

    /**
     * 取计划范围列表数据，可能存在计划范围未添加的情况，需为空判断
     * 
     * @return
     */
    public DynamicObjectCollection getCalcScopeEntry() {
        return this.runLog.containsProperty("calcscope_entry") ? this.runLog.getDynamicObjectCollection("calcscope_entry") : null;
    }

    /**
     * 单据类型的计算范围，键为 单据id_分录id
     * 
     * @return
     */
    public Map<String, DynamicObject> getCalcScopeEntryMap() {
        // The map is built once. When the scope entry is missing or empty it stays null, so every
        // call re-reads the log and returns null.
        if (this.calcScopeEntryMap != null) {
            return this.calcScopeEntryMap;
        }
        DynamicObjectCollection calcScopeEntry = getCalcScopeEntry();
        if (calcScopeEntry != null && !calcScopeEntry.isEmpty()) {
            this.calcScopeEntryMap = new HashMap<>(calcScopeEntry.size());
            for (DynamicObject entry : calcScopeEntry) {
                // 过滤不为单据的范围
                String selType = entry.getString("scope_seltype");
                // Only entries whose scope_seltype is "B" are kept.
                if (!"B".equals(selType)) {
                    continue;
                }
                long billId = entry.getLong("scope_billid");
                long billEntryId = entry.getLong("scope_billentryid");
                // For example, bill 1001 and entry 5 give the key "1001_5"; if the same pair
                // appears twice, the later entry wins.
                String key = billId + "_" + billEntryId;
                this.calcScopeEntryMap.put(key, entry);
            }
        }
        return this.calcScopeEntryMap;
    }

    /**
     * 选中单据需求物料，也使用这个接口取出来
     * 
     * @return
     */
    public Set<Long> getCalcScopeMaterialIds() {
        return getCalcScopeMaterialIds(false);
    }

    public Set<Long> getCalcScopeMaterialIds(boolean isOrigMaterial) {
        Set<String> calcScopeMaterialStrIds = getCalcScopeMaterialStrIds(isOrigMaterial);
        // A null is passed through, so callers can tell "no scope" apart from an empty set.
        return calcScopeMaterialStrIds == null ? null : MPSUtil.setStringParseLong(calcScopeMaterialStrIds);
    }

    // 计划范围物料，如果有选中单据物料，也包含在内
    public Set<String> getCalcScopeMaterialStrIds() {
        return getCalcScopeMaterialStrIds(false);
    }

    /**
     * isOrigMaterial = true时，防止取到选中单据的物料
     * 
     * @param isOrigMaterial
     * @return
     */
    public Set<String> getCalcScopeMaterialStrIds(boolean isOrigMaterial) {
        DynamicObjectCollection calcScopeEntry = getCalcScopeEntry();

        // With no scope entries this returns null even when bill materials are cached.
        if (calcScopeEntry == null || calcScopeEntry.isEmpty()) {
            return null;
        }

        Set<String> mIds = new HashSet<>(16);
        for (DynamicObject entry : calcScopeEntry) {
            // Each id goes through MPSUtil.convert with "0" as its fallback value.
            String mid = MPSUtil.convert(entry.get("scope_material.id"), "0");
            mIds.add(mid);
        }
        if (isOrigMaterial) {
            // Returns only the entries' own materials and skips the cache.
            return mIds;
        }
        // 从缓存中取选中单据的物料
        if(calcScopeMaterialStrIds == null) {
            // Read once per instance; if the cache holds nothing, the field stays null and the
            // next call reads the cache again.
            String json = MPSCacheManager.getInst().getData(env, MPSRuntimeConsts.getSelectBillMaterialKey(env.getMPSContextId()));
            calcScopeMaterialStrIds = json == null ? null : new HashSet<>(JSON.parseArray(json, String.class));
        }
        if (this.calcScopeMaterialStrIds != null) {
            // The cached ids are copied into the fresh set built on each call, so the cached set
            // itself is never returned.
            mIds.addAll(calcScopeMaterialStrIds);
        }
        return mIds;


    }
}
