/*
 * Stand-in for the planning framework's task message handler: a distributed task creates a new
 * instance of its registered handler class for each message and calls handle with it.
 */
package kd.mpscmm.msplan.business.framework.handler;

import kd.mpscmm.msplan.business.framework.task.TaskMessage;

public interface TaskMessageHandler {

    Object handle(TaskMessage taskMessage) throws Exception;
}
