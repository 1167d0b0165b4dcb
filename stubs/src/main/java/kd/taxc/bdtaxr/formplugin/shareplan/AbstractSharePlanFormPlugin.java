// Stand-in for the sibling tax module's share plan card framework: a list of plan cards (entry "planentity") beside the card of the current plan.
package kd.taxc.bdtaxr.formplugin.shareplan;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Each row of "planentity" is one plan; the header fields show the current plan and {@link #planFieldMap} pairs each
 * header field with its field on the plan row. A plan's rules ("ruleentity") and orgs ("orgentity") are entries of
 * its row. Operations: "planadd", "plandel", "save" (the current plan), "ruleadd" and "orgadd" (a blank row); a click
 * on another plan row switches cards, asking first when the current one has unsaved changes ("cardSwitch", with the
 * rows in the page cache under "oldRow" and "newRow"); "bar_close" closes the form.
 */
public abstract class AbstractSharePlanFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, RowClickEventListener {

    private static final String PLAN_ENTRY = "planentity";

    /** Header field to its field on the plan row. */
    protected Map<String, String> planFieldMap = new LinkedHashMap<>();

    // ---- hooks of the app ----

    protected abstract String getSharePlanEntityName();

    /** The stored plans the card lists. */
    protected abstract DynamicObject[] loadPlanDatas();

    /** The stored plan, or null when it was never saved. */
    protected abstract DynamicObject loadPlanData(Long id);

    /** Appends the row of a stored plan. */
    protected abstract void innerLoadData(DynamicObject planRow);

    /** Fills the new plan row. */
    protected abstract void createNewPlan(int selectRow);

    /** The plan to store, built from its row. */
    protected abstract DynamicObject getPlanObject(DynamicObject row);

    /** Whether the row differs from the stored plan. */
    protected abstract boolean isDataChange(DynamicObject newRowPlan, DynamicObject planRow);

    /** After the card shows the plan of the row. */
    protected abstract void afterRestPlanName(Integer startRowIndex);

    protected abstract void setOrgFilter(BeforeF7SelectEvent event);

    protected abstract void setRuleFilter(BeforeF7SelectEvent event);

    /** Pairs the header fields with the plan row fields. */
    protected void initData() {
        planFieldMap.put("id", "id");
        planFieldMap.put("number", "carnumber");
        planFieldMap.put("name", "carname");
    }

    /** Shows or hides controls by the state of the card. */
    protected void setVisible() {
    }

    // ---- what the app calls ----

    /** The index of the current plan row. */
    protected int getSelectRows() {
        return getModel().getEntryCurrentRowIndex(PLAN_ENTRY);
    }

    /** Makes the row the current plan: its values go to the header fields. */
    protected void selectListRow(int row) {
        DynamicObject card = getModel().getEntryRowEntity(PLAN_ENTRY, row);
        getModel().setEntryCurrentRowIndex(PLAN_ENTRY, row);
        for (Map.Entry<String, String> field : planFieldMap.entrySet()) {
            getModel().setValue(field.getKey(), card.get(field.getValue()));
        }
        afterRestPlanName(row);
    }

    /** Copies the stored plan's values to the plan row. */
    protected void setCardViewField(DynamicObject planRow, int rowIndex) {
        for (Map.Entry<String, String> field : planFieldMap.entrySet()) {
            getModel().setValue(field.getValue(), planRow.get(field.getKey()), rowIndex);
        }
    }

    /** Copies the plan row's values to the plan to store. */
    protected void setPlanField(DynamicObject planObject, DynamicObject row) {
        for (Map.Entry<String, String> field : planFieldMap.entrySet()) {
            planObject.set(field.getKey(), row.get(field.getValue()));
        }
    }

    // ---- events ----

    @Override
    public void initialize() {
        initData();
    }

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
        this.<BasedataEdit>getControl("rule").addBeforeF7SelectListener(this);
        this.<BasedataEdit>getControl("org").addBeforeF7SelectListener(this);
        this.<EntryGrid>getControl(PLAN_ENTRY).addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        for (DynamicObject plan : loadPlanDatas()) {
            innerLoadData(plan);
        }
        if (getModel().getEntryRowCount(PLAN_ENTRY) > 0) {
            selectListRow(0);
        }
        setVisible();
    }

    /** A header field of the plan changed: the current plan row takes the value. */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String rowField = planFieldMap.get(e.getProperty().getName());
        DynamicObject card = getModel().getEntryRowEntity(PLAN_ENTRY, getSelectRows());
        if (rowField != null && card != null && e.getChangeSet()[0].getDataEntity() == getModel().getDataEntity()) {
            card.set(rowField, e.getChangeSet()[0].getNewValue());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String field = event.getProperty().getName();
        if ("org".equals(field)) {
            setOrgFilter(event);
        } else if ("rule".equals(field)) {
            setRuleFilter(event);
        }
    }

    /** A click on another plan: switches at once, or asks first when the current plan has unsaved changes. */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        int oldRow = getSelectRows();
        int newRow = evt.getRow();
        if (newRow == oldRow) {
            return;
        }
        DynamicObject card = getModel().getEntryRowEntity(PLAN_ENTRY, oldRow);
        if (card != null && isDataChange(card, loadPlanData(card.getLong("id")))) {
            getPageCache().put("oldRow", String.valueOf(oldRow));
            getPageCache().put("newRow", String.valueOf(newRow));
            getView().showConfirm("当前共享方案有未保存的修改，切换将放弃这些修改，是否继续？", MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("cardSwitch", this));
            return;
        }
        selectListRow(newRow);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String key = args.getOperateKey();
        if ("planadd".equals(key)) {
            planAdd(args);
        } else if ("plandel".equals(key)) {
            planDel();
        } else if ("save".equals(key) && args.getOperationResult().isSuccess()) {
            savePlan();
        } else if ("ruleadd".equals(key)) {
            getModel().createNewEntryRow("ruleentity");
        } else if ("orgadd".equals(key)) {
            getModel().createNewEntryRow("orgentity");
        }
        setVisible();
    }

    /** A new plan row, made the current plan (the card empty), then filled by the app. */
    protected void planAdd(AfterDoOperationEventArgs args) {
        int row = getModel().createNewEntryRow(PLAN_ENTRY);
        Long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        getModel().setValue("creator", userId, row);
        getModel().setValue("createtime", now, row);
        getModel().setValue("modifier", userId, row);
        getModel().setValue("modifytime", now, row);
        selectListRow(row);
        createNewPlan(row);
    }

    /** Removes the current plan (from the store too when it was saved); the plan before it becomes current. */
    private void planDel() {
        int row = getSelectRows();
        DynamicObject card = getModel().getEntryRowEntity(PLAN_ENTRY, row);
        if (card == null) {
            return;
        }
        if (card.getLong("id") > 0) {
            DeleteServiceHelper.delete(getSharePlanEntityName(), new Object[]{card.getLong("id")});
        }
        getModel().deleteEntryRow(PLAN_ENTRY, row);
        int count = getModel().getEntryRowCount(PLAN_ENTRY);
        getModel().setEntryCurrentRowIndex(PLAN_ENTRY, count == 0 ? -1 : Math.max(0, row - 1));
        if (count > 0) {
            selectListRow(Math.max(0, row - 1));
        }
    }

    /** Stores the current plan; its row takes the ids given, and the card shows it again. */
    private void savePlan() {
        int row = getSelectRows();
        DynamicObject card = getModel().getEntryRowEntity(PLAN_ENTRY, row);
        if (card == null) {
            return;
        }
        DynamicObject plan = getPlanObject(card);
        SaveServiceHelper.save(new DynamicObject[]{plan});
        card.set("id", plan.getPkValue());
        copyEntryIds(plan.getDynamicObjectCollection("ruleentity"), card.getDynamicObjectCollection("ruleentity"), "ruleentryid");
        copyEntryIds(plan.getDynamicObjectCollection("orgentity"), card.getDynamicObjectCollection("orgentity"), "orgentryid");
        selectListRow(row);
    }

    private static void copyEntryIds(DynamicObjectCollection stored, DynamicObjectCollection cardRows, String idField) {
        for (int i = 0; i < stored.size() && i < cardRows.size(); i++) {
            cardRows.get(i).set(idField, stored.get(i).getPkValue());
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("bar_close".equals(evt.getItemKey())) {
            getView().close();
        }
    }

    /** Answers to the confirms: leave without saving ("bar_close"), remove the chosen org rows ("orgDeleteConform"). */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if (MessageBoxResult.Yes != e.getResult()) {
            return;
        }
        if ("bar_close".equals(e.getCallBackId())) {
            getView().close();
        } else if ("orgDeleteConform".equals(e.getCallBackId())) {
            int[] rows = this.<EntryGrid>getControl("orgentity").getSelectRows().clone();
            Arrays.sort(rows);
            for (int i = rows.length - 1; i >= 0; i--) {
                getModel().deleteEntryRow("orgentity", rows[i]);
            }
        }
    }
}
