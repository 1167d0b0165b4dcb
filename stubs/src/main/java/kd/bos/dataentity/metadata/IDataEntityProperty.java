// Stand-in for the host platform's property of a data entity: its name and, when declared, its display name and value type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    /** The name shown for the property; none unless the property declares one. */
    default LocaleString getDisplayName() {
        return null;
    }

    /** The type of the property's values; any object unless the property declares one. */
    default Class<?> getPropertyType() {
        return Object.class;
    }

    /** Sets the property's value on the data entity (a DynamicObject) without raising any event. */
    default void setValueFast(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(getName(), value);
    }
}
