/*
 * Loads material info rows from the query service in batches and writes them into an MPSCacheStore
 * as per-entity hashes, then reads and merges them for the plan engine. initMaterialInfos queries
 * rows by masterid, stores one map per master id and create org, and also fills "_share" and
 * "_ctrl_share" side hashes that record which create org serves other orgs.
 * getMaterialInfoByEntity reads an org's own entry first and falls back to those side hashes, so
 * lookups rely on the init having run for the same key. Both init methods are synchronized on the
 * instance and stop between batches when the context is terminated.
 */
package kd.mmc.mps.mservice.planengine.model.table.res;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.common.enums.EnvCfgItem;
import kd.mmc.mps.common.util.MPSORGUtil;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.cache.MPSCacheStore;
import kd.mmc.mps.mservice.planengine.consts.MPSRuntimeConsts;
import kd.mmc.mps.mservice.planengine.integrate.entity.MtPlanInfoModel;
import kd.mmc.mps.mservice.planengine.integrate.entity.ResDataModelCollection;
import kd.mmc.mps.mservice.planengine.model.struct.MaterialInfoStruct;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;
import kd.mmc.mps.mservice.planengine.utils.TXUtil;

public class MaterialInfoTable {
    private final Log logger = LogFactory.getLog(MaterialInfoTable.class);
    private final IMPSEnvProvider ctx;
    /**
     * Fields present in every merged entity; mergePlanInfo prefixes these with the entity name so
     * production or inventory values cannot overwrite the plan's own id, masterid and similar
     * fields. The literal is split on commas and trimmed, so the leading spaces are dropped.
     */
    public final Set<String> commonFieldSet;
    /**
     * Compared with each row's ctrlstrategy in collectShareStrategy; any value other than these
     * two is handled as control-scope sharing.
     */
    private static final String CTRL_STRATEGY_SHARE = "5";
    private static final String CTRL_STRATEGY_PRIVATE = "7";

    public MaterialInfoTable(IMPSEnvProvider ctx) {
        this.ctx = ctx;
        this.commonFieldSet = Arrays
            .stream("id, ctrlstrategy, masterid, createorg".split(",")).map(String::trim)
            .collect(Collectors.toSet());
    }

    /**
     * 初始化mpdm_materialplan,bd_materialmftinfo数据
     */
    public synchronized void initMaterialInfos(MaterialInfoStruct materialInfoStruct,
        MPSCacheStore dstore) {
        // Walks the material ids batch by batch: query active rows by masterid, turn each into a
        // field map keyed by context, master id and create org, collect share info, then write the
        // batch's three maps to the store before moving on.
        ResDataModelCollection resDataModelCollection = ctx.getService(
            ResDataModelCollection.class);
        // 组织过滤
        Set<Long> requireOrgs = materialInfoStruct.getOrgIds();
        String ctxId = ctx.getMPSContextId();
        // Batch size comes from configuration and drives BatchIterator; a size of zero never
        // matches its counter, so all ids go into one batch.
        int batch = ctx.getCfgValue(EnvCfgItem.MPS_MATERIAL_PLANINFO_BATCH);
        MPSORGUtil orgUtil = new MPSORGUtil();
        String materialInfoEntity = materialInfoStruct.getMaterialInfoEntity();
        String redisMpKey = materialInfoStruct.getRedisMpKey();
        // findShareOrg appends the same suffixes to the key it reads, so these names must stay in
        // step with it.
        String redisMpShareKey = redisMpKey + "_share";
        String redisMpCtrlShareKey = redisMpKey + "_ctrl_share";
        // Built once and reused for every batch; buildQueryFilters may leave it out.
        QFilter dataFilter = buildActiveDataFilter();

        BatchIterator batchIter = new BatchIterator(materialInfoStruct.getMaterialIds(), batch);
        while (batchIter.hasNextBatch()) {
            Set<Long> materials = batchIter.nextBatch();
            // Checked before each query, so batches already written stay in the store when the run
            // stops part way.
            if (isTerminated()) {
                logShutdown(ctxId, materials);
                return;
            }
            logBatchBegin(ctxId, materials);
            // Filtering on masterid returns the rows of every create org for these masters in the
            // same batch.
            QFilter mFilter = new QFilter("masterid", "in", materials);
            QFilter[] filters = buildQueryFilters(dataFilter, mFilter);

            // Fresh maps per batch, so each mapMSet call carries only that batch's entries.
            Map<String, Map<String, Object>> materialBatchMap = new HashMap<>(materials.size());
            Map<String, String> sharePlanInfoCache = new HashMap<>(8);
            Map<String, Map<Long, Set<Long>>> controlScopeSharePlanInfoCache = new HashMap<>(8);

            long stepStart = System.currentTimeMillis();
            // Try-with-resources closes the data set and the transaction handle at the end of each
            // batch, also when a store write throws.
            try (TXHandle h = TXUtil.notSupported("initMaterialInfos");
                DataSet dataSet = QueryServiceHelper.queryDataSet(MaterialInfoTable.class.getName(),
                    materialInfoEntity, materialInfoStruct.getSelectFields(), filters, "id asc")) {

                logQueryTimeCost(ctxId, stepStart);
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    long id = row.getLong("id");
                    long masterId = row.getLong("masterid");
                    long orgId = row.getLong("createorg");
                    String ctrlstrategy = row.getString("ctrlstrategy");
                    // Same key shape that getMaterialInfoByEntity builds on read, so stored rows
                    // are found by master id and org.
                    String cacheKey = MPSRuntimeConsts.getMetaDynamicInfoKey(ctxId,
                            resDataModelCollection.getMaterialPlanKeys(
                                    String.valueOf(masterId), String.valueOf(orgId)));

                    // A plan row that is not enabled is still stored, under
                    // MPSUtil.emptyMapNotModify, so its key exists for that org and the lookup
                    // does not fall back to a share org; it also adds no share info.
                    if (materialInfoStruct.isPlanInfo() && !isEnableMaterialPlan(row)) {
                        materialBatchMap.put(cacheKey, MPSUtil.emptyMapNotModify);
                        continue;
                    }
                    Map<String, Object> rowMap = rowToMap(dataSet.getRowMeta(), row,
                            materialInfoStruct.getFieldList());
                    materialBatchMap.put(cacheKey, rowMap);
                    collectShareStrategy(ctrlstrategy, masterId, orgId, id, materialInfoEntity,
                            requireOrgs, orgUtil, sharePlanInfoCache, controlScopeSharePlanInfoCache);
                }
                // Written only after the whole batch is read; the side hashes are written in the
                // same step.
                dstore.mapMSet(redisMpKey, materialBatchMap);
                /* 特殊处理, 需要整批写入redis  */
                dstore.mapMSet(redisMpShareKey, sharePlanInfoCache);
                dstore.mapMSet(redisMpCtrlShareKey, controlScopeSharePlanInfoCache);

                // A short batch means the iterator is exhausted. Example: 5 ids with batch 2 give
                // batches of 2, 2 and 1; after the third, lastCount 1 < 2 ends the loop.
                if (batchIter.isLastBatch()) {
                    break;
                }
            }
        }
    }

    public synchronized void initMaterialBaseInfos(MaterialInfoStruct materialInfoStruct,
        MPSCacheStore dstore) {
        // Unlike initMaterialInfos, filters on id with no status or enable filter, keys each row
        // by its id alone, writes no share hashes and checks only manual termination.
        int batch = ctx.getCfgValue(EnvCfgItem.MPS_MATERIAL_PLANINFO_BATCH);
        String materialInfoEntity = materialInfoStruct.getMaterialInfoEntity();
        String redisMpKey = materialInfoStruct.getRedisMpKey();
        String ctxId = ctx.getMPSContextId();

        BatchIterator batchIter = new BatchIterator(materialInfoStruct.getMaterialIds(), batch);
        while (batchIter.hasNextBatch()) {
            Set<Long> materials = batchIter.nextBatch();
            if (ctx.isManuTerminated()) {
                logShutdown(ctxId, materials);
                return;
            }
            QFilter mFilter = new QFilter("id", "in", materials);
            QFilter[] filters = new QFilter[]{mFilter};

            Map<String, Map<String, Object>> materialBatchMap = new HashMap<>(materials.size());

            long stepStart = System.currentTimeMillis();
            try (TXHandle h = TXUtil.notSupported("initMaterialInfos");
                DataSet dataSet = QueryServiceHelper.queryDataSet(MaterialInfoTable.class.getName(),
                    materialInfoEntity, materialInfoStruct.getSelectFields(), filters, "id asc")) {

                logQueryTimeCost(ctxId, stepStart);
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    long id = row.getLong("id");
                    // Keyed by id alone to match getMaterialBaseInfoByCacheStore, which builds the
                    // key from the material id only.
                    String cacheKey = MPSRuntimeConsts.getMetaDynamicInfoKey(ctxId, String.valueOf(id));
                    Map<String, Object> rowMap = rowToMap(dataSet.getRowMeta(), row, materialInfoStruct.getFieldList());
                    materialBatchMap.put(cacheKey, rowMap);
                }
                dstore.mapMSet(redisMpKey, materialBatchMap);

                if (batchIter.isLastBatch()) {
                    break;
                }
            }
        }
    }

    /**
     * Reads the plan entry first; a null or empty plan result is returned as is and the production
     * and inventory entries are not read. Otherwise both are merged into the plan map.
     */
    public Map<String, Object> getMaterialInfoByCacheStore(MPSCacheStore dstore, String material,
        String orgId, boolean ignoreShareInfo) {
        // 物料计划信息
        Map<String, Object> materialPlanInfo = getMaterialInfoByEntity(dstore, material, orgId,
            "mpdm_materialplan", ignoreShareInfo);
        if (materialPlanInfo == null || materialPlanInfo.isEmpty()) {
            return materialPlanInfo;
        }

        // 物料生产信息
        Map<String, Object> productionInfo = getMaterialInfoByEntity(dstore, material, orgId,
            "bd_materialmftinfo", ignoreShareInfo);
        mergePlanInfo(materialPlanInfo, productionInfo, "bd_materialmftinfo");

        // 物料库存信息
        Map<String, Object> invInfo = getMaterialInfoByEntity(dstore, material, orgId,
            "bd_materialinventoryinfo", ignoreShareInfo);
        // Inventory is merged after production, so for a shared non-common field name the
        // inventory value is kept.
        mergePlanInfo(materialPlanInfo, invInfo, "bd_materialinventoryinfo");

        return materialPlanInfo;
    }

    public Map<String, Object> getMaterialBaseInfoByCacheStore(MPSCacheStore dstore, String material) {
        String cacheKey = MPSRuntimeConsts.getMetaDynamicInfoKey(ctx.getMPSContextId(), material);
        String redisKey = MtPlanInfoModel.REDIS_MP.get("bd_material");
        return dstore.mapGet(redisKey, cacheKey);
    }

    /**
     * Tries the org's own entry, then, unless ignoreShareInfo is set, the entry of the share org
     * found by findShareOrg; returns null when neither exists.
     */
    private Map<String, Object> getMaterialInfoByEntity(MPSCacheStore dstore, String material,
        String orgId, String entity, boolean ignoreShareInfo) {
        ResDataModelCollection resDataModelCollection = ctx.getService(
            ResDataModelCollection.class);
        String cacheKey = MPSRuntimeConsts.getMetaDynamicInfoKey(ctx.getMPSContextId(),
            resDataModelCollection.getMaterialPlanKeys(material, orgId));
        String redisKey = MtPlanInfoModel.REDIS_MP.get(entity);
        Map<String, Object> materialInfo = dstore.mapGet(redisKey, cacheKey);

        if (materialInfo != null) {
            return materialInfo;
        }

        if (ignoreShareInfo) {
            return null;
        }

        String shareOrg = findShareOrg(dstore, redisKey, material, orgId);

        if (shareOrg != null) {
            cacheKey = MPSRuntimeConsts.getMetaDynamicInfoKey(ctx.getMPSContextId(),
                resDataModelCollection.getMaterialPlanKeys(material, shareOrg));
            // May still be null if the share org has no entry under this entity's key.
            return dstore.mapGet(redisKey, cacheKey);
        }

        return null;
    }

    private String findShareOrg(MPSCacheStore dstore, String redisKey, String material,
        String orgId) {
        // A share-strategy entry wins over control-scope sharing and is returned whatever orgId
        // was asked for.
        String oriOrg = dstore.mapGet(redisKey + "_share", material);
        if (oriOrg != null) {
            return oriOrg;
        }

        // Reached only without a "_share" entry; a non-numeric orgId throws NumberFormatException
        // here.
        Long org = Long.parseLong(orgId);
        // 控制范围共享: 查找包含该组织的创建组织
        Map<Long, Set<Long>> map = dstore
            .mapGet(redisKey + "_ctrl_share", material);
        if (map != null) {
            // Returns the first create org whose related orgs contain this org; with several
            // matches the pick follows HashMap iteration order.
            for (Map.Entry<Long, Set<Long>> entry : map.entrySet()) {
                if (entry.getValue().contains(org)) {
                    return entry.getKey().toString();
                }
            }
        }
        return null;
    }

    /**
     * Copies another entity's fields into the plan map; a common field such as id from
     * bd_materialmftinfo is stored as "bd_materialmftinfo.id", and any other field replaces a plan
     * value of the same name.
     */
    private void mergePlanInfo(Map<String, Object> materialPlanInfo, Map<String, Object> materialOtherInfo, String entity) {
        if (materialOtherInfo == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : materialOtherInfo.entrySet()) {
            if (commonFieldSet.contains(entry.getKey())) {
                materialPlanInfo.put(entity + '.' + entry.getKey(), entry.getValue());
            } else {
                materialPlanInfo.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * masterid与createorg均不为空且id在启用的物料计划范围内
     *
     * @param row 数据行
     * @return 是否是参与整理的数据
     */
    private boolean isEnableMaterialPlan(Row row) {
        MtPlanInfoModel planInfo = ctx.getService(MtPlanInfoModel.class);
        Set<String> enabledMaterialPlanIds = planInfo.getEnabledMaterialPlanIds();
        long masterId = row.getLong("masterid");
        long orgId = row.getLong("createorg");
        String id = row.getString("id");
        // A zero master id or create org rejects the row before the enabled-id lookup.
        if (masterId == 0L || orgId == 0L) {
            return false;
        }
        // The id is read as a string because the enabled set holds strings.
        return enabledMaterialPlanIds.contains(id);
    }

    /**
     * Resolves each field's column index first, then reads the values, keying the result by the
     * names in mpFieldList.
     */
    private Map<String, Object> rowToMap(RowMeta rowMeta, Row row, List<String> mpFieldList) {
        final int size = mpFieldList.size();
        Map<String, Object> result = new HashMap<>(size);
        int[] mpFieldIndex = new int[size];
        int i = 0;
        for (String fieldName : mpFieldList) {
            mpFieldIndex[i++] = rowMeta.getFieldIndex(fieldName);
        }
        i = 0;
        for (int index : mpFieldIndex) {
            result.put(mpFieldList.get(i++), row.get(index));
        }
        return result;
    }

    private void collectShareStrategy(String ctrlstrategy, long masterId, long orgId, long id,
            String materialInfoEntity, Set<Long> requireOrgs, MPSORGUtil orgUtil,
            Map<String, String> sharePlanInfoCache, Map<String, Map<Long, Set<Long>>> controlScopeSharePlanInfoCache) {
        // SHARE maps master id to create org; a later row of the same master within the batch
        // replaces it, and with "id asc" the highest id wins. PRIVATE rows record nothing.
        if (CTRL_STRATEGY_SHARE.equals(ctrlstrategy)) {
            sharePlanInfoCache.put(String.valueOf(masterId), String.valueOf(orgId));
        } else if (!CTRL_STRATEGY_PRIVATE.equals(ctrlstrategy)) {
            // Other strategies build master id to create org to related orgs, the orgs in
            // requireOrgs that orgUtil ties to this row's org.
            Map<Long, Set<Long>> setMap = controlScopeSharePlanInfoCache.computeIfAbsent(
                    String.valueOf(masterId), k -> new HashMap<>());
            Set<Long> relationOrgs = orgUtil.getRelationOrg(orgId, id, materialInfoEntity, ctrlstrategy,
                    requireOrgs);
            setMap.put(orgId, relationOrgs);
        }
    }

    private QFilter buildActiveDataFilter() {
        QFilter dataFilter = new QFilter("status", "=", "C");
        dataFilter.and(new QFilter("enable", "=", "1"));
        return dataFilter;
    }

    private QFilter[] buildQueryFilters(QFilter dataFilter, QFilter mFilter) {
        final QFilter[] filters;
        // When the setting is "IGNORE", only the material filter is applied, so inactive rows are
        // loaded too.
        if ("IGNORE".equals(ctx.getCfgValue(EnvCfgItem.MATERIAL_PLAN_INFO_SETTINGS))) {
            filters = new QFilter[]{mFilter};
        } else {
            filters = new QFilter[]{dataFilter, mFilter};
        }
        return filters;
    }

    private boolean isTerminated() {
        // Either a manual or a general termination stops initMaterialInfos.
        return ctx.isManuTerminated() || ctx.isTerminated();
    }

    private boolean isDetailLogEnabled() {
        return "1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG));
    }

    private void logShutdown(String ctxId, Set<Long> materials) {
        logger.info(String.format(
                "ctxid: %s, mpsrunner-fetchMP-loadMP, shutdown, materials-size: %s, materials: %s ",
                ctxId, materials.size(), materials));
    }

    private void logBatchBegin(String ctxId, Set<Long> materials) {
        if (isDetailLogEnabled()) {
            logger.info(String.format(
                    "ctxid: %s, mpsrunner-fetchMP-loadMP, begin-batch, materials-size: %s, materials: %s ",
                    ctxId, materials.size(), materials));
        }
    }

    private void logQueryTimeCost(String ctxId, long stepStart) {
        if (isDetailLogEnabled()) {
            logger.warn(String
                    .format("ctxid: %s, mpsrunner-fetchMP-loadMP, step-timecost: %s(ms)", ctxId,
                            (System.currentTimeMillis() - stepStart)));
        }
    }

    /**
     * Hands out string ids from a set as Long batches of at most batchSize; a non-numeric id
     * throws NumberFormatException in nextBatch.
     */
    private static class BatchIterator {
        private final Iterator<String> iter;
        private final int batchSize;
        /**
         * Count of ids in the most recent batch; isLastBatch compares it with batchSize.
         */
        private int lastCount;
        
        BatchIterator(Set<String> materialIds, int batchSize) {
            this.iter = materialIds.iterator();
            this.batchSize = batchSize;
        }
        
        boolean hasNextBatch() {
            return iter.hasNext();
        }
        
        Set<Long> nextBatch() {
            Set<Long> materials = new HashSet<>(batchSize);
            lastCount = 0;
            while (iter.hasNext()) {
                materials.add(Long.valueOf(iter.next()));
                ++lastCount;
                if (lastCount == batchSize) {
                    break;
                }
            }
            return materials;
        }
        
        boolean isLastBatch() {
            // A full final batch reports false, and the caller then stops because hasNextBatch is
            // false.
            return lastCount < batchSize;
        }
    }
}
