// Replaces the shared base library: a bill type's parameter object, the "parameter" of its stored bos_billtype.
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillTypeParameterHelper {

    private BillTypeParameterHelper() {
    }

    public static DynamicObject getBillTypeParameter(String entity, long billTypeId) {
        DynamicObject billType = BusinessDataServiceHelper.loadSingle(billTypeId, "bos_billtype");
        if (billType == null || !entity.equals(billType.getString("billformid"))) {
            return null;
        }
        return billType.getDynamicObject("parameter");
    }
}
