/*
 * Stand-in for the planning framework's task message: a unique message id, the id of the task it
 * belongs to, a content, metadata set by the publisher, and the response to call after it was
 * handled. Result messages carry a type and the handler's return value or throwable as content.
 */
package kd.mpscmm.msplan.business.framework.task;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.mpscmm.msplan.business.framework.enums.MessageType;
import kd.mpscmm.msplan.business.framework.response.TaskMessageResponse;

public class TaskMessage {

    private static final AtomicLong SEQ = new AtomicLong();

    private final String messageId;
    private final String taskId;
    private final Object content;
    private final MessageType type;
    private final Map<String, Object> metadata = new ConcurrentHashMap<>();
    private TaskMessageResponse taskMessageResponse;

    private TaskMessage(String taskId, Object content, MessageType type) {
        this.messageId = taskId + "-" + SEQ.incrementAndGet();
        this.taskId = taskId;
        this.content = content;
        this.type = type;
    }

    public static TaskMessage createTaskMessage(String taskId, Object content) {
        return new TaskMessage(taskId, content, null);
    }

    /** The result message of a handled message. */
    static TaskMessage createResultMessage(TaskMessage source, Object content, MessageType type) {
        return new TaskMessage(source.taskId, content, type);
    }

    public String getMessageId() {
        return messageId;
    }

    String getTaskId() {
        return taskId;
    }

    public Object getContent() {
        return content;
    }

    public MessageType getType() {
        return type;
    }

    /** A null value removes the key. */
    public void setMetadata(String key, Object value) {
        if (value == null) {
            metadata.remove(key);
        } else {
            metadata.put(key, value);
        }
    }

    public Object getMetadata(String key) {
        return metadata.get(key);
    }

    public void setTaskMessageResponse(TaskMessageResponse taskMessageResponse) {
        this.taskMessageResponse = taskMessageResponse;
    }

    TaskMessageResponse getTaskMessageResponse() {
        return taskMessageResponse;
    }
}
