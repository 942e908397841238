/*
 * Sends the saving of computed data out as one task message per material to a distributed task
 * handled by MPSDataSaveResolver. dispatchEvent first walks the BOM table's low-level-code groups
 * in order, then the requirement materials not found in any group. It waits for the task to finish
 * and returns the saved-record total taken from the task's data amount result. Subclasses choose
 * which materials to skip and may add more message metadata. One MPSDefaultResponse is shared by
 * all messages, so every message reports progress into the same step log.
 */
package kd.mmc.mps.mservice.planengine.resolver.save;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.mmc.mps.common.enums.EnvCfgItem;
import kd.mmc.mps.mservice.planengine.IDispatchEvent;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.consts.Errors;
import kd.mmc.mps.mservice.planengine.enums.MultiThreadCacheKey;
import kd.mmc.mps.mservice.planengine.exception.MPSBizException;
import kd.mmc.mps.mservice.planengine.integrate.entity.ResDataModelCollection;
import kd.mmc.mps.mservice.planengine.integrate.entity.RunLogModel;
import kd.mmc.mps.mservice.planengine.model.table.res.BOMStructDataTable;
import kd.mmc.mps.mservice.planengine.resolver.response.MPSDefaultResponse;
import kd.mmc.mps.mservice.planengine.step.MPSRunEnd;
import kd.mmc.mps.mservice.planengine.utils.MPSTaskUtil;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;
import kd.mpscmm.msplan.business.framework.exception.MessageQueueException;
import kd.mpscmm.msplan.business.framework.result.DataAmountResult;
import kd.mpscmm.msplan.business.framework.task.DistributeTask;
import kd.mpscmm.msplan.business.framework.task.TaskMessage;
import kd.mpscmm.msplan.mservice.service.mrp.runner.IExecuteLogRecorder;
import kd.mpscmm.msplan.mservice.service.mrp.runner.StepLogRecorder;

/**
 * 数据保存事件分发接口.
 */
public abstract class AbstractMPSSaveEventDispatch implements IDispatchEvent {

    protected IMPSEnvProvider ctx;
    protected String modelId;

    protected final IExecuteLogRecorder lr;

    protected final int stepIdx;

    protected final MPSDefaultResponse response;

    public AbstractMPSSaveEventDispatch(IMPSEnvProvider ctx, String modelId, IExecuteLogRecorder lr, int stepIdx) {
        this.ctx = ctx;
        this.modelId = modelId;
        this.lr = lr;
        this.stepIdx = stepIdx;
        // Captures the log wrapper bound to the constructing thread, so callbacks on worker
        // threads still write into this step's log.
        this.response = new MPSDefaultResponse(lr, IExecuteLogRecorder.LOCAL.get(), stepIdx);
        // Batched waiting is off unless configured; the batch size falls back to 2000.
        this.enableBatchDistributeEvent = MPSUtil.convert(ctx.getCfgValue(EnvCfgItem.NET_DEMAND_CALC_ENABLE_BATCH_DISTRIBUTE_EVENT), Boolean.FALSE);
        this.batch = MPSUtil.convert(ctx.getCfgValue(EnvCfgItem.NET_DEMAND_CALC_EVENT_BATCH), 2000);
    }

    private final boolean enableBatchDistributeEvent;
    private final Integer batch;
    /**
     * Counts published messages across all groups of one dispatchEvent call and is reset at its
     * start, so batch boundaries continue from group to group.
     */
    private int msgCount = 0;

    @Override
    public int dispatchEvent() {
        msgCount = 0;
        // 创建多任务.
        ResDataModelCollection resDataModel = ctx.getService(ResDataModelCollection.class);
        BOMStructDataTable table = resDataModel.getBom().getTable();

        // 低阶码顺序的物料集合List.
        List<Set<String>> llc2m = table.getLLC();
        // 需求物料ID的Set
        Set<String> requireLlc2m = new HashSet<>(table.getRequireMaterials());
        // The task name includes the MPS context id.
        DistributeTask distributeTask = MPSTaskUtil.createTask(ctx, "MPS_SAVE_EVENT_" + ctx.getMPSContextId(), MPSDataSaveResolver.class);
        int count = 0;
        try {
            distributeTask.startTask();
            ctx.addRunTaskId(distributeTask.getTaskId());
            // Each group is published in low-level-code order, and its ids are then removed from
            // the requirement set, so the final pass sends only requirement materials that belong
            // to no group.
            for (Set<String> ids : llc2m) {
                batchPublishTaskMessages(ids, distributeTask);
                requireLlc2m.removeAll(ids);
            }
            batchPublishTaskMessages(requireLlc2m, distributeTask);
            // Blocks until every published message has been handled, so the count read next covers
            // all of them.
            distributeTask.waitTaskFinish();
            DataAmountResult dataAmountResult = distributeTask.getDataAmountResult();
            count = dataAmountResult.getDataAmount(MultiThreadCacheKey.KEY_REPLY_SAVE_COUNT.name());
        } catch (Exception e) {
            MPSRunEnd.runEndFinal(ctx);
            throw new MPSBizException(e, e.getStackTrace(), Errors.getMultiTaskError(), e.getMessage());
        } finally {
            ctx.removeRunTaskId(distributeTask.getTaskId());
            distributeTask.taskEnd();
        }
        return count;
    }

    private void batchPublishTaskMessages(Set<String> ids, DistributeTask distributeTask) throws MessageQueueException {
        String taskId = distributeTask.getTaskId();

        for (String id : ids) {
            // 忽略无法派发事件的物料(如缓存信息丢失的物料,视为全部分单完成)
            if (isNotDispatchEvent(id)) {
                continue;
            }
            msgCount++;
            TaskMessage evt = TaskMessage.createTaskMessage(taskId, null);
            evt.setMetadata(MultiThreadCacheKey.KEY_MATERIAL_ID.name(), id);
            this.saveEventSetPublicParams(evt);
            distributeTask.publishTaskMessage(evt);
            if (enableBatchDistributeEvent) {
                // With a batch of 2000, publishing pauses after the 2000th, 4000th and later
                // messages to wait on the task; a batch of zero or less never pauses.
                if (batch > 0 && msgCount % batch == 0) {
                    distributeTask.waitTaskFinish(false);
                }
            }
        }
    }

    /**
     * Returning true leaves the material out of the dispatch completely.
     */
    protected abstract boolean isNotDispatchEvent(String material);

    /**
     * Sets model id, context id, run log entity and the shared response on every message; an
     * override should call this first, as the process-data dispatch does.
     */
    protected void saveEventSetPublicParams(TaskMessage evt) {
        RunLogModel runLogModel = ctx.getService(RunLogModel.class);
        evt.setMetadata(MultiThreadCacheKey.KEY_MODEL_ID.name(), this.modelId);
        evt.setMetadata(MultiThreadCacheKey.KEY_CTX_ID.name(), ctx.getMPSContextId());
        evt.setMetadata(MultiThreadCacheKey.KEY_LOG_ENTITY.name(), runLogModel.getRunLogEntity());
        evt.setTaskMessageResponse(this.response);
    }
}
