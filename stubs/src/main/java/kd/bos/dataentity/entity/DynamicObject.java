// Stand-in for the host platform: a data object whose properties are kept by name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    /** A dotted path follows objects; "x_id" answers the pk of the object in "x" when never set itself. */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (name.endsWith("_id") && values.get(name.substring(0, name.length() - 3)) instanceof DynamicObject) {
            return ((DynamicObject) values.get(name.substring(0, name.length() - 3))).getPkValue();
        }
        return null;
    }

    /**
     * Any name is accepted and added to the type shared by all objects of this entity, so a
     * mistyped property is stored and not rejected, unlike the platform, where a property must be
     * defined in the entity's metadata.
     */
    public void set(String name, Object value) {
        values.put(name, value);
        type.addProperty(name);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean && (Boolean) value;
    }

    public long getLong(String name) {
        Object value = get(name);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /** An entry collection, created empty with its own sub-type on first use. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection coll = new DynamicObjectCollection(type.getEntryType(name), this);
        values.put(name, coll);
        return coll;
    }

    /** The value of "id", 0 while the object was never saved. */
    public Object getPkValue() {
        Object pk = values.get("id");
        return pk == null ? Long.valueOf(0L) : pk;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
    }

    /** A copy with copied entry rows; referenced objects are shared. Used by the stand-in store. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (entry.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(entry.getKey());
                for (DynamicObject row : (DynamicObjectCollection) entry.getValue()) {
                    rows.add(row.copy());
                }
            } else {
                copy.values.put(entry.getKey(), entry.getValue());
            }
        }
        return copy;
    }
}
