// Replaces the shared base library: the text of an operation's errors.
package kd.occ.ocbase.common.util;

import java.util.stream.Collectors;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

public class OperationResultUtil {

    private OperationResultUtil() {
    }

    public static String getErrorInfoMsg(OperationResult result) {
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("\n"));
    }
}
