/*
 * Stand-in for the planning framework's message queue exception: raised when a message cannot be
 * published to a distributed task or when a task's messages failed.
 */
package kd.mpscmm.msplan.business.framework.exception;

public class MessageQueueException extends Exception {

    private static final long serialVersionUID = 1L;

    public MessageQueueException(String message, Throwable cause) {
        super(message, cause);
    }
}
