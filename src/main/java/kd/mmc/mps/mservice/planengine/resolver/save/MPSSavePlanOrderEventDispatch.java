/*
 * Sends plan order saving out per material, and only for materials whose cached plan-order split
 * count is above zero.
 */
package kd.mmc.mps.mservice.planengine.resolver.save;

import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.cache.MPSCacheManager;
import kd.mmc.mps.mservice.planengine.consts.MPSRuntimeConsts;
import kd.mpscmm.msplan.mservice.service.mrp.runner.IExecuteLogRecorder;

/**
 * 计划订单分单.<br>
 */
public class MPSSavePlanOrderEventDispatch extends AbstractMPSSaveEventDispatch {
    public MPSSavePlanOrderEventDispatch(IMPSEnvProvider ctx, String modelId, IExecuteLogRecorder lr, int stepIdx) {
        super(ctx, modelId, lr, stepIdx);
    }

    @Override
    protected boolean isNotDispatchEvent(String material) {
        // For example, a cached value of "3" parses to 3 and the material is sent; a missing value
        // counts as 0 and the material is skipped.
        Object obj = MPSCacheManager.getInst().getData(ctx, MPSRuntimeConsts.getPlanOrderSplitKey(ctx.getMPSContextId(), material));
        int size = 0;
        if (obj != null) {
            size = Integer.parseInt(String.valueOf(obj));
        }
        return size <= 0;
    }

}
