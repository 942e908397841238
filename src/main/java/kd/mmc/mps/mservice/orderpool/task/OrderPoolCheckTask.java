/*
 * Runs one order pool check as a scheduled task through a calculation framework reached by
 * DispatchServiceHelper. It loads the organization's default run plan and asks the framework for a
 * new run log id. It fills that log and stores a JSON map that turns on only the chosen check
 * step, marks the plan as running, then starts the calculation. It polls the log until it reports
 * a result or ten minutes pass, clears the plan's running mark, and sends the outcome through
 * custom feedback. The run plan object is changed and saved by several methods, and the log id is
 * the link between starting the run and polling it.
 */
package kd.mmc.mps.mservice.orderpool.task;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.common.util.OrderPoolUtils;

/**
 * 订单池 - 订单检查任务
 * 
 * 计算框架执行过程中弹"正在执行检查"，完成后根据检查结果推送提示。
 * 
 * 调度任务参数:
 *   - orgId: 运行方案所属创建组织id
 *   - checkType: 1=订单检查(OrderPoolOrderCheckStep)，其他=生产数据检查(OrderPoolDataCheckStep)
 *   - bizIds（非必填）: 指定检查的业务组织id，示例: [12155335540874240,310475920210220]
 */
public class OrderPoolCheckTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(OrderPoolCheckTask.class);
    /**
     * Resource project name passed to every loadKDString call in this task.
     */
    private static final String APPPARAM = "mmc-mps-mservice";

    @Override
    public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
        feedbackProgress(0, ResManager.loadKDString("开始执行订单检查任务。","OrderPoolCheckTask_0", APPPARAM), null);

        // 提前声明runPlan，供catch块使用
        DynamicObject runPlan = null;

        try {
            // 1. 解析参数
            String checkType = (String) params.get("checkType"); // 1=订单检查, 其他=生产数据检查
            // If orgId is missing, String.valueOf gives "null", so parseLong throws; the catch
            // block reports it, and runPlan is still null, so no plan is reset.
            long orgId = Long.parseLong(String.valueOf(params.get("orgId")));
            String bizIdsStr = (String) params.get("bizIds");
            
            // An id that is not a number throws NumberFormatException here, and the same catch
            // block handles it.
            Set<Long> bizIdSet = parseBizIds(bizIdsStr);

            // 2. 加载运行方案
            feedbackProgress(10, ResManager.loadKDString("正在加载运行方案...", "OrderPoolCheckTask_3", APPPARAM), null);
            runPlan = loadRunPlan(orgId);
            
            // A null plan comes from an orgId of 0 or from no matching plan; nothing has been
            // saved yet, so the method returns without a reset.
            if (runPlan == null) {
                wrapFeedBack(false, "errorNotice",
                        ResManager.loadKDString("未找到符合条件的运行方案。", "OrderPoolCheckTask_2", APPPARAM), null);
                return;
            }

            // 3. 启动计算框架
            feedbackProgress(20, ResManager.loadKDString("正在启动计算框架...", "OrderPoolCheckTask_7", APPPARAM), null);
            
            String targetStepClass;
            String title;
            // Any value other than "1", null included, selects the production data check.
            if ("1".equals(checkType)) {
                // 订单检查
                targetStepClass = "kd.mmc.mps.calcnode.orderpool.OrderPoolOrderCheckStep";
                title = ResManager.loadKDString("订单检查", "OrderPoolCheckTask_8", APPPARAM);
            } else {
                // 生产数据检查
                targetStepClass = "kd.mmc.mps.calcnode.orderpool.OrderPoolDataCheckStep";
                title = ResManager.loadKDString("生产数据检查", "OrderPoolCheckTask_9", APPPARAM);
            }
            
            // From here on the plan is saved with runstatus "1", which is why every later path,
            // including the catch block, clears it again.
            Long logId = startCalcFramework(runPlan, targetStepClass, title, bizIdSet);

            feedbackProgress(50, ResManager.loadKDString("计算框架已启动，正在执行检查...", "OrderPoolCheckTask_10", APPPARAM), null);

            // 4. 轮询等待执行完成（超时视为失败）
            boolean success = waitForCalcComplete(logId);
            
            // 5. 恢复运行方案状态（置空）
            resetRunPlanStatus(runPlan);

            if (success) {
                feedbackProgress(98, ResManager.loadKDString("订单检查执行完毕。", "OrderPoolCheckTask_5", APPPARAM), null);
                wrapFeedBack(true, "successNotice",
                        ResManager.loadKDString("订单检查执行完毕。", "OrderPoolCheckTask_5", APPPARAM), 3000);
            } else {
                wrapFeedBack(false, "errorNotice",
                        ResManager.loadKDString("订单检查执行失败。", "OrderPoolCheckTask_11", APPPARAM), null);
            }
        } catch (Exception e) {
            log.error("OrderPoolCheckTask execute error", e);
            
            // 异常时也恢复运行方案状态
            if (runPlan != null) {
                // runPlan is set as soon as it loads, so this reset runs whether the failure came
                // before or after the plan was marked as running.
                resetRunPlanStatus(runPlan);
            }
            
            wrapFeedBack(false, "errorNotice",
                    String.format(ResManager.loadKDString("订单检查执行失败：%1$s", "OrderPoolCheckTask_6", APPPARAM), e.getMessage()),
                    null);
        }
    }

    /**
     * 启动计算框架
     */
    private Long startCalcFramework(DynamicObject runPlan, String targetStepClass, String title, Set<Long> bizIdSet) {
        // The steps run in a fixed order. initRuntime returns the id of a new mps_orderpool_runlog
        // record, the log is filled and its step flags are saved, and the plan is marked and
        // saved. Only then is startCalc called, so the calculation finds everything already
        // stored.
        DynamicObject org = runPlan.getDynamicObject("createorg");

        // 1. 初始化运行时上下文
        Long logId = (Long) DispatchServiceHelper.invokeBizService(
                "mpscmm", "msplan", "IMRPCalcRuntimeService",
                "initRuntime",
                new Object[]{"mps_orderpool_runlog"});

        // 2. 写入运行日志
        DynamicObject caculateLog = writeCalcLog(logId, runPlan);
        
        // 3. 保存needrunsteps_tag
        saveNeedRunSteps(runPlan, caculateLog, targetStepClass, bizIdSet);
        
        // 4. 设置运行方案状态
        runPlan.set("runstatus", "1");
        // Links the plan to the log of this run; the same id is returned for polling.
        runPlan.set("runlog", logId);
        SaveServiceHelper.update(new DynamicObject[]{runPlan});

        // 5. 启动计算
        DispatchServiceHelper.invokeBizService(
                "mpscmm", "msplan", "IMRPCalcRuntimeService",
                "startCalc",
                new Object[]{caculateLog.getLong("id"), null,
                        org.getLong("id"), org.getString("name"),
                        "mps_orderpoolrunplan",
                        title, "mps_orderpool_runlog"});

        return logId;
    }
    
    /**
     * 写入运行日志
     */
    private DynamicObject writeCalcLog(Long ctxId, DynamicObject runPlan) {
        DynamicObject caculateLog = BusinessDataServiceHelper.loadSingle(
                ctxId, "mps_orderpool_runlog");

        DynamicObject org = runPlan.getDynamicObject("createorg");
        caculateLog.set("createorg", org);
        caculateLog.set("useorg", org);
        caculateLog.set("status", "C");
        caculateLog.set("enable", "1");
        caculateLog.set("plantype", ResManager.loadKDString("订单履约", "OrderPoolCheckTask_13", APPPARAM));
        // plangram and plangramentity together point the log back to this run plan record.
        caculateLog.set("plangram", runPlan.getLong("id"));
        caculateLog.set("programname", runPlan.getString("name"));
        caculateLog.set("programnumber", runPlan.getString("number"));
        caculateLog.set("plangramentity", "mps_orderpoolrunplan");
        caculateLog.set("plandate", new Date());
        caculateLog.set("creator", RequestContext.get().getCurrUserId());
        caculateLog.set("startdate", new Date());
        caculateLog.set("operatmode", ResManager.loadKDString("订单检查任务", "OrderPoolCheckTask_14", APPPARAM));
        caculateLog.set("operatmodekey", "ordercheck_task");
        caculateLog.set("runtype", "ORDERPOOL");

        // A number is assigned only while the log has none. It comes from the code rule for the
        // current request's organization, and falls back to the record id as text when the rule
        // yields nothing.
        if (caculateLog.getString("number") == null || "".equals(caculateLog.getString("number"))) {
            String number = CodeRuleServiceHelper.getNumber(
                    "mps_orderpool_runlog", caculateLog,
                    String.valueOf(RequestContext.get().getOrgId()));
            if (StringUtils.isNotEmpty(number)) {
                caculateLog.set("number", number);
            } else {
                caculateLog.set("number", caculateLog.getString("id"));
            }
        }
        SaveServiceHelper.update(caculateLog);
        return caculateLog;
    }
    
    /**
     * 保存needrunsteps_tag，只标记目标检查 step
     * 
     * @param targetStepClass 目标检查节点类名
     * @param bizIdSet 调度任务传入的bizIds（已在任务入口解析），非空时落盘到caculateLog的_bizIds
     */
    private void saveNeedRunSteps(DynamicObject runPlan, DynamicObject caculateLog, String targetStepClass, Set<Long> bizIdSet) {
        // Any error here is logged and thrown on, so the calculation does not start without
        // needrunsteps_tag.
        try {
            // 构建step标记map
            Map<String, Boolean> needRunStepsMap = OrderPoolUtils.buildNeedRunStepsMap(runPlan);
            
            // 仅标记目标检查step
            if (!needRunStepsMap.isEmpty()) {
                // The map is copied into a LinkedHashMap of Object values, which keeps the step
                // order and can also hold the _bizIds set.
                Map<String, Object> extendedMap = new LinkedHashMap<>(needRunStepsMap);
                
                // 先把所有step设为false
                for (Map.Entry<String, Object> entry : extendedMap.entrySet()) {
                    // Example: {StepA:true, OrderPoolOrderCheckStep:true} with checkType "1"
                    // becomes {StepA:false, OrderPoolOrderCheckStep:true}. If the target class is
                    // not a key, every step stays false.
                    entry.setValue(Boolean.FALSE);
                }
                
                // 设置目标检查step
                if (extendedMap.containsKey(targetStepClass)) {
                    extendedMap.put(targetStepClass, Boolean.TRUE);
                }
                
                // 将bizIds落盘到_bizIds
                if (!bizIdSet.isEmpty()) {
                    // The key is left out when no bizIds were given, and a set is written as a
                    // JSON array such as [12155335540874240,310475920210220].
                    extendedMap.put("_bizIds", bizIdSet);
                }
                
                // When buildNeedRunStepsMap returns an empty map, no tag is written at all.
                String json = JSON.toJSONString(extendedMap);
                caculateLog.set("needrunsteps_tag", json);
                SaveServiceHelper.update(caculateLog);
            }
        } catch (Exception e) {
            log.error("保存needrunsteps_tag失败", e);
            throw new RuntimeException(e.getMessage(), e);
        }
    }
    
    /**
     * 轮询等执行完成
     * 
     * 轮询间隔3秒，最大等待10分钟，超时返回false
     */
    private boolean waitForCalcComplete(Long logId) {
        final long POLL_INTERVAL_MS = 3000;
        final long MAX_WAIT_MS = 10 * 60 * 1000;
        
        // The code sleeps before the first check, so a result is seen no sooner than 3 seconds in.
        // The deadline is tested before each sleep, so the last check can land up to one interval
        // past 10 minutes.
        long startTime = System.currentTimeMillis();
        
        while (System.currentTimeMillis() - startTime < MAX_WAIT_MS) {
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the run counts as failed. The caller still
                // resets the plan.
                Thread.currentThread().interrupt();
                return false;
            }
            
            // 更新进度条（50%-90%区间）
            long progress = Math.min(90, 50 + (System.currentTimeMillis() - startTime) / 10000);
            // The progress is 50 plus the elapsed seconds divided by 10, capped at 90. After 30 s
            // it shows 53, and from 400 s on it stays at 90 (600 s would give 110).
            feedbackProgress((int) progress, ResManager.loadKDString("正在执行检查，请稍候...", "OrderPoolCheckTask_12", APPPARAM), null);
            
            DynamicObject runlog = BusinessDataServiceHelper.loadSingle(
                    logId, "mps_orderpool_runlog");
            // A missing log, or any status other than "A" or "B", keeps the loop polling until the
            // deadline.
            if (runlog != null) {
                String calcStatus = runlog.getString("calculatestatus");
                if ("A".equals(calcStatus)) {
                    // 执行成功
                    return true;
                } else if ("B".equals(calcStatus)) {
                    // 执行失败
                    return false;
                }
            }
        }
        
        // 超时视为失败
        return false;
    }
    
    /**
     * 恢复运行方案状态：将runstatus置空
     */
    private void resetRunPlanStatus(DynamicObject runPlan) {
        // Errors are only logged, so the caller still goes on to send its feedback.
        try {
            runPlan.set("runstatus", null);
            SaveServiceHelper.update(new DynamicObject[]{runPlan});
        } catch (Exception e) {
            log.error("重置运行方案状态失败", e);
        }
    }

    /**
     * 加载组织下已审核、启用的默认运行方案
     */
    private DynamicObject loadRunPlan(long orgId) {
        // An orgId of 0 counts as no organization.
        if (orgId == 0) {
            return null;
        }
        
        // All four filters must match at once. The field list must include every field read later
        // (id, name, number, createorg, runstatus, runlog) and the fields buildNeedRunStepsMap may
        // read.
        QFilter orgFilter = new QFilter("createorg.id", "=", orgId);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter defaultFilter = new QFilter("isdefaultscheme", "=", "1");

        return BusinessDataServiceHelper.loadSingle(
                "mps_orderpoolrunplan",
                "id,number,name,createorg,runstatus,runlog,cellsdata_tag,ordercheckscheme,productcheckscheme",
                new QFilter[]{orgFilter, statusFilter, enableFilter, defaultFilter});
    }
    
    /**
     * 解析bizIds字符串
     * 
     * @param bizIdsStr 格式: [12155335540874240,310475920210220] 或 12155335540874240,310475920210220
     * @return 业务组织id集合
     */
    private Set<Long> parseBizIds(String bizIdsStr) {
        // LinkedHashSet keeps the order of the input and drops duplicate ids.
        Set<Long> result = new LinkedHashSet<>();
        if (bizIdsStr == null || bizIdsStr.isEmpty()) {
            return result;
        }
        
        // 去掉方括号和空格
        String cleaned = bizIdsStr.replaceAll("[\\[\\]\\s]", "");
        for (String s : cleaned.split(",")) {
            // Empty pieces, from a trailing or doubled comma, are skipped. Any other piece that is
            // not a number throws.
            if (!s.isEmpty()) {
                result.add(Long.parseLong(s));
            }
        }
        return result;
    }

    /**
     * 反馈包装
     */
    private void wrapFeedBack(boolean success, String msgType, String msg, Integer showTime) {
        // The payload always holds success, msgType and msg. showTime is added only when given,
        // and only the success path passes one (3000).
        HashMap<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("msgType", msgType);
        result.put("msg", msg);
        if (showTime != null) {
            result.put("showTime", showTime);
        }
        feedbackCustomdata(result);
    }
}
