/*
 * Runs the list page for enterprise income tax drafts. It limits the organization filter to
 * general-taxpayer organizations the user has permission for, and defaults it to the current
 * organization when that one is allowed. Before an operation that needs a row, it cancels the
 * operation unless exactly one row is selected. After an operation, the viewing operations load
 * the selected record's organization and tax period and open a linked list of drafts, declarations
 * or payment records. Provision-bill operations show result messages or open the bill page, and
 * the list is refreshed on every path that does not return early.
 */
package kd.taxc.tccit.formplugin.draft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiQueryListPlugin;
import kd.taxc.tccit.business.draft.CitrtaService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

public class CitRtaListPlugin extends AbstractDeclareReportMultiQueryListPlugin {

    private static final String TEMPLATETYPE = "draft_qysdsjb";
    /**
     * Every permission, record and linked-id lookup in this page goes through this service.
     */
    private CitrtaService service = new CitrtaService();

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
        for (FilterColumn column : filterColumnList) {
            // Only the organization-name column gets a default value.
            if ("org.name".equals(column.getFieldName())) {
                long userId = RequestContext.get().getCurrUserId();
                String entityid = ((ListView) this.getView()).getBillFormId();
                String appid = this.getView().getFormShowParameter().getAppId();
                List<Long> orgIds = this.service.queryYbnsrOrgIdsWithPerm(userId, appid, entityid);
                final long orgId = RequestContext.get().getOrgId();
                // Prefers the login organization when it is permitted, otherwise the first
                // permitted one. With no permitted organizations the column has no default and
                // "orgid" is not cached.
                if (orgIds.contains(orgId)) {
                    String orgid = String.valueOf(orgId);
                    column.setDefaultValue(orgid);
                    this.getPageCache().put("orgid", orgid);
                } else if (CollectionUtils.isNotEmpty(orgIds)) {
                    String orgid = String.valueOf(orgIds.get(0));
                    column.setDefaultValue(orgid);
                    this.getPageCache().put("orgid", orgid);
                }
            }
        }
    }

    /**
     * 权限收益：业务单元的值仅需要为列表中的一般纳税人业务单元
     *
     * @param args
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // Limits the organization picker to the same permitted general-taxpayer organizations that
        // filterContainerInit uses for its default.
        if ("org.id".equalsIgnoreCase(args.getFieldName())) {
            long userId = RequestContext.get().getCurrUserId();
            String entityid = ((ListView) this.getView()).getBillFormId();
            String appid = this.getView().getFormShowParameter().getAppId();
            List<Long> orgIds = this.service.queryYbnsrOrgIdsWithPerm(userId, appid, entityid);
            // The picker shows only organizations whose id is in the permitted list.
            QFilter orgQfilter = new QFilter("id", "in", orgIds);
            args.getQfilters().add(orgQfilter);
        }
    }

    /**
     * Adds no extra custom parameters for the parent class.
     */
    @Override
    protected void setExtendCustomParams(Map<String, Object> customParams, DynamicObject object) {

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof Donothing) {
            String operateKey = ((Donothing) args.getSource()).getOperateKey();
            BillList billList = (BillList) this.getControl("billlistap");
            // For these operations, a selection of zero or several rows cancels the operation
            // before it runs, with an error notification.
            if (Arrays.asList("checkjtd", "viewjtdraft", "viewsbb", "viewsjjnd").contains(operateKey)) {
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                if (selectedRows.size() != 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择一条数据。", "CitRtaListPlugin_0", "taxc-tccit", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String operateKey = evt.getOperateKey();
        BillList billList = (BillList) this.getControl("billlistap");
        // These three viewing operations are checked again here because afterDoOperation can be
        // reached without the check above.
        if ("viewjtdraft".equals(operateKey) || "viewsbb".equals(operateKey) || "viewsjjnd".equals(operateKey)) {
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows.size() != 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择一条数据。", "CitRtaListPlugin_0", "taxc-tccit", new Object[0]));
                return;
            }
            // The current row's primary key identifies the declaration record whose organization
            // and period drive the linked query.
            Long primaryKeyValue = (Long) billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            DynamicObject vatRta = this.service.loadSingleVatRta(primaryKeyValue);
            if (vatRta == null) {
                return;
            }
            DynamicObject org = vatRta.getDynamicObject("org");
            Date skssqq = vatRta.getDate("skssqq");
            Date skssqz = vatRta.getDate("skssqz");
            // Without an organization or a complete period nothing is opened. This return, like
            // the earlier ones, also skips the list refresh at the end.
            if (org == null || skssqq == null || skssqz == null) {
                return;
            }
            // viewjtdraft opens provision drafts for the organization and period, and viewsbb
            // opens declaration reports. Any other key in this branch is viewsjjnd, which opens
            // payment records.
            if ("viewjtdraft".equals(operateKey)) {
                List<Long> ids = this.service.querySjjtDraftIds(org.getLong("id"), "draft_qysdsjb", skssqq, skssqz);
                Map<String, Object> cusMap = new HashMap<>();
                cusMap.put("draftpurpose", "sjjt");
                cusMap.put("drafttype", "qysdsjb");
                this.showJointSearch("tccit_sjjt_list", ids, cusMap);
            } else if ("viewsbb".equals(operateKey)) {
                List<Long> ids = this.service.querySbbIds(org.getLong("id"), "qysdsjb", skssqq, skssqz);
                Map<String, Object> cusMap = new HashMap<>();
                cusMap.put("querytype", "qysdsjb");
                this.showJointSearch("tccit_query_report", ids, cusMap);
            } else {
                // Payment records are found by first collecting the declaration ids for the same
                // organization and period and passing them to the payment query.
                List<Long> sbbids = this.service.querySbbIds(org.getLong("id"), "qysdsjb", skssqq, skssqz);
                List<Long> ids = this.service.queryPayRecordIds(org.getLong("id"), "qysdsjb", skssqq, skssqz, sbbids);
                Map<String, Object> customParams = new HashMap<>();
                customParams.put("menu", "pay");
                customParams.put("declaretype", "qysdsjb");
                this.showJointSearch("bdtaxr_pay_record", ids, customParams);
            }
        } else if ("newjtd".equals(evt.getOperateKey()) && evt.getOperationResult().isSuccess()) {
            String entityId = ((Donothing) evt.getSource()).getEntityId();
            String operateName = ((Donothing) evt.getSource()).getOperateName().getLocaleValue();
            OperationResult operationResult = evt.getOperationResult();
            String msg = this.service.processJtdMsg(operationResult, entityId, operateName);
            if (StringUtils.isNotBlank(msg)) {
                this.getView().showSuccessNotification(msg);
            }
        } else if ("deletejtd".equals(operateKey) && evt.getOperationResult().isSuccess()) {
            String entityId = ((Donothing) evt.getSource()).getEntityId();
            String operateName = ((Donothing) evt.getSource()).getOperateName().getLocaleValue();
            OperationResult operationResult = evt.getOperationResult();
            String msg = this.service.processJtdMsg(operationResult, entityId, operateName);
            if (StringUtils.isNotBlank(msg)) {
                this.getView().showSuccessNotification(msg);
            }
        } else if (StringUtil.equals(operateKey, "checkjtd") && evt.getOperationResult().isSuccess()) {
            String entityId = ((Donothing) evt.getSource()).getEntityId();
            String operateName = ((Donothing) evt.getSource()).getOperateName().getLocaleValue();
            Map<Object, String> billNosMap = evt.getOperationResult().getBillNos();
            Collection<String> billNos = billNosMap.values();
            List<String> resultbillNos = new ArrayList<>(billNos);
            List<Object> ids = evt.getOperationResult().getSuccessPkIds();
            if (ObjectUtils.isNotEmpty(ids)) {
                // Several successful ids show an error and return without opening a page or
                // refreshing.
                if (ids.size() > 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择一条数据。", "CitRtaListPlugin_0", "taxc-tccit", new Object[0]));
                    return;
                }
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ids.get(0), entityId);
                String appid = this.getView().getFormShowParameter().getAppId();
                // The bill page is located using the loaded record's organization id, tax system
                // id, bill number and tax type number.
                ListShowParameter parameter = this.service.getProvistonBillPageParameter(appid, dynamicObject.getString("org.id"), dynamicObject.getString("taxsystem.id"), dynamicObject.getString("billno"), dynamicObject.getString("taxtype.number"));
                this.getView().showForm(parameter);
                String billEntity = dynamicObject.getDataEntityType().getName();
                // A success entry is logged only when the result carries bill numbers, and only
                // the first bill number is used.
                if (resultbillNos.size() > 0) {
                    String operateDescription = String.format(ResManager.loadKDString("编码:%s查看计提单成功。", "CitRtaListPlugin_1", "taxc-tccit", new Object[0]), resultbillNos.get(0));
                    OperatorDialogUtils.operateDialog("zzs", billEntity, operateName, operateDescription);
                }
            } else if (resultbillNos.size() > 0) {
                String operateDescription = String.format(ResManager.loadKDString("编码:%s查看计提单失败。", "CitRtaListPlugin_2", "taxc-tccit", new Object[0]), resultbillNos.get(0));
                OperatorDialogUtils.operateDialog("zzs", entityId, operateName, operateDescription);
            }
        } else if (!"submit".equals(operateKey) && !"unsubmit".equals(operateKey) && !"audit".equals(operateKey) && !"unaudit".equals(operateKey)) {
            super.afterDoOperation(evt);
        }
        // Reached by every path that did not return early, so the list reflects the operation's
        // result.
        billList.refresh();
    }

    /**
     * Opens the linked list for the given ids. With no ids it shows an error instead, using a
     * message specific to the target entity where one exists.
     */
    private void showJointSearch(String entityName, List<Long> linkQueryPkIds, Map<String, Object> customParams) {
        if (CollectionUtils.isNotEmpty(linkQueryPkIds)) {
            this.getView().showForm(this.service.getJointSearchParameter(entityName, linkQueryPkIds, customParams));
        } else {
            String errorMsg = ResManager.loadKDString("查无数据。", "CitRtaListPlugin_3", "taxc-tccit", new Object[0]);
            // The draft list and the report list override the generic "no data" message with their
            // own text.
            if ("tccit_sjjt_list".equals(entityName)) {
                errorMsg = ResManager.loadKDString("查无符合条件的“已审核”计提底稿。", "CitRtaListPlugin_4", "taxc-tccit", new Object[0]);
            }

            if ("tccit_query_report".equals(entityName)) {
                errorMsg = ResManager.loadKDString("查无符合条件的“申报成功”申报表。", "CitRtaListPlugin_5", "taxc-tccit", new Object[0]);
            }

            this.getView().showErrorNotification(errorMsg);
        }

    }

    /**
     * Gives the parent class the model number of the multi-table declaration data this list works
     * on.
     */
    public String getModelNumber() {
        return MultiTableEnum.TSD001.getModel();
    }

    /**
     * Gives the parent class a single template type for this list.
     */
    protected List<String> getTemplateTypeList() {
        return Collections.singletonList("CITRTA");
    }
}
