// Stand-in for the sibling tax module's draft wizard base: the steps, the pages shown inside it, the draft bill, and the app's hooks.
package kd.taxc.bdtaxr.common.taxdeclare.draft;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.DraftPluginDto;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * The wizard's form has fields "org", "skssqq", "skssqz", "accountorg" and "draftnumber", and toolbar "toolbarap" with
 * items next, forward (the step back), recalc, refetch, edit, newjtd and exportsheet. Its page cache holds the org and
 * period ("orgid", "skssqq", "skssqz" as text), "draftpurpose", the draft's "cache_billstatus" and
 * "cache_declarestatus", the page shown ("focuspage") and the page id of the form shown inside it ("declarepageid";
 * for the calculation page "2" also "draftPageId", with its entry "entryEntityName"). The draft bill is made when the
 * wizard first moves past page "1": number, org, period, template type, purpose, bill status "A" and step "status".
 */
public abstract class AbstractDraftPlugin extends AbstractFormPlugin {

    private static final String CALC_PAGE = "2";

    private Map<String, String> declarePageMap = new LinkedHashMap<>();
    private String jobId;

    public void setDeclarePageMap(Map<String, String> declarePageMap) {
        this.declarePageMap = declarePageMap;
    }

    /** The page forms by page number, "1" first. */
    public Map<String, String> getDeclarePageMap() {
        return declarePageMap;
    }

    // ---- the app's hooks ----

    public abstract String getTemplateType();

    /** The prefix of the number of a new draft bill. */
    protected abstract String getNumberPrefix();

    /** The task class that calculates the draft. */
    protected abstract String getTaskClassName();

    /** Checks of the org and period on opening; false stops the loading. */
    protected boolean doCustomInAfterCreateNewData(String orgId, String skssqq, String skssqz) {
        return true;
    }

    /** The question asked before a recalculation resets the draft. */
    protected String getMsg() {
        return "重置底稿将清空底稿数据，是否继续？";
    }

    /** The tax periods the org may pick ("month", "season"). */
    protected String[] getTaxLimits() {
        return new String[0];
    }

    /** Runs the calculation before the wizard moves to a page the draft has not reached yet. */
    protected void runEngineBeforeNextStep(DraftPluginDto draftPluginDto) {
    }

    /** Hears the end of the task that {@link #dispatch} submitted. */
    public void taskEndCallBack(TaskInfo taskInfo) {
    }

    /** Marks the wizard as editing (the item "edit"). */
    protected void markEditStatus() {
    }

    /** Custom params of a page shown inside the wizard, besides the org, period and purpose the wizard adds. */
    public Map<String, Object> createCustomParams(String orgId, String startdate, String enddate, String status, String focuspage) {
        return new HashMap<>();
    }

    /** Checks before moving to {@code focusPage}, the draft being at {@code status}; false stays. */
    public boolean checkBeforeNextStep(String orgId, String startdate, String enddate, String status, String focusPage) {
        return true;
    }

    /** The saved data of a page (page "1" opens it when there is one), or null. */
    protected DynamicObject queryDynamicObject(String focuspage, String templateType, String orgId, String startdate, String enddate) {
        return null;
    }

    /** Deletes the draft's data when a recalculation resets it. */
    protected void deleteAllDraftData(String templateType, String orgId, String startdate, String enddate) {
    }

    /** Shows the draft of the org and period once loaded: page "1". */
    protected void loadData(Date startDate, Date endDate) {
        showInnerTbPage("1", getPageCache().get("orgid"));
    }

    /** Buttons for the page shown: next unless the last page, the step back unless the first. */
    protected void setButtonVisible(String focuspage) {
        int page = Integer.parseInt(focuspage);
        getView().setVisible(page < declarePageMap.size(), "next");
        getView().setVisible(page > 1, "forward");
    }

    /** Makes the provision bill of the draft (the item "newjtd"). */
    protected void newJtd() {
    }

    /** Exports the draft (the item "exportsheet"). */
    public void export() {
    }

    public String getAttachmentFieldName() {
        return null;
    }

    public String getAttachmentPanelName() {
        return null;
    }

    // ---- the host's events ----

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    /** The org, period and purpose of the custom params go into the model and cache, the checks run, then the draft loads. */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        getPageCache().put("draftpurpose", String.valueOf(params.getOrDefault("draftpurpose", "nssb")));
        Object orgId = params.get("orgid");
        Object skssqq = params.get("skssqq");
        Object skssqz = params.get("skssqz");
        if (orgId == null || skssqq == null || skssqz == null) {
            return;
        }
        IDataModel model = getModel();
        model.beginInit();
        model.setValue("org", orgId);
        model.setValue("skssqq", DateUtils.stringToDate(String.valueOf(skssqq)));
        model.setValue("skssqz", DateUtils.stringToDate(String.valueOf(skssqz)));
        model.endInit();
        if (!doCustomInAfterCreateNewData(String.valueOf(orgId), String.valueOf(skssqq), String.valueOf(skssqz))) {
            return;
        }
        loadDraft();
    }

    /** A new org or period loads its draft. */
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("org".equals(name) || "skssqq".equals(name) || "skssqz".equals(name)) {
            loadDraft();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        switch (evt.getItemKey()) {
            case "next":
                nextStep();
                break;
            case "forward":
                previousStep();
                break;
            case "recalc":
                getView().showConfirm(getMsg(), MessageBoxOptions.YesNo, new ConfirmCallBackListener("recalc", this));
                break;
            case "refetch":
                getView().showConfirm("重新取数将重新计算底稿，季度政策与调整数据保留，是否继续？", MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("refetch", this));
                break;
            case "edit":
                markEditStatus();
                break;
            case "newjtd":
                newJtd();
                break;
            case "exportsheet":
                export();
                break;
            default:
                break;
        }
    }

    /** A confirmed recalculation resets the draft: its data deleted, back to page "1". */
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if ("recalc".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            String orgId = getPageCache().get("orgid");
            String skssqq = getPageCache().get("skssqq");
            String skssqz = getPageCache().get("skssqz");
            deleteAllDraftData(getTemplateType(), orgId, skssqq, skssqz);
            StatusUtils.updateStatus(getTemplateType(), orgId, skssqq, skssqz, "1", getPageCache().get("draftpurpose"));
            getPageCache().remove("operateType");
            loadData(DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
        }
    }

    /** Submit, unsubmit, audit and unaudit move the draft bill's status (B, A, C, A). */
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String billstatus;
        switch (e.getOperateKey()) {
            case "submit":
                billstatus = "B";
                break;
            case "unsubmit":
            case "unaudit":
                billstatus = "A";
                break;
            case "audit":
                billstatus = "C";
                break;
            default:
                return;
        }
        DynamicObject draft = queryDraftBillObject(getTemplateType(), getPageCache().get("orgid"), getPageCache().get("skssqq"),
                getPageCache().get("skssqz"), getPageCache().get("draftpurpose"));
        if (draft != null) {
            draft.set("billstatus", billstatus);
            SaveServiceHelper.save(new DynamicObject[]{draft});
            getPageCache().put("cache_billstatus", billstatus);
        }
    }

    // ---- what the app calls ----

    /** Submits the task of {@link #getTaskClassName()} with the params and hands its end to {@link #taskEndCallBack}. */
    protected void dispatch(Map<String, Object> params) {
        TaskInfo taskInfo = AbstractTask.dispatch(getTaskClassName(), params);
        taskEndCallBack(taskInfo);
    }

    /** The id of this wizard's calculation jobs. */
    protected String getJobId() {
        if (jobId == null) {
            jobId = UUID.randomUUID().toString();
        }
        return jobId;
    }

    /** Shows page {@code page} inside the wizard, for the org and the cached period. */
    protected void showInnerTbPage(String page, String orgId) {
        String skssqq = getPageCache().get("skssqq");
        String skssqz = getPageCache().get("skssqz");
        String draftpurpose = getPageCache().get("draftpurpose");
        String status = StatusUtils.getStatus(getTemplateType(), orgId, skssqq, skssqz, draftpurpose);
        Map<String, Object> params = new HashMap<>(createCustomParams(orgId, skssqq, skssqz, status, page));
        params.put("orgid", orgId);
        params.put("skssqq", skssqq);
        params.put("skssqz", skssqz);
        params.put("draftpurpose", draftpurpose);
        params.put("readonly", !"A".equals(getPageCache().get("cache_billstatus")));
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(declarePageMap.get(page));
        DynamicObject saved = "1".equals(page) ? queryDynamicObject(page, getTemplateType(), orgId, skssqq, skssqz) : null;
        parameter.setPkId(saved == null ? null : saved.get("id"));
        parameter.setStatus(saved == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        parameter.setCustomParams(params);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("tabcontent");
        getView().showForm(parameter);
        getPageCache().put("focuspage", page);
        getPageCache().put("declarepageid", parameter.getPageId());
        if (CALC_PAGE.equals(page)) {
            getPageCache().put("draftPageId", parameter.getPageId());
            getPageCache().put("entryEntityName", "entryentity");
        }
        setButtonVisible(page);
    }

    /** The engine model of the org and period, with the purpose. */
    protected EngineModel getEngineModel(String orgId, String startdate, String enddate, String draftpurpose) {
        EngineModel model = new EngineModel(orgId, startdate, enddate);
        model.addCustom("draftpurpose", draftpurpose == null ? "nssb" : draftpurpose);
        return model;
    }

    /** The draft bill of the org, period and purpose, or null. */
    protected DynamicObject queryDraftBillObject(String templateType, String orgId, String skssqq, String skssqz, String draftpurpose) {
        DynamicObject row = StatusUtils.queryOne(templateType, orgId, skssqq, skssqz, draftpurpose);
        return row == null ? null : BusinessDataServiceHelper.loadSingle(row.get("id"),
                TemplateEnum.getEnumByDraftType(templateType).getDraftEntity(draftpurpose));
    }

    /** Whether both dates are given and the start is not after the end. */
    protected boolean isValidDateNoMsg(Date startDate, Date endDate) {
        return startDate != null && endDate != null && !startDate.after(endDate);
    }

    // ---- the wizard's own work ----

    private void loadDraft() {
        IDataModel model = getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        Date startDate = (Date) model.getValue("skssqq");
        Date endDate = (Date) model.getValue("skssqz");
        if (org == null || startDate == null || endDate == null) {
            return;
        }
        String orgId = org.getString("id");
        String skssqq = DateUtils.format(startDate);
        String skssqz = DateUtils.format(endDate);
        getPageCache().put("orgid", orgId);
        getPageCache().put("skssqq", skssqq);
        getPageCache().put("skssqz", skssqz);
        DynamicObject draft = queryDraftBillObject(getTemplateType(), orgId, skssqq, skssqz, getPageCache().get("draftpurpose"));
        model.beginInit();
        model.setValue("draftnumber", draft == null ? null : draft.getString("billno"));
        model.endInit();
        getPageCache().put("cache_billstatus", draft == null ? "A" : draft.getString("billstatus"));
        if (draft != null && draft.getString("declarestatus") != null) {
            getPageCache().put("cache_declarestatus", draft.getString("declarestatus"));
        }
        if (getAttachmentPanelName() != null) {
            getView().setVisible(draft != null, getAttachmentPanelName());
        }
        loadData(startDate, endDate);
    }

    private void nextStep() {
        String orgId = getPageCache().get("orgid");
        String skssqq = getPageCache().get("skssqq");
        String skssqz = getPageCache().get("skssqz");
        String draftpurpose = getPageCache().get("draftpurpose");
        String focusPage = getPageCache().get("focuspage");
        if (StringUtil.isBlank(focusPage) || "0".equals(focusPage)) {
            return;
        }
        String nextPage = String.valueOf(Integer.parseInt(focusPage) + 1);
        if (!declarePageMap.containsKey(nextPage)) {
            return;
        }
        String status = StatusUtils.getStatus(getTemplateType(), orgId, skssqq, skssqz, draftpurpose);
        if (!checkBeforeNextStep(orgId, skssqq, skssqz, status, nextPage)) {
            return;
        }
        if ("1".equals(focusPage)) {
            IFormView policyPage = getView().getView(getPageCache().get("declarepageid"));
            if (policyPage != null && !"B".equals(getPageCache().get("cache_billstatus"))
                    && !"C".equals(getPageCache().get("cache_billstatus"))) {
                policyPage.invokeOperation("save");
            }
        }
        if (queryDraftBillObject(getTemplateType(), orgId, skssqq, skssqz, draftpurpose) == null) {
            createDraft(orgId, skssqq, skssqz, draftpurpose);
        }
        if (Integer.parseInt(status) < Integer.parseInt(nextPage)) {
            DraftPluginDto dto = new DraftPluginDto(orgId, skssqq, skssqz, status, nextPage, getPageCache().get("operateType"));
            runEngineBeforeNextStep(dto);
            StatusUtils.updateStatus(getTemplateType(), orgId, skssqq, skssqz, nextPage, draftpurpose);
            if ("1".equals(dto.getAsyn())) {
                return;
            }
        }
        showInnerTbPage(nextPage, orgId);
    }

    private void previousStep() {
        String focusPage = getPageCache().get("focuspage");
        if (StringUtil.isBlank(focusPage) || Integer.parseInt(focusPage) <= 1) {
            return;
        }
        showInnerTbPage(String.valueOf(Integer.parseInt(focusPage) - 1), getPageCache().get("orgid"));
    }

    private void createDraft(String orgId, String skssqq, String skssqz, String draftpurpose) {
        String entity = TemplateEnum.getEnumByDraftType(getTemplateType()).getDraftEntity(draftpurpose);
        String prefix = getNumberPrefix();
        int seq = QueryServiceHelper.query(entity, "id", new QFilter[]{new QFilter("billno", "like", prefix + "-%")}).size() + 1;
        DynamicObject draft = BusinessDataServiceHelper.newDynamicObject(entity);
        draft.set("billno", prefix + "-" + String.format("%04d", seq));
        draft.set("org", getModel().getValue("org"));
        draft.set("accountorg", getModel().getValue("accountorg"));
        draft.set("skssqq", DateUtils.stringToDate(skssqq));
        draft.set("skssqz", DateUtils.stringToDate(skssqz));
        draft.set("templatetype", getTemplateType());
        draft.set("draftpurpose", draftpurpose);
        draft.set("billstatus", "A");
        draft.set("status", "1");
        draft.set("generatebusinessdoc", Boolean.FALSE);
        SaveServiceHelper.save(new DynamicObject[]{draft});
        getModel().beginInit();
        getModel().setValue("draftnumber", draft.getString("billno"));
        getModel().endInit();
        if (getAttachmentPanelName() != null) {
            getView().setVisible(true, getAttachmentPanelName());
        }
    }
}
