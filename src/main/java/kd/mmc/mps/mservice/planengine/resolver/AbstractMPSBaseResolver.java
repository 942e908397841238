/*
 * Base for task-message handlers of a plan calculation run. Each handle call binds the message,
 * resolves the shared run environment (ctx), delegates to the subclass's innerHandle, then tests
 * the environment status. The context is looked up in MPSCalcManager by the id in the message
 * metadata. If it is absent, it is rebuilt from the run-log record only while that run is RUNNING.
 * Any failure goes through MPSRunEnd.runEndFinal: a terminated run only logs, and any other error
 * propagates.
 */
package kd.mmc.mps.mservice.planengine.resolver;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.enums.MultiThreadCacheKey;
import kd.mmc.mps.mservice.planengine.integrate.MPSIntegrateFactory;
import kd.mmc.mps.mservice.planengine.manager.MPSCalcManager;
import kd.mmc.mps.mservice.planengine.step.MPSRunEnd;
import kd.mpscmm.msplan.business.framework.handler.TaskMessageHandler;
import kd.mpscmm.msplan.business.framework.result.DataAmountResult;
import kd.mpscmm.msplan.business.framework.task.TaskMessage;
import kd.mpscmm.msplan.mservice.service.mrp.ExecuteStatus;

public abstract class AbstractMPSBaseResolver implements TaskMessageHandler {
    protected static final Log logger = LogFactory.getLog(AbstractMPSBaseResolver.class);
    protected IMPSEnvProvider ctx;
    protected TaskMessage event;

    @Override public Object handle(TaskMessage taskMessage) throws Exception {
        beforeHandle(taskMessage);
        Object result = null;
        // If initialize left ctx null, for example because the run log was not RUNNING,
        // innerHandle is skipped and handle returns null.
        if (ctx != null) {
            try {
                result = innerHandle(taskMessage);
                if (ctx != null) {//检查环境状态
                    ctx.testEnvStatus();
                }
            } catch (final Throwable e) {
                //统一结束处理，已终止的运行只记录日志，否则继续抛出
                MPSRunEnd.runEndFinal(ctx);
                // After runEndFinal, a terminated or manually terminated run swallows the error,
                // and handle returns the still-null result.
                if (ctx.isTerminated() || ctx.isManuTerminated()) {
                    logger.error(String
                        .format("ctxid: %s, mpsrunner-calc-terminated, isManuTerminated: %s, isTerminated: %s",
                            ctx.getMPSContextId(), ctx.isManuTerminated(), ctx.isTerminated()), e);
                } else {
                    throw e;
                }
            }
        }
        return result;
    }

    protected abstract DataAmountResult innerHandle(TaskMessage taskMessage) throws Exception;

    protected void beforeHandle(final TaskMessage taskMessage) {
        event = taskMessage;
        initialize(taskMessage);
    }

    /**
     * Synchronized because ctx is per-instance state that concurrent handle calls on one handler
     * could otherwise both try to create.
     */
    private synchronized void initialize(final TaskMessage taskMessage) {
        if (ctx == null) {
            final String ctxid =
                String.valueOf(taskMessage.getMetadata(MultiThreadCacheKey.KEY_CTX_ID.name()));
            ctx = MPSCalcManager.getContext(ctxid);
            if (ctx == null) {
                //缓存中无环境，则尝试根据运行日志恢复
                final ORM orm = ORM.create();
                final String logEntityNumber = String.valueOf(taskMessage.getMetadata(MultiThreadCacheKey.KEY_LOG_ENTITY.name()));
                final DynamicObject runLog = orm.queryOne(logEntityNumber,
                    new QFilter[] {new QFilter("id", "=", Long.parseLong(ctxid))});
                final String status = runLog.getString("calculatestatus");
                if (ExecuteStatus.RUNNING.getValue().equals(status)) {
                    ctx = MPSIntegrateFactory.initEnv(runLog);
                    ctx.restore(ctxid);
                    // Registering the rebuilt context lets later messages with the same id find it
                    // through MPSCalcManager.getContext.
                    MPSCalcManager.setContext(ctx);
                }
            } else {
                ctx.restoreBOM();
            }
        } else {
            ctx.restoreBOM();
        }
    }
}
