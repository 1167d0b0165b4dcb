// Stand-in for the host platform's main entity type (a form's or bill's entity).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }

    /** The entity's entries by key: the row types of its declared entry properties. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                entities.put(property.getName(), (EntityType) getEntryType(property.getName()));
            }
        }
        return entities;
    }
}
