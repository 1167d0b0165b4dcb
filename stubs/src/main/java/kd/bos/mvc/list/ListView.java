// Stand-in for the host platform's list view: a form view over the rows of an entity, with a filter panel, columns, a selection and, for a tree list, a tree.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.FormMetadata;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListView extends FormView {

    private final TreeListModel treeModel;
    private final ControlFilters controlFilters = new ControlFilters();
    private List<IListColumn> listColumns = new ArrayList<>();
    private List<FilterColumn> schemeFilterColumns = new ArrayList<>();
    private List<QFilter> listFilters = new ArrayList<>();
    private DynamicObjectCollection listRows = new DynamicObjectCollection();

    public ListView(ListShowParameter showParameter, IFormView parentView) {
        super(showParameter, parentView);
        String treeEntity = FormMetadata.get(formKey, "tree");
        treeModel = treeEntity == null ? null : new TreeListModel(treeEntity);
    }

    public String getBillFormId() {
        return ((ListShowParameter) showParameter).getBillFormId();
    }

    /** The entity listed: the metadata's "list", else the bill form id. */
    @Override
    public String getEntityId() {
        String entity = FormMetadata.get(formKey, "list");
        return entity == null ? getBillFormId() : entity;
    }

    public TreeListModel getTreeModel() {
        return treeModel;
    }

    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return this.<BillList>getControl("billlistap").getSelectedRows();
    }

    /** The columns as the plug-ins left them at the last refresh. */
    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    /** The scheme filter columns as the plug-ins left them when the filter panel was set up. */
    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }

    /** The rows of the last refresh. */
    public DynamicObjectCollection getListRows() {
        return listRows;
    }

    /**
     * After the form's sequence: a tree list's initTreeToolbar and refreshNode of the root, then filterContainerInit
     * (filter columns from the metadata; their default values become the panel's values, a base-data column's ("org.name")
     * under the field's id ("org.id")), then the list's refresh.
     */
    @Override
    protected void runOpen() {
        super.runOpen();
        if (treeModel != null) {
            for (AbstractFormPlugin plugin : plugins) {
                if (plugin instanceof AbstractTreeListPlugin) {
                    ((AbstractTreeListPlugin) plugin).initTreeToolbar(new EventObject(this));
                }
            }
            RefreshNodeEvent refresh = new RefreshNodeEvent(getControl("treeview"), TreeListModel.ROOT_ID);
            for (AbstractFormPlugin plugin : plugins) {
                if (plugin instanceof AbstractTreeListPlugin) {
                    ((AbstractTreeListPlugin) plugin).refreshNode(refresh);
                }
            }
        }
        List<FilterColumn> common = columns("filters");
        schemeFilterColumns = columns("schemefilters");
        FilterContainerInitArgs init = new FilterContainerInitArgs(this, common, schemeFilterColumns);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.filterContainerInit(init);
        }
        for (FilterColumn column : common) {
            if (column.getDefaultValues() != null && column.getDefaultValues().length > 0) {
                String field = column.getFieldName().replaceAll("\\.[^.]+$", ".id");
                controlFilters.getFilters().put(field, new ControlFilter(field, Arrays.asList(column.getDefaultValues())));
            }
        }
        refreshList();
    }

    private List<FilterColumn> columns(String key) {
        List<FilterColumn> columns = new ArrayList<>();
        for (String field : FormMetadata.list(formKey, key)) {
            columns.add(new FilterColumn(field));
        }
        return columns;
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> listPlugins = new ArrayList<>();
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                listPlugins.add((AbstractListPlugin) plugin);
            }
        }
        return listPlugins;
    }

    /**
     * Queries the list again: setFilter on the plug-ins, then the panel's values, the shown list's filters and (on a
     * tree node other than the root) the node and the nodes under it; beforeCreateListColumns with the metadata's
     * columns; beforeCreateListDataProvider; the provider's rows.
     */
    public void refreshList() {
        List<QFilter> filters = new ArrayList<>();
        SetFilterEvent setFilter = new SetFilterEvent(this, filters);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.setFilter(setFilter);
        }
        for (ControlFilter filter : controlFilters.getFilters().values()) {
            if (!filter.getValue().isEmpty()) {
                filters.add(new QFilter(filter.getFieldName(), "in", filter.getValue()));
            }
        }
        filters.addAll(((ListShowParameter) showParameter).getListFilterParameter().getQFilters());
        if (!((ListShowParameter) showParameter).getLinkQueryPkIds().isEmpty()) {
            filters.add(new QFilter("id", "in", ((ListShowParameter) showParameter).getLinkQueryPkIds()));
        }
        String treeField = FormMetadata.get(formKey, "treefield");
        if (treeModel != null && treeField != null && !TreeListModel.ROOT_ID.equals(String.valueOf(treeModel.getCurrentNodeId()))) {
            List<Object> nodeIds = new ArrayList<>();
            collectIds(treeModel.getRoot().getTreeNode(String.valueOf(treeModel.getCurrentNodeId())), nodeIds);
            filters.add(new QFilter(treeField, "in", nodeIds));
        }
        listFilters = filters;
        List<IListColumn> columns = new ArrayList<>();
        for (String field : FormMetadata.list(formKey, "columns")) {
            columns.add(new ListColumn(field));
        }
        BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(this, columns);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.beforeCreateListColumns(columnArgs);
        }
        listColumns = columnArgs.getListColumns();
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.beforeCreateListDataProvider(providerArgs);
        }
        ListDataProvider provider = providerArgs.getListDataProvider() == null ? new ListDataProvider() : providerArgs.getListDataProvider();
        provider.setQuery(getEntityId(), filters, "id");
        List<ListField> fields = new ArrayList<>();
        for (IListColumn column : listColumns) {
            fields.add(new ListField(column.getListFieldKey()));
        }
        provider.setListFields(fields);
        listRows = provider.getData(0, -1);
    }

    private static void collectIds(TreeNode node, List<Object> ids) {
        if (node == null) {
            return;
        }
        ids.add(node.getId());
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                collectIds(child, ids);
            }
        }
    }

    // ---- the host's part ----

    /** A click on a tree node: it becomes the current node, the tree's listeners hear of it, the list refreshes. */
    public void clickTreeNode(String nodeId) {
        TreeNode node = treeModel.getRoot().getTreeNode(nodeId);
        treeModel.setCurrentNodeId(nodeId);
        this.<TreeView>getControl("treeview").treeNodeClick(node == null ? null : node.getParentid(), nodeId);
        refreshList();
    }

    /** The user selects these rows of the list. */
    public void selectRows(Object... pks) {
        this.<BillList>getControl("billlistap").setSelectedRows(pks);
    }

    /** The user chooses these values for a field of the filter panel (none clears it); the list refreshes. */
    public void setFilterValues(String fieldName, Object... values) {
        controlFilters.getFilters().put(fieldName, new ControlFilter(fieldName, Arrays.asList(values)));
        refreshList();
    }

    /** The picker of a filter panel field: filterContainerBeforeF7Select on the plug-ins; the picker's filters. */
    public List<QFilter> clickFilterF7(String fieldName) {
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(this, fieldName);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.filterContainerBeforeF7Select(event);
        }
        return event.getQfilters();
    }

    /**
     * A click on the hyperlink of a row: the row becomes the current one; billListHyperLinkClick on the plug-ins;
     * unless cancelled, the row's card opens in a new tab.
     */
    public void clickHyperLink(Object pk, String fieldName) {
        BillList billList = getControl("billlistap");
        billList.setSelectedRows(pk);
        int rowIndex = 0;
        for (int i = 0; i < listRows.size(); i++) {
            if (String.valueOf(listRows.get(i).getPkValue()).equals(String.valueOf(pk))) {
                rowIndex = i;
            }
        }
        HyperLinkClickEvent event = new HyperLinkClickEvent(billList, fieldName, rowIndex);
        HyperLinkClickArgs args = new HyperLinkClickArgs(event);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.billListHyperLinkClick(args);
        }
        if (!args.isCancel()) {
            BillShowParameter card = new BillShowParameter();
            card.setFormId(getEntityId());
            card.setPkId(pk);
            card.setStatus(OperationStatus.EDIT);
            card.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showForm(card);
        }
    }

    /** Runs the operation on the selected rows, then queries the list's rows again, as a list does after an operation. */
    @Override
    public OperationResult invokeOperation(String operationKey) {
        OperationResult result = super.invokeOperation(operationKey);
        refreshList();
        return result;
    }

    @Override
    protected ListSelectedRowCollection selectedRowsForOperation() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (ListSelectedRow row : getSelectedRows()) {
            rows.add(new ListSelectedRow(row.getPrimaryKeyValue()));
        }
        return rows;
    }

    /** The stored rows of the selection the operation was left with. */
    @Override
    protected DynamicObject[] operationData(BeforeDoOperationEventArgs before) {
        return BusinessDataServiceHelper.load(before.getListSelectedData().getPrimaryKeyValues(),
                EntityMetadataCache.getDataEntityType(getEntityId()));
    }
}
