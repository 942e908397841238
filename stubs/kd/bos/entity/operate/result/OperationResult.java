/* Stand-in for the platform's OperationResult: whether an operation succeeded, and its error messages. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private final List<IOperateInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    /** The error messages, one a line. */
    public String getMessage() {
        StringBuilder sb = new StringBuilder();
        for (IOperateInfo info : errors) {
            sb.append(sb.length() > 0 ? "\n" : "").append(info.getMessage());
        }
        return sb.toString();
    }

    /** Records an error; the operation then counts as failed. */
    public void addError(String message) {
        errors.add(() -> message);
    }
}
