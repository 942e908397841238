/*
 * Stand-in for the planning framework's execution environment of one run: the run log id (the
 * context id), the run log entity, the run log record, log recorders on the run's step log, and
 * local parameters that the steps of the run hand to each other.
 */
package kd.mpscmm.msplan.mservice.service.mrp;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msplan.mservice.service.mrp.runner.IExecuteLogRecorder;
import kd.mpscmm.msplan.mservice.service.mrp.runner.StepLogRecorder;

public class ExecutionEnv {

    private final StepLogRecorder.Wrapper wrapper;
    private final Map<String, Object> localParams = new HashMap<>();

    public ExecutionEnv(StepLogRecorder.Wrapper wrapper) {
        this.wrapper = wrapper;
    }

    /** A new recorder on this run's step log; findStepLog picks the step row. */
    public IExecuteLogRecorder createLogRecorder() {
        return new StepLogRecorder(wrapper);
    }

    /** The run log id, which is also the run's context id (the log's mrpid holds it as text). */
    public long getCtxId() {
        return wrapper.getLogId();
    }

    public String getLogEntityNumber() {
        return wrapper.getLogEntity();
    }

    /** The run log record as last saved by the runtime. */
    public DynamicObject getRunLog() {
        return wrapper.getRunLog();
    }

    public void setLocalParam(String key, Object value) {
        localParams.put(key, value);
    }

    public Object getLocalParam(String key) {
        return localParams.get(key);
    }
}
