/*
 * Decides which materials a plan run covers and builds the material table for them. When the run
 * log supplies material ids and the run is not a single calc, the id set is expanded through the
 * BOM data sources. For each configured source that maps both a parent and a child material field,
 * one query is built. That query is reused level by level, with newly found children fed back as
 * parents, until no new child appears. The expanded set then becomes the material table, is cached
 * as the selected-bill materials and gives the enabled-material count. Without ids, ctx creates
 * the full material table.
 */
package kd.mmc.mps.mservice.planengine.step;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mps.mservice.planengine.cache.MPSCacheManager;
import kd.mmc.mps.mservice.planengine.consts.Errors;
import kd.mmc.mps.mservice.planengine.consts.MPSRuntimeConsts;
import kd.mmc.mps.mservice.planengine.enums.DefaultField;
import kd.mmc.mps.mservice.planengine.exception.MPSBizException;
import kd.mmc.mps.mservice.planengine.integrate.entity.MtPlanInfoModel;
import kd.mmc.mps.mservice.planengine.integrate.entity.PlanModel;
import kd.mmc.mps.mservice.planengine.integrate.entity.RunLogModel;
import kd.mmc.mps.mservice.planengine.utils.DataSourceUtil;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;
import kd.mpscmm.msplan.mservice.service.datafetch.model.FetchDataQueryModule;

/**
 * 获取计划计算物料范围
 *
 */
public class MPSGetCalcMaterialRange extends AbstractMPSStep {

    @Override
    protected void innerExecute() {
        RunLogModel runLogModel = ctx.getService(RunLogModel.class);
        PlanModel planModel = ctx.getService(PlanModel.class);
        MtPlanInfoModel mtPlanInfoModel = ctx.getService(MtPlanInfoModel.class);

        // 1.1 物料主键范围
        Set<Long> mIds = runLogModel.getCalcScopeMaterialIds(true);
        // Null or empty ids take the full-plan path.
        if (mIds != null && !mIds.isEmpty()) {
            // 1.2 非单个计算时
            if (!runLogModel.isSingleCalc()) {
                // 展开BOM物料范围
                this.expandCalcMaterialRange(mIds, planModel.getBomResId());
            }

            // 2) 创建物料表
            final Set<String> mIdStrs = new HashSet<>(mIds.size());
            // Ids become strings because createMaterialTableByMid takes string ids.
            for (Long id : mIds) {
                mIdStrs.add(id.toString());
            }
            mtPlanInfoModel.createMaterialTableByMid(mIdStrs);
            // 缓存选单物料
            MPSCacheManager.getInst().putData(ctx,
                    MPSRuntimeConsts.getSelectBillMaterialKey(ctx.getMPSContextId()), JSON.toJSONString(mIds));
            // dataAmount counts the enabled materials reported by the model, which can be fewer
            // than mIds.
            this.dataAmount = mtPlanInfoModel.getEnabledMaterialIds().size();
        } else {
            // 全量计划链路
            this.dataAmount = ctx.createMaterialTableDatas();
        }
    }

    /**
     * 扩展需要计算的物料范围
     */
    private void expandCalcMaterialRange(Set<Long> mIds, Long bomResId) {
        List<FetchDataQueryModule> queryModules = this.buildBomQueryModules(bomResId);
        // With no source mapping both fields there is nothing to query, and mIds stays as given.
        if (queryModules.isEmpty()) {
            return;
        }
        // 范围扩展
        this.expandBomMaterials(mIds, queryModules);
    }

    /**
     * 构建BOM查询模型组
     */
    private List<FetchDataQueryModule> buildBomQueryModules(Long bomResId) {
        List<FetchDataQueryModule> queryModules = new ArrayList<>();
        // Finds the data configs whose cgnumber is this BOM resource; only ids are queried.
        DynamicObjectCollection dataSrcs =
                QueryServiceHelper.query("mrp_resource_dataconfig", "id", new QFilter[] {
                        new QFilter("cgnumber.id", "=", bomResId)
                });
        for (DynamicObject dyn : dataSrcs) {
            // Each config is reloaded in full from cache, because the query above returned only
            // the id.
            dyn = BusinessDataServiceHelper.loadSingleFromCache(dyn.getLong("id"), "mrp_resource_dataconfig");
            String srcMaterialField =
                    DataSourceUtil.getSrcMaterialField(dyn, DefaultField.BOMField.MATERIAL.getName().toLowerCase(Locale.ENGLISH));
            String materialField = DataSourceUtil.getSrcMaterialField(dyn,
                    DefaultField.BOMField.CHILDMATERIAL.getName().toLowerCase(Locale.ENGLISH));
            // A source missing either field mapping is skipped.
            if (StringUtils.isNotEmpty(srcMaterialField) && StringUtils.isNotEmpty(materialField)) {
                // 父件查子件
                FetchDataQueryModule queryMD = DataSourceUtil.getQueryModuleByModel(dyn.getLong("id"), null);
                // 设置输出字段
                String oql = String.format("(%s) AS %s, (%s) AS %s", materialField,
                        DefaultField.BOMField.CHILDMATERIAL.getName().toLowerCase(Locale.ENGLISH), srcMaterialField,
                        DefaultField.BOMField.MATERIAL.getName().toLowerCase(Locale.ENGLISH));
                // Aliasing both columns to the lowercase CHILDMATERIAL and MATERIAL names lets
                // rows be read by fixed names whatever the source's own field names are.
                queryMD.setOql(oql);
                // 按父件物料过滤，值列表在查询时填充
                List<Long> values = new ArrayList<>(16);
                QFilter qFilter = new QFilter(srcMaterialField, "in", values);
                QFilter[] qFilters = queryMD.getqFilters();
                QFilter[] newFilters = new QFilter[qFilters.length + 1];
                System.arraycopy(qFilters, 0, newFilters, 1, qFilters.length);
                // The parent filter goes to index 0 because expandBomMaterials finds it by that
                // position; the source's own filters move up by one.
                newFilters[0] = qFilter;
                queryMD.setqFilters(newFilters);
                queryModules.add(queryMD);
            }
        }
        return queryModules;
    }

    /**
     * 展开BOM物料
     */
    private void expandBomMaterials(Set<Long> mIds, List<FetchDataQueryModule> queryModules) {
        // cll counts expansion levels.
        int cll = 0;
        Set<Long> parentIds = new HashSet<>(mIds);
        do {
            // Levels 1 through 99 pass. Entering a 100th level throws the max-LLC error, so a
            // deeper chain fails instead of running on.
            if (cll < 99) {
                cll++;
            } else {
                throw new MPSBizException(Errors.getOverflowMaxLlc());
            }

            // A copy is needed because parentIds is cleared and then collects the next level's
            // parents.
            Set<Long> queryParentIds = new HashSet<>(parentIds);
            parentIds.clear();
            for (FetchDataQueryModule queryMD : queryModules) {
                // 设置起始物料列表范围
                List<Long> values = (List<Long>) queryMD.getqFilters()[0].getValue();
                // The shared value list is emptied and refilled in place so that the prebuilt
                // filter queries this level's parents.
                values.clear();
                values.addAll(queryParentIds);

                // 查询BOM数据
                try (DataSet dataSet = QueryServiceHelper
                        .queryDataSet(this.getClass().getSimpleName(), queryMD.getMt(), queryMD.getOql(),
                                queryMD.getqFilters(), null)
                        .groupBy(new String[] {
                                DefaultField.BOMField.CHILDMATERIAL.getName().toLowerCase(Locale.ENGLISH),
                                DefaultField.BOMField.MATERIAL.getName().toLowerCase(Locale.ENGLISH)
                        }).finish()) {
                    // Grouping by child and parent removes duplicate pairs within one source.
                    for (Row row : dataSet) {
                        Long child =
                                MPSUtil.convert(row.get(DefaultField.BOMField.CHILDMATERIAL.getName().toLowerCase(Locale.ENGLISH)), 0L);
                        // A child is queued only if mIds.add accepts it. Materials already known
                        // are never queued again, which also ends cycles. A child that converts to
                        // 0 is skipped. Example: parent A gives children B and A; only B is added
                        // and becomes the next parent.
                        if (child > 0L && mIds.add(child)) {
                            parentIds.add(child);
                        }
                    }
                }
            }
        } while (!parentIds.isEmpty());
    }

}
