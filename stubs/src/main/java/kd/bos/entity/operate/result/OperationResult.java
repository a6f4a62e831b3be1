// Stand-in for the host platform: the outcome of an operation, successful while it holds no error.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        errors.add(errorInfo);
    }

    public void mergeOperateResult(OperationResult other) {
        if (other != null) {
            errors.addAll(other.errors);
        }
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }
}
