// Stand-in for the host platform's base data field editor: its picker (F7) and typed-text search, each with its listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BasedataEdit extends FieldEdit {

    private String refEntity;
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<BasedataFuzzySearchListener> fuzzySearchListeners = new ArrayList<>();
    private final List<Consumer<BeforeF7ViewDetailEvent>> viewDetailListeners = new ArrayList<>();

    public void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void addBasedataFuzzySearchListener(BasedataFuzzySearchListener listener) {
        fuzzySearchListeners.add(listener);
    }

    public void addBeforeF7ViewDetailListener(Consumer<BeforeF7ViewDetailEvent> listener) {
        viewDetailListeners.add(listener);
    }

    /**
     * Host side: the picker button of the field (on entry row {@code row}). The listeners may fill or cancel the
     * picker; unless cancelled, the lookup list of the referred entity is shown, its parameter returned.
     */
    public ListShowParameter f7Select(int row) {
        ListShowParameter parameter = ShowFormHelper.createShowListForm(refEntity, true);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, getProperty(), row, parameter);
        for (BeforeF7SelectListener listener : new ArrayList<>(beforeF7SelectListeners)) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            return null;
        }
        for (QFilter filter : event.getCustomQFilters()) {
            parameter.getListFilterParameter().getQFilters().add(filter);
        }
        view.showForm(parameter);
        return parameter;
    }

    /**
     * Host side: text typed in the field. The referred entity's rows whose number or name contains it are offered;
     * the listeners may cut them. The rows left are returned.
     */
    public DynamicObjectCollection fuzzySearch(String text) {
        QFilter match = new QFilter("number", "like", "%" + text + "%").or(new QFilter("name", "like", "%" + text + "%"));
        DynamicObjectCollection rows = QueryServiceHelper.query(refEntity, "id,number,name", new QFilter[]{match});
        BasedataFuzzySearchEvent event = new BasedataFuzzySearchEvent(this, text, rows);
        for (BasedataFuzzySearchListener listener : new ArrayList<>(fuzzySearchListeners)) {
            listener.handleData(event);
        }
        return event.getQueryData();
    }
}
