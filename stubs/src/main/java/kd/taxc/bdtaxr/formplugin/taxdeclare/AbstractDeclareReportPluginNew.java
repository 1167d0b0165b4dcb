// Stand-in for the sibling tax module's declaration report page: org and period, the org checks, loading the return of the period, recalc.
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * The page edits "org", "skssqq" and "skssqz" and keeps in its page cache the org ("orgid", and "oldorgid" the org
 * it last accepted), the period ("skssqq", "skssqz" as "yyyy-MM-dd"), and the return of the period: its id
 * ("cache_sbbid", a "tcvat_nsrxx" declaration) and template ("templateid").
 * <p>
 * Opening: {@link #init()}, the org of the custom param "orgid" (else the current org) and the period of the custom
 * params "skssqq"/"skssqz" put in the model without events, {@link #initPeriod} (the subclass snaps the period),
 * then {@link #checkOrgTaxConfig}: a refused org loads nothing; else {@link #loadData}, which finds the return and
 * shows it ({@link #showDeclareForm}) in the container "tabcontent". A change of org is checked and handed to
 * {@link #orgCheckResultHandle}; a change of the period start reloads. When the report in the page has computed,
 * it calls back ({@link #customEvent} "clientcallback") and the subclass's {@link #clientCallBackMethod} runs.
 * The toolbar item "recalc" asks to recalculate; confirmed, the page reloads with the custom param "recalc" set.
 */
public abstract class AbstractDeclareReportPluginNew extends AbstractFormPlugin {

    /** The form that shows a return's sheets inside the page. */
    public static final String DECLARE_REPORT_FORM = "bdtaxr_declare_report";
    public static final String CLIENT_CALLBACK = "clientcallback";
    private static final String RECALC = "recalc";

    public abstract void init();

    public abstract String getTaxType();

    /** The template type of the returns the page shows. */
    public abstract String getTemplateType();

    /** The tax limits of the org in the cache; the first ("month", "season" or "year") sets the period. */
    protected abstract String[] getTaxLimits();

    /** Sets the period of the page when it opens, for the org. */
    public abstract void initPeriod(IDataModel model, IPageCache pageCache, String orgId, Map<String, Object> customParams);

    /** The report in the page has computed its sheets: the cell values it sent, and the sheet. */
    public abstract void clientCallBackMethod(Map<String, String> dataMap, String sheetid);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        init();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object given = customParams.get("orgid");
        String orgid = given == null || given.toString().trim().isEmpty()
                ? String.valueOf(RequestContext.get().getOrgId()) : given.toString().trim();
        IDataModel model = getModel();
        model.beginInit();
        try {
            model.setValue("org", orgid);
            getPageCache().put("orgid", orgid);
            getPageCache().put("oldorgid", orgid);
            Date start = toDate(customParams.get("skssqq"));
            Date end = toDate(customParams.get("skssqz"));
            if (start != null && end != null) {
                model.setValue("skssqq", start);
                model.setValue("skssqz", end);
            }
            initPeriod(model, getPageCache(), orgid, customParams);
        } finally {
            model.endInit();
        }
        if (checkOrgTaxConfig(orgid, getPageCache().get("skssqq"), getPageCache().get("skssqz"))) {
            loadData((Date) model.getValue("skssqq"), (Date) model.getValue("skssqz"), Boolean.TRUE);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("org".equals(name)) {
            Object newOrg = e.getChangeSet()[0].getNewValue();
            String orgid = newOrg == null ? null : String.valueOf(DynamicObject.pkOf(newOrg));
            // The org the page already serves (as when a refused org is put back) is not checked again.
            if (orgid == null || orgid.equals(getPageCache().get("orgid"))) {
                return;
            }
            boolean refused = !checkOrgTaxConfig(orgid, getPageCache().get("skssqq"), getPageCache().get("skssqz"));
            orgCheckResultHandle(getPageCache().get("oldorgid"), orgid, refused);
        } else if ("skssqq".equals(name)) {
            Date start = (Date) getModel().getValue("skssqq");
            Date end = (Date) getModel().getValue("skssqz");
            if (start != null && end != null) {
                loadData(start, end, Boolean.TRUE);
            }
        }
    }

    /**
     * Whether the org may declare on this page: it must have a usable tax main card; otherwise the page says so and
     * the answer is false.
     */
    public boolean checkOrgTaxConfig(String orgid, String skssqq, String skssqz) {
        if (orgid == null || !TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.valueOf(orgid)).getData()) {
            getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。",
                    "AbstractDeclareReportPluginNew_0", "taxc-bdtaxr-base", new Object[0]));
            return false;
        }
        return true;
    }

    /** After the check of a new org: a refused org is put back to the old one, an accepted one gets its period and return. */
    public void orgCheckResultHandle(String oldorgid, String orgid, boolean checkResult) {
        if (checkResult) {
            getModel().setValue("org", oldorgid);
            return;
        }
        getPageCache().put("orgid", orgid);
        getPageCache().put("oldorgid", orgid);
        initStartAndEndDate(true);
        loadData((Date) getModel().getValue("skssqq"), (Date) getModel().getValue("skssqz"), Boolean.FALSE);
    }

    /**
     * Sets the period to the one of the first tax limit that holds the period start the model has (when
     * {@code keepPeriod} and it has one), else to the period before today's; the end is set before the start. The
     * dates go to the page cache too.
     */
    protected void initStartAndEndDate(boolean keepPeriod) {
        String limit = getTaxLimits()[0];
        Date anchor = keepPeriod ? (Date) getModel().getValue("skssqq") : null;
        if (anchor == null) {
            anchor = DateUtils.getPrePeriodByTaxLimit(DateUtils.trunc(new Date()), limit).get("startDate");
        }
        Map<String, Date> period = DateUtils.getPeriodByTaxLimit(anchor, limit);
        Date start = period.get("startDate");
        Date end = DateUtils.trunc(period.get("endDate"));
        getModel().setValue("skssqz", end);
        getModel().setValue("skssqq", start);
        getPageCache().put("skssqq", DateUtils.format(start));
        getPageCache().put("skssqz", DateUtils.format(end));
    }

    /**
     * Loads the return of the org in the cache for the period: caches the period, the id of its declaration of the
     * template type ({@link #getDeclareMain}, "" when there is none yet, which is said when {@code needMsg}) and its
     * template, then shows it, for viewing once declared. The return is asked for by the custom param
     * "declareRequestData" (a {@link DeclareRequestModel} as JSON), to be worked out afresh when none is saved yet or
     * a recalc was asked.
     */
    public void loadData(Date startDate, Date endDate, Boolean needMsg) {
        String orgid = getPageCache().get("orgid");
        if (orgid == null || startDate == null || endDate == null) {
            return;
        }
        String skssqq = DateUtils.format(startDate);
        String skssqz = DateUtils.format(endDate);
        getPageCache().put("skssqq", skssqq);
        getPageCache().put("skssqz", skssqz);
        String templateType = getTemplateType();
        DynamicObject main = getDeclareMain(orgid, skssqq, skssqz, templateType);
        String sbbid = main == null ? "" : main.getString("id");
        DynamicObject declaration = main == null ? null : QueryServiceHelper.queryOne("tcvat_nsrxx", "templateid",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(sbbid))});
        String templateid = declaration == null || declaration.getString("templateid") == null ? "" : declaration.getString("templateid");
        getPageCache().put("cache_sbbid", sbbid);
        getPageCache().put("templateid", templateid);
        if (main == null && Boolean.TRUE.equals(needMsg)) {
            getView().showTipNotification(ResManager.loadKDString("当前期间尚未生成申报表。",
                    "AbstractDeclareReportPluginNew_1", "taxc-bdtaxr-base", new Object[0]));
        }
        Map<String, Object> status = chooseDeclareFormByDataType(orgid, templateType, skssqq, skssqz);
        String operationStatus = "declared".equals(status.get("declarestatus")) ? "VIEW" : "EDIT";
        Map<String, Object> params = new HashMap<>(getView().getFormShowParameter().getCustomParams());
        params.put("orgid", orgid);
        params.put("skssqq", skssqq);
        params.put("skssqz", skssqz);
        params.put("templatetype", templateType);
        params.put("taxtype", getTaxType());
        params.put("sbbid", sbbid);
        params.put("templateid", templateid);
        DeclareRequestModel request = new DeclareRequestModel();
        request.setOrgId(Long.valueOf(orgid));
        request.setSkssqq(skssqq);
        request.setSkssqz(skssqz);
        request.setTemplateType(templateType);
        request.setRefresh(main == null || Boolean.TRUE.equals(params.get(RECALC)));
        params.put("declareRequestData", JSON.toJSONString(request));
        showDeclareForm(params, orgid, skssqq, skssqz, operationStatus);
    }

    /** Shows the return in the container "tabcontent", in the given status ("EDIT" or "VIEW"). */
    protected void showDeclareForm(Map<String, Object> customParams, String orgid, String startDate, String endDate,
                                   String operationStatus) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(DECLARE_REPORT_FORM);
        parameter.setCustomParams(customParams);
        parameter.setCustomParam("operationstatus", operationStatus);
        parameter.setCustomParam("unikey", getUniKey(orgid, startDate, endDate, String.valueOf(customParams.get("templatetype"))));
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("tabcontent");
        getView().showForm(parameter);
    }

    /** The declaration ("tcvat_nsrxx") of the org for the period and type: id, billstatus, billno, zerodeclare. */
    public DynamicObject getDeclareMain(String orgid, String startDate, String endDate, Object type) {
        return QueryServiceHelper.queryOne("tcvat_nsrxx", "id,billstatus,billno,zerodeclare", new QFilter[]{
                new QFilter("org", "=", Long.valueOf(orgid)), new QFilter("skssqq", "=", DateUtils.stringToDate(startDate)),
                new QFilter("skssqz", "=", DateUtils.stringToDate(endDate)), new QFilter("type", "=", type)});
    }

    /** The declare status, bill status and data type of the declaration of the period ("" each when none). */
    public Map<String, Object> chooseDeclareFormByDataType(String orgid, String type, String startDate, String endDate) {
        DynamicObject main = QueryServiceHelper.queryOne("tcvat_nsrxx", "declarestatus,billstatus,datatype", new QFilter[]{
                new QFilter("org", "=", Long.valueOf(orgid)), new QFilter("skssqq", "=", DateUtils.stringToDate(startDate)),
                new QFilter("skssqz", "=", DateUtils.stringToDate(endDate)), new QFilter("type", "=", type)});
        Map<String, Object> statuses = new HashMap<>(4);
        for (String key : new String[]{"declarestatus", "billstatus", "datatype"}) {
            statuses.put(key, main == null || main.getString(key) == null ? "" : main.getString(key));
        }
        return statuses;
    }

    /** The key of the return of an org, period and template type. */
    protected String getUniKey(String orgId, String skssqq, String skssqz, String templateType) {
        return orgId + "_" + skssqq + "_" + skssqz + "_" + templateType;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (RECALC.equals(evt.getItemKey())) {
            getView().showConfirm(ResManager.loadKDString("重新计算将按最新数据重算申报表，确定继续吗？",
                    "AbstractDeclareReportPluginNew_2", "taxc-bdtaxr-base", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(RECALC, this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (RECALC.equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            getView().getFormShowParameter().setCustomParam(RECALC, Boolean.TRUE);
            loadData((Date) getModel().getValue("skssqq"), (Date) getModel().getValue("skssqz"), Boolean.FALSE);
        }
    }

    /** The report's call back: event "clientcallback" with {"sheetid": ..., "data": {cell: value}}. */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if (CLIENT_CALLBACK.equals(e.getEventName())) {
            JSONObject args = e.getEventArgs() == null ? new JSONObject() : JSON.parseObject(e.getEventArgs());
            Map<String, String> data = new HashMap<>();
            JSONObject cells = args.getJSONObject("data");
            if (cells != null) {
                for (String key : cells.keySet()) {
                    data.put(key, cells.getString(key));
                }
            }
            clientCallBackMethod(data, args.getString("sheetid"));
        }
    }

    private static Date toDate(Object value) {
        return value instanceof Date ? (Date) value : value == null ? null : DateUtils.stringToDate(value.toString());
    }
}
