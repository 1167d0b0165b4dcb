// Stand-in for the host platform's event before a list queries the rows it exports: the filters, which a plug-in may replace.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.orm.query.QFilter;

public class BeforeQueryOfExportEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private QFilter[] filters;

    public BeforeQueryOfExportEvent(Object source, QFilter[] filters) {
        super(source);
        this.filters = filters;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }
}
