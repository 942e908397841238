/*
 * Receives completion callbacks for the task messages of one distributed step and writes their
 * progress into that step's sub-step log. Updates are throttled: a callback writes only when it
 * reports a failure, when no messages remain, or when more than two seconds have passed since the
 * last write. Each write binds the step's log wrapper to the thread-local recorder and runs under
 * a lock on this instance, because callbacks can arrive from several threads. After an error
 * message, later callbacks change nothing.
 */
package kd.mmc.mps.mservice.planengine.resolver.response;

import com.alibaba.fastjson.JSON;

import java.io.PrintWriter;
import java.io.StringWriter;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mps.mservice.planengine.enums.status.MPSExecuteStatus;
import kd.mpscmm.msplan.business.framework.enums.MessageType;
import kd.mpscmm.msplan.business.framework.response.TaskMessageResponse;
import kd.mpscmm.msplan.business.framework.task.TaskMessage;
import kd.mpscmm.msplan.mservice.service.mrp.runner.IExecuteLogRecorder;
import kd.mpscmm.msplan.mservice.service.mrp.runner.StepLogRecorder;

public class MPSDefaultResponse implements TaskMessageResponse {

    private final IExecuteLogRecorder lr;
    private final StepLogRecorder.Wrapper wrapper;
    private final int subStepIdx;
    private final long startTime;
    /**
     * Time of the last write; it is read and set outside the lock, so two threads can both pass
     * the two-second check.
     */
    private long lastUpdateTime;
    /**
     * Set by an error message; once set, responseImpl returns at once.
     */
    private boolean isFailed = false;

    public MPSDefaultResponse(IExecuteLogRecorder lr, StepLogRecorder.Wrapper wrapper, int subStepIdx) {
        this.lr = lr;
        this.wrapper = wrapper;
        this.subStepIdx = subStepIdx;
        this.startTime = System.currentTimeMillis();
        this.lastUpdateTime = this.startTime;
    }

    @Override
    public void response(TaskMessage taskMessage, TaskMessage resultMessage, boolean isFail, int remainCount) {
        // 失败、最后一次或者每2秒更新一次运行日志.
        if (isFail || remainCount == 0 || (System.currentTimeMillis() - lastUpdateTime) > 2000) {
            lastUpdateTime = System.currentTimeMillis();
            // The previous thread-local value is restored in finally, so the calling thread keeps
            // its own log recorder even if the log write throws.
            StepLogRecorder.Wrapper old = IExecuteLogRecorder.LOCAL.get();
            try {
                IExecuteLogRecorder.LOCAL.set(wrapper);
                synchronized (MPSDefaultResponse.this) {
                    responseImpl(taskMessage, resultMessage, isFail, remainCount);
                }
            } finally {
                IExecuteLogRecorder.LOCAL.set(old);
            }
        }
    }

    private void responseImpl(TaskMessage taskMessage, TaskMessage resultMessage, boolean isFail, int remainCount) {
        if (isFailed) {
            return;
        }
        // Writes the remaining event count on every accepted callback, before the status is worked
        // out.
        lr.updateSubStepLog(subStepIdx, "entrydetailmsg", String.format(ResManager.loadKDString("剩余计算事件：%s", "MPSDefaultResponse_0", "mmc-mps-mservice", new Object[0]), remainCount));
        String status = MPSExecuteStatus.RUNNING.getAlias();
        if (isFail) {
            status = MPSExecuteStatus.ERROR_STOP.getAlias();
            // 失败日志.
            Object content = resultMessage.getContent();
            // Only ERROR messages are examined; a failure of any other type just sets the
            // error-stop status with no stack trace.
            if (resultMessage.getType() == MessageType.ERROR) {
                Throwable ex = null;
                if (content != null) {
                    // 是否为异常对象.
                    try {
                        // The content text is parsed as JSON into a Throwable. If parsing fails,
                        // ex stays null and the content text is logged instead.
                        ex = JSON.parseObject(content.toString(), Throwable.class);
                    } catch (Exception e) {
                        // ignored.
                    }
                }
                if (ex != null) {
                    String errMsg = getExceptionString(ex);
                    lr.updateSubStepLog(subStepIdx, "entrydetailmsg_tag", errMsg);
                } else if (content != null) {
                    lr.updateSubStepLog(subStepIdx, "entrydetailmsg_tag", content.toString());
                }
                this.isFailed = true;
            }
        } else {
            // Without a failure, the status is FINISHED only on the final callback and RUNNING
            // otherwise.
            if (remainCount == 0) {
                status = MPSExecuteStatus.FINISHED.getAlias();
            }
        }
        lr.updateSubStepLog(subStepIdx, "entryresult", status);
        // 更新耗时.
        long now = System.currentTimeMillis();
        // Elapsed minutes since construction, for example 90000 ms gives 1.5.
        double time = ((double) (now - startTime)) / 1000 / 60;
        lr.updateSubStepLog(subStepIdx, "entryoperatmin", time);
        lr.saveStepLog(false);
    }

    private String getExceptionString(Throwable ex) {
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
