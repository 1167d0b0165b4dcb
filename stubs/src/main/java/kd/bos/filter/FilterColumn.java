// Stand-in for the host platform's filter column of a list's filter panel: its field and default values.
package kd.bos.filter;

public class FilterColumn {

    private final String fieldName;
    private Object[] defaultValues = new Object[0];

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object[] getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(Object[] defaultValues) {
        this.defaultValues = defaultValues;
    }

    /** One default value. */
    public void setDefaultValue(Object defaultValue) {
        this.defaultValues = new Object[]{defaultValue};
    }
}
