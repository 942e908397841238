/*
 * Business exception for the plan engine, built on KDBizException from an ErrorCode, message
 * arguments and an optional wrapped cause. Every constructor is marked SdkDeprecated and delegates
 * directly to a KDBizException constructor.
 */
package kd.mmc.mps.mservice.planengine.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.sdk.annotation.SdkDeprecated;

public class MPSBizException extends KDBizException {

    private static final long serialVersionUID = -3483120066719303138L;


	
    @SdkDeprecated
    public MPSBizException(Throwable cause, ErrorCode errorCode)
    {
      super(cause, errorCode, new Object[0]);
    }

    @SdkDeprecated
    public MPSBizException(Throwable cause, StackTraceElement[] trace, ErrorCode errorCode, Object... args)
    {
      super(cause, errorCode, args);
      // A supplied trace replaces the captured one only when it is non-empty; a null or empty
      // array keeps the trace of this constructor call.
      if ((trace != null) && (trace.length > 0))
        setStackTrace(trace);
    }

    @SdkDeprecated
    public MPSBizException(ErrorCode errorCode)
    {
      super(errorCode, new Object[0]);
    }
    @SdkDeprecated
    public MPSBizException(ErrorCode errorCode, Object... args)
    {
      super(errorCode, args);
    }
    @SdkDeprecated
    public MPSBizException(ErrorCode errorCode, String cause, StackTraceElement[] trace) {
      // The cause string is passed as the single message argument, not as a Throwable.
      super(errorCode, new Object[] { cause });
      if ((trace != null) && (trace.length > 0))
        setStackTrace(trace);
    }
    @SdkDeprecated
    public MPSBizException(Throwable cause, ErrorCode errorCode, Object... args)
    {
      super(cause, errorCode, args);
    }

}
