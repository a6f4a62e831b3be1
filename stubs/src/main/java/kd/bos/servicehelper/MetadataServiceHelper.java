// Stand-in for the host platform: the type of each entity, made on first request.
package kd.bos.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MetadataServiceHelper {

    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    private MetadataServiceHelper() {
    }

    public static DynamicObjectType getDataEntityType(String entity) {
        return TYPES.computeIfAbsent(entity, DynamicObjectType::new);
    }
}
