/*
 * Finishes an MPS plan run by optionally starting a supply assessment and a rough-cut capacity
 * analysis through cross-app service calls, then releasing the run's cache, calculation context
 * and runtime environment. Both triggers read their switches and linked ids from the PlanModel
 * service held by ctx. When a service returns a log id, they write it back to the run log. Each
 * trigger and each cleanup step runs inside executeTryCatchRecordLog, so an exception is logged
 * and does not stop the steps after it. runEndFinal is public and static and needs only the ctx.
 */
package kd.mmc.mps.mservice.planengine.step;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.cache.MPSCacheManager;
import kd.mmc.mps.mservice.planengine.integrate.entity.PlanModel;
import kd.mmc.mps.mservice.planengine.manager.MPSCalcManager;
import kd.mpscmm.msplan.mservice.service.mrp.runner.IExecuteLogRecorder;

/**
 * 运行结束处理
 *
 */
public class MPSRunEnd extends AbstractMPSStep {

    private static final Log logger = LogFactory.getLog(MPSRunEnd.class);

    /**
     * Order matters here. Both triggers read the plan model and plan org from ctx, and runEndFinal
     * clears the cache, calculation context and runtime environment, so it must come last. A
     * failure in either trigger is caught inside it, so cleanup always gets its turn.
     */
    @Override
    protected void innerExecute() {
        // 触发供应评估（参数ID由补货方案的参数带入）
        triggerSupplyAssessmentIfNeeded(ctx, lr);
        // 触发粗产能分析（isrccp_analysis=true 时调用 rccp 项目的 runRccp 方法）
        triggerRccpAnalysisIfNeeded(ctx, lr);
        runEndFinal(ctx);
    }

    /**
     * 触发粗产能分析：当 isrccp_analysis=true 时，
     * 通过 DispatchServiceHelper 跨插件调用 rccp 项目的 roughCutCapacityPlanningService.runRccp 方法，
     * 参数中的 startEvalDate 和 cycleType 由系统默认生成。
     *
     * @param ctx MPS 引擎环境
     * @param lr  运行日志记录器
     */
    private static void triggerRccpAnalysisIfNeeded(IMPSEnvProvider ctx, IExecuteLogRecorder lr) {
        // A null ctx skips the analysis without any log entry.
        if (ctx == null) {
            return;
        }
        // 使用 Supplier 包装，在 executeTryCatchRecordLog 内部执行实际逻辑，保证 try-catch 捕获所有异常
        executeTryCatchRecordLog(() -> {
            // 1. 获取方案参数
            PlanModel planModel = ctx.getService(PlanModel.class);
            // Without a PlanModel service there are no plan parameters, so the analysis is skipped
            // silently.
            if (planModel == null) {
                return null;
            }
            // 2. 判断 isrccp_analysis 参数是否为 true
            boolean isRccpAnalysis = (boolean) planModel.getPlanDataByParam("isrccp_analysis", false);
            // The switch defaults to false, so a plan that lacks the parameter never triggers the
            // analysis.
            if (!isRccpAnalysis) {
                return null;
            }
            // 3. 获取 rccp_planid
            Long rccpPlanId = getAssocIdFromPlan(planModel, "rccp_planid");
            // Unlike the supply assessment, an id of 0 also counts as unset here. A non-numeric
            // parameter value throws inside getAssocIdFromPlan and is logged by the wrapper under
            // MPSRunEnd-rccpAnalysis.
            if (rccpPlanId == null || rccpPlanId == 0L) {
                logger.warn("MPSRunEnd: isrccp_analysis=true but rccp_planid is null or zero, skip rccp analysis");
                return null;
            }
            // 4. 查询 rccp_evaplan 表获取 planNumber
            QFilter qFilter = new QFilter("id", "=", rccpPlanId);
            // Only the number column is read, because runRccp is addressed by plan number and org
            // number rather than by ids.
            DynamicObject rccpPlan = QueryServiceHelper.queryOne("rccp_evaplan", "number", qFilter.toArray());
            if (rccpPlan == null) {
                logger.warn("MPSRunEnd: isrccp_analysis=true but rccp_evaplan not found for id={}, skip rccp analysis", rccpPlanId);
                return null;
            }
            String planNumber = rccpPlan.getString("number");
            // 5. 获取 orgId 和 orgNumber
            String orgIdStr = ctx.getPlanOrgId();
            if (orgIdStr == null || orgIdStr.isEmpty()) {
                logger.warn("MPSRunEnd: planOrgId is null or empty, skip rccp analysis");
                return null;
            }
            // A non-numeric org id throws here and ends the analysis through the wrapper's catch;
            // the cleanup still runs.
            Long orgId = Long.parseLong(orgIdStr);
            QFilter orgFilter = new QFilter("id", "=", orgId);
            DynamicObject orgObj = QueryServiceHelper.queryOne("bos_org", "number", orgFilter.toArray());
            if (orgObj == null) {
                logger.warn("MPSRunEnd: org not found for id={}, skip rccp analysis", orgId);
                return null;
            }
            String orgNumber = orgObj.getString("number");
            // 6. 构造 evaluationParamJson 参数（json 格式，startEvalDate/cycleType/productionCalendar 由系统默认生成）
            String evaluationParamJson = buildRccpEvaluationParamJson(planModel, orgId);
            // 7. 通过 DispatchServiceHelper 跨插件调用 rccp 项目的 runRccp 方法
            logger.info(String.format("MPSRunEnd: trigger rccp analysis, planNumber=%s, orgNumber=%s",
                    planNumber, orgNumber));
            // The call blocks until runRccp returns, and any exception it raises is caught and
            // logged by the wrapper.
            Object result = DispatchServiceHelper.invokeBizService(
                    "mmc", "rccp", "roughCutCapacityPlanningService", "runRccp",
                    new Object[]{planNumber, orgNumber, evaluationParamJson});
            // 8. 获取返回的 logId 并回写到运行日志（rccp_analysislogid 字段）
            if (result == null) {
                logger.warn("MPSRunEnd: rccp analysis returned null");
                return null;
            }
            // A non-null result that is not a Map is ignored without a log entry.
            if (result instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> resultMap = (Map<String, Object>) result;
                Object data = resultMap.get("data");
                if (data != null && lr != null) {
                    // The data entry is turned into a log id through its string form, so 12345 and
                    // "12345" both give 12345L. A non-numeric value throws and skips the
                    // write-back.
                    Long logId = Long.valueOf(data.toString());
                    logger.info(String.format("MPSRunEnd: rccp analysis returned logId=%s, writing back to run log", logId));
                    // The run log field is set and the step log is saved at once, before
                    // runEndFinal clears the environment.
                    lr.updateRunLog("rccp_analysislogid", logId);
                    // 保存日志
                    lr.saveStepLog(false);
                } else if (data == null) {
                    // When data is present but lr is null, nothing is written or logged. errorMsg
                    // is logged only when the data entry is missing.
                    Object errorMsg = resultMap.get("errorMsg");
                    logger.warn(String.format("MPSRunEnd: rccp analysis returned no logId, errorMsg=%s", errorMsg));
                }
            }
            return null;
        }, "MPSRunEnd-rccpAnalysis");
    }

    /**
     * 构造 evaluationParamJson 参数
     * 供粗产能分析服务入口（runRccp）使用的 json 格式参数，
     * 其中 startEvalDate、cycleType、productionCalendar 由系统默认生成，
     * 其他参数从补货方案参数中取。
     *
     * @param planModel 方案模型
     * @param orgId     组织主数据id
     * @return JSON 格式的参数字符串
     */
    private static String buildRccpEvaluationParamJson(PlanModel planModel, Long orgId) {
        // If no plan parameters are set, the JSON carries strategy A, priority 0 and all three
        // boolean switches true. Alongside those it sends the start date (now), cycle type A, an
        // empty calendar and the horizon from getPlanOutLook.
        Map<String, Object> param = new HashMap<>(16);
        // 组织主数据id
        param.put("orgId", orgId);
        // 评估开始日期（系统默认生成，取当前时间）
        param.put("startEvalDate", new Date());
        // 周期类型（系统默认生成，A:天）
        param.put("cycleType", "A");
        // 评估周期
        param.put("cycle", planModel.getPlanOutLook());
        // 需求分配策略（从补货方案参数取）
        String reqAssStrategy = (String) planModel.getPlanDataByParam("rccp_reqassstrategy", "A");
        param.put("demandAllocateStrategy", reqAssStrategy);
        // 需求优先级（从补货方案参数取）
        Long reqPriority = getAssocIdFromPlan(planModel, "rccp_reqpriority");
        // An unset priority is sent as 0 rather than left out, so the key is always present.
        param.put("demandPriorityStrategy", reqPriority != null ? reqPriority : 0L);
        // 工厂日历（系统默认生成，不从补货方案中取）
        param.put("productionCalendar", "");
        // 是否考虑可替代资源（从补货方案参数取）
        boolean considerAlter = (boolean) planModel.getPlanDataByParam("isrccp_alter", true);
        param.put("considerAlternativeResource", considerAlter);
        // 是否调整历史负荷开始日期（从补货方案参数取）
        boolean adjustDate = (boolean) planModel.getPlanDataByParam("isrccp_adjustdate", true);
        param.put("adjustHistoryLoadToStartDate", adjustDate);
        // 是否考虑需求提前期（从补货方案参数取）
        boolean reqOffsetDay = (boolean) planModel.getPlanDataByParam("isrccp_reqoffsetday", true);
        param.put("considerDemandOffsetDay", reqOffsetDay);
        return JSON.toJSONString(param);
    }


    /**
     * 触发供应评估
     * <p>当方案参数 issupply_assessment=true 且 supply_assplan 不为空时，调用 assStarter 启动供应评估</p>
     * <p>从方案参数获取评估方案id和业务方案id，同步调用 assStarter</p>
     * <p>调用返回后立即将 logId 回写到运行主表 supply_asslog 字段</p>
     *
     * @param ctx MPS 引擎环境
     * @param lr  运行日志记录器
     */
    private static void triggerSupplyAssessmentIfNeeded(IMPSEnvProvider ctx, IExecuteLogRecorder lr) {
        // A null ctx skips the assessment without any log entry.
        if (ctx == null) {
            return;
        }
        // 使用 Supplier 包装，在 executeTryCatchRecordLog 内部执行实际逻辑，保证 try-catch 捕获所有异常
        executeTryCatchRecordLog(() -> {
            // 1. 获取方案参数
            PlanModel planModel = ctx.getService(PlanModel.class);
            if (planModel == null) {
                return null;
            }
            // 2. 判断 issupply_assessment 参数是否为 true
            boolean isSupplyAssessment = (boolean) planModel.getPlanDataByParam("issupply_assessment", false);
            if (!isSupplyAssessment) {
                return null;
            }
            // 3. 获取 supply_assplan（评估方案id），为空则不调度
            Long planId = getAssocIdFromPlan(planModel, "supply_assplan");
            // Only null is rejected here; an id of 0 is passed on to assStarter.
            if (planId == null) {
                logger.warn("MPSRunEnd: issupply_assessment=true but supply_assplan is null, skip assStarter");
                return null;
            }
            // 4. 获取 supply_assbiz（业务方案id）
            Long bizPlanId = getAssocIdFromPlan(planModel, "supply_assbiz");
            if (bizPlanId == null) {
                logger.warn("MPSRunEnd: issupply_assessment=true but supply_assbiz is null, skip assStarter");
                return null;
            }
            // 5. 获取 orgId
            Long orgId = Long.parseLong(ctx.getPlanOrgId());
            // 6. 调用 assStarter（同步调用，执行完毕后再往下返回logId）
            logger.info(String.format("MPSRunEnd: trigger assStarter, orgId=%s, planId=%s, bizPlanId=%s",
                    orgId, planId, bizPlanId));
            // The arguments go in the order org id, assessment plan id, 0L, business plan id. The
            // result is cast straight to a Map, and any exception from the call or the cast is
            // logged by the wrapper under MPSRunEnd-assStarter.
            @SuppressWarnings("unchecked")
            Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                    "mmc", "mrp", "IAssRunnerService", "assStarter",
                    new Object[]{orgId, planId, 0L, bizPlanId});
            if (result == null) {
                return null;
            }
            // 7. 获取返回的 logId 并回写到运行日志（supply_asslog 字段）
            Object logId = result.get("logId");
            // With a logId but a null lr, nothing is written. Only a missing logId logs the
            // returned errorMsg.
            if (logId != null && lr != null) {
                logger.info(String.format("MPSRunEnd: assStarter returned logId=%s, writing back to run log", logId));
                lr.updateRunLog("supply_asslog", logId);
                // 保存日志
                lr.saveStepLog(false);
            } else if (logId == null) {
                Object errorMsg = result.get("errorMsg");
                logger.warn(String.format("MPSRunEnd: assStarter returned no logId, errorMsg=%s", errorMsg));
            }
            return null;
        }, "MPSRunEnd-assStarter");
    }

    /**
     * 从方案模型中获取关联表主键id
     *
     * @param planModel 方案模型
     * @param fieldKey  字段key
     * @return id，为空则返回null
     */
    private static Long getAssocIdFromPlan(PlanModel planModel, String fieldKey) {
        // The one-argument lookup has no default, so an absent parameter returns null here.
        Object value = planModel.getPlanDataByParam(fieldKey);
        if (value == null) {
            return null;
        }
        // Linked base data arrives either as a DynamicObject, whose id is taken, or as a raw value
        // whose string form is parsed: 1001 or "1001" both give 1001L. Non-numeric text throws
        // NumberFormatException to the caller's wrapper.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return Long.parseLong(String.valueOf(value));
    }

    /**
     * 步骤结束后执行的操作
     */
    public static void runEndFinal(IMPSEnvProvider ctx) {
        // Each cleanup runs in its own wrapper, so if clearing the cache fails, the failure is
        // logged and the other three still run. The order goes from the cache through the
        // calculation context and the runtime environment to tearDown.
        if (ctx != null) {
            // 清除临时缓存
            executeTryCatchRecordLog(() -> {
                MPSCacheManager.clearCache(ctx);
                return null;
            });
            // 清除计算上下文
            executeTryCatchRecordLog(() -> {
                MPSCalcManager.removeContext(ctx.getMPSContextId());
                return null;
            });
            // 清除运行上下文
            executeTryCatchRecordLog(() -> {
                ctx.clearRuntimeEnv();
                return null;
            });
            // 清除环境变量
            executeTryCatchRecordLog(() -> {
                ctx.tearDown();
                return null;
            });
        }
    }

    /**
     * 为创建器的执行添加异常捕获，而且有异常时，记录日志，并对返回的数据做处理
     *
     * @param creator 创建器供应者
     * @return true: 有异常，false: 无异常
     */
    public static boolean executeTryCatchRecordLog(Supplier<Void> creator) {
        // Falls back to the generic tag MPSRunner as the log message.
        return executeTryCatchRecordLog(creator, "MPSRunner");
    }

    /**
     * 为创建器的执行添加异常捕获，而且有异常时，记录日志，并对返回的数据做处理
     *
     * @param creator 创建器供应者
     * @param logMsg  日志消息
     * @return true: 有异常，false: 无异常
     */
    public static boolean executeTryCatchRecordLog(Supplier<Void> creator, String logMsg) {
        boolean isFail = false;
        try {
            // The Supplier's Void result is discarded; all that matters is whether the call threw.
            creator.get();
        } catch (Throwable t) {
            // Catching Throwable means Errors as well as exceptions are logged and absorbed here;
            // nothing is rethrown.
            isFail = true;
            logger.error(logMsg, t);
        }
        return isFail;
    }

}
