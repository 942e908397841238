/*
 * Sends the saving of process summary data out per material, skipping materials whose cached
 * balance split count is missing or not above zero. Each message also carries detailId as the PO
 * head id and replaceOptId as the replacement OBP head id.
 */
package kd.mmc.mps.mservice.planengine.resolver.save;

import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.cache.MPSCacheManager;
import kd.mmc.mps.mservice.planengine.consts.MPSRuntimeConsts;
import kd.mmc.mps.mservice.planengine.enums.MultiThreadCacheKey;
import kd.mpscmm.msplan.business.framework.task.TaskMessage;
import kd.mpscmm.msplan.mservice.service.mrp.runner.IExecuteLogRecorder;

/**
 * 汇总工序数据.<br>
 */
public class MPSSaveProcessDataEventDispatch extends AbstractMPSSaveEventDispatch {

    private final Long detailId;

    /**
     * modelId comes last here, unlike in the base constructor; detailId is stored only to be
     * copied into each message.
     */
    public MPSSaveProcessDataEventDispatch(IMPSEnvProvider ctx, Long detailId, IExecuteLogRecorder lr, int stepIdx, String modelId) {
        super(ctx, modelId, lr, stepIdx);
        this.detailId = detailId;
    }

    // 环境替换方案中OBP主表ID.
    private Long replaceOptId = 0L;

    public Long getReplaceOptId() {
        return replaceOptId;
    }

    public void setReplaceOptId(Long replaceOptId) {
        this.replaceOptId = replaceOptId;
    }

    @Override
    protected boolean isNotDispatchEvent(String material) {
        // A missing cached value counts as 0, so the material is skipped; a positive count such as
        // "2" lets it be sent.
        Object obj = MPSCacheManager.getInst().getData(ctx, MPSRuntimeConsts.getBalanceSplitKey(ctx.getMPSContextId(), material));
        int size = 0;
        if (obj != null) {
            size = Integer.parseInt(String.valueOf(obj));
        }
        return size <= 0;
    }

    @Override
    protected void saveEventSetPublicParams(TaskMessage evt) {
        // The base metadata and shared response are set first, and the two head ids are then added
        // to each message.
        super.saveEventSetPublicParams(evt);
        evt.setMetadata(MultiThreadCacheKey.KEY_PO_HEAD_ID.name(), this.detailId);
        evt.setMetadata(MultiThreadCacheKey.KEY_REPLACE_OBP_HEAD_ID.name(), this.replaceOptId);
    }
}
