// Stand-in for the sibling tax module's multi-table draft page: org and period, the stored draft of the period with its report page, save and status operations.
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * The page edits "org", "skssqq", "skssqz", "billno" and "billstatus" of a draft of its model (a main record of
 * {@link MultiTableEnum}'s main table, of type and "templatetype" {@link #getTemplateType()}), and keeps in its page
 * cache "orgid", "cache_sbbid" (the id of the stored draft of the period) and "declarepageid" (the report page shown
 * inside it, whose page cache holds the report's "declareData").
 * <p>
 * Opening, without events: {@link #paraCustomParams}, {@link #getCustomOrg}, then the org and {@link #initPeriod} put
 * in the model; when {@link #checkOrgTaxConfig} and {@link #checkArgsBeforeOpenInnerPage} pass, {@link #loadData};
 * then {@link #init()}. After a successful "save" the draft is stored in {@link #getSubmitMainTable()} and
 * {@link #doAfterSuccessSave()} runs; after "submit", "unsubmit", "audit" or "unaudit" the draft is stored with its
 * new status (B, A, C, A) and {@link #setExtendsControlsByBillstatus} runs.
 */
public abstract class AbstractDeclareReportMultiPlugin extends AbstractFormPlugin {

    /** The form of the report shown inside the page. */
    public static final String DECLARE_REPORT_FORM = "bdtaxr_declare_report_multi";

    private static final Map<String, String> STATUS_AFTER = new HashMap<>();

    static {
        STATUS_AFTER.put("submit", "B");
        STATUS_AFTER.put("unsubmit", "A");
        STATUS_AFTER.put("audit", "C");
        STATUS_AFTER.put("unaudit", "A");
    }

    protected abstract String getModelNumber();

    public abstract String getTemplateType();

    /** The entity the page's drafts are stored in and submitted as. */
    public abstract String getSubmitMainTable();

    protected abstract Map<String, Object> paraCustomParams(Map<String, Object> customParams);

    /** The org the page opens with; null when there is none to show. */
    protected abstract Long getCustomOrg(Map<String, Object> customParams);

    public abstract void initPeriod(IDataModel model, IPageCache pageCache, String orgId, Map<String, Object> customParams);

    public abstract boolean checkOrgTaxConfig(String orgid, String skssqq, String skssqz);

    protected abstract boolean checkArgsBeforeOpenInnerPage();

    public abstract void init();

    protected abstract void setExtendsControlsByBillstatus(String billstatus);

    /** An extra filter of the stored draft, or null. */
    protected abstract QFilter getDeclareMainQueryParams();

    protected abstract DeclareRequestModel setRequestModel(DeclareRequestModel requestModel);

    protected void doAfterSuccessSave() {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = getModel();
        Long orgId;
        model.beginInit();
        try {
            Map<String, Object> customParams = paraCustomParams(getView().getFormShowParameter().getCustomParams());
            orgId = getCustomOrg(customParams);
            if (orgId != null) {
                model.setValue("org", orgId);
                getPageCache().put("orgid", String.valueOf(orgId));
                initPeriod(model, getPageCache(), String.valueOf(orgId), customParams);
            }
        } finally {
            model.endInit();
        }
        if (orgId == null) {
            init();
            return;
        }
        Date start = (Date) model.getValue("skssqq");
        Date end = (Date) model.getValue("skssqz");
        if (checkOrgTaxConfig(String.valueOf(orgId), format(start), format(end)) && checkArgsBeforeOpenInnerPage()) {
            loadData(orgId, start, end, Boolean.FALSE, Boolean.FALSE);
        }
        init();
    }

    /** {@link #loadData(Long, Date, Date, Boolean, Boolean)} for the org in the page cache. */
    protected void loadData(Date startDate, Date endDate, Boolean recalc, Boolean readOnly) {
        String orgid = getPageCache().get("orgid");
        loadData(orgid == null || orgid.isEmpty() ? null : Long.valueOf(orgid), startDate, endDate, recalc, readOnly);
    }

    /**
     * Finds the stored draft of the org and period (its id to "cache_sbbid" and its status to
     * {@link #setExtendsControlsByBillstatus}, "new" when there is none), lets {@link #setRequestModel} complete the
     * request of the report, and shows the report inside the page. The two flags (the app passes false, false) change
     * nothing here.
     */
    protected void loadData(Long orgId, Date startDate, Date endDate, Boolean recalc, Boolean readOnly) {
        if (orgId == null || startDate == null || endDate == null) {
            return;
        }
        String skssqq = format(startDate);
        String skssqz = format(endDate);
        DynamicObject draft = YbnsrService.queryMultiDeclareMain(mainTable(), orgId, getTemplateType(), skssqq, skssqz,
                getDeclareMainQueryParams());
        if (draft == null) {
            getPageCache().remove("cache_sbbid");
            setExtendsControlsByBillstatus("new");
        } else {
            getPageCache().put("cache_sbbid", draft.getString("id"));
            setExtendsControlsByBillstatus(draft.getString("billstatus"));
        }
        DeclareRequestModel request = new DeclareRequestModel();
        request.setOrgId(orgId);
        request.setSkssqq(skssqq);
        request.setSkssqz(skssqz);
        request.setTemplateType(getTemplateType());
        showReportPage(setRequestModel(request));
    }

    /**
     * Opens the report page of the request inside this page (a page shown in a container opens at once, as the host
     * does); its "declareData" holds the rows the report fills as it computes, none yet.
     */
    private void showReportPage(DeclareRequestModel request) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(DECLARE_REPORT_FORM);
        parameter.setCustomParam("orgid", String.valueOf(request.getOrgId()));
        parameter.setCustomParam("skssqq", request.getSkssqq());
        parameter.setCustomParam("skssqz", request.getSkssqz());
        parameter.setCustomParam("templatetype", request.getTemplateType());
        if (request.getExtendParams() != null) {
            parameter.getCustomParams().putAll(request.getExtendParams());
        }
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        IFormView reportPage = FormView.open(parameter, getView());
        TreeUtils.putCache(reportPage.getPageCache(), "declareData", new DeclareResponseModel());
        getPageCache().put("declarepageid", reportPage.getPageId());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        if (result == null || !result.isSuccess()) {
            return;
        }
        String key = args.getOperateKey();
        if ("save".equals(key)) {
            storeDraft(null);
            getView().showSuccessNotification("保存成功。");
            doAfterSuccessSave();
        } else if (STATUS_AFTER.containsKey(key)) {
            String status = STATUS_AFTER.get(key);
            storeDraft(status);
            setExtendsControlsByBillstatus(status);
        }
    }

    /** Stores the page's draft (the one in "cache_sbbid", else a new one): org, period, number, type and status (kept, else "A"). */
    private void storeDraft(String billstatus) {
        String sbbid = getPageCache().get("cache_sbbid");
        DynamicObject draft = sbbid == null || sbbid.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(sbbid, getSubmitMainTable());
        if (draft == null) {
            draft = BusinessDataServiceHelper.newDynamicObject(getSubmitMainTable());
            draft.set("billstatus", "A");
        }
        IDataModel model = getModel();
        draft.set("org", model.getValue("org"));
        draft.set("skssqq", model.getValue("skssqq"));
        draft.set("skssqz", model.getValue("skssqz"));
        draft.set("billno", model.getValue("billno"));
        draft.set("type", getTemplateType());
        draft.set("templatetype", getTemplateType());
        if (billstatus != null) {
            draft.set("billstatus", billstatus);
        }
        SaveServiceHelper.save(new DynamicObject[]{draft});
        getPageCache().put("cache_sbbid", String.valueOf(draft.getPkValue()));
    }

    private String mainTable() {
        return MultiTableEnum.getMultiTableByModelNumber(getModelNumber()).getDeclareMainTable();
    }

    private static String format(Date date) {
        return date == null ? null : DateUtils.format(date);
    }
}
