/*
 * Drives the edit page of the corporate income tax comparison draft: it limits which organizations
 * can be picked, derives the tax period from the organization, runs checks before operations, and
 * after a successful operation opens linked lists or runs provision-bill operations on the saved
 * record. A change to the organization or to a period field goes through propertyChanged, then
 * initPeriod (which writes skssqq/skssqz to the model and page cache), then loadData, then
 * getDraftNumber. getDraftNumber looks up an existing record or generates a new number. Methods
 * share page-cache keys such as "orgid", "billno", "declarepageid" and "cache_sbbid". "orgid" must
 * be cached before getBillNumber runs, because the lookup of an existing record reads the
 * organization from the cache and not from the model.
 */
package kd.taxc.tccit.formplugin.draft;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiPlugin;
import kd.taxc.tccit.business.declare.servicehelper.TaxDeclareServiceHelper;
import kd.taxc.tccit.business.draft.CitrtaService;
import kd.taxc.tccit.business.draft.DeadlineService;
import kd.taxc.tccit.business.draft.PeriodService;
import kd.taxc.tccit.business.org.OrgGroupService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * @Description 企业所得税比对底稿编辑插件
 */
public class CitrtaEditMultiPlugin extends AbstractDeclareReportMultiPlugin implements BeforeF7SelectListener {

    /**
     * Written to only by getUniKey.
     */
    private static final Log logger = LogFactory.getLog(CitrtaEditMultiPlugin.class);
    private static final String ID = "id";
    private static final String ORG = "org";

    /**
     * One service per plugin instance, shared by the F7 filter, the record lookups and the
     * linked-search helpers.
     */
    private CitrtaService service = new CitrtaService();

    /**
     * Registers this plugin as the before-F7 listener of the org field, so beforeF7Select can
     * narrow the organizations offered.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit org = (BasedataEdit) getView().getControl(ORG);
        org.addBeforeF7SelectListener(this);
    }

    /**
     * Only delegates, so new data is set up entirely by the superclass.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * 所属组织为分支机构，不生成底稿
     *
     * @return 是否为分支机构
     */
    private boolean isFzjg(Long orgId, Date endDate) {
        // The error notification is a side effect, so callers only need to stop their own flow
        // when this returns true.
        boolean fzjg = OrgGroupService.isFzjg(orgId, endDate);
        if (fzjg) {
            getView().showErrorNotification(ResManager.loadKDString("当前组织为分支机构，无需编制底稿。", "TccitDeclarationPlugin_1", "taxc-tccit", new Object[0]));
        }
        return fzjg;
    }

    /**
     * Entity key of the stored draft; the same key is used below to load the record and to run the
     * provision-bill operations on it.
     */
    public String getSubmitMainTable() {
        return "tccit_citrta_query";
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if (ORG.equals(name)) {
            long userId = RequestContext.get().getCurrUserId();
            String entityid = getView().getEntityId();
            String appid = getView().getFormShowParameter().getAppId();
            List<Long> orgList = service.queryYbnsrOrgIdsWithPerm(userId, appid, entityid);
            evt.getCustomQFilters().add(new QFilter("id", "in", orgList));
        }
    }

    /**
     * Without a "date" entry (including null customParams) the period before today is used, as
     * after an organization change; with a date, the period containing that date is used, as after
     * editing a period field. The model and cache are written only after the branch and quarter
     * checks pass, so on failure the previous period values stay in place.
     */
    public void initPeriod(IDataModel model, IPageCache pageCache, String orgId, Map<String, Object> customParams) {
        Date date = null;
        if (customParams != null) {
            date = (Date) customParams.get("date");
        }
        Map<String, Date> nssb;
        if (date == null) {
            nssb = PeriodService.getPreTaxPeriod("nssb", orgId, new Date());
        } else {
            nssb = PeriodService.getNowTaxPeriod("nssb", orgId, date);
        }

        Date startDate = nssb.get("startDate");
        // The end date is normalized to month end before both the branch check and checkPeriod,
        // which compares exact dates.
        Date endDate = DateUtils.getLastDateOfMonth2(nssb.get("endDate"));
        // orgId must be a numeric string, or parseLong throws.
        Long org = Long.parseLong(orgId);
        //校验组织是否为分支机构，如果是分支机构，不生成底稿
        if (this.isFzjg(org, endDate)) {
            return;
        }
        //计提周期为季度时，只允许比对季末月份
        String declareLimit = TaxDeclareServiceHelper.getOrgLimit(org);
        String jtzq = DeadlineService.getCurrentTaxCycle(org);
        // The quarter-end rule applies only when the declare limit is "aysb" and the cycle is
        // "season"; any other combination accepts every period.
        if ("aysb".equals(declareLimit) && "season".equals(jtzq) && !checkPeriod(startDate, endDate)) {
            getView().showErrorNotification(ResManager.loadKDString("当前税务组织允许比对期间为：3、6、9、12月。", "CitrtaEditMultiPlugin_5", "taxc-tccit", new Object[0]));
            return;
        }
        model.setValue("skssqq", startDate);
        model.setValue("skssqz", endDate);
        // The period is also cached as formatted strings under the same keys, for code that reads
        // the cache instead of the model.
        pageCache.put("skssqq", DateUtils.format(startDate));
        pageCache.put("skssqz", DateUtils.format(endDate));
    }

    private boolean checkPeriod(Date startDate, Date endDate) {
        // Builds the four quarter-end months of the year of startDate. It returns true only when
        // start equals the first day and end equals the last day of the same month. For example,
        // the first to the last day of June passes, while the first of April to the last of June
        // fails because it spans three months. compareTo needs exact equality, so any time-of-day
        // part makes the match fail, and an end date in a different year never matches.
        List<String> monthList = Arrays.asList("03", "06", "09", "12");
        int year = DateUtils.getYearOfDate(startDate);
        for (String month : monthList) {
            String date = String.valueOf(year) + "-" + month;
            Date firstDate = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate2(date, "yyyy-MM"));
            Date lastDate = DateUtils.getLastDateOfMonth1(DateUtils.stringToDate2(date, "yyyy-MM"));
            if (startDate.compareTo(firstDate) == 0 && endDate.compareTo(lastDate) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false with a message when org is empty or the add permission fails, and returns
     * false silently when either period date is missing. On a permission failure it also hides the
     * recalc, audit, provision-bill, map and flowchart controls.
     */
    protected boolean checkArgsBeforeOpenInnerPage() {
        String appId = getView().getFormShowParameter().getAppId();
        String entity = getView().getEntityId();
        DynamicObject org = (DynamicObject) getModel().getValue(ORG);
        if (org == null) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "TccitMainPlugin_11", "taxc-tccit", new Object[0]));
            return false;
        }
        String orgId = org.getString(ID);
        Date skssqq = (Date) this.getModel().getValue("skssqq");
        Date skssqz = (Date) this.getModel().getValue("skssqz");
        if (org != null && skssqq != null && skssqz != null) {
            if (!this.checkNewAddReportPermis(appId, entity, orgId, DateUtils.format(skssqq), DateUtils.format(skssqz))) {
                getView().showErrorNotification(ResManager.loadKDString("无比对底稿的“新增”权限，请联系管理员。", "CitrtaEditMultiPlugin_6", "taxc-tccit", new Object[0]));
                getView().setVisible(false, new String[]{"recalc", "audit", "newjtd", "baritemap", "viewflowchart"});
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    protected boolean isDefaultOrg() {
        return false;
    }

    public boolean checkOrgTaxConfig(String orgid, String skssqq, String skssqz) {
        return orgid != null && skssqq != null && skssqz != null;
    }

    /**
     * The model number selects the MultiTableEnum entry whose main table getBillNumber and
     * checkNewAddReportPermis search for an existing draft.
     */
    protected String getModelNumber() {
        return MultiTableEnum.TSD001.getModel();
    }

    protected String[] getTaxLimits() {
        return new String[]{"month", "season"};
    }

    /**
     * A number is fetched only when billno is still blank and both period dates exist, so an
     * existing number is not replaced. If a form id is cached under "cache_sbbid", that id is set
     * on the model and its generatebusinessdoc flag is copied from the stored record.
     */
    public void init() {
        if (StringUtils.isBlank(getModel().getValue("billno")) && getModel().getValue("skssqq") != null && getModel().getValue("skssqz") != null) {
            getDraftNumber(DateUtils.format((Date) getModel().getValue("skssqq")), DateUtils.format((Date) getModel().getValue("skssqz")));
        }
        String id = getPageCache().get("cache_sbbid");
        if (StringUtils.isNotBlank(id)) {
            getModel().setValue(ID, id);
            DynamicObject vatRta = service.loadSingleVatRta(Long.parseLong(id));
            if (vatRta != null) {
                getModel().setValue("generatebusinessdoc", vatRta.get("generatebusinessdoc"));
            }
        }
    }

    @Override
    protected void doAfterSuccessSave() {
        super.doAfterSuccessSave();
        String billno = (String) getModel().getValue("billno");
        DynamicObject dyo = service.queryOneVatRtaByBillno(billno);
        if (dyo != null) {
            getModel().setValue(ID, dyo.get(ID));
            getModel().setValue("generatebusinessdoc", dyo.get("generatebusinessdoc"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        DynamicObject org = (DynamicObject) getModel().getValue(ORG);
        if (org == null) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "TccitMainPlugin_11", "taxc-tccit", new Object[0]));
            args.setCancel(true);
            return;
        }
        Long orgId = org.getLong(ID);
        if (args.getSource() instanceof Donothing) {
            String operation = ((Donothing) args.getSource()).getOperateKey();
            if (Arrays.asList("save", "recalc").contains(operation)) {
                // 组织校验不通过，不能操作
                String appid = getView().getFormShowParameter().getFormConfig().getAppId();
                // A true result from orgCheck means the check failed, so the operation is
                // cancelled.
                boolean checkResult = CitrtaService.orgCheck(getView(), String.valueOf(orgId), appid, TaxAppEnum.getEnumInstanceByAppid(appid).getCategoryCode());
                if (checkResult) {
                    args.setCancel(true);
                    return;
                }
                Date skssqq = (Date) this.getModel().getValue("skssqq");
                Date skssqz = (Date) this.getModel().getValue("skssqz");
                // Missing period dates cancel save or recalc without a message.
                if (skssqq == null || skssqz == null) {
                    args.setCancel(true);
                    return;
                }
                //计提周期为季度时，只允许比对季末月份
                String declareLimit = TaxDeclareServiceHelper.getOrgLimit(orgId);
                String jtzq = DeadlineService.getCurrentTaxCycle(orgId);
                if ("aysb".equals(declareLimit) && "season".equals(jtzq) && !checkPeriod(skssqq, skssqz)) {
                    getView().showErrorNotification(ResManager.loadKDString("当前税务组织允许比对期间为：3、6、9、12月。", "CitrtaEditMultiPlugin_5", "taxc-tccit", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            if ("unaudit".equals(operation)) {
                // The flag is read from the stored record found by billno, not from the form, so
                // only a saved provision bill blocks unaudit.
                String billno = (String) getModel().getValue("billno");
                DynamicObject obj = service.queryOneVatRtaByBillno(billno);
                if (obj != null && obj.getBoolean("generatebusinessdoc")) {
                    getView().showErrorNotification(ResManager.loadKDString("只有未生成计提单的数据允许反审核。", "TccitDeclarationPlugin_39", "taxc-tccit", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }
        // This runs for every operation, including sources that are not Donothing, and it uses the
        // current end date.
        Date endDate = (Date) getModel().getValue("skssqz");
        boolean fzjg = OrgGroupService.isFzjg(orgId, endDate);
        if (fzjg) {
            //分支机构不允许操作
            getView().showErrorNotification(ResManager.loadKDString("当前组织为分支机构，无需编制底稿。", "TccitDeclarationPlugin_1", "taxc-tccit", new Object[0]));
            args.setCancel(true);
            return;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Only successful operations are handled, so a failed or missing result never opens lists
        // or runs follow-up operations.
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }
        String operateKey = args.getOperateKey();
        FormOperate operate = (FormOperate) args.getSource();
        String entityId = operate.getEntityId();
        String operateName = operate.getOperateName().getLocaleValue();
        // All three linked views need org and both period dates; without them they return
        // silently.
        if ("viewjtdraft".equals(operateKey) || "viewsbb".equals(operateKey) || "viewsjjnd".equals(operateKey)) {
            DynamicObject org = (DynamicObject) getModel().getValue(ORG);
            Date skssqq = (Date) getModel().getValue("skssqq");
            Date skssqz = (Date) getModel().getValue("skssqz");
            if (org == null || skssqq == null || skssqz == null) {
                return;
            }
            if ("viewjtdraft".equals(operateKey)) {
                //查看计提底稿
                String templatetype = "draft_qysdsjb";
                // Finds drafts of template type draft_qysdsjb for this org and period. The custom
                // parameters tell the target list which draft purpose and type to show.
                List<Long> ids = service.querySjjtDraftIds(org.getLong(ID), templatetype, skssqq, skssqz);
                Map<String, Object> cusMap = new HashMap<>();
                cusMap.put("draftpurpose", "sjjt");
                cusMap.put("drafttype", "qysdsjb");
                showJointSearch("tccit_sjjt_list", ids, cusMap);
                // The log text uses the billno held in the page cache, which getDraftNumber and
                // paraCustomParams keep in step with the model.
                OperatorDialogUtils.operateDialog("CITRTA", entityId, operateName, String.format(ResManager.loadKDString("编码为%s的查看计提底稿成功。", "CitrtaEditMultiPlugin_0", "taxc-tccit", new Object[0]), getPageCache().get("billno")));
                return;
            }
            if ("viewsbb".equals(operateKey)) {
                //查看申报表
                String oldPageId = getPageCache().get("declarepageid");
                IFormView childView = getView().getView(oldPageId);
                IPageCache pageCache = childView.getService(IPageCache.class);
                DeclareResponseModel responseModel = TreeUtils.getCache(pageCache, "declareData", DeclareResponseModel.class);
                List<Long> ids = service.querySbbIdsByCache(org.getLong(ID), "qysdsjb", skssqq, skssqz, responseModel);
                Map<String, Object> cusMap = new HashMap<>();
                cusMap.put("querytype", "qysdsjb");
                showJointSearch("tccit_query_report", ids, cusMap);
                OperatorDialogUtils.operateDialog("CITRTA", entityId, operateName, String.format(ResManager.loadKDString("编码为%s的查看申报表成功。", "CitrtaEditMultiPlugin_1", "taxc-tccit", new Object[0]), getPageCache().get("billno")));
                return;
            } else {
                //查看税金缴纳单
                String oldPageId = getPageCache().get("declarepageid");
                IFormView childView = getView().getView(oldPageId);
                IPageCache pageCache = childView.getService(IPageCache.class);
                DeclareResponseModel responseModel = TreeUtils.getCache(pageCache, "declareData", DeclareResponseModel.class);
                // Payment records are found in two steps: first the declaration form ids for the
                // period, then the pay records linked to those forms.
                List<Long> sbbids = service.querySbbIdsByCache(org.getLong(ID), "qysdsjb", skssqq, skssqz, responseModel);
                List<Long> ids = service.queryPayRecordIds(org.getLong(ID), "qysdsjb", skssqq, skssqz, sbbids);
                Map<String, Object> customParams = new HashMap<>();
                customParams.put("menu", "pay");
                customParams.put("declaretype", "qysdsjb");
                showJointSearch("bdtaxr_pay_record", ids, customParams);
                OperatorDialogUtils.operateDialog("CITRTA", entityId, operateName, String.format(ResManager.loadKDString("编码为%s的查看税金缴纳单成功。", "CitrtaEditMultiPlugin_2", "taxc-tccit", new Object[0]), getPageCache().get("billno")));
                return;
            }

        } else if ("viewflowchart".equals(operateKey)) {
            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.MainNewTabPage);
            // Any exception from opening the flowchart is reported as the bill not being in a
            // workflow, and no log entry is written then.
            try {
                WorkflowServiceHelper.viewFlowchart(getView().getPageId(), this.getModel().getValue(ID), openStyle);
                OperatorDialogUtils.operateDialog("CITRTA", entityId, operateName, String.format(ResManager.loadKDString("编码为%s的查看流程图成功。", "CitrtaEditMultiPlugin_3", "taxc-tccit", new Object[0]), getPageCache().get("billno")));
            } catch (Exception e) {
                getView().showErrorNotification(ResManager.loadKDString("单据不在流程中，无法查看流程图。", "CitrtaEditMultiPlugin_4", "taxc-tccit", new Object[0]));
            }
        } else if ("newjtd".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            // Runs the same operation key on the stored draft by id, through the operation
            // service. The result of that call decides whether the local flag changes, so a
            // failure leaves generatebusinessdoc untouched.
            OperationResult operationResult = OperationServiceHelper.executeOperate(args.getOperateKey(), "tccit_citrta_query", new Object[]{getModel().getValue(ID)}, OperateOption.create());
            if (!operationResult.isSuccess()) {
                getView().showOperationResult(operationResult);
                return;
            }
            String message = service.processJtdMsg(operationResult, entityId, operateName);
            if (StringUtils.isNotBlank(message)) {
                getView().showSuccessNotification(message);
            }
            //生成计提单成功，将标志字段同步一下
            getModel().setValue("generatebusinessdoc", true);
            return;
        } else if ("deletejtd".equals(operateKey) && args.getOperationResult().isSuccess()) {
            // Mirrors newjtd: the server-side delete runs first, and the flag is cleared only when
            // it succeeds.
            OperationResult operationResult = OperationServiceHelper.executeOperate(args.getOperateKey(), "tccit_citrta_query", new Object[]{getModel().getValue(ID)}, OperateOption.create());
            if (!operationResult.isSuccess()) {
                getView().showOperationResult(operationResult);
                return;
            }
            String message = service.processJtdMsg(operationResult, entityId, operateName);
            if (StringUtils.isNotBlank(message)) {
                getView().showSuccessNotification(message);
            }
            getModel().setValue("generatebusinessdoc", false);
            return;
        } else if (StringUtil.equals(operateKey, "checkjtd") && args.getOperationResult().isSuccess()) {
            //查看计提单
            Object id = this.getModel().getValue(ID);
            if (ObjectUtils.isNotEmpty(id)) {
                //已保存底稿 显示计提单内容
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "tccit_citrta_query");
                String appId = this.getView().getFormShowParameter().getAppId();
                ListShowParameter parameter = service.getProvistonBillPageParameter(appId, dynamicObject.getString("org.id"), dynamicObject.getString("taxsystem.id"), dynamicObject.getString("billno"), dynamicObject.getString("taxtype.number"));
                this.getView().showForm(parameter);
                String billEntity = dynamicObject.getDataEntityType().getName();
                String operateDescription = String.format(ResManager.loadKDString("编码:%s查看计提单成功。", "CitRtaListPlugin_1", "taxc-tccit", new Object[0]), this.getModel().getValue("billno"));
                OperatorDialogUtils.operateDialog("zzs", billEntity, operateName, operateDescription);
            } else {
                //记录查看失败的操作日志
                String operateDescription = String.format(ResManager.loadKDString("编码:%s查看计提单失败。", "CitRtaListPlugin_2", "taxc-tccit", new Object[0]), this.getModel().getValue("billno"));
                OperatorDialogUtils.operateDialog("zzs", entityId, operateName, operateDescription);
            }
        } else {
            // Operations not handled above are passed to the superclass.
            super.afterDoOperation(args);
        }
    }


    /**
     * 联查并打开列表，无数据时提示
     *
     * @param entityName      形态标识
     * @param linkQueryPkIds  关联值集合
     * @param customParams    参数集合
     */
    private void showJointSearch(String entityName, List<Long> linkQueryPkIds, Map<String, Object> customParams) {
        // A null or empty id list opens nothing. It shows a message specific to the draft list or
        // the report list, and the generic "no data" text for any other entity, such as the
        // pay-record list.
        if (CollectionUtils.isNotEmpty(linkQueryPkIds)) {
            getView().showForm(service.getJointSearchParameter(entityName, linkQueryPkIds, customParams));
        } else {
            String errorMsg = ResManager.loadKDString("查无数据。", "CitRtaListPlugin_3", "taxc-tccit", new Object[0]);
            if ("tccit_sjjt_list".equals(entityName)) {
                errorMsg = ResManager.loadKDString("查无符合条件的“已审核”计提底稿。", "CitRtaListPlugin_4", "taxc-tccit", new Object[0]);
            }
            if ("tccit_query_report".equals(entityName)) {
                errorMsg = ResManager.loadKDString("查无符合条件的“申报成功”申报表。", "CitRtaListPlugin_5", "taxc-tccit", new Object[0]);
            }
            getView().showErrorNotification(errorMsg);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String appid = getView().getFormShowParameter().getFormConfig().getAppId();
        ChangeData[] changeData = e.getChangeSet();
        if (appid == null || changeData == null || changeData.length == 0) {
            return;
        }
        DynamicObject org = (DynamicObject) getModel().getValue(ORG);
        if (org == null) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "TccitMainPlugin_11", "taxc-tccit", new Object[0]));
            return;
        }
        Long orgId = org.getLong(ID);
        // On an organization change the superclass handles the change first. If either period date
        // is still missing, only the new org id is cached, so a later number lookup can use it.
        if (e.getProperty().getName().equals(ORG)) {
            super.propertyChanged(e);
            if (this.getModel().getDataEntity().getDate("skssqq") == null || this.getModel().getDataEntity().getDate("skssqz") == null) {
                getPageCache().put("orgid", this.getModel().getDataEntity().getString("org.id"));
                return;
            }
            String orgid;
            Object newValue = changeData[0].getNewValue();
            // When the new value is blank but an old value exists, the organization check below
            // runs against the previous organization's id.
            if (StringUtils.isBlank(newValue) && null != changeData[0].getOldValue()) {
                orgid = ((DynamicObject) changeData[0].getOldValue()).get(ID).toString();
            } else {
                orgid = org.getString(ID);
            }
            // 校验组织、所属期及新增权限
            if (!checkArgsBeforeOpenInnerPage()) {
                return;
            }
            // 组织校验不通过，不能操作
            boolean checkResult = CitrtaService.orgCheck(getView(), orgid, appid, TaxAppEnum.getEnumInstanceByAppid(appid).getCategoryCode());
            if (checkResult) {
                // 清空税务组织
                this.getModel().beginInit();
                this.getModel().setValue(ORG, null);
                this.getModel().endInit();
                getView().updateView(ORG);
                return;
            }
            orgid = org.getString(ID);
            getPageCache().put("orgid", orgid);
            // The previous org id is cached as "oldorgid", or null on the first pick.
            DynamicObject oldValueObj = (DynamicObject) changeData[0].getOldValue();
            getPageCache().put("oldorgid", null == oldValueObj ? null : oldValueObj.getString(ID));
            // A new organization starts a new draft: no id, no provision bill, and status "A". The
            // period is then derived from today, because customParams is null.
            getModel().setValue(ID, null);
            getModel().setValue("generatebusinessdoc", false);
            getModel().setValue("billstatus", "A");
            initPeriod(this.getModel(), this.getPageCache(), orgid, null);

            if (getModel().getValue("skssqq") != null && getModel().getValue("skssqz") != null) {
                // 清空底稿单据编号
                getPageCache().remove("billno");
                loadData(getModel().getDataEntity().getDate("skssqq"), getModel().getDataEntity().getDate("skssqz"), Boolean.FALSE, Boolean.FALSE);
                this.getDraftNumber(DateUtils.format(this.getModel().getDataEntity().getDate("skssqq")), DateUtils.format(this.getModel().getDataEntity().getDate("skssqz")));
            }
        }
        //校验组织是否为分支机构，如果是分支机构，不生成底稿
        if (this.isFzjg(org.getLong(ID), (Date) getModel().getValue("skssqz"))) {
            return;
        }
        // Editing either period field needs both dates, passes the permission and quarter checks,
        // and then resets the whole period through propertyChangedSq.
        if (e.getProperty().getName().equals("skssqq") || e.getProperty().getName().equals("skssqz")) {
            Date startDate = (Date) getModel().getValue("skssqq");
            Date endDate = (Date) getModel().getValue("skssqz");
            if (startDate == null || endDate == null) {
                getView().showErrorNotification(ResManager.loadKDString("所属税期起或止不能为空。", "TccitMainPlugin_13", "taxc-tccit", new Object[0]));
                return;
            }
            if (!checkArgsBeforeOpenInnerPage()) {
                return;
            }
            //计提周期为季度时，只允许比对季末月份
            String declareLimit = TaxDeclareServiceHelper.getOrgLimit(orgId);
            String jtzq = DeadlineService.getCurrentTaxCycle(orgId);
            if ("aysb".equals(declareLimit) && "season".equals(jtzq) && !checkPeriod(startDate, endDate)) {
                getView().showErrorNotification(ResManager.loadKDString("当前税务组织允许比对期间为：3、6、9、12月。", "CitrtaEditMultiPlugin_5", "taxc-tccit", new Object[0]));
                return;
            }
            propertyChangedSq(e.getProperty().getName(), org.getString(ID));
        }
        // Runs for every property change that got past the branch check, including unrelated
        // fields.
        init();
    }

    private void propertyChangedSq(String propertyName, String orgId) {
        // The edited field's value becomes the reference date, so initPeriod snaps both start and
        // end to the tax period containing it. Editing the end date therefore can also move the
        // start date.
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("date", getModel().getValue(propertyName));
        initPeriod(getModel(), getPageCache(), orgId, customParams);

        if (getModel().getValue("skssqq") != null && getModel().getValue("skssqz") != null) {
            // 清空底稿单据编号
            getPageCache().remove("billno");
            // Unlike the organization path, this overload of loadData receives the org id
            // explicitly.
            loadData(Long.valueOf(orgId), this.getModel().getDataEntity().getDate("skssqq"), this.getModel().getDataEntity().getDate("skssqz"), Boolean.FALSE, Boolean.FALSE);
            this.getDraftNumber(DateUtils.format((Date) this.getModel().getValue("skssqq")), DateUtils.format((Date) this.getModel().getValue("skssqz")));
        }
    }

    private void getDraftNumber(String sksqq, String sksqz) {
        // The number comes from an existing record for the cached org and period, or else from
        // createNumber. setDataChanged(false) keeps this assignment from marking the form as
        // edited.
        String billno = this.getBillNumber(sksqq, sksqz);
        this.getModel().setValue("billno", billno);
        this.getModel().setDataChanged(false);
        getPageCache().put("billno", billno);
    }

    public String getTaxType() {
        return null;
    }

    public String getTemplateType() {
        return "CITRTA";
    }

    public void clientCallBackMethod(Map<String, String> dataMap, String action) {
    }

    /**
     * 制单支持参数
     */
    protected Map<String, String> getBizParams() {
        Map<String, String> bizParamsMap = new HashMap<>(1);
        // Always sends taxtype "3". Building the parameters also refreshes the draft number as a
        // side effect.
        bizParamsMap.put("taxtype", "3");
        this.getDraftNumber(DateUtils.format((Date) this.getModel().getValue("skssqq")), DateUtils.format((Date) this.getModel().getValue("skssqz")));
        return bizParamsMap;
    }

    /**
     * 封装请求实体 见于获取底稿编号
     */
    protected DeclareRequestModel setRequestModel(DeclareRequestModel requestModel) {
        // The request's existing extend parameters are kept and the business parameters are merged
        // over them; a map is created when there were none.
        Map<String, Object> extendParams = requestModel.getExtendParams();
        if (extendParams == null) {
            extendParams = new HashMap<>(1);
        }
        extendParams.putAll(getBizParams());
        DynamicObject org = (DynamicObject) getModel().getValue(ORG);
        requestModel.setExtendParams(extendParams);
        return requestModel;
    }


    /**
     * 列表打开时， 若单据的组织在列表中存在，则优先显示该组织业务数据，反之显示第一个组织的数据
     *
     * @param customParams
     * @return
     */
    protected Long getCustomOrg(Map<String, Object> customParams) {
        // Picks the first value of the parent list's "org.id" filter, or falls back to the login
        // organization. That org is returned, and cached as "orgid", only if it is in the
        // permitted list. Otherwise the first permitted org is returned without caching, or null
        // if none is permitted. For example, filter 100 with permitted [200, 100] gives 100, while
        // permitted [200, 300] gives 200.
        IFormView view = getView();
        IFormView parentView = view.getParentView();
        //当税务组织为空，默认当前登录组织
        Long orgId = RequestContext.get().getOrgId();
        if (parentView instanceof ListView) {
            ListView pView = (ListView) parentView;
            List<Object> orgFilter = pView.getControlFilters().getFilter("org.id");
            if (CollectionUtils.isNotEmpty(orgFilter) && StringUtils.isNotBlank((String) orgFilter.get(0))) {
                orgId = Long.valueOf((String) orgFilter.get(0));
            }
        }
        //获取有权限且为一般纳税人的组织
        long userId = RequestContext.get().getCurrUserId();
        String entityid = view.getEntityId();
        String appid = view.getFormShowParameter().getAppId();
        List<Long> orgList = service.queryYbnsrOrgIdsWithPerm(userId, appid, entityid);
        if (CollectionUtils.isNotEmpty(orgList)) {
            if (orgList.contains(orgId)) {
                getPageCache().put("orgid", orgId.toString());
                return orgId;
            }
            return orgList.get(0);
        }
        return null;
    }

    protected Map<String, Object> paraCustomParams(Map<String, Object> customParams) {
        // A missing "billno" entry sets both the model and the cache to null; the map is returned
        // unchanged.
        String billno = customParams.get("billno") == null ? null : customParams.get("billno").toString();
        getModel().setValue("billno", billno);
        getPageCache().put("billno", billno);
        return customParams;
    }

    protected QFilter getDeclareMainQueryParams() {
        return null;
    }

    protected String getUniKey() {
        logger.info("getUniKey");
        String orgId = getPageCache().get("orgid");
        String skssq = DateUtils.format((Date) getModel().getValue("skssqq"));
        String skssz = DateUtils.format((Date) getModel().getValue("skssqz"));
        // "%1s" sets a minimum width of 1, not a position, so each value prints in full. Org "100"
        // gives "100_<start>_<end>_CITRTA".
        return String.format("%1s_%2s_%3s_%4s", orgId, skssq, skssz, getTemplateType());
    }

    /**
     * 设置扩展操作区可见字段
     *
     * @param billstatus
     */
    protected void setExtendsControlsByBillstatus(String billstatus) {
        // A blank status changes nothing. Map and flowchart are always shown. Provision-bill
        // generation is hidden for "new", "A" and "B", shown for "C", and left as it was for other
        // statuses. "new" is never written to the model.
        if (StringUtils.isNotBlank(billstatus)) {
            getView().setVisible(true, new String[]{"baritemap", "viewflowchart"});
            if (Arrays.asList("new", "A", "B").contains(billstatus)) {
                getView().setVisible(false, new String[]{"newjtd"});
            }
            if ("C".equals(billstatus)) {
                getView().setVisible(true, new String[]{"newjtd"});
            }
            if (!"new".equals(billstatus)) {
                getModel().setValue("billstatus", billstatus);
            }
        }
    }

    protected boolean viewDialog() {
        return false;
    }

    /**通过规则获取或者生成底稿编号**/
    private String getBillNumber(String skssqq, String skssqz) {
        // Looks up the draft in the main table using the org id from the page cache, not from the
        // model, together with the "CITRTA" template type and the formatted period.
        DynamicObject dynamicObject = checkRecordIsExist(MultiTableEnum.getMultiTableByModelNumber(getModelNumber()).getDeclareMainTable(), getPageCache().get("orgid"), getTemplateType(), skssqq, skssqz);
        if (dynamicObject == null) {
            return createNumber();
        } else {
            return dynamicObject.getString("billno");
        }
    }

    private String createNumber() {
        // A cached number is reused as is, which is why callers remove "billno" before changing
        // the org or period.
        String billno = getPageCache().get("billno");
        if (StringUtils.isNotBlank(billno)) {
            return billno;
        } else {
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            Date skssqq = (Date) this.getModel().getValue("skssqq");
            Date skssqz = (Date) this.getModel().getValue("skssqz");
            if (org != null && skssqq != null && skssqz != null) {
                // A temporary unsaved record carries org and period so the numbering rule can
                // build the number. It returns null when org or either date is missing.
                DynamicObject object = BusinessDataServiceHelper.newDynamicObject("tccit_citrta_query");
                object.set(ORG, org);
                object.set("skssqq", skssqq);
                object.set("skssqz", skssqz);
                return DeclareServiceHelper.generateSBBNo("tccit_citrta_query", object, org.getString(ID));
            } else {
                return null;
            }
        }
    }

    private DynamicObject checkRecordIsExist(String maintable, String orgid, String type, String startDate, String endDate) {
        // Any null argument, such as an uncached org id, counts as no existing record.
        if (ObjectUtils.anyNull(new Object[]{maintable, orgid, type, startDate, endDate})) {
            return null;
        } else {
            return YbnsrService.queryMultiDeclareMain(maintable, Long.parseLong(orgid), type, startDate, endDate, this.getDeclareMainQueryParams());
        }
    }

    /**
     * 底稿不存在时，校验组织是否有新增权限
     */
    private boolean checkNewAddReportPermis(String appId, String entity, String orgid, String skssqq, String skssqz) {
        // An existing draft always passes. Without one, the org must be among the organizations
        // permitted for this app, entity and permission item; orgid must be numeric.
        DynamicObject dynamicObject = this.checkRecordIsExist(MultiTableEnum.getMultiTableByModelNumber(this.getModelNumber()).getDeclareMainTable(), orgid, this.getTemplateType(), skssqq, skssqz);
        if (dynamicObject == null) {
            List<Long> allPermOrgs = OrgGroupService.getAllPermOrgs(appId, entity, "47156aff000000ac");
            Long orgId = Long.parseLong(orgid);
            if (!allPermOrgs.contains(orgId)) {
                return false;
            }
        }
        return true;
    }

}
