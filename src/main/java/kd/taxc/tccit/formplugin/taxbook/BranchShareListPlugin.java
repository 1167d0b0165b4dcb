/*
 * Backs the list of branch share bills (tccit_branch_share_bill) for one summary scheme node
 * selection and one period. afterCreateNewData copies the opening parameters into the page cache,
 * and getqFilters reads them back to scope both the list query and the export query. The
 * datacollect operation checks the selected bills and hands those that pass to a modal collection
 * dialog. The submit, unsubmit, audit and unaudit operations drop bills that do not take part in
 * the share. Clicking an amount opens a detail dialog, and clicking the rate opens an adjust form;
 * closedCallBack then recomputes and saves the clicked amount and refreshes the list.
 */
package kd.taxc.tccit.formplugin.taxbook;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.taxbook.BranchShareDialogService;
import kd.taxc.tccit.business.taxbook.BranchShareServiceHelper;
import kd.taxc.tccit.business.taxbook.BranchTaxbookBusinessService;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

/**
 * 多源三因素
 */
public class BranchShareListPlugin extends AbstractListPlugin {

    private static final Log LOGGER = LogFactory.getLog(BranchShareListPlugin.class);
    private static final String PERIOD = "period";
    private static final String NODEIDS = "nodeIds";
    private static final String IS_ROOT = "isRoot";
    private static final String FILTERORG = "filterOrg";//待筛选的组织
    private static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
    private static final String BRANCH_SHARE_DIALOG = "tccit_branch_share_dialog";
    private static final String TCCIT_SHARERATE_ADJUST = "tccit_sharerate_adjust";
    private static final String BASTAX_TAXORG = "bastax_taxorg";

    /**
     * Keys are the column names that reach the detail dialog after a trailing "str" is cut off.
     * closedCallBack matches both the mapped value and that value with an underscore appended. A
     * field that is not a key maps to null.
     */
    private Map<String, String> ITEMNUMBERMAP = new HashMap<String, String>() {{
        put("asset", "2021-SWTZ-ZFJGSYS-0001");
        put("asset_", "2021-SWTZ-ZFJGSYS-0001_");
        put("income", "2021-SWTZ-ZFJGSYS-0002");
        put("income_", "2021-SWTZ-ZFJGSYS-0002_");
        put("salary", "2021-SWTZ-ZFJGSYS-0003");
        put("salary_", "2021-SWTZ-ZFJGSYS-0003_");
    }};

    /**
     * Operation keys whose selected rows pass through filterSelectedRows before the framework runs
     * them.
     */
    private final List<String> workFlowOperationList = Arrays.asList("submit", "unsubmit", "audit", "unaudit");

    /**
     * Static, so one instance is shared by every plugin instance.
     */
    private static BranchShareDialogService branchShareDialogService = new BranchShareDialogService();

    @Override
    public void initialize() {
        // Each list cell is passed to packageData before display, so masking and link blocking
        // happen per row and per column.
        BillList billlist = getControl("billlistap");
        billlist.addPackageDataListener(this::packageData);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String nodeIds = (String) customParams.get(NODEIDS);
        String periodStr = (String) customParams.get(PERIOD);
        Boolean isRoot = (Boolean) customParams.get(IS_ROOT);

        // Later events (getqFilters, beforeDoOperation, the hyperlink handler and closedCallBack)
        // read these values from the page cache, not from the show parameter.
        getPageCache().put(NODEIDS, nodeIds);
        getPageCache().put(PERIOD, periodStr);
        if (Objects.nonNull(customParams.get(FILTERORG))) {
            getPageCache().put(FILTERORG, (String) customParams.get(FILTERORG));
        }

        // isRoot is cached only when it was passed, so a missing flag reads back as null and
        // getqFilters treats it as not root.
        if (isRoot != null) {
            getPageCache().put(IS_ROOT, isRoot.toString());
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        e.getQFilters();
    }

    /**
     * Only an export with no selected rows is rescoped to the same filters as the list. An export
     * of selected rows keeps its own filters.
     */
    @Override
    public void beforeQueryOfExport(BeforeQueryOfExportEvent e) {
        ListView source = (ListView) e.getSource();
        ListSelectedRowCollection selectedRows = source.getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            QFilter[] exportFilters = e.getFilters();
            List<QFilter> filters = new ArrayList<>();
            // When the event carries no filters, getqFilters is not called and an empty filter
            // array is set.
            if (Objects.nonNull(exportFilters)) {
                filters = getqFilters(Arrays.stream(exportFilters).collect(Collectors.toList()));
            }
            e.setFilters(filters.toArray(new QFilter[0]));
        }
    }

    /**
     * With no cached node ids or period, every operation is cancelled before any branch runs.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String nodeIds = this.getPageCache().get(NODEIDS);
        String periodStr = this.getPageCache().get(PERIOD);
        if (StringUtil.isBlank(nodeIds) || StringUtil.isBlank(periodStr)) {
            args.setCancel(true);
            return;
        }
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // datacollect is handled here and super is not called for it.
        if ("datacollect".equals(operateKey)) {
            doDataCollect(nodeIds, periodStr, operateKey);
        } else if (workFlowOperationList.contains(operateKey)) {
            filterSelectedRows(args);
            // If filtering removed every selected row, the workflow operation is cancelled instead
            // of running on nothing.
            if (EmptyCheckUtils.isEmpty(args.getListSelectedData())) {
                args.setCancel(true);
            } else {
                super.beforeDoOperation(args);
            }
        } else {
            super.beforeDoOperation(args);
        }
    }

    /**
     * Queries the declaration and participation of the selected ids. It then removes, in place,
     * each row whose bill has declaration "2" and participation false. Rows whose id the query
     * does not return are kept. If an id appears twice, the merge function keeps the first record.
     */
    private void filterSelectedRows(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
        DynamicObjectCollection collection = QueryServiceHelper.query("tccit_branch_share_bill",
                "id,declaration,participation",
                new QFilter[]{new QFilter("id", QCP.in, primaryKeyValues)});
        Map<Long, DynamicObject> map = collection.stream().collect(Collectors.toMap(d -> d.getLong("id"), d -> d, (k, v) -> k));
        listSelectedData.removeIf(row -> {
            DynamicObject bill = map.get(row.getPrimaryKeyValue());
            if (bill != null) {
                String declaration = bill.getString("declaration");
                boolean participation = bill.getBoolean("participation");
                if ("2".equals(declaration) && !participation) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Checks each selected bill with validate and keeps those that pass. It opens the collection
     * dialog for them and carries the OperationResult holding the failures.
     */
    private void doDataCollect(String nodeIds, String periodStr, String operateKey) {
        if (StringUtil.isBlank(nodeIds) || StringUtil.isBlank(periodStr)) {
            return;
        }
        BillList billList = this.getControl("billlistap");
        //选中数据
        Object[] pkids = billList.getSelectedRows().getPrimaryKeyValues();
        String selectFields = "id,org,unifiedsocialcode,taxoffice,sumscheme,declaration,period,income,salary,asset,sharerate,billstatus,auditor,auditdate" +
                ",datasource,shareid,datastatus,nsrmc,taxorg,billno,hbfnszt,orgname,participation,operator,operatetime,refreshtime,initsharerate" +
                ",org_id,taxoffice_id,sumscheme_id,auditor_id,taxorg_id";
        // Bills come back ordered by declaration, so validation and the dialog's pk list follow
        // that order.
        DynamicObject[] bills = BusinessDataServiceHelper.load("tccit_branch_share_bill", selectFields,
                new QFilter[]{new QFilter("id", QCP.in, pkids)},
                "declaration");

        OperationResult operationResult = new OperationResult();
        //总选择单据数批量设置
        operationResult.setBillCount(bills.length);

        List<DynamicObject> showBillList = new ArrayList<>(bills.length);
        //专用校验方法
        for (DynamicObject bill : bills) {
            //纳入校验范围、通过校验的单据
            if (validate(operationResult, bill)) {
                showBillList.add(bill);
                //成功的单据ids
                operationResult.getSuccessPkIds().add(bill.getPkValue());
            }
        }

        List<OperateErrorInfo> allErrorInfo = operationResult.getAllErrorInfo();
        // When nothing passed, the parent view shows the collected errors. If there were none (for
        // example, every bill was silently skipped), it asks the user to pick organizations
        // instead.
        if (showBillList.size() == 0) {
            if (allErrorInfo.size() > 0) {
                this.getView().getParentView().showOperationResult(operationResult);
            } else {
                this.getView().getParentView().showErrorNotification(ResManager.loadKDString("请选择需要采集数据的组织", "BranchShareListPlugin_8", "taxc-tccit", new Object[0]));
            }
            return;
        }

        //记录日志
        BranchShareServiceHelper.addDataCollectLog(showBillList);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        customParams.put("caption", ResManager.loadKDString("分支机构三因素数据采集", "BranchShareListPlugin_2", "taxc-tccit", new Object[0]));
        customParams.put("text", ResManager.loadKDString("请确认已勾选的税务组织：", "BranchShareListPlugin_3", "taxc-tccit", new Object[0]));
        customParams.put("operateKey", operateKey);
        // The dialog receives only the ids of bills that passed, not all selected rows.
        customParams.put("pkids", showBillList.stream().map(b -> b.get("id")).collect(Collectors.toList()));
        customParams.put("period", periodStr);
        customParams.put("operationResult", operationResult);
        // The close of this dialog is handled in closedCallBack under the BRANCH_SHARE_DIALOG
        // action id.
        PageShowCommon.showForm(OperationStatus.VIEW, ShowType.Modal, BRANCH_SHARE_DIALOG, this.getView(), customParams, this);
        return;
    }

    /**
     * For the income, salary, asset, sharerate and billstatus columns, a row with declaration "2"
     * and participation false shows "*". The link list is replaced so that the three amounts and
     * the rate cannot be clicked. billstatus is masked but is not in that list. The datasource
     * branch appends to the current no-link list rather than replacing it.
     */
    public void packageData(PackageDataEvent e) {
        ColumnDesc columnDesc = (ColumnDesc) e.getSource();
        String key = columnDesc.getKey();
        DynamicObject rowData = e.getRowData();
        //申报类型为2且不参与分摊时，收入总额、工资总额、资产总额、分配比例显示为*，且不可以点击明细超链接
        if ("income".equals(key) || "salary".equals(key) || "asset".equals(key) || "sharerate".equals(key) || "billstatus".equals(key)) {
            boolean participation = rowData.getBoolean("participation");
            String declaration = rowData.getString("declaration");
            if ("2".equals(declaration) && !participation) {
                e.setNoLinkKey(Arrays.asList("income", "salary", "asset", "sharerate"));
                e.setFormatValue("*");
            }
        }
        //数据来源为3时，收入总额、工资总额、资产总额不可以点击明细超链接
        if ("datasource".equals(key)) {
            if ("3".equals(e.getRowData().getString("datasource"))) {
                e.getNoLinkKey().addAll(Arrays.asList("income", "salary", "asset"));
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Adds org, orgname and hbfnszt to the queried fields so getData can read them even when
        // they are not shown as columns.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public void setListFields(List<ListField> listFields) {
                ListField orgField = new ListField("org");
                orgField.setListFieldKey("org");
                orgField.setFieldName("org");
                orgField.setEntityName("tccit_branch_share_bill");
                listFields.add(orgField);

                ListField orgnameField = new ListField("orgname");
                orgnameField.setListFieldKey("orgname");
                orgnameField.setFieldName("orgname");
                orgnameField.setEntityName("tccit_branch_share_bill");
                listFields.add(orgnameField);

                ListField hbfnszt = new ListField("hbfnszt");
                hbfnszt.setListFieldKey("hbfnszt");
                hbfnszt.setFieldName("hbfnszt");
                hbfnszt.setEntityName("tccit_branch_share_bill");
                listFields.add(hbfnszt);

                super.setListFields(listFields);
            }

            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection data = super.getData(start, limit);
                for (DynamicObject datum : data) {
                    // Bills whose hbfnszt is not "0" show the organization's own name. Bills with
                    // "0" keep their stored orgname.
                    if (!Objects.equals("0", datum.get("hbfnszt"))) {
                        datum.set("orgname", datum.get("org.name"));
                    }
                }
                return data;
            }

            @Override
            public List<QFilter> getQFilters() {
                // Delegates to getqFilters so the list and a full export use the same scope.
                return BranchShareListPlugin.this.getqFilters(super.getQFilters());
            }
        });
    }

    /**
     * Adds the scope filters to the given list and returns that same list. A blank node id or
     * period adds only an id = 0 filter.
     */
    public List<QFilter> getqFilters(List<QFilter> qFilters) {
        String nodeIds = this.getPageCache().get(NODEIDS);
        String periodStr = this.getPageCache().get(PERIOD);
        String isRoot = this.getPageCache().get(IS_ROOT);

        boolean findOrg = false;

        if (StringUtil.isBlank(nodeIds) || StringUtil.isBlank(periodStr)) {
            QFilter id = new QFilter("id", QCP.equals, 0L);
            qFilters.add(id);
        } else {
            // nodeIds is a comma-separated list of numeric ids, and any non-numeric part makes
            // parseLong throw.
            List<Long> nodeIdList = Arrays.stream(nodeIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
            DynamicObject[] orgGroups = BranchTaxbookBusinessService.queryOrgGroup(nodeIdList);
            List<Long> orgIdList = new ArrayList<>(16);
            if (Objects.nonNull(orgGroups) && orgGroups.length > 0) {
                // Org ids are gathered only when groups were found and a parent view exists to
                // check permissions against. Otherwise the org filter gets an empty list and no
                // sumscheme filter is added.
                if (Objects.nonNull(this.getView().getParentView())) {
                    //添加权限过滤
                    HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView().getParentView());
                    List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();

                    for (DynamicObject orgGroup : orgGroups) {
                        DynamicObjectCollection orgrows = orgGroup.getDynamicObjectCollection("orgrow");
                        for (DynamicObject orgrow : orgrows) {
                            DynamicObject org = orgrow.getDynamicObject("orgid");
                            long orgId = org.getLong("id");

                            // Without all-org permission, organizations outside the user's
                            // permitted list are skipped.
                            if (!hasPermOrgResult.hasAllOrgPerm() && !hasPermOrgs.contains(orgId)) {
                                continue;
                            }
                            orgIdList.add(orgId);
                        }
                    }
                    // Only a non-root selection is also limited to the chosen scheme nodes.
                    if (!"true".equals(isRoot)) {
                        QFilter sumScheme = new QFilter("sumscheme", QCP.in, nodeIdList);
                        qFilters.add(sumScheme);
                    }
                }
            }
            QFilter org = new QFilter("org", QCP.in, orgIdList);
            qFilters.add(org);

            Date period = DateUtils.stringToDate(periodStr);
            Date firstDateOfYear = DateUtils.getFirstDateOfYear(period);
            Date lastDateOfYear = DateUtils.getLastDateOfYear(period);
            // Covers the whole calendar year of the cached period, from its first day to its last,
            // whatever month the period falls in.
            QFilter periodFilter = new QFilter(PERIOD, QCP.large_equals, firstDateOfYear).and(PERIOD, QCP.less_equals, lastDateOfYear);
            qFilters.add(periodFilter);

            // Keeps only bills marked as sharing and usable, with both values compared as strings.
            QFilter isShareFilter = new QFilter("shareid", QCP.equals, "true");
            qFilters.add(isShareFilter);

            QFilter usableFilter = new QFilter("usable", QCP.equals, "1");
            qFilters.add(usableFilter);

            // Runs after all filters are added, so it also sees any orgname filter that came in
            // with the list.
            filterHandle(qFilters);
        }

        return qFilters;
    }

    /**
     * 对参数进行处理
     *
     * @param qFilters
     */
    private void filterHandle(List<QFilter> qFilters) {
        // Widens each incoming filter on orgname, in place, with an OR like match of the same
        // value on org.name. A name search then finds bills by either name, matching what getData
        // displays.
        for (QFilter qFilter : qFilters) {
            if ("orgname".equals(qFilter.getProperty())) {
                qFilter.or(new QFilter("org.name", QCP.like, qFilter.getValue()));
            }
        }
    }

    //分配比例修改跳转单据调整时调用的方法~
    private void toShareRateUpdate(HyperLinkClickArgs args) {
        // Passes the current and initial rates and the bill id to the non-modal adjust form. Its
        // close arrives in closedCallBack under "sharerate", which checks that the returned total
        // equals 1.
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow row = list.getCurrentSelectedRowInfo();
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "tccit_branch_share_bill");
        BigDecimal sharerate = bill.getBigDecimal("sharerate");
        BigDecimal initsharerate = bill.getBigDecimal("initsharerate");
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("sharerate", sharerate);
        customParams.put("initsharerate", initsharerate);
        customParams.put("id", row.getPrimaryKeyValue());
        FormShowParameter param = new FormShowParameter();
        CloseCallBack closeCallBack = new CloseCallBack(this, "sharerate");
        param.setCloseCallBack(closeCallBack);
        param.setFormId(TCCIT_SHARERATE_ADJUST);
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.NonModal);
        this.getView().showForm(param);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default link behaviour is always cancelled. Without a cached node id and period,
        // nothing else happens.
        args.setCancel(true);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String nodeIds = this.getPageCache().get(NODEIDS);
        String periodStr = this.getPageCache().get(PERIOD);
        if (StringUtil.isBlank(nodeIds) || StringUtil.isBlank(periodStr)) {
            return;
        }
        //本年数据应该取的为前一年的数据
        Date period = DateUtils.stringToDate(periodStr);
        // The detail window is the whole calendar year before the cached period's year.
        // closedCallBack rebuilds the same window.
        period = DateUtils.addYear(period, -1);
        Date skssqq = DateUtils.getFirstDateOfYear(period);
        Date skssqz = DateUtils.getLastDateOfYear(period);

        BillList billList = this.getControl("billlistap");
        Object focusRowPkId = billList.getFocusRowPkId();
        // The focused row id is cached before the sharerate branch, so closedCallBack can reload
        // the bill after the detail dialog closes.
        this.getPageCache().put("detailId", String.valueOf(focusRowPkId));
        //点击字段体现在明细
        String fieldName = args.getFieldName();
        if (fieldName.equals("sharerate")) {
            toShareRateUpdate(args);
            return;
        }
        // A link on a display column such as "incomestr" is treated as "income". The stripped name
        // is then used as the cache key, the map key and the bill field to update.
        if (fieldName.endsWith("str")) {
            fieldName = fieldName.substring(0, fieldName.lastIndexOf("str"));
        }
        this.getPageCache().put("fieldName", fieldName);

        DynamicObject bill = BusinessDataServiceHelper.loadSingle(focusRowPkId, "tccit_branch_share_bill");
        customParams.put("orgid", bill.getString("org.id"));
        customParams.put(RuleTypeEnum.STANDBOOK.getName(), "1");
        // For hbfnszt "0" the org list is the independent and sub organizations plus 0. The
        // returned list is appended to directly, so it must be modifiable.
        if (Objects.equals("0", bill.get("hbfnszt"))) {
            List<Long> independentAndSubOrg = branchShareDialogService.getIndependentAndSubOrg(bill.get("sumscheme.id"), skssqq);
            independentAndSubOrg.add(0L);
            customParams.put("orgList", independentAndSubOrg);
            customParams.put("hbfnszt", bill.getString("hbfnszt"));
        }
        // Runs after the hbfnszt branch, so for declaration "2" this org list replaces the earlier
        // one.
        if ("2".equals(bill.getString("declaration"))) {
            List<Long> zjgFtzzList = branchShareDialogService.getZjgFtzzList(bill.get("sumscheme.id"), skssqq);
            customParams.put("orgList", zjgFtzzList);
        }
        customParams.put("declaration", bill.getString("declaration"));
        customParams.put("skssqq", DateUtils.format(skssqq));
        customParams.put("skssqz", DateUtils.format(skssqz));
        customParams.put("columnType", fieldName);
        customParams.put("entrytype", fieldName);
        customParams.put("itemnumber", ITEMNUMBERMAP.get(fieldName));
        customParams.put("entryname", "tccit_branch_share_detail");

        String billstatus = bill.getString("billstatus");
        customParams.put("billstatus", billstatus);

        // Submitted ("B") or audited ("C") bills open read-only, the same two statuses that
        // validate refuses for collection.
        final boolean notEditAble = "B".equals(billstatus) || "C".equals(billstatus);
        OperationStatus operationStatus = notEditAble ? OperationStatus.VIEW : OperationStatus.EDIT;
        customParams.put("showNotEditableTips", notEditAble);
        PageShowCommon.showForm(operationStatus, ShowType.Floating, TCCIT_DETAIL_TZ_DIALOG, this.getView(), customParams, this);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        if (TCCIT_DETAIL_TZ_DIALOG.equals(actionId)) {
            // Relies on detailId and fieldName cached by the hyperlink handler before the dialog
            // opened.
            String detailId = this.getPageCache().get("detailId");
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(Long.parseLong(detailId), "tccit_branch_share_bill");
            String fieldName = this.getPageCache().get("fieldName");
            QFilter orgFilter = new QFilter("org", QCP.equals, bill.getLong("org.id"));
            String periodStr = this.getPageCache().get("period");
            Date period = DateUtils.stringToDate(periodStr);
            period = DateUtils.addYear(period, -1);
            Date skssqq = DateUtils.getFirstDateOfYear(period);
            QFilter startFilter = new QFilter("skssqq", QCP.equals, skssqq);
            Date skssqz = DateUtils.getLastDateOfYear(period);
            QFilter endFilter = new QFilter("skssqz", QCP.equals, skssqz);
            QFilter entrytypeFilter = new QFilter("entrytype", QCP.equals, fieldName);
            // Entries stored under the mapped item number, or under it with an underscore
            // appended, are summed together.
            QFilter itemnumberFilter = new QFilter("itemnumber", QCP.equals, ITEMNUMBERMAP.get(fieldName)).or(new QFilter("itemnumber", QCP.equals, ITEMNUMBERMAP.get(fieldName) + "_"));

            // Both org lists are fetched whichever branch below is taken.
            List<Long> independentAndSubOrg = branchShareDialogService.getIndependentAndSubOrg(bill.get("sumscheme.id"), skssqq);
            List<Long> zjgFtzzList = branchShareDialogService.getZjgFtzzList(bill.get("sumscheme.id"), skssqq);

            QFilter[] adjustFilter;
            // As in the link handler, declaration "2" wins over hbfnszt "0" when both hold, so the
            // amount is taken over the org list that the dialog showed.
            if ("0".equals(bill.getString("hbfnszt")) && !"2".equals(bill.getString("declaration"))) {
                ArrayList<Long> taxorgList = new ArrayList<>();
                taxorgList.addAll(independentAndSubOrg);
                taxorgList.add(0L);
                QFilter taxorgFilter = new QFilter("taxorg", QCP.in, taxorgList);
                adjustFilter = new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter, taxorgFilter};
            } else if ("2".equals(bill.getString("declaration"))) {
                QFilter taxorgFilter = new QFilter("taxorg", QCP.in, zjgFtzzList);
                adjustFilter = new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter, taxorgFilter};

            } else {
                adjustFilter = new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter};
            }
            String selectPrope = "ruleid,entrytype,adjustamount,totalamount";
            //获取调整项值
            DynamicObject[] adjustDetails = BusinessDataServiceHelper.load("tccit_adjust_detail", selectPrope, adjustFilter);
            BigDecimal amount;
            if (adjustDetails.length == 0) {
                QFilter[] detailFilter;
                if (Objects.equals("0", bill.get("hbfnszt")) && !"2".equals(bill.getString("declaration"))) {

                    // The detail query for hbfnszt "0" takes the bill's org and the same tax orgs,
                    // with the 0 entry, as the adjustment query and the dialog.
                    List<Long> taxorgList = new ArrayList<>(independentAndSubOrg);
                    taxorgList.add(0L);
                    QFilter taxorgFilter = new QFilter("taxorg", QCP.in, taxorgList);
                    detailFilter = new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter, taxorgFilter};
                } else if ("2".equals(bill.getString("declaration"))) {
                    QFilter taxorgFilter = new QFilter("taxorg", QCP.in, zjgFtzzList);
                    // For declaration "2" the bill's own org is left out. Details of every tax org
                    // in the list are summed, within the same window, entry type and item number.
                    detailFilter = new QFilter[]{startFilter, endFilter, entrytypeFilter, itemnumberFilter, taxorgFilter};
                } else {
                    // Other bills reuse the adjustment filters: the bill's org, the window, the
                    // entry type and the item number, with no tax org limit.
                    detailFilter = adjustFilter;
                }
                DynamicObject[] shareDetails = BusinessDataServiceHelper.load("tccit_branch_share_detail", "amount,fetchamount", detailFilter);
                amount = Arrays.stream(shareDetails).map(s -> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                // Rounded half up to two places, so amounts of 100.005 and 20 sum to 120.005 and
                // are stored as 120.01. With no matching rows the sum is 0.00.
                amount = amount.setScale(2, BigDecimal.ROUND_HALF_UP);
            } else {
                amount = Arrays.stream(adjustDetails).map(s -> s.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                amount = amount.setScale(2, BigDecimal.ROUND_HALF_UP);
            }
            // The recomputed total overwrites the bill field named by the clicked column.
            bill.set(fieldName, amount);
            RequestContext context = RequestContext.get();
            Date update = new Date();
            // Operator and time are stamped only when the dialog returns the string "true". The
            // amount is saved either way.
            if ("true".equals(evt.getReturnData())) {
                bill.set("operator", context.getUserName());
                bill.set("operatetime", DateUtils.formatHMS(update));
            }
            SaveServiceHelper.update(bill);
        }

        if ("sharerate".equals(actionId)) {
            BigDecimal sumRate = (BigDecimal) evt.getReturnData();
            if (null != sumRate) {
                // compareTo ignores scale, so a total of 1.00 counts as equal to 1. A null return
                // shows no message.
                if (sumRate.compareTo(BigDecimal.ONE) != 0) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前分配比例合计值为%s，不等于1，请检查并修改分配比例明细数据", "BranchShareListPlugin_5", "taxc-tccit", new Object[0]), sumRate.toPlainString()));
                } else {
                    this.getView().showSuccessNotification(ResManager.loadKDString("当前分配比例合计值等于1，满足税法要求", "BranchShareListPlugin_6", "taxc-tccit", new Object[0]));
                }
            }
        }
        if (BRANCH_SHARE_DIALOG.equals(actionId) && Objects.nonNull(evt.getReturnData())) {
            // The collection dialog's return is cast to Boolean. A tip appears only for true,
            // asking the user to recompute the shares.
            boolean retData = (Boolean) evt.getReturnData();
            if (retData) {
                this.getView().showTipNotification(ResManager.loadKDString("采集成功，请重新计算分配比例！", "BranchShareListPlugin_7", "taxc-tccit", new Object[0]));
            }
        }
        this.getView().invokeOperation("refresh");
    }

    /**
     * 采集时的逻辑校验
     *
     * @param operationResult
     * @param bill
     * @return
     */
    private boolean validate(OperationResult operationResult, DynamicObject bill) {
        // The checks run in a fixed order, and the first failure adds at most one error and stops.
        // A true result from orgAuth or orgEnable is treated as a failure of that check.
        DynamicObjectCollection collection = new DynamicObjectCollection();
        DynamicObject org = bill.getDynamicObject("org");
        collection.add(org);
        if (OrgCheckUtil.orgAuth(org.getString("id"), this.getView().getParentView(), collection, false)) {
            OperateErrorInfo errorInfo = new OperateErrorInfo("", ErrorLevel.Error, bill.getPkValue());
            errorInfo.setMessage(String.format(ResManager.loadKDString("%s:您暂无该组织权限，请重新选择组织", "BranchShareListPlugin_9", "taxc-tccit", new Object[0]), org.getString("name")));
            operationResult.addErrorInfo(errorInfo);
            return false;
        }
        if (OrgCheckUtil.orgEnable(null, collection, false)) {
            OperateErrorInfo errorInfo = new OperateErrorInfo("", ErrorLevel.Error, bill.getPkValue());
            errorInfo.setMessage(String.format(ResManager.loadKDString("%s:该组织未启用", "BranchShareListPlugin_10", "taxc-tccit", new Object[0]), org.getString("name")));
            operationResult.addErrorInfo(errorInfo);
            return false;
        }
        String billstatus = bill.getString("billstatus");
        if ("B".equals(billstatus)) {
            OperateErrorInfo errorInfo = new OperateErrorInfo("", ErrorLevel.Error, bill.getPkValue());
            errorInfo.setMessage(String.format(ResManager.loadKDString("%s:当前组织数据已提交，不支持数据采集", "BranchShareListPlugin_11", "taxc-tccit", new Object[0]), org.getString("name")));
            operationResult.addErrorInfo(errorInfo);
            return false;
        }
        if ("C".equals(billstatus)) {
            OperateErrorInfo errorInfo = new OperateErrorInfo("", ErrorLevel.Error, bill.getPkValue());
            errorInfo.setMessage(String.format(ResManager.loadKDString("%s:当前组织数据已审核，不支持数据采集", "BranchShareListPlugin_12", "taxc-tccit", new Object[0]), org.getString("name")));
            operationResult.addErrorInfo(errorInfo);
            return false;
        }

        String declaration = bill.getString("declaration");
        boolean participation = bill.getBoolean("participation");
        //判断参与分摊
        if ("2".equals(declaration) && !participation) {
            // A non-participating declaration "2" bill is dropped without an error and removed
            // from the bill count, so it is neither a success nor a failure in the result.
            operationResult.setBillCount(operationResult.getBillCount() - 1);
            return false;
        }

        //判断是否参与分摊
        String shareid = bill.getString("shareid");
        //不参与分摊
        if ("false".equals(shareid)) {
            OperateErrorInfo errorInfo = new OperateErrorInfo("", ErrorLevel.Error, bill.getPkValue());
            errorInfo.setMessage(String.format(ResManager.loadKDString("%s:当前分支机构不参与税款分摊，无需采集数据", "BranchShareListPlugin_14", "taxc-tccit", new Object[0]), org.getString("name")));
            operationResult.addErrorInfo(errorInfo);
            return false;
        }

        return true;
    }
}
