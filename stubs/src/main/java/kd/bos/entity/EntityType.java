// Stand-in for the host platform's entity type of an entity or entry.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }

    /** The rows of an entry of an entity are of an entity type too. */
    @Override
    protected DynamicObjectType newEntryType(String key) {
        return new EntityType(key);
    }
}
