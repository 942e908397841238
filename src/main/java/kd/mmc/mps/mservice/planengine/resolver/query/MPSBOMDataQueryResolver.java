/*
 * Loads the BOM rows of one resource data model into the plan cache, optionally walking the BOM
 * level by level from a set of required materials. Each pass of the do-while loop fetches rows
 * whose material is in the current frontier (parentIds). It gathers child materials not yet seen,
 * plus children found through feature types, as the next frontier. Rows are stored in chunks of
 * the configured size under "bom-" plus a chunk number, and the chunk numbers stand in for the
 * business key columns. After the loop, the row count, column metadata, chunk list and timing are
 * cached and metrics are recorded.
 */
package kd.mmc.mps.mservice.planengine.resolver.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mps.business.info.IntellExceBizMetricsRecord;
import kd.mmc.mps.common.enums.EnvCfgItem;
import kd.mmc.mps.mservice.planengine.IMPSDataSourceResolver;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.cache.MPSCacheManager;
import kd.mmc.mps.mservice.planengine.consts.Errors;
import kd.mmc.mps.mservice.planengine.consts.MPSRuntimeConsts;
import kd.mmc.mps.mservice.planengine.enums.DefaultField;
import kd.mmc.mps.mservice.planengine.enums.MultiThreadCacheKey;
import kd.mmc.mps.mservice.planengine.exception.MPSBizException;
import kd.mmc.mps.mservice.planengine.integrate.entity.CacheDatas;
import kd.mmc.mps.mservice.planengine.integrate.entity.RunLogModel;
import kd.mmc.mps.mservice.planengine.model.wrapper.DynamicRowSet;
import kd.mmc.mps.mservice.planengine.utils.DataSourceUtil;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;
import kd.mpscmm.msplan.business.framework.task.TaskMessage;

public class MPSBOMDataQueryResolver extends AbstractMPSResDataQueryResolver {

    /**
     * Set handed out by getMetaKeyCols and reused by every call on this instance; here it ends up
     * holding chunk numbers ("0", "1", ...) rather than column names.
     */
    private Set<String> cols;

    public MPSBOMDataQueryResolver() {
        prefix = "bom-";
    }
    @Override
    protected String getMetricsScene() {
        return "bom_data_query";
    }

    @Override
    protected void dataQueryHandle(TaskMessage taskMessage) {
        this.event = taskMessage;
        modelId = this.event.getMetadata(MultiThreadCacheKey.KEY_MODEL_ID.name()).toString();
        // 获取并存储默认字段
        Set<String> metaCols = getMetaKeyCols(ctx);
        // metaCols is the cols field itself, so clearing it drops chunk numbers left by an earlier
        // call on the same instance before new ones are added.
        metaCols.clear();
        this.logPhase("mpsrunner", null);
        Date execStartDate = new Date();
        IntellExceBizMetricsRecord metricsRecord = new IntellExceBizMetricsRecord();
        RunLogModel runLogModel = ctx.getService(RunLogModel.class);
        metricsRecord.setNumber(runLogModel.getNumber()+"_"+getMetricsScene());
        metricsRecord.recordStartTime();
        long start = System.currentTimeMillis();
        // Seeds the walk and also serves as the visited set: a material id is only followed once,
        // because Set.add returns false for ids already present.
        Set<String> requireMaterials = this.loadRequireMaterials();
        // 构造物料过滤
        boolean _isSelectMaterial = !requireMaterials.isEmpty();
        // 当前loop需要处理的物料列表，下一次循环要复用
        Set<Long> parentIds = MPSUtil.setStringParseLong(requireMaterials);
        int rowCount = 0;
        IMPSDataSourceResolver dataResolver = ctx.getDataSourceResolver();
        // The model id is used as the primary key of the mrp_resource_dataconfig record; its id
        // and number identify the resource to the data source resolver hooks.
        DynamicObject mrpDs = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(modelId), "mrp_resource_dataconfig");
        String resId = String.valueOf(mrpDs.get("id"));
        String resNumber = mrpDs.getString("number");
        Integer cnt = (Integer) ctx.getCfgValue(EnvCfgItem.MEM_DATA_STORE_CNT);
        int splitKey = 0;
        // The buffer lives across passes, so one chunk can mix rows from different BOM levels.
        ArrayList<Object[]> datas = new ArrayList<>(cnt);
        String[] metas = null;
        Map<String, Integer> colIdx = new HashMap<>(0);
        String sourceEntity = "";
        QFilter outFilter = this.buildMaterialFilter(_isSelectMaterial, mrpDs, parentIds);
        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
        if (dataResolver != null) {
            dataResolver.beforeDataFetch(ctx, resId, resNumber);
        }
        // Counts passes; the check before each fetch allows at most 99 passes and throws on the
        // 100th, which stops an endless walk over cyclic BOM data.
        int cll = 0;
        long fetchTime = System.currentTimeMillis() - start;
        long saveTime = 0;
        do {
            // 避免递归超过死循环
            if (cll >= 99) {
                throw new MPSBizException(Errors.getOverflowMaxLlc());
            }
            start = System.currentTimeMillis();
            // An empty key column set and only the material filter are passed; the filter is
            // serialized anew on every pass.
            DynamicRowSet rs = ctx.createDataFetcher().fetchDatas(this.modelId,
                    new HashSet<>(0), outFilter == null ? null : outFilter.toSerializedString(), false);
            sourceEntity = rs.getSourceEntity();
            fetchTime += System.currentTimeMillis() - start;
            try {
                DataSet dataSet = rs.getData();
                // The frontier is cleared only after this pass's fetch has been issued, so the
                // rows below can refill it with the next level.
                parentIds.clear();
                // 获取数据集上的元数据
                RowMeta rowMeta = dataSet.getRowMeta();
                // Column metadata and the column index are taken from the first pass only and
                // reused to extract rows in later passes.
                if (metas == null) {
                    metas = rs.getMetas();
                    colIdx = this.buildColumnIndex(metas, dataResolver);
                }
                Set<Long> featuretypes = new HashSet<>(2);
                for (Row data : dataSet) {
                    // Rows rejected by the resolver are neither counted nor used to extend the
                    // walk.
                    if (dataResolver != null && !dataResolver.isValidRowData(resId, resNumber, data)) {
                        continue;
                    }
                    if (_isSelectMaterial) {
                        collectChildMaterial(rowMeta, data, requireMaterials, parentIds, featuretypes);
                    }
                    Object[] row = this.extractRowData(metas, data);
                    if (dataResolver != null) {
                        datas.addAll(dataResolver.splitRowData(ctx, resId, colIdx, row));
                    } else {
                        datas.add(row);
                    }
                    // Counts source rows, not the possibly larger number of rows produced by
                    // splitRowData.
                    rowCount++;
                    // Flushes once the buffer reaches cnt; since a split can add several rows at
                    // once, a chunk may exceed cnt (cnt 1000, 999 buffered, split yields 3: a
                    // chunk of 1002).
                    if (datas.size() >= cnt) {
                        long saveStart = System.currentTimeMillis();
                        this.flushChunkData(datas, metaCols, splitKey);
                        saveTime += System.currentTimeMillis() - saveStart;
                        datas.clear();
                        splitKey++;
                    }
                }
                // Feature types are expanded once per pass, after every row has been seen.
                expandFeatureTypes(featuretypes, cacheDatas, requireMaterials, parentIds);
            } finally {
                rs.getData().close();
            }
            cll++;
        } while (_isSelectMaterial && !parentIds.isEmpty() && !runLogModel.isSingleCalc());
        // Writes the final partial chunk left over after the last pass.
        if (!datas.isEmpty()) {
            long saveStart = System.currentTimeMillis();
            this.flushChunkData(datas, metaCols, splitKey);
            saveTime += System.currentTimeMillis() - saveStart;
            datas.clear();
        }
        if (dataResolver != null) {
            dataResolver.endDataFetch(ctx, resId, resNumber);
        }
        // 数据结束
        start = System.currentTimeMillis();
        this.writeBomCacheResults(metaCols, rowCount);
        this.logPhase("mpsrunner-fetchdatas", fetchTime);
        this.saveBomMetadata(metas, metaCols);
        saveTime += System.currentTimeMillis() - start;
        this.logPhase("mpsrunner-savedatas", saveTime);
        dataAmount = dataAmount + rowCount;
        metricsRecord.setEntity(sourceEntity);
        metricsRecord.calQueryTime();
        this.addMetricsRecord(metricsRecord, rowCount, fetchTime, saveTime, execStartDate);
    }


    @Override
    protected Set<String> getMetaKeyCols(IMPSEnvProvider ctx) {
        // Lazily creates the set once; later calls return the same instance, which dataQueryHandle
        // clears.
        if (cols == null) {
            cols = new HashSet<>();
            return cols;
        }
        return cols;
    }

    /**
     * Unions the calc-scope material ids with, when FILTER_BOM_BY_REQUIRE_MATERIAL is on, the JSON
     * string array cached under the context's required-material key.
     */
    private Set<String> loadRequireMaterials() {
        Set<String> requireMaterials = new HashSet<>(16);
        RunLogModel runLogModel = ctx.getService(RunLogModel.class);
        Set<String> mIds = runLogModel.getCalcScopeMaterialStrIds(true);
        if (mIds != null) {
            requireMaterials.addAll(mIds);
        }
        boolean filterByRequireMaterial = MPSUtil.convert(ctx.getCfgValue(EnvCfgItem.FILTER_BOM_BY_REQUIRE_MATERIAL), Boolean.FALSE);
        if (filterByRequireMaterial) {
            String requireMaterialCache = MPSCacheManager.getInst().getData(ctx, MPSRuntimeConsts.getRequireMaterialKey(ctx.getMPSContextId()));
            if (StringUtils.isNotBlank(requireMaterialCache)) {
                requireMaterials.addAll(JSON.parseArray(requireMaterialCache, String.class));
            }
        }
        return requireMaterials;
    }

    /**
     * Returns null when no material selection applies; otherwise it builds an "in" filter on the
     * model's source material field, resolved from the data config with the lowercased default BOM
     * material name.
     */
    private QFilter buildMaterialFilter(boolean isSelectMaterial, DynamicObject mrpDs, Set<Long> parentIds) {
        if (!isSelectMaterial) {
            return null;
        }
        String srcMaterialField = DataSourceUtil.getSrcMaterialField(mrpDs,
                DefaultField.BOMField.MATERIAL.getName().toLowerCase(Locale.ENGLISH));
        return new QFilter(srcMaterialField, "in", parentIds);
    }

    /**
     * An empty map is returned without a resolver because the index is only consumed by
     * splitRowData.
     */
    private Map<String, Integer> buildColumnIndex(String[] metas, IMPSDataSourceResolver dataResolver) {
        if (dataResolver == null) {
            return Collections.emptyMap();
        }
        Map<String, Integer> colIdx = new HashMap<>(metas.length);
        for (int i = 0; i < metas.length; i++) {
            colIdx.put(metas[i], i);
        }
        return colIdx;
    }

    private Object[] extractRowData(String[] metas, Row data) {
        Object[] row = new Object[metas.length];
        for (int i = 0; i < row.length; i++) {
            row[i] = data.get(metas[i]);
        }
        return row;
    }

    /**
     * A child is followed only if its column exists, its id is positive and it is new. For
     * example, child 1001 seen for the first time joins requireMaterials and parentIds, so the
     * next pass fetches BOMs of 1001. A zero, missing or repeated child instead records the row's
     * positive feature type, if any.
     */
    private void collectChildMaterial(RowMeta rowMeta, Row data, Set<String> requireMaterials,
            Set<Long> parentIds, Set<Long> featuretypes) {
        String childField = DefaultField.BOMField.CHILDMATERIAL.getName().toLowerCase(Locale.ENGLISH);
        Object child = rowMeta.getFieldIndex(childField, false) >= 0 ? data.get(childField) : 0L;
        if (child == null || Long.parseLong(child.toString()) <= 0L || !requireMaterials.add(String.valueOf(child))) {
            String featureField = DefaultField.BOMField.FEATURETYPE.getName().toLowerCase(Locale.ENGLISH);
            Long featuretype = rowMeta.getFieldIndex(featureField, false) >= 0
                    ? MPSUtil.convert(data.get(featureField), Long.valueOf(0L)) : Long.valueOf(0L);
            if (featuretype > 0) {
                featuretypes.add(featuretype);
            }
        } else {
            parentIds.add(Long.parseLong(child.toString()));
        }
    }

    /**
     * Children found through the collected feature types join the next frontier only if they were
     * not already in requireMaterials.
     */
    private void expandFeatureTypes(Set<Long> featuretypes, CacheDatas cacheDatas,
            Set<String> requireMaterials, Set<Long> parentIds) {
        if (featuretypes.isEmpty()) {
            return;
        }
        Set<Long> childs = cacheDatas.getChildByFeatureTypes(featuretypes);
        for (Long cid : childs) {
            if (requireMaterials.add(cid.toString())) {
                parentIds.add(cid);
            }
        }
    }

    /**
     * Each chunk is stored as sub-data under prefix plus chunk number, and that number is added to
     * metaCols so later steps can find every chunk.
     */
    private void flushChunkData(ArrayList<Object[]> datas, Set<String> metaCols, int splitKey) {
        MPSCacheManager.getInst().putSubData(ctx, prefix + splitKey, MPSRuntimeConsts.getDataKey(this.event.getMessageId(), modelId, ""),
            JSON.toJSONString(datas, new SerializerFeature[]{SerializerFeature.DisableCircularReferenceDetect}));
        metaCols.add(String.valueOf(splitKey));
    }

    /**
     * The chunk number set is written under the separate key, so downstream readers see chunks
     * where other resolvers store business key groups.
     */
    private void writeBomCacheResults(Set<String> metaCols, int rowCount) {
        MPSCacheManager.getInst().putData(ctx, MPSRuntimeConsts.getSeparateKey(this.event.getMessageId(), modelId),
            JSON.toJSONString(metaCols, new SerializerFeature[]{SerializerFeature.DisableCircularReferenceDetect}));
        MPSCacheManager.getInst().putData(ctx, MPSRuntimeConsts.getQueryModelRowCountKey(modelId),
            JSON.toJSONString(rowCount));
    }

    /**
     * metas is non-null here because the do-while body always runs at least once.
     */
    private void saveBomMetadata(String[] metas, Set<String> metaCols) {
        MPSCacheManager.getInst().putData(ctx, modelId, this.event.getMessageId());
        MPSCacheManager.getInst().putData(ctx, MPSRuntimeConsts.getMetaKey(this.event.getMessageId(), modelId),
            JSON.toJSONString(metas, new SerializerFeature[]{SerializerFeature.DisableCircularReferenceDetect}));
        // 缓存每一次加载资源数据的耗时
        MPSCacheManager.getInst().putData(ctx, MPSRuntimeConsts.getQueryModelTimeCostKey(modelId), this.getTsString());
        // 存储业务关联字段与数据Key的映射关系，用于多次或分批次循环处理结果和最终数据消化时使用
        MPSCacheManager.getInst().putData(ctx, MPSRuntimeConsts.getMetaColsKey(this.event.getMessageId(), modelId),
            JSON.toJSONString(new ArrayList(metaCols), new SerializerFeature[]{SerializerFeature.DisableCircularReferenceDetect}));
    }


}
