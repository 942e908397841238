/*
 * Computes net demand level by level. The materials of each low-level-code set are published as
 * messages to a distributed task handled by MPSDataBalanceResolver, and each level waits for its
 * task to finish before the next one starts. Required materials not found in any level are
 * calculated afterwards as one extra level. Members of a replace group are sent as a single event
 * per group, after the level's plain materials. Each level gets its own sub-step log with event
 * count, resolver-reported quantities and duration, and its event count is added to dataAmount.
 */
package kd.mmc.mps.mservice.planengine.step;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mps.common.enums.EnvCfgItem;
import kd.mmc.mps.mservice.planengine.cache.MPSCacheManager;
import kd.mmc.mps.mservice.planengine.consts.Errors;
import kd.mmc.mps.mservice.planengine.consts.MPSRuntimeConsts;
import kd.mmc.mps.mservice.planengine.enums.MultiThreadCacheKey;
import kd.mmc.mps.mservice.planengine.enums.status.MPSExecuteStatus;
import kd.mmc.mps.mservice.planengine.exception.MPSBizException;
import kd.mmc.mps.mservice.planengine.integrate.entity.RunLogModel;
import kd.mmc.mps.mservice.planengine.resolver.netdemand.MPSDataBalanceResolver;
import kd.mmc.mps.mservice.planengine.resolver.response.MPSDefaultResponse;
import kd.mmc.mps.mservice.planengine.utils.MPSTaskUtil;
import kd.mmc.mps.mservice.planengine.utils.MPSUtil;
import kd.mpscmm.msplan.business.framework.response.TaskMessageResponse;
import kd.mpscmm.msplan.business.framework.result.DataAmountResult;
import kd.mpscmm.msplan.business.framework.task.DistributeTask;
import kd.mpscmm.msplan.business.framework.task.TaskMessage;
import kd.mpscmm.msplan.mservice.service.mrp.runner.IExecuteLogRecorder;

/**
 * @Description 计算需求
 */
public class MPSCalcNetDemandData extends AbstractMPSStep {

    /**
     * Responses shared by events, keyed by thread id and level, so all events of one level
     * published from one thread report to the same MPSDefaultResponse.
     */
    private Map<String, MPSDefaultResponse> responses = new HashMap<>(4);

    @SuppressWarnings("unchecked")
    @Override
    protected void innerExecute() {
        List<Set<String>> llc2m = ctx.bomDatas().getLLC();
        Set<String> requireMaterials = ctx.bomDatas().getRequireMaterials();
        // Starts as a copy of all required materials; each level removes its members, leaving only
        // those with no valid low-level code.
        Set<String> requireLlc2m = new HashSet<>(requireMaterials);
        // Level counter: after the loop it equals the number of levels and becomes the leftover
        // batch's level, e.g. levels 0, 1, 2 leave the leftovers as level 3.
        int i = 0;
        Set<String> calculatedMaterials = new HashSet<>(16);
        RunLogModel runLogModel = ctx.getService(RunLogModel.class);
        // In single-calculation mode the level loop is skipped, so every required material goes
        // through the leftover batch below.
        if (!runLogModel.isSingleCalc()) {
            for (Set<String> materialIds : llc2m) {
                recordCalculatedMaterials(calculatedMaterials,materialIds);
                // calc blocks until the level's task finishes, so levels complete one after
                // another in list order.
                this.calc(i++, materialIds);
                // A null level is logged by calc as empty and removes nothing here.
                if (materialIds != null) {
                    requireLlc2m.removeAll(materialIds);
                }
            }
        }

        // 处理 无效低阶码物料
        if (!requireLlc2m.isEmpty()) {
            recordCalculatedMaterials(calculatedMaterials,requireLlc2m);
            this.calc(i, requireLlc2m);
        }
    }

    private void recordCalculatedMaterials(Set<String> calculatedMaterials, Set<String> materialIds) {
        // Only when detailed logging is configured as "1"; the cached JSON holds the cumulative
        // set of materials handed to calc so far and is rewritten before each level.
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            if (materialIds != null) {
                calculatedMaterials.addAll(materialIds);
            }
            MPSCacheManager.getInst().putData(ctx,
                MPSRuntimeConsts.getCalculatedMaterialKey(ctx.getMPSContextId()), JSON.toJSONString(calculatedMaterials));
        }
    }

    protected void calc(int llc, Set<String> ids) {
        lr.createSubStepLog(llc,
            String.format(ResManager.loadKDString("计算第%s层的物料", "MPSCalcNetDemandData_0", "mmc-mps-mservice", new Object[0]), llc),
            stepIdx);
        int subCount = 0;
        long start = System.currentTimeMillis();
        // When enabled and batch is positive, publishing pauses for results after every batch-th
        // event, e.g. with batch 500 after events 500, 1000 and so on.
        boolean enableBatchDistributeEvent = MPSUtil.convert(ctx.getCfgValue(EnvCfgItem.NET_DEMAND_CALC_ENABLE_BATCH_DISTRIBUTE_EVENT), Boolean.FALSE);
        Integer batch = (Integer)ctx.getCfgValue(EnvCfgItem.NET_DEMAND_CALC_EVENT_BATCH);
        // Created before the try so the finally block can always unregister and end it.
        DistributeTask task = createTask();
        try {

            task.startTask();

            // Registered with the context only while this level runs; finally removes it even on
            // failure.
            ctx.addRunTaskId(task.getTaskId());
            if (ids != null) {
                Map<String, Set<String>> replaceGroups = new LinkedHashMap<>(16);
                for (String materialID : ids) {
                    Set<String> group = null;
                    // A member whose group was already sent is skipped; the first member seen tags
                    // its group as sent and becomes its key. If no group comes back, the material
                    // is sent on its own.
                    if (ctx.bomDatas().isInReplaceGroup(materialID)) {
                        if (ctx.bomDatas().isSendedByReplaceGroup(materialID)) {
                            continue;
                        }
                        group = ctx.bomDatas().getReplaceGroupAndTagSended(materialID);
                    }
                    if (group != null) {
                        replaceGroups.put(materialID, group);
                    } else {
                        ++subCount;
                        TaskMessage event = this.createEvent(task, llc);
                        event.setMetadata(MultiThreadCacheKey.KEY_MATERIAL_ID.name(), materialID);
                        task.publishTaskMessage(event);
                        if (enableBatchDistributeEvent && batch > 0 && subCount % batch == 0) {
                            // 超过批量发送阈值，查询一次结果
                            task.waitTaskFinish(false);
                        }
                    }
                }
                // Numbers the groups within this level, giving ids such as "2_0" and "2_1" for
                // level 2.
                int benchCount = 0;
                // Group events go out after all single-material events, in first-seen order kept
                // by the LinkedHashMap, and count toward the same batch threshold.
                for (Map.Entry<String, Set<String>> entry : replaceGroups.entrySet()) {
                    ++subCount;
                    TaskMessage event = this.createEvent(task, llc);
                    event.setMetadata(MultiThreadCacheKey.KEY_MATERIAL_ID.name(), entry.getKey());
                    event.setMetadata(MultiThreadCacheKey.KEY_MATERIAL_ID_BY_GROUP.name(), JSON.toJSONString(entry.getValue()));
                    event.setMetadata(MultiThreadCacheKey.IS_INDEPENDENT_REPLACE.name(), ctx.bomDatas().isDependReplaceGroup(entry.getKey()));
                    // 同一层的替代料组标记一下基准物料是不是一样
                    boolean isBenchMark = ctx.bomDatas().isBenchMarkMaterialReplaceGroup(entry.getValue());
                    event.setMetadata(MultiThreadCacheKey.IS_BENCH_MARK_MATERIAL_BY_GROUP.name(), isBenchMark);
                    String benchGroup = String.format("%s_%s", llc, benchCount++);
                    event.setMetadata(MultiThreadCacheKey.BENCH_MARK_GROUP_NO.name(), benchGroup);
                    task.publishTaskMessage(event);
                    if (enableBatchDistributeEvent && batch > 0 && subCount % batch == 0) {
                        // 超过批量发送阈值，查询一次结果
                        task.waitTaskFinish(false);
                    }
                }
            }
            if (ids == null) {
                lr.updateSubStepLog(llc,"entrydetailmsg", "llc: " + llc + ", empty materials.");
            }
            else {
                lr.updateSubStepLog(llc, "entrydetailmsg",
                    String.format(ResManager.loadKDString("剩余计算事件：%s", "MPSCalcNetDemandData_1", "mmc-mps-mservice", new Object[0]),
                        subCount));
            }
            // Saved before waiting, so the log shows the pending event count while the task runs.
            lr.updateSubStepLog(llc, "entryprocessdata", subCount);
            lr.saveStepLog(false);

            task.waitTaskFinish();
        } catch (Exception e) {
            // Ends the run and rethrows wrapped, which also stops all later levels.
            MPSRunEnd.runEndFinal(ctx);
            throw new MPSBizException(e, e.getStackTrace(), Errors.getMultiTaskError(), e.getMessage());
        } finally {
            ctx.removeRunTaskId(task.getTaskId());
            task.taskEnd();
        }

        // Reached only on success; this level's event count adds to the step total that doWork
        // logs.
        dataAmount += subCount;
        DataAmountResult dataAmountResult = task.getDataAmountResult();
        lr.updateSubStepLog(llc, "entrydetailmsg",
            String.format(ResManager.loadKDString("剩余计算事件：0, 【输入】需求数量： %1$s，供应数量：%2$s。【输出】明细数量：%3$s，相关需求数量：%4$s。",
                    "MPSCalcNetDemandData_2", "mmc-mps-mservice", new Object[0]), dataAmountResult.getDataAmount("REQUIRE_COUNT"),
                dataAmountResult.getDataAmount("SUPPLY_COUNT"), dataAmountResult.getDataAmount("DETAIL_COUNT"),
                dataAmountResult.getDataAmount("DEPENDENT_COUNT")));
        // Elapsed minutes, e.g. 90,000 ms gives 1.5.
        double time = (System.currentTimeMillis() - start) / 1000.0 / 60.0;
        lr.updateSubStepLog(llc, "entryoperatmin", time);
        lr.updateSubStepLog(llc, "entryresult", MPSExecuteStatus.FINISHED.getAlias());
    }


    protected DistributeTask createTask() {
        return MPSTaskUtil.createTask(ctx, "MPS_CALC_NET_DEMAND_" + ctx.getMPSContextId(), MPSDataBalanceResolver.class);
    }

    /**
     * Stamps each event with context id, level and run log entity, and attaches the response
     * shared by this thread and level.
     */
    private TaskMessage createEvent(DistributeTask distributeTask, int llc) {
        String taskId = distributeTask.getTaskId();
        TaskMessage evt = TaskMessage.createTaskMessage(taskId, null);
        evt.setMetadata(MultiThreadCacheKey.KEY_CTX_ID.name(), ctx.getMPSContextId());
        evt.setMetadata(MultiThreadCacheKey.KEY_LLC.name(), llc);
        evt.setMetadata(MultiThreadCacheKey.KEY_LOG_ENTITY.name(), ctx.getRunLogEntity());
        Long tId = Thread.currentThread().getId();
        String key = String.format("%s_%s", tId, llc);
        TaskMessageResponse response = responses.computeIfAbsent(key,
            k -> new MPSDefaultResponse(lr, IExecuteLogRecorder.LOCAL.get(), llc));
        evt.setTaskMessageResponse(response);
        return evt;
    }
}
