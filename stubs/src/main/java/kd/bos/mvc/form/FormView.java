// Stand-in for the host platform's form view: opens a form with its plug-ins from the app's metadata, raises the host's events on them, and keeps what the form showed.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {

    private static final AtomicLong PAGE_IDS = new AtomicLong();
    private static final Map<String, FormView> PAGES = new ConcurrentHashMap<>();

    protected final FormShowParameter showParameter;
    protected final String formKey;
    protected final List<AbstractFormPlugin> plugins;
    protected IDataModel model;
    private final IFormView parentView;
    private final PageCache pageCache = new PageCache();
    private final ClientViewProxy clientViewProxy = new ClientViewProxy();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private final Map<String, List<String>> shown = new LinkedHashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<ConfirmCallBackListener> pendingConfirms = new ArrayList<>();
    private Object returnToParentData;
    private boolean closed;

    protected FormView(FormShowParameter showParameter, IFormView parentView) {
        this.showParameter = showParameter;
        this.parentView = parentView;
        this.formKey = showParameter instanceof ListShowParameter
                ? ((ListShowParameter) showParameter).getBillFormId() : showParameter.getFormId();
        this.plugins = FormMetadata.instances(formKey, "plugins", AbstractFormPlugin.class);
        showParameter.setPageId("page-" + PAGE_IDS.incrementAndGet());
        if (parentView != null) {
            showParameter.setParentPageId(parentView.getPageId());
        }
        if (showParameter.getAppId() == null) {
            showParameter.setAppId(FormMetadata.get(formKey, "app"));
        }
    }

    // ---- the host's part: opening, clicking, answering, closing ----

    /** Opens a form as the host does: a list parameter gives a list view; its plug-ins come from the app's metadata. */
    public static FormView open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    public static FormView open(FormShowParameter parameter, IFormView parentView) {
        FormView view = parameter instanceof ListShowParameter
                ? new ListView((ListShowParameter) parameter, parentView) : new FormView(parameter, parentView);
        PAGES.put(parameter.getPageId(), view);
        view.runOpen();
        return view;
    }

    /** Opens the form with this id, given custom params, new or (with a pk) the stored bill. */
    public static FormView open(String formId, Map<String, Object> customParams, Object pkId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.setStatus(pkId == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        if (customParams != null) {
            parameter.getCustomParams().putAll(customParams);
        }
        return open(parameter);
    }

    /** Opens, as a child of this view, a form this view showed. */
    public FormView openShownForm(FormShowParameter parameter) {
        return open(parameter, this);
    }

    /**
     * The sequence of opening: preOpenForm, the data (new, the stored bill of the pk, or a copy of it), initialize,
     * registerListener, afterCreateNewData for new data or afterCopyData for a copy, beforeBindData, afterBindData.
     */
    protected void runOpen() {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.setView(this);
        }
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(showParameter);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.preOpenForm(preOpen);
        }
        Object pkId = showParameter instanceof BillShowParameter ? ((BillShowParameter) showParameter).getPkId() : null;
        boolean copy = pkId != null && showParameter.getStatus() == OperationStatus.ADDNEW;
        DynamicObject data = null;
        if (pkId != null) {
            data = BusinessDataServiceHelper.loadSingle(pkId, getEntityId());
            if (data != null && copy) {
                clearIds(data);
            }
        }
        boolean created = data == null;
        if (data == null) {
            data = BusinessDataServiceHelper.newDynamicObject(getEntityId());
        }
        model = new FormModel(formKey, data, this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.initialize();
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.registerListener(new EventObject(this));
        }
        if (created) {
            for (AbstractFormPlugin plugin : plugins) {
                plugin.afterCreateNewData(new EventObject(model));
            }
        }
        if (copy && !created) {
            for (AbstractFormPlugin plugin : plugins) {
                plugin.afterCopyData(new EventObject(model));
            }
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeBindData(new EventObject(this));
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterBindData(new EventObject(this));
        }
    }

    private static void clearIds(DynamicObject data) {
        data.set("id", null);
        for (Object value : data.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    clearIds(row);
                }
            }
        }
    }

    /** A click on an item of a toolbar: beforeItemClick, then (unless cancelled) itemClick, on its listeners. */
    public boolean clickItem(String toolbarKey, String itemKey) {
        return getControl(toolbarKey).itemClick(itemKey, itemKey);
    }

    /** The answer to the last confirm shown: confirmCallBack on the plug-in that asked. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirms.remove(pendingConfirms.size() - 1);
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(event);
    }

    /** A form this view showed closes, returning the data: closedCallBack on the plug-in of its close callback. */
    public void closeShownForm(FormShowParameter shownForm, Object returnData) {
        CloseCallBack callBack = shownForm.getCloseCallBack();
        if (callBack != null && callBack.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    /** A control of the form (a report in a container, say) raises a custom event: customEvent on the plug-ins. */
    public void raiseCustomEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs args = new CustomEventArgs(this, key, eventName, eventArgs);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.customEvent(args);
        }
    }

    /** A base data field's picker button (on entry row {@code row}): the picker shown, or null when cancelled. */
    public ListShowParameter clickF7(String fieldKey, int row) {
        return this.<BasedataEdit>getControl(fieldKey).f7Select(row);
    }

    void firePropertyChanged(String key, ChangeData change) {
        PropertyChangedArgs args = new PropertyChangedArgs(model, () -> key, new ChangeData[]{change});
        for (AbstractFormPlugin plugin : plugins) {
            plugin.propertyChanged(args);
        }
    }

    // ---- what the view holds and showed, for the host's other parts ----

    public String getFormId() {
        return formKey;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /** The texts shown of a kind: error, tip, success, message, confirm, operationResult, url. */
    public List<String> getShown(String kind) {
        return shown.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** What the view set visible (true), hidden (false) or nothing (null) for the key. */
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    public Boolean getEnable(String key) {
        return enabled.get(key);
    }

    public boolean isClosed() {
        return closed;
    }

    private void show(String kind, String text) {
        getShown(kind).add(text);
    }

    // ---- IFormView ----

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    /** The entity the form edits: its metadata's "entity", else the form id. */
    @Override
    public String getEntityId() {
        String entity = FormMetadata.get(formKey, "entity");
        return entity == null ? formKey : entity;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    /**
     * Only the page cache and the client view proxy are served here, and any other service type
     * gives null, whereas the host serves more kinds.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceType) {
        if (serviceType == IPageCache.class) {
            return (T) pageCache;
        }
        if (serviceType == IClientViewProxy.class) {
            return (T) clientViewProxy;
        }
        return null;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public IFormView getView(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    /**
     * The control with the key, made on first use: of the class the metadata's {@code control.<key>} names (a combo
     * editor with the items of {@code comboitems.<key>}), a base
     * data editor for a {@code basedata.<key>} field, the list or tree of a list form, else a plain control.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = newControl(key);
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    protected Control newControl(String key) {
        String className = FormMetadata.get(formKey, "control." + key);
        if (className != null) {
            try {
                Control control = (Control) Class.forName(className).getDeclaredConstructor().newInstance();
                if (control instanceof ComboEdit) {
                    List<ComboItem> items = new ArrayList<>();
                    for (String item : FormMetadata.list(formKey, "comboitems." + key)) {
                        items.add(new ComboItem(new LocaleString(item.substring(item.indexOf(':') + 1)), item.substring(0, item.indexOf(':'))));
                    }
                    ((ComboEdit) control).setComboItems(items);
                }
                return control;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create control " + className, e);
            }
        }
        String refEntity = FormMetadata.get(formKey, "basedata." + key);
        if (refEntity != null) {
            BasedataEdit edit = new BasedataEdit();
            edit.setRefEntity(refEntity);
            return edit;
        }
        if ("billlistap".equals(key)) {
            return new BillList();
        }
        if ("treeview".equals(key)) {
            return new TreeView();
        }
        return new Control();
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + rowIndex, enable);
        }
    }

    /**
     * An empty body, where the host pushes the model's values to the client controls.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new HashMap<>()).putAll(metadata);
    }

    /** What the view last set of the control's metadata (e.g. "text"), or null. */
    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    /**
     * The host displays these messages on the client, but this stub only records the text under
     * its kind for getShown.
     */
    @Override
    public void showErrorNotification(String message) {
        show("error", message);
    }

    @Override
    public void showTipNotification(String message) {
        show("tip", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        show("success", message);
    }

    @Override
    public void showMessage(String message) {
        show("message", message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes messageType) {
        show("message", detail == null || detail.isEmpty() ? message : message + "\n" + detail);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        show("confirm", message);
        pendingConfirms.add(listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(detail == null || detail.isEmpty() ? message : message + "\n" + detail, options, listener);
    }

    /** Shows the result's message, then each error of it. */
    @Override
    public void showOperationResult(OperationResult result) {
        StringBuilder text = new StringBuilder(result.getMessage() == null ? "" : result.getMessage());
        for (OperateErrorInfo error : result.getAllErrorInfo()) {
            text.append(text.length() == 0 ? "" : "\n").append(error.getMessage());
        }
        show("operationResult", text.toString());
    }

    /**
     * A no-op here, where the host shows a loading mask on the page.
     */
    @Override
    public void showLoading(LocaleString text) {
    }

    @Override
    public void hideLoading() {
    }

    /**
     * Keeps the parameter of the form to show; the host part opens it with {@link #openShownForm}. A form shown into
     * a container of this form (ShowType.InContainer) opens there at once, as a child.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(getPageId());
        shownForms.add(parameter);
        if (parameter.getOpenStyle().getShowType() == ShowType.InContainer) {
            openShownForm(parameter);
        }
    }

    @Override
    public void openUrl(String url) {
        show("url", url);
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    /**
     * Runs an operation as the host does: beforeDoOperation on the plug-ins (which may cancel it), the operation with
     * its op plug-ins on the form's data (a list's: its selected rows), then afterDoOperation; a result with errors is
     * shown.
     */
    @Override
    public OperationResult invokeOperation(String operationKey) {
        FormOperate operate = OperationServiceHelper.createOperate(operationKey, getEntityId());
        operate.setView(this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selectedRowsForOperation());
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        OperationResult result = OperationServiceHelper.executeOperate(operationKey, getEntityId(), operationData(before));
        if (!result.getAllErrorInfo().isEmpty()) {
            showOperationResult(result);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operationKey, result);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterDoOperation(after);
        }
        return result;
    }

    protected ListSelectedRowCollection selectedRowsForOperation() {
        return null;
    }

    /** The data the operation runs on: the model's data entity. */
    protected DynamicObject[] operationData(BeforeDoOperationEventArgs before) {
        return new DynamicObject[]{model.getDataEntity()};
    }

    /** Host side (a form's own close button or lookup choice): the data the form hands back to its parent. */
    public void returnDataToParent(Object data) {
        returnToParentData = data;
    }

    /** Host side: closing the form. beforeClosed on the plug-ins (which may cancel it); then the parent hears of it through the close callback. */
    public void close() {
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeClosed(event);
        }
        if (event.isCancel()) {
            return;
        }
        closed = true;
        PAGES.remove(getPageId());
        if (parentView instanceof FormView) {
            ((FormView) parentView).closeShownForm(showParameter, returnToParentData);
        }
    }
}
