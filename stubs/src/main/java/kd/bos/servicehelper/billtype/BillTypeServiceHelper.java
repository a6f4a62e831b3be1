// Stand-in for the host platform: the stored bill types ("bos_billtype", field billformid) of an entity.
package kd.bos.servicehelper.billtype;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

public class BillTypeServiceHelper {

    private BillTypeServiceHelper() {
    }

    public static Map<Object, DynamicObject> getBillTypeObject(String entity) {
        Map<Object, DynamicObject> billTypes = new LinkedHashMap<>();
        for (DynamicObject billType : DataStore.all("bos_billtype")) {
            if (entity.equals(billType.getString("billformid"))) {
                billTypes.put(billType.getPkValue(), billType);
            }
        }
        return billTypes;
    }
}
