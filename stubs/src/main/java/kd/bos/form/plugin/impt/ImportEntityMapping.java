// Stand-in for the host platform's mapping of an import file's columns to an entity's properties (and its entries').
package kd.bos.form.plugin.impt;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ImportEntityMapping {

    /** A column of the file: the property it fills. */
    public static class ColInfo {

        private final IDataEntityProperty property;

        public ColInfo(IDataEntityProperty property) {
            this.property = property;
        }

        public IDataEntityProperty getProperty() {
            return property;
        }
    }

    private DynamicObjectType entityType;
    private final Map<String, ColInfo> cols = new LinkedHashMap<>();
    private final Map<String, ImportEntityMapping> entries = new LinkedHashMap<>();

    public DynamicObjectType getEntityType() {
        return entityType;
    }

    /** The columns of the entity's own fields, by field name. */
    public Map<String, ColInfo> getCols() {
        return cols;
    }

    /** The mappings of its entries, by entry key. */
    public Map<String, ImportEntityMapping> getEntries() {
        return entries;
    }
}
