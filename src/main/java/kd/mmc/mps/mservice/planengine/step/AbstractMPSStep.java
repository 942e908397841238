/*
 * Base class for the MPS calculation steps: doWork stores the execution environment and step
 * index, opens a log recorder on this step's log, resolves the shared context, then runs the
 * subclass's innerExecute. Subclasses report work done through dataAmount, and only a positive
 * amount is written and saved to the step log. Any failure triggers the common run-end handling.
 * It is then rethrown as a business exception, unless the context is missing or the run was
 * terminated, in which case it is only logged.
 */
package kd.mmc.mps.mservice.planengine.step;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mps.mservice.planengine.IMPSEnvProvider;
import kd.mmc.mps.mservice.planengine.consts.Errors;
import kd.mmc.mps.mservice.planengine.exception.MPSBizException;
import kd.mmc.mps.mservice.planengine.manager.MPSCalcManager;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.runner.IExecuteLogRecorder;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

public abstract class AbstractMPSStep implements ICalcStep {

    protected static final Log logger = LogFactory.getLog(AbstractMPSStep.class);

    protected IMPSEnvProvider ctx;
    protected ExecutionEnv env;
    protected int stepIdx;

    protected IExecuteLogRecorder lr;

    /**
     * Added to by subclasses during innerExecute; at zero or below, doWork neither writes nor
     * saves the step log.
     */
    protected int dataAmount = 0;

    public IMPSEnvProvider getMRPContext() {
        return ctx;
    }

    @Override
    public String doWork(ExecutionEnv env, int stepIdx) {
        try {
            this.env = env;
            this.stepIdx = stepIdx;
            IExecuteLogRecorder lr = env.createLogRecorder();
            lr.findStepLog(stepIdx);
            this.lr = lr;
            beforeExecute();
            innerExecute();
            if (dataAmount > 0) {
                lr.updateStepLog("entryprocessdata", dataAmount);
                String associateForm = this.getAssociateForm();
                if (StringUtils.isNotBlank(associateForm)) {
                    lr.updateStepLog("associateform", associateForm);
                }
                lr.saveStepLog(false);
            }
            // Runs after logging, so anything it throws goes through the same catch block as a
            // step failure.
            if (ctx != null) {
                ctx.testEnvStatus();
            }
        } catch (Throwable e) {
            // 统一执行运行结束
            MPSRunEnd.runEndFinal(ctx);
            if (ctx != null) {
                if (ctx.isTerminated() || ctx.isManuTerminated()) {
                    // 终止记录错误日志
                    logger.error(String.format("ctxid: %s, mpsrunner-calc-terminated, isManuTerminated: %s, isTerminated: %s",
                            env.getCtxId(), ctx.isManuTerminated(), ctx.isTerminated()), e);
                } else {
                    throw new MPSBizException(e, e.getStackTrace(), Errors.getMultiTaskError(), e.getMessage());
                }
            } else {
                // 没有初始化ctx，记录错误日志
                logger.error(String.format("ctxid: %s, mpsrunner-ctx-isnull", env.getCtxId()), e);
            }
        }
        return "";
    }

    /**
     * Looks up the context by the environment's ctx id only when none is set, so a context
     * assigned earlier is kept.
     */
    protected void beforeExecute() {
        if (this.ctx == null) {
            String ctxid = String.valueOf(env.getCtxId());
            this.ctx = MPSCalcManager.getContext(ctxid);
        }
    }

    protected String getAssociateForm() {
        return "";
    }

    protected abstract void innerExecute();
}
