/*
 * Stand-in for the planning framework's distributed task log service: stops a task that was
 * terminated by hand, so its pending messages are not handled.
 */
package kd.mpscmm.msplan.business.framework.log;

public interface TaskLogService {

    void manuTerminatedTask(String taskId);
}
