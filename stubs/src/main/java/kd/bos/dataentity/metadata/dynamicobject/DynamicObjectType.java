// Stand-in for the host platform's entity type: a name, and the entry types met so far (no schema).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

    private final String name;
    private final Map<String, DynamicObjectType> entryTypes = new ConcurrentHashMap<>();
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The properties declared on the type (by the host side; none until declared, as there is no schema). */
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The property with the name: the declared one, else a plain property of that name (there is no schema). */
    public IDataEntityProperty getProperty(String name) {
        for (IDataEntityProperty property : properties) {
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return () -> name;
    }

    /** The type of the rows of entry {@code key} of this entity. */
    public DynamicObjectType getEntryType(String key) {
        return entryTypes.computeIfAbsent(key, this::newEntryType);
    }

    /** A new type for the rows of entry {@code key}. */
    protected DynamicObjectType newEntryType(String key) {
        return new DynamicObjectType(key);
    }

    @Override
    public String toString() {
        return name;
    }
}
