/*
 * Recomputes the priority level of every requirement row when the apply type is dynamic and the
 * plan model selects a priority model. executeImpl wraps each row of the requirement table as a
 * map and sends the rows to PriorityCalculationHelper. It writes the returned level back row by
 * row, except that locked rows keep their old level, and so do dependent rows in independent-only
 * mode. The step description defaults to a Tips text and can be replaced through setStepDesc.
 */
package kd.mmc.mps.mservice.planengine.step.sub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.IMPSResult;
import kd.mmc.mps.mservice.planengine.consts.Tips;
import kd.mmc.mps.mservice.planengine.enums.DefaultField;
import kd.mmc.mps.mservice.planengine.enums.strategy.PriorityLevelApplyType;
import kd.mmc.mps.mservice.planengine.integrate.entity.PlanModel;
import kd.mmc.mps.mservice.planengine.model.table.MapWrapper;
import kd.mmc.mps.mservice.planengine.model.table.res.RequirementDataTable;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;
import kd.mpscmm.msplan.business.helper.PriorityCalculationHelper;

/**
 * 需求优先级计算
 */
public class MPSReuqirePriorityLevelCalcSubStep extends AbstractMPSSubStep {

    /**
     * Returned by getDesc and replaced by setStepDesc.
     */
    private String stepDesc = Tips.getInitRequirePriorityLevel();

    /**
     * 是否仅计算独立需求
     */
    private boolean isOnlyIndependent;

    public MPSReuqirePriorityLevelCalcSubStep(IMPSEnvProvider ctx) {
        // Defaults to recomputing all unlocked rows, dependent ones included.
        this(ctx, false);
    }

    public MPSReuqirePriorityLevelCalcSubStep(IMPSEnvProvider ctx, boolean isOnlyIndependent) {
        super(ctx);
        this.isOnlyIndependent = isOnlyIndependent;
    }

    /**
     * 设置步骤描述
     */
    public void setStepDesc(String newDesc) {
        this.stepDesc = newDesc;
    }

    @Override
    protected IMPSResult executeImpl() {
        // 判断模型中是否选择了优先级模型
        PlanModel planModel = ctx.getService(PlanModel.class);
        RequirementDataTable table = ctx.requireDatas();
        // The priority level index is cleared before any value is rewritten, even when no
        // recomputation follows.
        table.clearIndex(DefaultField.RequireField.__PRIORITY_LEVEL__.name());
        int size  = table.size();
        Object priority_model = planModel.getPlanDataByParam("prioritymodel");
        Long prioritymodelId = priority_model instanceof DynamicObject
                ? ((DynamicObject)priority_model).getLong("id") : 0L;
        List<Integer> priorityLevels = null;
        PriorityLevelApplyType plat = ctx.getPriorityLevelApplyType();
        if (PriorityLevelApplyType.DYNAMIC == plat && prioritymodelId > 0L) {
            List<Map<String, Object>> parameterList = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                // Each MapWrapper exposes row i of the table as a map, so list position i matches
                // table row i.
                Map<String, Object> next = new MapWrapper(table,i);
                parameterList.add(next);
            }
            // 调用接口
            priorityLevels = PriorityCalculationHelper.calcPriorityWeightBySort(prioritymodelId, parameterList);
            for (int i = 0; i < size; i++) {
                // A missing level reads as -1.
                Integer old = MPSUtil.convert(table.getValue(DefaultField.RequireField.__PRIORITY_LEVEL__.name(), i),-1);
                Integer newVal ;
                // A missing dependent flag converts to 0 and counts as independent.
                if (table.isLock(i) || (isOnlyIndependent && MPSUtil.convert(table.getValue(DefaultField.RequireField.__ISDEPENDENT__.getName(), i),0) == 1)) {
                    //锁定行及独立需求模式下的非独立需求直接继承原优先级不更新
                    newVal = MPSUtil.convert(old, 0);
                } else {
                    newVal = priorityLevels.get(i);
                }
                table.updateValue(DefaultField.RequireField.__PRIORITY_LEVEL__.name(), i, newVal);
                // The index entry is re-registered only when the new level equals the old one,
                // e.g. old 3 and new 3.
                if (old !=null && old.equals(newVal)) {
                    table.updateIndexValue(DefaultField.RequireField.__PRIORITY_LEVEL__.name(), i, old);
                }
            }
        }
        // Set to the row count whether or not levels were recomputed.
        this.dataAmount = table.size();
        return null;
    }

    @Override
    public String getDesc() {
        return this.stepDesc;
    }
}
