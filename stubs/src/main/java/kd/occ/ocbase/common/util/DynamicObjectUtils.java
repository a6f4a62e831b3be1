// Replaces the shared base library: null-safe reads of data objects.
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectUtils {

    private DynamicObjectUtils() {
    }

    public static String getString(DynamicObject obj, String prop) {
        return obj == null ? null : obj.getString(prop);
    }

    public static boolean getBoolean(DynamicObject obj, String prop) {
        return obj != null && obj.getBoolean(prop);
    }

    public static long getPkValue(DynamicObject obj) {
        return obj == null ? 0L : toLong(obj.getPkValue());
    }

    /** The pk of the object in prop (or of the id in prop_id), 0 when there is none. */
    public static long getPkValue(DynamicObject obj, String prop) {
        Object value = ref(obj, prop);
        return value instanceof DynamicObject ? getPkValue((DynamicObject) value) : toLong(value);
    }

    public static long getDynamicObjectLPkValue(DynamicObject obj, String prop) {
        return getPkValue(obj, prop);
    }

    public static String getStrPkValue(DynamicObject obj, String prop) {
        Object value = ref(obj, prop);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? "" : value.toString();
    }

    public static List<DynamicObject> convertDynamicObjList(DynamicObject[] objs) {
        return new ArrayList<>(Arrays.asList(objs));
    }

    private static Object ref(DynamicObject obj, String prop) {
        if (obj == null) {
            return null;
        }
        Object value = obj.get(prop);
        return value != null ? value : obj.get(prop + "_id");
    }

    private static long toLong(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }
}
