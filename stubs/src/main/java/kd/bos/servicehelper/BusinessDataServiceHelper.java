// Stand-in for the host platform: loads copies of stored data objects.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(MetadataServiceHelper.getDataEntityType(entity));
    }

    /** A copy of each stored object of the type whose pk is given; a repeated pk loads once. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> list = new ArrayList<>(pks.length);
        for (Object pk : Arrays.stream(pks).map(DataStore::key).distinct()
                .toArray()) {
            DynamicObject obj = DataStore.get(type.getName(), pk);
            if (obj != null) {
                list.add(obj);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return DataStore.get(entity, pk);
    }

    /** Fills each reference "x" whose "x_id" is set with the stored object of that id. */
    public static void loadRefence(Object[] objs, DynamicObjectType type) {
        for (Object obj : objs) {
            DynamicObject dynObj = (DynamicObject) obj;
            for (String property : List.copyOf(type.getProperties())) {
                if (property.endsWith("_id") && dynObj.get(property) != null) {
                    String ref = property.substring(0, property.length() - 3);
                    dynObj.set(ref, DataStore.find(dynObj.get(property)));
                }
            }
        }
    }
}
