// Stand-in for the host platform's provider of a list's rows: queries the listed entity with the list's filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListField;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {

    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;
    private List<ListField> listFields = new ArrayList<>();

    /** Host side: the entity listed, its filters and order. */
    public void setQuery(String entityId, List<QFilter> qFilters, String orderBy) {
        this.entityId = entityId;
        this.qFilters = qFilters;
        this.orderBy = orderBy;
    }

    /** The filters of the query. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setListFields(List<ListField> listFields) {
        this.listFields = listFields;
    }

    /** The rows from {@code start}, at most {@code limit} of them (all when negative): the id and each list field. */
    public DynamicObjectCollection getData(int start, int limit) {
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        for (ListField field : listFields) {
            fields.add(field.getFieldName());
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(entityId, String.join(",", fields),
                getQFilters().toArray(new QFilter[0]), orderBy);
        int end = limit < 0 ? rows.size() : Math.min(rows.size(), start + limit);
        List<DynamicObject> page = new ArrayList<>(rows.subList(Math.min(start, end), end));
        rows.clear();
        rows.addAll(page);
        return rows;
    }
}
