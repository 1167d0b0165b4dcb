// Stand-in for the host platform's entity type: a name, and the entry types met so far (no schema).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DynamicObjectType {

    private final String name;
    private final Map<String, DynamicObjectType> entryTypes = new ConcurrentHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The type of the rows of entry {@code key} of this entity. */
    public DynamicObjectType getEntryType(String key) {
        return entryTypes.computeIfAbsent(key, DynamicObjectType::new);
    }

    @Override
    public String toString() {
        return name;
    }
}
