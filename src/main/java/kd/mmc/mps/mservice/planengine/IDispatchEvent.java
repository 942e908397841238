/*
 * Declares a single callback that returns an int code to its caller.
 */
package kd.mmc.mps.mservice.planengine;

public interface IDispatchEvent {

    /**
     * 派单之后事件
     */
    int dispatchEvent();
}
