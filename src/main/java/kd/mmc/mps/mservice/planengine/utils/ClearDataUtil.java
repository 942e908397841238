/*
 * Builds the query filters that pick plan orders left by an earlier run, then deletes the matching
 * records in batches. Deletion works by publishing their ids as messages to a distributed task
 * whose handler class the caller supplies. A caller first gets the filter list and may adapt it
 * for collaborative orders. It then queries a DataSet of ids with that list and passes it to
 * clearHisData. Plan order clearing ("po-clear") sizes batches by entry count so no message
 * carries too many entry rows; other models count headers only. Every published id set is emptied
 * after sending, and the batching loops rely on that to reuse their sets.
 */
package kd.mmc.mps.mservice.planengine.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.common.enums.EnvCfgItem;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.consts.Errors;
import kd.mmc.mps.mservice.planengine.enums.MultiThreadCacheKey;
import kd.mmc.mps.mservice.planengine.enums.status.PlanOrderStatus;
import kd.mmc.mps.mservice.planengine.exception.MPSBizException;
import kd.mmc.mps.mservice.planengine.integrate.entity.PlanModel;
import kd.mmc.mps.mservice.planengine.integrate.entity.RunLogModel;
import kd.mmc.mps.mservice.planengine.step.MPSRunEnd;
import kd.mpscmm.msplan.business.framework.exception.MessageQueueException;
import kd.mpscmm.msplan.business.framework.handler.TaskMessageHandler;
import kd.mpscmm.msplan.business.framework.task.DistributeTask;
import kd.mpscmm.msplan.business.framework.task.TaskMessage;

/**
 * 物料需求计划运算-清理历史数据工具类
 */
public class ClearDataUtil {
    /**
     * mrp运算前清理-QFilter
     *
     * @param ctx
     * @return
     */
    public static List<QFilter> getMRPClearHistoryDataFilter(IMPSEnvProvider ctx) {
        List<QFilter> qFilters = new ArrayList<>(6);
        //计划来源为B:计算自动生成
        QFilter dataSourceFilter = new QFilter("datasource", "=", "B");
        // 运行服务
        PlanModel planModel = ctx.getService(PlanModel.class);
        RunLogModel runLogModel = ctx.getService(RunLogModel.class);

        // 无标签或仅有无标签位时，按公共位0过滤；否则按全部计划标签过滤
        QFilter plantagsfilter = null;
        List<Long> list = planModel.getAllPlanTags();
        if (list.isEmpty() || (list.size() == 1 && list.contains(2233563073183013888L))) {
            plantagsfilter = new QFilter("materialplanid.plantags", "=", 0L);
        } else {
            plantagsfilter = new QFilter("materialplanid.plantags", "in", list);
        }
        QFilter filterPlan = new QFilter("planprogram", "=", planModel.getPlanId());
        //根据选择物料计算时，历史计划订单需要按照物料过滤
        Set<Long> materialIds = runLogModel.getCalcScopeMaterialIds();
        // A null or empty scope adds no material filter, so old orders of every material in the
        // plan qualify.
        if (materialIds != null && !materialIds.isEmpty()) {
            QFilter materialIdFilter = new QFilter("material", "in", materialIds);
            qFilters.add(materialIdFilter);
        }
        qFilters.add(dataSourceFilter);
        qFilters.add(filterPlan);
        qFilters.add(plantagsfilter);
        //添加单据状态过滤：暂存和提交的计划订单
        List<String> billStatus = new ArrayList<>(2);
        billStatus.add(PlanOrderStatus.SAVED.getValue());
        billStatus.add(PlanOrderStatus.SUBMITED.getValue());
        // billStatus is a mutable ArrayList, which matters because
        // addCollaborativeorderBillStatusFilter appends to the List it reads back from this
        // filter.
        QFilter status = new QFilter("billstatus", "in", billStatus);
        qFilters.add(status);
        return qFilters;
    }

    /**
     * 添加计划订单的单据状态过滤到物料协同
     * @param qFilterList
     */
    public static void addCollaborativeorderBillStatusFilter(List<QFilter> qFilterList) {
        // Edits the filters in place: the material filter is renamed and "F" is appended to the
        // billstatus value list. A second call appends another "F". If there is no billstatus
        // filter or its value is not a List, only the rename happens.
        QFilter qFilter = null;
        for (QFilter q : qFilterList) {
            if ("billstatus".equals(q.getProperty())) {
                qFilter = q;
            } else if ("material".equals(q.getProperty())) {
                //物料协同使用字段是materiel
                q.__setProperty("materiel");
            }
        }
        if (qFilter != null && qFilter.getValue() instanceof List) {
            List<String> billStatus = (List<String>) qFilter.getValue();
            //添加物料协同单的状态过滤条件
            billStatus.add("F");
        }
    }

    /**
     * 循环查询，完成清理历史数据操作
     * @param dataset
     * @param ctx
     * @param outputType
     * @param modelId
     * @param handlerClass
     * @return
     */
    public static int[] clearHisData(DataSet dataset, IMPSEnvProvider ctx, String outputType, String modelId, Class<? extends TaskMessageHandler> handlerClass) {
        // clearCount counts every id read from the dataset; clearEntryCount counts entry rows and
        // stays 0 unless modelId is "po-clear".
        int clearCount = 0;
        int clearEntryCount = 0;
        // The configured batch size both sizes the id set and is the threshold at which a batch is
        // published.
        int clearBatch = (int) ctx.getCfgValue(EnvCfgItem.PLAN_ORDER_CLEAR_BATCH);
        DistributeTask task = MPSTaskUtil.createTask(ctx, "MPS_PLANORDER-CLEANER_" + ctx.getMPSContextId(), handlerClass);
        try {
            // The task is started and its id registered with the context before any message is
            // published; the finally block always unregisters and ends it, even on failure.
            task.startTask();
            ctx.addRunTaskId(task.getTaskId());
            Set<Long> ids = new HashSet<>(clearBatch);
            boolean isClearPlanOrder = "po-clear".equals(modelId);//是否为计划订单清理
            while (dataset.hasNext()) {
                Long id = dataset.next().getLong("id");
                ids.add(id);
                clearCount++;
                // Both publish paths leave ids empty, so the same set is reused for the next
                // batch. Example with a batch of 500: 1,200 ids give sends of 500 and 500, and the
                // last 200 go after the loop.
                if (ids.size() >= clearBatch) {
                    if (isClearPlanOrder){//如果是计划订单清理，走专用清理逻辑
                        clearEntryCount += publicPlanOrderClearEvent(ctx, task, outputType, ids, modelId, clearBatch);
                    } else {//正常清理逻辑
                        publicClearEvent(ctx, task, ids, modelId);
                    }
                }
            }
            if (ids.size() > 0) {
                if (isClearPlanOrder){
                    clearEntryCount += publicPlanOrderClearEvent(ctx, task, outputType, ids, modelId, clearBatch);
                } else {
                    publicClearEvent(ctx, task, ids, modelId);
                }
            }
            // Blocks until the task finishes, so the counts are returned only after that point.
            task.waitTaskFinish();
        } catch (Exception e) {
            // Any failure ends the run through runEndFinal before it is rethrown as
            // MPSBizException.
            MPSRunEnd.runEndFinal(ctx);
            throw new MPSBizException(e, e.getStackTrace(), Errors.getMultiTaskError(), e.getMessage());
        } finally {
            ctx.removeRunTaskId(task.getTaskId());
            task.taskEnd();
        }
        return new int[]{clearCount, clearEntryCount};
    }
    /**
     * 计划订单清理事件处理
     *
     * @param ctx
     * @param task
     * @param ids
     * @return 清理的明细数量
     */
    private static int publicPlanOrderClearEvent(IMPSEnvProvider ctx, DistributeTask task, String outputType, Set<Long> ids,String modelId,int clearBatch)
        throws MessageQueueException {
        Map<Long, Integer> po2EntrySize = new HashMap<>(ids.size());
        int clearEntryCount = 0;//统计明细数
        // Joins header id with entry id and drops rows whose entry id is not positive, so each
        // remaining row is one entry line of a header.
        try (DataSet dataSetEntry = QueryServiceHelper.queryDataSet("MPS-PLANORDER-CLEANER", outputType, "id, entryentity.id entryid",
            new QFilter[]{new QFilter("id", "in", ids)}, null).filter("entryid > 0L")) {
            for (Row row : dataSetEntry) {//逐个根据主表id分配明细条数
                Long id = row.getLong(0);
                // Removing the header from the caller's set leaves in ids only headers without
                // entries; these are sent at the end.
                ids.remove(id);
                int clearEntry = po2EntrySize.getOrDefault(id,0);
                clearEntry++;
                po2EntrySize.put(id,clearEntry);
                clearEntryCount++;
            }
        }
        int clearEntry = 0;//记录当前所需处理的明细条目数
        Set<Long> newIds = new HashSet<>(clearBatch);
        List<Map.Entry<Long, Integer>> list = new ArrayList<>(po2EntrySize.entrySet());
        // Sorting largest first sends oversized headers alone early and then packs the smaller
        // ones.
        list.sort((o1, o2) -> { // 降序
            return o2.getValue() - o1.getValue();
        });//排降序,大的放前面
        for (Map.Entry<Long,Integer> entry:list) {//拆分包数
            if (entry.getValue() >= clearBatch){//某个主档明细数超过分批数,单独处理
                Set<Long> singleton = new HashSet<>(1);//减少拷贝
                singleton.add(entry.getKey());
                publicClearEvent(ctx, task, singleton, modelId);
            }else{
                newIds.add(entry.getKey());
                clearEntry += entry.getValue();
                // A pack closes when its header count plus entry count reaches clearBatch. Example
                // with a batch of 100 and entry counts 150, 60, 30, 20: 150 is sent alone; then 60
                // gives 1+60=61, 30 gives 2+90=92 and 20 gives 3+110=113, so those three go
                // together. publicClearEvent empties newIds, and clearEntry is reset here.
                if (newIds.size() + clearEntry >= clearBatch){//超出分包限制
                    publicClearEvent(ctx, task, newIds, modelId);
                    clearEntry = 0;
                }
            }
        }
        if (newIds.size() > 0) {
            publicClearEvent(ctx, task, newIds, modelId);
        }
        // These headers carry no entries, so they go in one message whatever their number;
        // afterwards the caller's set is empty.
        if (ids.size() > 0) {//没有明细的主表id再处理一次
            publicClearEvent(ctx, task, ids, modelId);
        }
        // Counts the entries of every header in this batch, including those sent alone.
        return clearEntryCount;
    }

    /**
     * Each message carries the context id, the ids as a JSON array, the model id and the run log
     * entity for the registered handler. The set is cleared after publishing, so callers must not
     * expect their ids to remain in it.
     */
    private static void publicClearEvent(IMPSEnvProvider ctx, DistributeTask task, Set<Long> ids, String modelId) throws MessageQueueException {
        TaskMessage evt = TaskMessage.createTaskMessage(task.getTaskId(), null);
        evt.setMetadata(MultiThreadCacheKey.KEY_CTX_ID.name(), ctx.getMPSContextId());
        evt.setMetadata(MultiThreadCacheKey.KEY_MATERIAL_ROWS.name(), JSON.toJSONString(ids, SerializerFeature.DisableCircularReferenceDetect));
        evt.setMetadata(MultiThreadCacheKey.KEY_MODEL_ID.name(), modelId);
        evt.setMetadata(MultiThreadCacheKey.KEY_CTX_ID.name(), ctx.getMPSContextId());
        evt.setMetadata(MultiThreadCacheKey.KEY_LOG_ENTITY.name(), ctx.getRunLogEntity());
        task.publishTaskMessage(evt);
        ids.clear();
    }
}
