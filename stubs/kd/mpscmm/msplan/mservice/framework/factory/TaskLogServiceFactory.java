/*
 * Stand-in for the planning framework's task log service factory. Distributed tasks run
 * in-process, so the service ends the running task with that id instead of writing the task log
 * entity it is named by.
 */
package kd.mpscmm.msplan.mservice.framework.factory;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msplan.business.framework.log.TaskLogService;
import kd.mpscmm.msplan.business.framework.task.DistributeTask;

public class TaskLogServiceFactory {

    private static final Log logger = LogFactory.getLog(TaskLogServiceFactory.class);

    private TaskLogServiceFactory() {
    }

    public static TaskLogService getTaskLogService(String logEntity) {
        return taskId -> {
            boolean stopped = DistributeTask.terminate(taskId);
            logger.info(String.format("%s: task %s terminated by hand (%s)", logEntity, taskId,
                    stopped ? "stopped" : "not running"));
        };
    }
}
