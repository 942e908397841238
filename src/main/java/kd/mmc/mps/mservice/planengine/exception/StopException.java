/*
 * Unchecked exception for a stop, with the log number in its message.
 */
package kd.mmc.mps.mservice.planengine.exception;

public class StopException extends RuntimeException {

	public StopException(String logNumber) {
		super("stop lognumber:" + logNumber);
	}




}
