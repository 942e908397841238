/*
 * Builds the BOM structure table for a plan run in timed stages, writes the finished data to the
 * shared cache and reports the stage timings to the step log and to a business metrics record.
 * pumpDatas first creates the table through ctx. It then refreshes share settings, generates order
 * BOMs by configuration, computes low-level codes over the run's calc-scope materials and loads
 * flex data by BOM. After that it loads material extension properties and replacement info, and
 * the updateBomData hook runs. Only then is the table written to cache under keys built from the
 * context id, so later readers of those keys see the completed data. The returned table may
 * already have been cleared when dynamic BOM restore is enabled.
 */
package kd.mmc.mps.mservice.planengine.step;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mps.business.helper.IntellExceBizMetricsHelper;
import kd.mmc.mps.business.info.IntellExceBizMetricsRecord;
import kd.mmc.mps.common.enums.EnvCfgItem;
import kd.mmc.mps.common.util.SerializableUtils;
import kd.mmc.mps.mservice.planengine.cache.MPSCacheManager;
import kd.mmc.mps.mservice.planengine.consts.MPSRuntimeConsts;
import kd.mmc.mps.mservice.planengine.integrate.entity.RunLogModel;
import kd.mmc.mps.mservice.planengine.model.struct.ReplaceStruct;
import kd.mmc.mps.mservice.planengine.model.table.DiffZipMemoryGrid;
import kd.mmc.mps.mservice.planengine.model.table.res.BOMStructDataTable;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;

/**
 * 获取BOM结构数据
 *
 */
public class MPSGetBOMData extends AbstractMPSDataInitStep<BOMStructDataTable> {

    @Override
    protected BOMStructDataTable pumpDatas() {
        // ---- 埋点开始 ----
        Date execStartDate = new Date();
        // The record is named after the run log number plus a fixed suffix, so each run's BOM step
        // gets its own record.
        IntellExceBizMetricsRecord metricsRecord = new IntellExceBizMetricsRecord();
        RunLogModel runLogModel = ctx.getService(RunLogModel.class);
        metricsRecord.setNumber(runLogModel.getNumber() + "_get_bom_data");
        metricsRecord.setEntity("BOMStructDataTable");
        metricsRecord.recordStartTime();

        // start is reset before every stage, so each *TS value holds the elapsed milliseconds of
        // that one stage only.
        long start = System.currentTimeMillis();
        // 1) BOM数据准备阶段
        BOMStructDataTable table = ctx.createBOMDatas(lr, stepIdx);
        long dataPrepareTS = System.currentTimeMillis() - start;

        start = System.currentTimeMillis();
        // 2) 低位码计算阶段
        Set<String> mIds = runLogModel.getCalcScopeMaterialStrIds(true);
        // 批量刷新共享设置
        table.batchRefreshShareSettings();
        // 按配置生成订单BOM
        table.genOrderBomByConfig();
        // 计算低位码
        table.refreshLLC(ctx.isReplace(), mIds);
        // 按BOM载入辅助属性数据
        ctx.getFlexDataTable().loadFlexDatasByBOM();
        // This stage time covers share settings, order BOM generation, LLC refresh and flex data
        // loading together.
        long loadLLCTS = System.currentTimeMillis() - start;

        start = System.currentTimeMillis();
        // 3) 载入BOM物料扩展属性阶段
        ctx.loadBOMMaterialExtProps();
        long loadExtTS = System.currentTimeMillis() - start;

        start = System.currentTimeMillis();
        // 4) 载入BOM替代物料阶段
        boolean isFlexPropMatch = (Boolean) ctx.getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS);
        // The ENABLE_MATERIAL_EXT_PROPS setting is passed to initReplaceInfo as the flex-property
        // match flag.
        table.initReplaceInfo(isFlexPropMatch);
        boolean isReplace = ctx.isReplace();
        if (isReplace) {
            // The dependent requirement structure is built only for replacement runs, and only
            // after initReplaceInfo has run.
            table.initDependentReqStruct(ctx);
        }
        // 子类可扩展更新BOM数据
        updateBomData(table);
        // updateBomData runs inside this stage's timing, so any subclass work is counted in
        // replacetime.
        long loadReplaceTS = System.currentTimeMillis() - start;

        start = System.currentTimeMillis();
        // 5) 将数据写入缓存
        dataAmount = table.getSrcDatas().getDatas().size();
        // Column indexes are cached separately from the rows, using the split size from MPSUtil.
        MPSCacheManager.getInst().setBOMTableColIdx(ctx, table.getColIdx(), MPSUtil.getCacheSplitSize());
        boolean isDynamicBOM = (boolean) ctx.getCfgValue(EnvCfgItem.DYNAMIC_BOM_RESTORE);
        // dataAmount is read above, before this branch, so the row count survives even after
        // clear() frees the table's memory.
        if (isDynamicBOM) {
            // 按分组写入缓存
            MPSCacheManager.getInst().setBOMTableSrcDataByGroup(ctx, table);
            // 同时回收内存空间
            table.clear();
        } else {
            // Without dynamic restore, all rows are streamed to cache through the row iterator.
            MPSCacheManager.getInst().setBOMTableSrcData(ctx, table.getSrcDatas().getDatas().iterator());
        }

        // Each replace group is serialized on its own, and the key-to-string map is stored as one
        // JSON value. This entry is written even when the map is empty, unlike the three entries
        // below.
        Map<String, String> replaceGroupCache = new HashMap<>(table.getMainMaterialGroup().size());
        for (Map.Entry<String, ReplaceStruct> entry : table.getMainMaterialGroup().entrySet()) {
            replaceGroupCache.put(entry.getKey(), SerializableUtils.toSerializedString(entry.getValue()));
        }
        MPSCacheManager.getInst().putData(ctx,
                MPSRuntimeConsts.getReplaceStructTable(ctx.getMPSContextId()), JSON.toJSONString(replaceGroupCache));

        // 6) 缓存共享信息
        if (!table.getShareCache().isEmpty()) {
            // Written only when non-empty, so readers of this key must handle it being absent.
            MPSCacheManager.getInst().putData(ctx,
                    MPSRuntimeConsts.getBOMShareCacheKey(ctx.getMPSContextId()),
                    JSON.toJSONString(table.getShareCache()));
        }
        // 7) 缓存低位码信息
        if (!table.getMaterial2LLC().isEmpty()) {
            // Same rule as the share cache: an empty LLC map leaves no key.
            MPSCacheManager.getInst().putData(ctx,
                    MPSRuntimeConsts.getMaterialLLCCacheKey(ctx.getMPSContextId()),
                    JSON.toJSONString(table.getMaterial2LLC()));
        }
        // 8) 缓存原始低位码信息
        if (!table.getMaterial2OrigLLC().isEmpty()) {
            MPSCacheManager.getInst().putData(ctx,
                    MPSRuntimeConsts.getMaterialOrigLLCCacheKey(ctx.getMPSContextId()),
                    JSON.toJSONString(table.getMaterial2OrigLLC()));
        }
        // This time covers every cache write, including serialization of the replace groups.
        long setRedisCacheTS = System.currentTimeMillis() - start;

        // 9) 输出各阶段处理时间
        if (table.getSrcDatas().getDatas() instanceof DiffZipMemoryGrid) {
            // When the rows are held in a DiffZipMemoryGrid, the message takes the grid's toString
            // as a seventh argument. The LLC level count is table.getLLC().size().
            lr.updateStepLog("entrydetailmsg",
                    String.format(ResManager.loadKDString("获取BOM数据耗时为%1$s(ms)，低位码总层级为%2$s，低位码计算耗时为%3$s(ms)，加载物料计划信息耗时为%4$s(ms)，加载替代结构耗时为%5$s(ms)，写入redis缓存耗时为%6$s(ms)，BOM%7$s。",
                            "MPSGetBOMData_0", "mmc-mps-mservice", new Object[0]),
                    dataPrepareTS, table.getLLC().size(), loadLLCTS, loadExtTS, loadReplaceTS, setRedisCacheTS,
                    table.getSrcDatas().getDatas().toString()));
        } else {
            lr.updateStepLog("entrydetailmsg",
                    String.format(
                            ResManager.loadKDString(
                                    "获取BOM数据耗时: %1$s(ms), 低位码总层级：%2$s, 低位码计算耗时：%3$s(ms), 加载物料计划信息耗时: %4$s(ms), 加载替代结构耗时: %5$s(ms), 写入redis缓存耗时: %6$s(ms)",
                                    "MPSGetBOMData_1", "mmc-mps-mservice", new Object[0]),
                            dataPrepareTS, table.getLLC().size(), loadLLCTS, loadExtTS, loadReplaceTS, setRedisCacheTS));
        }

        // ---- 埋点结束 ----
        metricsRecord.calQueryTime();
        // idcount uses the row count taken before any clear.
        metricsRecord.setIdcount(String.valueOf(dataAmount));
        Map<String, String> labels = metricsRecord.getLabels();
        labels.put("datapreparetime", String.valueOf(dataPrepareTS));
        labels.put("llctime", String.valueOf(loadLLCTS));
        labels.put("extpropstime", String.valueOf(loadExtTS));
        labels.put("replacetime", String.valueOf(loadReplaceTS));
        labels.put("cachewritetime", String.valueOf(setRedisCacheTS));
        labels.put("llclevels", String.valueOf(table.getLLC().size()));
        // totaltime is the sum of the five stage times, so it excludes log writing and is not wall
        // time measured from execStartDate.
        labels.put("totaltime",
                String.valueOf(dataPrepareTS + loadLLCTS + loadExtTS + loadReplaceTS + setRedisCacheTS));
        IntellExceBizMetricsHelper.bizMetrics("mps_mpscalculate", execStartDate, labels);

        return table;
    }

    /**
     * Extension hook, called after the replacement data is loaded and before caching; by default
     * it does nothing.
     */
    protected void updateBomData(BOMStructDataTable table) {

    }
}
