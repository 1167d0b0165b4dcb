// Stand-in for the host platform's filter parameter of a shown list or tree: the filters it opens with.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    private List<QFilter> qFilters = new ArrayList<>();
    private QFilter filter;

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = new ArrayList<>(qFilters);
    }

    /** Sets the list's one filter, which applies together with the others; a second call replaces the first. */
    public void setFilter(QFilter filter) {
        qFilters.remove(this.filter);
        qFilters.add(filter);
        this.filter = filter;
    }
}
