// Stand-in for the host platform: the type of a data object, its property names and entry sub-types.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DynamicObjectType {

    private final String name;
    private final Set<String> properties = ConcurrentHashMap.newKeySet();
    private final Map<String, DynamicObjectType> entryTypes = Collections.synchronizedMap(new LinkedHashMap<>());

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return name;
    }

    public Set<String> getProperties() {
        return properties;
    }

    public void addProperty(String property) {
        properties.add(property);
    }

    public Map<String, DynamicObjectType> getEntryTypes() {
        return entryTypes;
    }

    /**
     * Any entry name gets an empty sub-type on first request, so an entry is never unknown here;
     * the sub-types also grow from use rather than from metadata.
     */
    public DynamicObjectType getEntryType(String entryName) {
        return entryTypes.computeIfAbsent(entryName, DynamicObjectType::new);
    }
}
