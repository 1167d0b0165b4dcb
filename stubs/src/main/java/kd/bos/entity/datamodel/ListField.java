// Stand-in for the host platform's field a list loads: its key, field name and entity.
package kd.bos.entity.datamodel;

public class ListField {

    private String key;
    private String listFieldKey;
    private String fieldName;
    private String entityName;

    public ListField(String key) {
        this.key = key;
        this.listFieldKey = key;
        this.fieldName = key;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }
}
