/*
 * Builds an unstarted distributed task for the mps app with a caller-chosen message handler class
 * and a concurrency limit read from configuration. Callers such as clearHisData must start it,
 * publish messages and end it themselves.
 */
package kd.mmc.mps.mservice.planengine.utils;

import kd.mmc.mps.common.enums.EnvCfgItem;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mpscmm.msplan.business.framework.handler.TaskMessageHandler;
import kd.mpscmm.msplan.business.framework.task.DistributeTask;

public class MPSTaskUtil {

    /**
     * Every task created here gets this same concurrency key.
     */
    public static final String MPS_CONCURRENT_HANDLE_KEY = "mps_concurrent_handle_key";

    public static DistributeTask createTask(IMPSEnvProvider ctx, String taskName, Class<? extends TaskMessageHandler> handleClazz){
        int taskMaxConcurrent = (int)ctx.getCfgValue(EnvCfgItem.MPS_CALC_EVENT_MAX_CONCURRENT);
        DistributeTask distributeTask = DistributeTask.create(taskName);
        distributeTask.setRegion("mmc");
        distributeTask.setAppId("mps");
        //注册事务处理类
        distributeTask.registerTaskMessageHandlerClass(handleClazz);
        //设置消息处理并发度
        distributeTask.getContext().setTaskConcurrentKey(MPS_CONCURRENT_HANDLE_KEY);
        distributeTask.getContext().setTaskMaxConcurrent(taskMaxConcurrent);
        return distributeTask;
    }
}
