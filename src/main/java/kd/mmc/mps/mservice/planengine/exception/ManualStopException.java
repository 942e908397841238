/*
 * Unchecked exception for a manual stop, with the log number in its message.
 */
package kd.mmc.mps.mservice.planengine.exception;

public class ManualStopException extends RuntimeException {

	public ManualStopException(String logNumber) {
		super("manual stop lognumber:" + logNumber);
	}



}
