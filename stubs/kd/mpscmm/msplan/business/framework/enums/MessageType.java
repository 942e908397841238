/*
 * Stand-in for the planning framework's task message types: the type of the result message that a
 * distributed task hands to a message's response after the handler ran.
 */
package kd.mpscmm.msplan.business.framework.enums;

public enum MessageType {
    /** The handler returned; the content is what it returned. */
    RESULT,
    /** The handler threw; the content is the throwable. */
    ERROR
}
