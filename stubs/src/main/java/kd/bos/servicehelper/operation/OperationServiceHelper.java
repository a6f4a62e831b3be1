// Stand-in for the host platform: runs an operation on bills; only "save" is known.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;

public class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] objs,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        // Saves without the platform's validation or operation plugins and ignores the option, so
        // a save never reports an error.
        if ("save".equals(operationKey)) {
            SaveServiceHelper.save(objs);
        } else {
            OperateErrorInfo error = new OperateErrorInfo("unknownoperation", ErrorLevel.Error, null);
            error.setMessage("unknown operation " + operationKey + " of " + entity);
            result.addErrorInfo(error);
        }
        return result;
    }
}
