// Stand-in for the host platform's event of text typed in a base data field: the rows that match it, which a plug-in may cut.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BasedataFuzzySearchEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String searchText;
    private final DynamicObjectCollection queryData;

    public BasedataFuzzySearchEvent(Object source, String searchText, DynamicObjectCollection queryData) {
        super(source);
        this.searchText = searchText;
        this.queryData = queryData;
    }

    public DynamicObjectCollection getQueryData() {
        return queryData;
    }
}
