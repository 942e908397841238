/*
 * Stand-in for the planning framework's task message response: called after each message of a
 * distributed task was handled, with the message, the result message (type RESULT with the
 * handler's return value, or ERROR with the throwable), the failure flag and the number of the
 * task's messages not yet done.
 */
package kd.mpscmm.msplan.business.framework.response;

import kd.mpscmm.msplan.business.framework.task.TaskMessage;

public interface TaskMessageResponse {

    void response(TaskMessage taskMessage, TaskMessage resultMessage, boolean isFail, int remainCount);
}
