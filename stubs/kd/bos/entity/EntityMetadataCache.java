// Stand-in for the platform's EntityMetadataCache: the entity types the host registers, by name and by id.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> BY_NAME = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> BY_ID = new ConcurrentHashMap<>();

    public static void register(MainEntityType entityType) {
        BY_NAME.put(entityType.getName(), entityType);
        BY_ID.put(entityType.getId(), entityType);
    }

    public static MainEntityType getDataEntityType(String number) {
        return number == null ? null : BY_NAME.get(number);
    }

    public static MainEntityType getDataEntityTypeById(String id) {
        return id == null ? null : BY_ID.get(id);
    }
}
