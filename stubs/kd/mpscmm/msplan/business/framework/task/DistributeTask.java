/*
 * Stand-in for the planning framework's distributed task, run in-process. A task has a unique id
 * and a registered handler class; startTask starts one worker thread (with the starter's request
 * context) that handles the published messages one at a time, in publishing order, each with a new
 * handler instance. After each message the message's response is called with a result message
 * (RESULT with the handler's return value, or ERROR with the throwable) and the number of messages
 * not yet done. After a handler throws, the messages still queued are dropped without running.
 * waitTaskFinish() returns when every published message is done and throws if a handler threw;
 * waitTaskFinish(false) only waits. DataAmountResult values that handlers return are summed.
 */
package kd.mpscmm.msplan.business.framework.task;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msplan.business.framework.enums.MessageType;
import kd.mpscmm.msplan.business.framework.exception.MessageQueueException;
import kd.mpscmm.msplan.business.framework.handler.TaskMessageHandler;
import kd.mpscmm.msplan.business.framework.response.TaskMessageResponse;
import kd.mpscmm.msplan.business.framework.result.DataAmountResult;

public class DistributeTask {

    private static final Log logger = LogFactory.getLog(DistributeTask.class);
    private static final AtomicLong SEQ = new AtomicLong();
    /** Started tasks by id, so the task log service can stop one. */
    private static final Map<String, DistributeTask> RUNNING = new ConcurrentHashMap<>();

    private final String taskId;
    private final String name;
    private final Context context = new Context();
    private final DataAmountResult dataAmountResult = new DataAmountResult();
    private final LinkedBlockingQueue<TaskMessage> queue = new LinkedBlockingQueue<>();
    private final Object lock = new Object();
    private String region;
    private String appId;
    private Class<? extends TaskMessageHandler> handlerClass;
    private Thread worker;
    private volatile boolean ended;
    private int published;
    private int done;
    private Throwable failure;

    private DistributeTask(String name) {
        this.name = name;
        this.taskId = name + "#" + SEQ.incrementAndGet() + "-" + Long.toString(System.nanoTime(), 36);
    }

    public static DistributeTask create(String name) {
        return new DistributeTask(name);
    }

    /** Ends the started task with this id, dropping its queued messages; false when none runs. */
    public static boolean terminate(String taskId) {
        DistributeTask task = RUNNING.get(taskId);
        if (task == null) {
            return false;
        }
        task.taskEnd();
        return true;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void registerTaskMessageHandlerClass(Class<? extends TaskMessageHandler> handlerClass) {
        this.handlerClass = handlerClass;
    }

    public Context getContext() {
        return context;
    }

    public String getTaskId() {
        return taskId;
    }

    public DataAmountResult getDataAmountResult() {
        return dataAmountResult;
    }

    public void startTask() {
        if (handlerClass == null) {
            throw new IllegalStateException("Task " + taskId + " has no message handler class.");
        }
        synchronized (lock) {
            if (worker != null) {
                return;
            }
            final RequestContext requestContext = RequestContext.get();
            worker = new Thread(() -> {
                RequestContext.set(requestContext);
                work();
            }, "distribute-task-" + name);
            worker.setDaemon(true);
            RUNNING.put(taskId, this);
            worker.start();
        }
        logger.info(String.format("task %s started (%s/%s, handler %s)", taskId, region, appId, handlerClass.getName()));
    }

    public void publishTaskMessage(TaskMessage message) throws MessageQueueException {
        if (!taskId.equals(message.getTaskId())) {
            throw new MessageQueueException(String.format("Message %s belongs to task %s, not %s.",
                    message.getMessageId(), message.getTaskId(), taskId), null);
        }
        synchronized (lock) {
            if (worker == null || ended) {
                throw new MessageQueueException("Task " + taskId + " is not running.", null);
            }
            published++;
        }
        queue.add(message);
    }

    public void waitTaskFinish() throws MessageQueueException {
        waitTaskFinish(true);
    }

    /** Waits until every published message is done; with the flag, a handler's failure is thrown. */
    public void waitTaskFinish(boolean throwOnFailure) throws MessageQueueException {
        synchronized (lock) {
            while (done < published && !ended) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new MessageQueueException("Interrupted while waiting for task " + taskId, e);
                }
            }
            if (throwOnFailure && failure != null) {
                throw new MessageQueueException(String.format("Task %s failed: %s", taskId, failure.getMessage()), failure);
            }
        }
    }

    /** Stops the worker; messages still queued are dropped. */
    public void taskEnd() {
        Thread w;
        synchronized (lock) {
            if (ended) {
                return;
            }
            ended = true;
            queue.clear();
            w = worker;
            lock.notifyAll();
        }
        RUNNING.remove(taskId);
        if (w != null) {
            w.interrupt();
        }
    }

    private void work() {
        while (!ended) {
            TaskMessage message;
            try {
                message = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            boolean skip;
            synchronized (lock) {
                skip = failure != null;
            }
            if (skip) {
                finishMessage(null, null, null, false);
                continue;
            }
            Object result = null;
            Throwable error = null;
            try {
                TaskMessageHandler handler = handlerClass.getDeclaredConstructor().newInstance();
                result = handler.handle(message);
                if (result instanceof DataAmountResult) {
                    dataAmountResult.add((DataAmountResult) result);
                }
            } catch (Throwable e) {
                error = e;
                logger.error(String.format("task %s message %s failed", taskId, message.getMessageId()), e);
            }
            finishMessage(message, result, error, true);
        }
    }

    /** Calls the message's response when it ran, then counts it as done. */
    private void finishMessage(TaskMessage message, Object result, Throwable error, boolean ran) {
        int remain;
        synchronized (lock) {
            if (error != null && failure == null) {
                failure = error;
            }
            remain = published - done - 1;
        }
        TaskMessageResponse response = ran ? message.getTaskMessageResponse() : null;
        if (response != null) {
            boolean isFail = error != null;
            TaskMessage resultMessage = TaskMessage.createResultMessage(message,
                    isFail ? error : result, isFail ? MessageType.ERROR : MessageType.RESULT);
            try {
                response.response(message, resultMessage, isFail, remain);
            } catch (Throwable e) {
                logger.error(String.format("task %s response of message %s failed", taskId, message.getMessageId()), e);
            }
        }
        synchronized (lock) {
            done++;
            lock.notifyAll();
        }
    }

    /** Concurrency settings of a task; messages of one task are handled one at a time here. */
    public static class Context {
        private String taskConcurrentKey;
        private int taskMaxConcurrent;

        public void setTaskConcurrentKey(String taskConcurrentKey) {
            this.taskConcurrentKey = taskConcurrentKey;
        }

        public void setTaskMaxConcurrent(int taskMaxConcurrent) {
            this.taskMaxConcurrent = taskMaxConcurrent;
        }

        @Override
        public String toString() {
            return taskConcurrentKey + ":" + taskMaxConcurrent;
        }
    }
}
