package kd.mmc.mps.mservice.planengine.resolver.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.xdb.QueryTimeout;
import kd.mmc.mps.business.helper.IntellExceBizMetricsHelper;
import kd.mmc.mps.business.info.IntellExceBizMetricsRecord;
import kd.mmc.mps.mservice.planengine.IMPSDataSourceResolver;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.cache.MPSCacheManager;
import kd.mmc.mps.mservice.planengine.consts.MPSRuntimeConsts;
import kd.mmc.mps.mservice.planengine.enums.MultiThreadCacheKey;
import kd.mmc.mps.mservice.planengine.integrate.entity.RunLogModel;
import kd.mmc.mps.mservice.planengine.model.wrapper.DynamicRowSet;
import kd.mmc.mps.mservice.planengine.resolver.AbstractMPSBaseResolver;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;
import kd.mpscmm.msplan.business.framework.result.DataAmountResult;
import kd.mpscmm.msplan.business.framework.task.TaskMessage;

abstract class AbstractMPSResDataQueryResolver extends AbstractMPSBaseResolver {
    protected String modelId;
    protected String prefix;
    protected long startTs = System.currentTimeMillis();
    protected int dataAmount = 0;
    @Override
    protected DataAmountResult innerHandle(TaskMessage taskMessage) {
        this.dataQueryHandle(taskMessage);
        return null;
    }

    @SuppressWarnings("unchecked")
    protected void dataQueryHandle(TaskMessage taskMessage) {
        this.event = taskMessage;
        modelId = this.event.getMetadata(MultiThreadCacheKey.KEY_MODEL_ID.name()).toString();
        Object filterStr = this.event.getMetadata(MultiThreadCacheKey.KEY_RES_CUSTOM_FILTER.name());
        String filter = filterStr == null ? null : filterStr.toString();
        boolean isSelectMaterialPlan = MPSUtil.convert(this.event.getMetadata(MultiThreadCacheKey.KEY_IS_SELECT_MATERIAL_PLAN.name()), Boolean.FALSE);
        // 获取并存储默认字段
        Set<String> metaCols = getMetaKeyCols(ctx);
        this.logPhase("mpsrunner", null);
        Date execStartDate = new Date();
        IntellExceBizMetricsRecord metricsRecord = new IntellExceBizMetricsRecord();
        RunLogModel runLogModel = ctx.getService(RunLogModel.class);
        metricsRecord.setNumber(runLogModel.getNumber()+"_"+getMetricsScene());
        long start = System.currentTimeMillis();
        metricsRecord.recordStartTime();
        DynamicRowSet rs =
            ctx.createDataFetcher().fetchDatas(modelId, metaCols, filter, "supply-".equals(prefix) || isSelectMaterialPlan);
        metricsRecord.calQueryTime();
        metricsRecord.setEntity(rs.getSourceEntity());
        long fetchTime = System.currentTimeMillis() - start;
        this.logPhase("mpsrunner-fetchdatas", fetchTime);
        start = System.currentTimeMillis();
        int rowCount;
        try (QueryTimeout timeout = DB.timeout(1200)) {
            rowCount = this.saveDatas(rs.getMetas(), rs.getData(), metaCols, ctx.getDataSourceResolver(), rs.getModelId(), rs.getModelNumber());
        } catch (Exception e) {
            throw new RuntimeException(String.format("mpsrunner-dataset-execute-failed: %s.%s", rs.getModelId(), rs.getModelNumber()), e);
        } finally {
            rs.getData().close();
        }
        long saveTime = System.currentTimeMillis() - start;
        this.logPhase("mpsrunner-savedatas", saveTime);
        this.addMetricsRecord(metricsRecord, rowCount, fetchTime, saveTime, execStartDate);
    }

    protected void addMetricsRecord(IntellExceBizMetricsRecord metricsRecord, int rowCount, long fetchTime, long saveTime, Date execStartDate) {
        metricsRecord.setIdcount(String.valueOf(rowCount));
        final Map<String, String> labels = metricsRecord.getLabels();
        labels.put("fetchtime", String.valueOf(fetchTime));
        labels.put("savetime", String.valueOf(saveTime));
        labels.put("totaltime", String.valueOf(System.currentTimeMillis()-startTs));
        labels.put("modelid", this.modelId);
        IntellExceBizMetricsHelper.bizMetrics("mps_mpscalculate", execStartDate, labels);
    }

    protected abstract Set<String> getMetaKeyCols(IMPSEnvProvider ctx);

    protected abstract String getMetricsScene();


    /**
     * 数据开始遍历
     * @param metas
     */
    protected void prepare(String[] metas) {
    }

    /**
     * 获取行数据
     * @param r
     */
    protected void visitRow(Object[] r) {

    }

    /**
     * 数据遍历结束
     */
    protected void finish() {
    }


    @SuppressWarnings("unchecked")
    private int saveDatas(String[] metas, DataSet ds, Set<String> metaCols, IMPSDataSourceResolver dataResolver, String resId, String resNumber) {
        this.prepare(metas);

        // 缓存模型对应的消息ID
        MPSCacheManager.getInst().putData(ctx, modelId, this.event.getMessageId());
        // 存储当前Resolver执行的元数据字段
        MPSCacheManager.getInst().putData(ctx, MPSRuntimeConsts.getMetaKey(this.event.getMessageId(), modelId),
            JSON.toJSONString(metas, new SerializerFeature[] {SerializerFeature.DisableCircularReferenceDetect}));

        // 记录来源于同一个数据维度下的数据Key，删除时用
        Set<String> groups = new HashSet<>();

        // 统计总数据量
        int rowCount = 0;

        StringBuilder metaKeyBuilder = new StringBuilder();
        ArrayList<Object[]> datas = null;
        String lastRowKey = null;
        // 统计子数据汇总
        Map<String, Integer> rcBuffer = new HashMap<>(7);
        // 列索引
        Map<String, Integer> colIdx = this.buildColumnIndex(metas, dataResolver);
        if (dataResolver != null) {
            dataResolver.beforeDataFetch(ctx, resId, resNumber);
        }
        while (ds.hasNext()) {
            Row data = ds.next();
            if (dataResolver != null && !dataResolver.isValidRowData(resId, resNumber, data)) {
                continue;
            }
            rowCount++;
            // 构造元数据业务Key，相同Key的数据集表示同一条记录
            String rowKey = this.buildRowKey(metaKeyBuilder, metaCols, data);
            if (datas == null || !rowKey.equals(lastRowKey)) {
                this.flushGroupData(datas, lastRowKey, rcBuffer);
                datas = new ArrayList<>();
                lastRowKey = rowKey;
                groups.add(lastRowKey);
            }
            Object[] row = this.extractRowData(metas, data);
            this.visitRow(row);
            if (dataResolver != null) {
                datas.addAll(dataResolver.splitRowData(ctx, resId, colIdx, row));
            } else {
                datas.add(row);
            }
        }

        this.flushGroupData(datas, lastRowKey, rcBuffer);
        if (dataResolver != null) {
            dataResolver.endDataFetch(ctx, resId, resNumber);
        }
        this.writeCacheResults(metaCols, groups, rowCount, rcBuffer);

        this.finish();
        dataAmount = dataAmount + rowCount;
        return rowCount;
    }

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

    private String buildRowKey(StringBuilder builder, Set<String> metaCols, Row data) {
        builder.setLength(0);
        for (String label : metaCols) {
            if (builder.length() != 0) {
                builder.append('\u0001');
            }
            builder.append(data.get(label));
        }
        return builder.toString();
    }

    private Object[] extractRowData(String[] metas, Row data) {
        Object[] row = new Object[metas.length];
        for (int i = 0; i < row.length; i++) {
            row[i] = data.get(metas[i]);
        }
        return row;
    }

    private void flushGroupData(ArrayList<Object[]> datas, String rowKey, Map<String, Integer> rcBuffer) {
        if (datas == null || datas.isEmpty()) {
            return;
        }
        MPSCacheManager.getInst().putSubData(ctx, prefix + rowKey, MPSRuntimeConsts.getDataKey(this.event.getMessageId(), modelId, ""),
            JSON.toJSONString(datas, new SerializerFeature[] {SerializerFeature.DisableCircularReferenceDetect}));
        rcBuffer.put(rowKey, datas.size());
    }

    private void writeCacheResults(Set<String> metaCols, Set<String> groups, int rowCount, Map<String, Integer> rcBuffer) {
        MPSCacheManager.getDStore(ctx.getMPSContextId())
            .mapMSet(MPSRuntimeConsts.getSummarizeKey(ctx.getMPSContextId()), rcBuffer);
        // 存储当前Resolver Handle的数据分组Key
        MPSCacheManager.getInst().putData(ctx, MPSRuntimeConsts.getSeparateKey(this.event.getMessageId(), modelId),
            JSON.toJSONString(groups, new SerializerFeature[] {SerializerFeature.DisableCircularReferenceDetect}));
        // 存储当前查询结果的Rows
        MPSCacheManager.getInst().putData(ctx, MPSRuntimeConsts.getQueryModelRowCountKey(modelId),
            JSON.toJSONString(rowCount));
        // 缓存每一次加载资源数据的耗时
        MPSCacheManager.getInst().putData(ctx, MPSRuntimeConsts.getQueryModelTimeCostKey(modelId), this.getTsString());
        // 存储业务关联字段与数据Key的映射关系，用于多次或分批次循环处理结果和最终数据消化时使用
        MPSCacheManager.getInst().putData(ctx, MPSRuntimeConsts.getMetaColsKey(this.event.getMessageId(), modelId),
            JSON.toJSONString(new ArrayList(metaCols), new SerializerFeature[] {SerializerFeature.DisableCircularReferenceDetect}));
    }

    /**
     * 记录日志
     *
     * @param phase
     * @param timeCost
     */
    protected void logPhase(String phase, Long timeCost) {
        if (timeCost == null) {
            logger.warn(String.format("ctxid: %s, evtid: %s, %s evtid: %s, modelid: %s, resolver: %s",
                    ctx.getMPSContextId(), event.getMessageId(), phase, event.getMessageId(), modelId, this.getClass().getName()));
        } else {
            logger.warn(String.format("ctxid: %s, evtid: %s, %s evtid: %s, timecost: %s, resolver: %s",
                    ctx.getMPSContextId(), event.getMessageId(), phase, event.getMessageId(), timeCost, this.getClass().getName()));
        }
    }

    /**
     * 获取列索引
     * @param metas
     * @param col
     * @return
     */
    protected int getRowIndex(String[] metas, String col) {
        for (int i = 0; i < metas.length; i++) {
            if (metas[i].equalsIgnoreCase(col)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 得到从Resolver开始执行到现在所花的时间
     * @return
     */
    protected String getTsString() {
        double ts = ((System.currentTimeMillis()  - startTs) / 1000.0D) / 60.0D;
        return this.toDoubleString(ts, 4, RoundingMode.HALF_UP);
    }

    private String toDoubleString(double d, int scale, RoundingMode mode) {
        return BigDecimal.valueOf(d).setScale(scale, mode).toPlainString();
    }





}
