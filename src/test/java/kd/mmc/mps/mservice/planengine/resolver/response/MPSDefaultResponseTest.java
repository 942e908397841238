/*
 * Checks that a distributed task whose handler fails reports the failure through the
 * MPSDefaultResponse attached to its message. The response should mark the sub-step ERROR_STOP and
 * log the exception text through the step log recorder.
 */
package kd.mmc.mps.mservice.planengine.resolver.response;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.mmc.mps.mservice.planengine.enums.status.MPSExecuteStatus;
import kd.mpscmm.msplan.business.framework.handler.TaskMessageHandler;
import kd.mpscmm.msplan.business.framework.task.DistributeTask;
import kd.mpscmm.msplan.business.framework.task.TaskMessage;
import kd.mpscmm.msplan.mservice.service.mrp.runner.IExecuteLogRecorder;
import kd.mpscmm.msplan.mservice.service.mrp.runner.StepLogRecorder;

/** The sub-step status that a distributed step's messages report through their shared response. */
class MPSDefaultResponseTest {

    /** Fails on every message. */
    public static class Handler implements TaskMessageHandler {
        @Override
        public Object handle(TaskMessage taskMessage) throws Exception {
            throw new IllegalStateException("no supply model");
        }
    }

    @Test
    void aFailedMessageStopsTheSubStepAndLogsTheError() throws Exception {
        Map<String, Object> subStep = new HashMap<>();
        // Each updateSubStepLog field and value lands in the subStep map, whatever the index.
        // saveStepLog is emptied so nothing is stored.
        IExecuteLogRecorder lr = new StepLogRecorder(null) {
            @Override
            public void updateSubStepLog(int subIdx, String field, Object value) {
                subStep.put(field, value);
            }

            @Override
            public void saveStepLog(boolean async) {
            }
        };
        MPSDefaultResponse response = new MPSDefaultResponse(lr, null, 0);
        DistributeTask task = DistributeTask.create("response-test");
        task.registerTaskMessageHandlerClass(Handler.class);
        task.startTask();
        TaskMessage message = TaskMessage.createTaskMessage(task.getTaskId(), null);
        message.setTaskMessageResponse(response);
        task.publishTaskMessage(message);
        // Blocks until the published message is handled, so the response has written the sub-step
        // before the asserts.
        task.waitTaskFinish(false);
        task.taskEnd();

        // the failure's content is no serialized exception: its text is logged
        assertEquals(MPSExecuteStatus.ERROR_STOP.getAlias(), subStep.get("entryresult"));
        // The expected text is the exception's toString: class name, colon, message.
        assertEquals("java.lang.IllegalStateException: no supply model", subStep.get("entrydetailmsg_tag"));
    }
}
