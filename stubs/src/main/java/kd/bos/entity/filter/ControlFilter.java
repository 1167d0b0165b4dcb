// Stand-in for the host platform's value of one filter of a list's filter panel: the values chosen for its field.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class ControlFilter {

    private final String fieldName;
    private final List<Object> value;

    public ControlFilter(String fieldName, List<Object> value) {
        this.fieldName = fieldName;
        this.value = new ArrayList<>(value);
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<Object> getValue() {
        return value;
    }
}
