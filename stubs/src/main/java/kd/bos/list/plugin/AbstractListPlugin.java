// Stand-in for the host platform's base of list plug-ins: the list's selection and filter panel, and the list events.
package kd.bos.list.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

    private ListView listView() {
        return (ListView) getView();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return listView().getSelectedRows();
    }

    public ControlFilters getControlFilters() {
        return listView().getControlFilters();
    }

    /** The main orgs chosen in the filter panel: the values of its "org.id" filter. */
    public List<Long> getSelectedMainOrgIds() {
        List<Long> orgIds = new ArrayList<>();
        ControlFilter orgFilter = getControlFilters().getFilters().get("org.id");
        if (orgFilter != null) {
            for (Object value : orgFilter.getValue()) {
                if (value != null && !value.toString().trim().isEmpty()) {
                    orgIds.add(Long.valueOf(value.toString().trim()));
                }
            }
        }
        return orgIds;
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void beforeQueryOfExport(BeforeQueryOfExportEvent e) {
    }
}
