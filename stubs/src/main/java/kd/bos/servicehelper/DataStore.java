// Stand-in for the host platform: the in-memory store of saved data objects, by entity and pk.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

public final class DataStore {

    private static final Map<String, Map<Object, DynamicObject>> STORE = new ConcurrentHashMap<>();

    private DataStore() {
    }

    /** Gives ids to the object and its rows that have none, and keeps a copy; a sale order's rows go to the status tables. */
    public static void save(DynamicObject obj) {
        giveIds(obj);
        SaleOrderStatusTables.write(obj);
        STORE.computeIfAbsent(obj.getDynamicObjectType().getName(), k -> new LinkedHashMap<>())
                .put(key(obj.getPkValue()), obj.copy());
    }

    public static DynamicObject get(String entity, Object pk) {
        DynamicObject obj = STORE.getOrDefault(entity, Map.of()).get(key(pk));
        return obj == null ? null : SaleOrderStatusTables.read(obj.copy());
    }

    public static List<DynamicObject> all(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        STORE.getOrDefault(entity, Map.of()).values().forEach(o -> list.add(SaleOrderStatusTables.read(o.copy())));
        return list;
    }

    /** The stored object of that pk, whatever its entity. */
    public static DynamicObject find(Object pk) {
        for (String entity : STORE.keySet()) {
            DynamicObject obj = get(entity, pk);
            if (obj != null) {
                return obj;
            }
        }
        return null;
    }

    public static void clear() {
        STORE.clear();
    }

    private static void giveIds(DynamicObject obj) {
        if (key(obj.getPkValue()).equals(0L)) {
            obj.set("id", DB.genLongId(obj.getDataEntityType().getAlias()));
        }
        for (String entry : obj.getDynamicObjectType().getEntryTypes().keySet()) {
            obj.getDynamicObjectCollection(entry).forEach(DataStore::giveIds);
        }
    }

    static Object key(Object pk) {
        return pk instanceof Number ? Long.valueOf(((Number) pk).longValue()) : pk;
    }
}
