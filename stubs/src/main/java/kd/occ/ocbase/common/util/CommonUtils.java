// Replaces the shared base library: common checks and helpers.
package kd.occ.ocbase.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class CommonUtils {

    private CommonUtils() {
    }

    /** Null, or an empty string, array, collection or map. */
    public static boolean isNull(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof String) {
            return ((String) obj).isEmpty();
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        return obj.getClass().isArray() && Array.getLength(obj) == 0;
    }

    public static OperateOption getOperateOption() {
        return OperateOption.create();
    }

    /** "(?,?,…)" with size placeholders. */
    public static String getSqlInStr(int size) {
        return "(" + String.join(",", Collections.nCopies(size, "?")) + ")";
    }

    /** Merges result into total and returns the objects whose pk has no error in result. */
    public static List<DynamicObject> getOperateSuccessDynObjList(OperationResult total, OperationResult result,
                                                                  List<DynamicObject> list) {
        total.mergeOperateResult(result);
        Set<Long> failed = result == null ? Set.of() : result.getAllErrorInfo().stream()
                .filter(e -> e.getPkValue() instanceof Number).map(e -> ((Number) e.getPkValue()).longValue())
                .collect(Collectors.toSet());
        return list.stream().filter(o -> !failed.contains(DynamicObjectUtils.getPkValue(o)))
                .collect(Collectors.toList());
    }
}
