// Stand-in for the host platform: plain rows of stored objects, one per innermost entry row the paths reach.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        List<String> fields = new ArrayList<>();
        // The platform returns a field written as "path as alias" under that alias, but here it
        // stays one path and reads null.
        Arrays.stream(selectFields.split(",")).map(String::trim).forEach(fields::add);
        List<String> paths = new ArrayList<>(fields);
        for (QFilter filter : filters) {
            paths.addAll(filter.getProperties());
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject obj : DataStore.all(entity)) {
            List<String> chain = entryChain(obj.getDynamicObjectType(), paths);
            for (Map<String, DynamicObject> entryRows : expand(obj, chain, 0, new HashMap<>())) {
                Function<String, Object> record = path -> resolve(obj, path, entryRows);
                if (Arrays.stream(filters).allMatch(f -> f.test(record))) {
                    DynamicObject row = new DynamicObject(rowType);
                    for (String field : fields) {
                        Object value = record.apply(field);
                        row.set(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** The longest run of nested entries that one of the paths walks through. */
    private static List<String> entryChain(DynamicObjectType type, List<String> paths) {
        List<String> longest = new ArrayList<>();
        for (String path : paths) {
            List<String> chain = new ArrayList<>();
            DynamicObjectType current = type;
            for (String part : path.split("\\.")) {
                current = current.getEntryTypes().get(part);
                if (current == null) {
                    break;
                }
                chain.add(part);
            }
            if (chain.size() > longest.size()) {
                longest = chain;
            }
        }
        return longest;
    }

    private static List<Map<String, DynamicObject>> expand(DynamicObject obj, List<String> chain, int level,
                                                           Map<String, DynamicObject> picked) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        if (level == chain.size()) {
            result.add(picked);
            return result;
        }
        DynamicObjectCollection entryRows = obj.getDynamicObjectCollection(chain.get(level));
        if (entryRows.isEmpty()) {
            result.add(picked);
        }
        for (DynamicObject entryRow : entryRows) {
            Map<String, DynamicObject> next = new HashMap<>(picked);
            next.put(chain.get(level), entryRow);
            result.addAll(expand(entryRow, chain, level + 1, next));
        }
        return result;
    }

    private static Object resolve(DynamicObject obj, String path, Map<String, DynamicObject> entryRows) {
        Object current = obj;
        for (String part : path.split("\\.")) {
            if (!(current instanceof DynamicObject)) {
                return null;
            }
            DynamicObject dynObj = (DynamicObject) current;
            current = dynObj.getDynamicObjectType().getEntryTypes().containsKey(part) ? entryRows.get(part)
                    : dynObj.get(part);
        }
        return current;
    }
}
