// Stand-in for the host platform's values of a list's filter panel, by field name.
package kd.bos.entity.filter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {

    private final Map<String, ControlFilter> filters = new LinkedHashMap<>();

    public Map<String, ControlFilter> getFilters() {
        return filters;
    }

    /** The values chosen for the field, or null when it has no filter. */
    public List<Object> getFilter(String fieldName) {
        ControlFilter filter = filters.get(fieldName);
        return filter == null ? null : filter.getValue();
    }
}
