/*
 * Gathers the IDs and list-page settings that the corporate income tax return and accrual pages
 * need, and validates the tax organisation a user has picked. Organisation filtering starts from
 * permitted taxpayer orgs and narrows them by the first tax-category entry of each org's tax
 * master record. Declared-report lookups collect the head org plus branch org IDs, either from
 * stored declaration detail rows or from an in-memory declaration response, then query declared
 * reports for that exact period. Operation results are split into success and failure bill
 * numbers, turned into messages and logged. orgCheck stops at the first failed check, shows a
 * notification and returns true.
 */
package kd.taxc.tccit.business.draft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.declare.servicehelper.TaxDeclareServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class CitrtaService {
    public static final String CITRTA_ENTITY = "tccit_citrta_query";
    public static final String JTDRAFT_ENTITY = "tccit_sjjt_list";
    public static final String DECLARE_ENTITY = "tccit_query_report";  //企业所得税报表查询entity
    /**
     * 分支机构行成员
     */
    private static final Long ROWMEMBER = 1929212778455774208L;
    /**
     * 分支机构名称列成员
     */
    private static final Long FZJGMC_COLMEMBER = 1929214111548192768L;

    /**
     * 查询有权限的、居民企业查账征收且已启用企业所得税的纳税主体id
     */
    public List<Long> queryYbnsrOrgIdsWithPerm(long userId,String appid,String entityid) {
        // Returns an empty list whenever either service call fails or finds nothing, so callers
        // never receive null.
        TaxResult<List<Long>> taxResult = TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(userId,appid,entityid,"47150e89000000ac");
        if(taxResult.isSuccess()){
            List<Long> data = taxResult.getData();
            if(CollectionUtils.isNotEmpty(data)){
                TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainQysdsByOrgIds(data);
                if(result.isSuccess()&& CollectionUtils.isNotEmpty(result.getData())){
                    return result.getData().stream().filter((taxMain) -> {
                        // Only the first category entry of each tax master is checked. A blank
                        // resident type counts as resident unless the registration type number is
                        // between 350 and 359. For example, blank with 352 is excluded, and blank
                        // with 120 is kept.
                        DynamicObjectCollection categoryentryentity = taxMain
                                .getDynamicObjectCollection("categoryentryentity");
                        // 登记注册类型编码在350~359之间时，居民类型为空默认不视为居民企业
                        boolean defaultFjmqy=taxMain.get("registertype")!=null && (350<=taxMain.getInt("registertype.number") && 359 >=taxMain.getInt("registertype.number"));
                        return CollectionUtils.isNotEmpty(categoryentryentity)// 居民企业
                                && ("jmqy".equals(categoryentryentity.get(0).getString("residenttype"))|| (StringUtil.isBlank(categoryentryentity.get(0).getString("residenttype")) && !defaultFjmqy))
                                && "czzs".equals(categoryentryentity.get(0).getString("levytype"))//查账征收
                                && "1".equals(categoryentryentity.get(0).getString("enable"));//启用

                    }).map(o->o.getLong("orgid.id")).distinct().collect(Collectors.toList());
                }
            }
        }
        return Collections.emptyList();
    }

    /**
     * 根据纳税主体查询对应的已审核草稿
     * @param orgId 纳税主体id
     * @param templatetype 模板类型
     * @param startDate 期间开始日期
     * @param endDate 期间结束日期
     * @return 草稿id
     */
    public List<Long> querySjjtDraftIds(Long orgId,String templatetype,Date startDate,Date endDate) {
        // 根据纳税主体、期间(所属期在入参startDate和endDate之间)+已审核状态 查询草稿
        QFilter periodFilter = new QFilter("skssqq", ">=", startDate).and(new QFilter("skssqz", "<=", endDate));
        // Only audited drafts count, as the method's own comment states.
        QFilter auditedFilter = new QFilter("billstatus", "=", "C");
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter typeFilter = new QFilter("type", "=", "WP11");
        QFilter templateTypeFilter = new QFilter("templatetype", "=", templatetype);
        // 申报周期
        String declareLimit = TaxDeclareServiceHelper.getOrgLimit(orgId);
        // 计提周期
        String jtzq = DeadlineService.getCurrentTaxCycle(orgId);
        // Monthly declaration with quarterly accrual drops the range test and requires the period
        // end to equal endDate exactly. Otherwise a draft must lie wholly inside startDate to
        // endDate.
        if ("aysb".equals(declareLimit) && "season".equals(jtzq)) {//按月申报且按季计提
            periodFilter = new QFilter("skssqz", "=", endDate);
        }
        DynamicObjectCollection draftCollect = QueryServiceHelper.query(JTDRAFT_ENTITY, "id", new QFilter[]{periodFilter, auditedFilter, orgFilter,typeFilter,templateTypeFilter});
        return draftCollect.stream().map(o->o.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 根据纳税主体\期间\表单类型查询企业所得税申报表ids
     * @param orgId 纳税组织id
     * @param templatetype 表单类型
     * @param startDate 所属期期始
     * @param endDate 所属期期末
     * @return 申报表ids
     */
    public List<Long> querySbbIds(Long orgId,String templatetype,Date startDate,Date endDate) {
        // The return is matched on exact period bounds, and this lookup always uses the "CITRTA"
        // template whatever templatetype is passed. queryOne yields a single row even if several
        // match.
        QFilter periodFilter = new QFilter("skssqq", "=", startDate).and(new QFilter("skssqz", "=", endDate));
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter templateTypeFilter = new QFilter("templatetype", "=", "CITRTA");
        DynamicObject DraftObj = QueryServiceHelper.queryOne(CITRTA_ENTITY, "id", new QFilter[]{periodFilter, orgFilter, templateTypeFilter});
        if(DraftObj==null){
            return new ArrayList<>(0);
        }
        Long draftId = DraftObj.getLong("id");
        // Detail rows of the return are narrowed to the branch-organisation row member and the
        // branch-name column member, so each value found should be one branch org ID.
        QFilter draftFilter = new QFilter("entryid", "=", draftId);
        QFilter rowFilter = new QFilter("row", "=", ROWMEMBER);
        QFilter colFilter = new QFilter("column", "=", FZJGMC_COLMEMBER);
        DynamicObjectCollection branchOrgList = QueryServiceHelper.query("tpo_declare_detail_tsd", "value,entryid,index,row,column", new QFilter[]{draftFilter, rowFilter, colFilter});
        List<Long> orgIds = new ArrayList<>(16);
        // The head org is always queried, so a return with no branch rows still finds the head
        // org's own declared reports.
        orgIds.add(orgId);
        if(CollectionUtils.isNotEmpty(branchOrgList)){
            // 分支机构名称列的取值其实是组织的id  取出来的值是string类型
            for (DynamicObject obj: branchOrgList) {
                // A branch value that is not numeric is skipped, and the remaining rows are still
                // read.
                try {
                    Long org = Long.valueOf(obj.getString("value"));
                    orgIds.add(org);
                }catch (NumberFormatException ignore){
                }
            }
        }
        // 查询申报表(查询报表)entity
        List<QFilter> filterList=new ArrayList<>();
        // Only reports of the requested template type, with exactly the same period bounds and in
        // declared status, are returned. Both methods that gather branch org IDs use this same
        // query.
        QFilter orgTypeFilter = new QFilter("org", "in",orgIds).and(new QFilter("type", "=",templatetype));
        filterList.add(orgTypeFilter);
        filterList.add(new QFilter("skssqq", "=", startDate).and(new QFilter("skssqz", "=", endDate)));
        filterList.add(new QFilter("declarestatus", "=", "declared"));
        DynamicObjectCollection sbbCollect = QueryServiceHelper.query(DECLARE_ENTITY, "id", filterList.toArray(new QFilter[0]));
        return sbbCollect.stream().map(o->o.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 根据纳税主体\期间\表单类型查询企业所得税申报表ids
     *
     * @param orgId 纳税组织id
     * @param templatetype 表单类型
     * @param startDate 所属期期始
     * @param endDate 所属期期末
     * @param responseModel 申报数据
     * @return 申报表ids
     */
    public List<Long> querySbbIdsByCache(Long orgId, String templatetype, Date startDate, Date endDate, DeclareResponseModel responseModel) {
        // Branch IDs are read from the dynamic row group named by dynRowNo. Any cell key whose
        // first and last "#" segments match fzjgmcKey is treated as a branch-name cell.
        String dynRowNo = "fzjgseftbd_1#1";
        String fzjgmcKey = "fzjgseftbd_1#fzjgmc";
        List<Long> orgIds = new ArrayList<>(16);
        orgIds.add(orgId);
        // With a null model or no dynamic rows, only the head org is queried.
        if(responseModel!=null && CollectionUtils.isNotEmpty(responseModel.getDynRowList())){
            List<DynamicRowModel> dynRowList = responseModel.getDynRowList();
            if (CollectionUtils.isNotEmpty(dynRowList)) {
                DynamicRowModel rowModel = dynRowList.stream().filter(e -> dynRowNo.equals(e.getDynRowNo())).findFirst().orElse(null);
                List<Map<String, String>> rowList = rowModel == null ? null : rowModel.getRowList();
                if (rowList != null && CollectionUtils.isNotEmpty(rowList)) {
                    for (Map<String, String> map : rowList) {
                        // The try wraps the loop over a whole row map, so a non-numeric branch
                        // value ends processing of that row's remaining cells. Later rows are
                        // still processed.
                        try {
                            for (Map.Entry<String, String> entry: map.entrySet()) {
                                String key = entry.getKey();
                                if (matchKey(key, fzjgmcKey)) {
                                    Long org = Long.valueOf(entry.getValue());
                                    orgIds.add(org);
                                }
                            }
                        }catch (NumberFormatException ignore){
                        }
                    }
                }
            }
        }
        // 查询申报表(查询报表)entity
        List<QFilter> filterList=new ArrayList<>();
        QFilter orgTypeFilter = new QFilter("org", "in",orgIds).and(new QFilter("type", "=",templatetype));
        filterList.add(orgTypeFilter);
        filterList.add(new QFilter("skssqq", "=", startDate).and(new QFilter("skssqz", "=", endDate)));
        filterList.add(new QFilter("declarestatus", "=", "declared"));
        DynamicObjectCollection sbbCollect = QueryServiceHelper.query(DECLARE_ENTITY, "id", filterList.toArray(new QFilter[0]));
        return sbbCollect.stream().map(o->o.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 校验两个key的首段和末段是否一致
     *
     * @param key1 key1
     * @param key2 key2
     */
    private static boolean matchKey(String key1, String key2) {
        // Blank input on either side never matches.
        if(StringUtils.isBlank(key1) || StringUtils.isBlank(key2)){
            return false;
        }
        String splitKey = "#";
        // Middle segments are ignored. For example, "fzjgseftbd_1#3#fzjgmc" splits into first
        // "fzjgseftbd_1" and last "fzjgmc", so it matches "fzjgseftbd_1#fzjgmc". A key with no "#"
        // compares its whole text as both its first and last segment.
        String[] keys1 = key1.split(splitKey);
        String[] keys2 = key2.split(splitKey);
        if (!(keys1[0].equals(keys2[0]) && keys1[keys1.length - 1].equals(keys2[keys2.length - 1]))) {
            return false;
        }
        return true;
    }

    /**
     * 根据申报表ids查询纳税情况统计台账ids
     *
     * @param orgId 纳税主体
     * @param templatetype 表单类型
     * @param startDate 期间开始时间
     * @param endDate 期间结束时间
     * @param sbbIds 企业所得税申报表ids
     * @return 纳税情况统计台账ids
     */
    public List<Long> queryPayRecordIds(Long orgId, String templatetype, Date startDate, Date endDate, List<Long> sbbIds) {
        // sbbIds must not be null. The IDs are converted to strings before the "in" filter is
        // built, and only the report IDs affect the result.
        QFilter filter = new QFilter("sbbid", "in", sbbIds.stream().map(Object::toString).toArray());
        DynamicObjectCollection payRecords = QueryServiceHelper.query("bdtaxr_pay_record", "id", new QFilter[]{filter});
        return payRecords.stream().map(o->o.getLong("id")).collect(Collectors.toList());
    }

    public DynamicObject loadSingleVatRta(Long id) {
        // A null ID short-circuits to null and never reaches the data service.
        if(id == null){
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(id, CITRTA_ENTITY);
    }

    public DynamicObject queryOneVatRtaByBillno(String billNo) {
        // A blank bill number returns null without querying. Only the id and generatebusinessdoc
        // fields are loaded.
        if(StringUtils.isBlank(billNo)){
            return null;
        }
        return QueryServiceHelper.queryOne(CITRTA_ENTITY, "id,generatebusinessdoc", new QFilter[]{new QFilter("billno", "=", billNo)});
    }

    /**
     * Builds list settings that open entityName in a new main tab, showing only the given primary
     * keys, with the filter panels hidden.
     */
    public ListShowParameter getJointSearchParameter(String entityName, List<Long> linkQueryPkIds, Map<String, Object> customParams) {
        ListShowParameter showParameter = new ListShowParameter();
        //是否显示查询方案
        showParameter.setShowFilter(false);
        //是否显示快捷查询栏
        showParameter.setShowQuickFilter(false);
        //业务元数据公共项标识
        showParameter.setBillFormId(entityName);
        //传递联查数据
        for (Long pkId : linkQueryPkIds) {
            // linkQueryPkIds must not be null, because it is iterated directly. An empty list adds
            // no keys.
            showParameter.addLinkQueryPkId(pkId);
        }
        //自定义参数
        if (customParams != null && !customParams.isEmpty()) {
            // An empty or null map leaves the parameter's default custom params in place.
            showParameter.setCustomParams(customParams);
        }
        //设置展示类型为主页新标签页打开
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return showParameter;
    }

    /**
     * Sorts each bill number into the success or failure buffer by whether its key is among the
     * successful primary keys. Numbers are separated by single spaces. For example, bill numbers
     * {1→"B1", 2→"B2"} with successful keys [1] give success "B1" and failure "B2".
     */
    public void getLogResultMessage(OperationResult operationResult, StringBuilder successMessage, StringBuilder failMessage) {
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        Map<Object, String> billNos = operationResult.getBillNos();
        Set<Map.Entry<Object, String>> entries = billNos.entrySet();
        Iterator<Map.Entry<Object, String>> entryIterator = entries.iterator();
        while (entryIterator.hasNext()) {
            Map.Entry<Object, String> entry = entryIterator.next();
            // Keys are compared as Long values, so each key's text must parse as a number, or
            // Long.valueOf throws.
            if (successPkIds.contains(Long.valueOf(entry.getKey().toString()))) {
                if (successMessage.length() > 0) {
                    successMessage.append(" ");
                }
                successMessage.append(entry.getValue());
            } else {
                if (failMessage.length() > 0) {
                    failMessage.append(" ");
                }
                failMessage.append(entry.getValue());
            }
        }
    }

    /**
     * 打开列表
     * itp_proviston_taxes
     * */
    public ListShowParameter getProvistonBillPageParameter(String appid, String orgId, String taxsystem, String draftBillNo, String taxtype){
        // The custom params carry the draft bill number, organisation, tax system, app and tax
        // type to the provision list. The string flag isFromDraft marks that the list was opened
        // from a draft.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("itp_proviston_taxes");
        listShowParameter.setFormId("bos_list");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("isFromDraft","true");
        hashMap.put("entitynumber",draftBillNo);
        hashMap.put("orgId",orgId);
        hashMap.put("taxsystem",taxsystem);
        hashMap.put("appid",appid);
        hashMap.put("taxtype.number",taxtype);
        listShowParameter.setCustomParams(hashMap);
        return listShowParameter;
    }

    /**
     * Builds the logged message from both buffers, failures first, and writes it to the operation
     * log under "CITRTA". The returned text always reports the operation as successful, whatever
     * the individual results were.
     */
    public String processJtdMsg(OperationResult operationResult, String entityId, String operateName) {
        StringBuilder successMessage = new StringBuilder();
        StringBuilder failMessage = new StringBuilder();
        getLogResultMessage(operationResult, successMessage, failMessage);
        StringBuilder resultMessage = new StringBuilder();
        if (failMessage.length() > 0) {
            // The operation name is appended directly after the joined bill numbers before the
            // text is inserted into the localised template.
            resultMessage.append(String.format(ResManager.loadKDString("编码：%s失败。", "CitrtaService_0", "taxc-tccit", new Object[0]), failMessage + operateName));
        }
        if (successMessage.length() > 0) {
            resultMessage.append(String.format(ResManager.loadKDString("编码: %s成功。", "CitrtaService_1", "taxc-tccit", new Object[0]), successMessage + operateName));
        }
        OperatorDialogUtils.operateDialog("CITRTA", entityId, operateName, resultMessage.toString());

        return String.format(ResManager.loadKDString("%s成功。", "CitrtaService_2", "taxc-tccit", new Object[0]), operateName);
    }

    /**
     * 纳税组织检查
     * @param view 视图
     * @param orgId 税务组织id
     * @param appid 应用标识
     * @param categoryType 税种类型
     * @return 校验不通过返回true，通过返回false
     */
    public static boolean orgCheck(IFormView view, String orgId, String appid, String categoryType) {
        // Loads all of the view user's permitted orgs, then runs the full check.
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(view);
        return orgCheck(view, orgId, appid, categoryType, hasPermOrgResult);
    }

    /**
     * 纳税组织检查
     * @param view 视图
     * @param orgId 税务组织id
     * @param appid 应用标识
     * @param categoryType 税种类型
     * @param hasPermOrgResult 组织权限
     * @return 校验不通过返回true，通过返回false
     */
    public static boolean orgCheck(IFormView view, String orgId, String appid, String categoryType, HasPermOrgResult hasPermOrgResult) {
        // The org tree query runs before the orgId emptiness check, and its result is used only by
        // the enable check further down.
        DynamicObjectCollection org = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("id", orgId));
        // Both an empty ID and "0" count as no organisation selected.
        if (EmptyCheckUtils.isEmpty(orgId) || Objects.equals("0", orgId)) {
            view.showErrorNotification(ResManager.loadKDString("未找到可用的税务组织。", "OrgCheckUtil_1", "taxc-tccit", new Object[0]));
            return true;
        }
        String entityId = view.getEntityId();
        // 特殊路由页面不校验
        boolean isNoPermView = "rdesd_hzb_gx_declare".equalsIgnoreCase(entityId);
        if (!isNoPermView) {
            // Passes when the user holds all-org permission or the parsed orgId is in the
            // permitted set. Otherwise the org name, if found, goes into the error message.
            if (!(hasPermOrgResult.hasAllOrgPerm() || hasPermOrgResult.getHasPermOrgs().contains(Long.parseLong(orgId)))) {
                String orgname = "";
                DynamicObject bosorg = QueryServiceHelper.queryOne("bos_org", "name", new QFilter[]{new QFilter("id", "=", Long.parseLong(orgId))});
                if (bosorg != null) {
                    orgname = bosorg.getString("name");
                }
                view.showErrorNotification(String.format(ResManager.loadKDString("当前用户无组织“%s”的操作权限，如需操作,请联系管理员进行用户授权。"
                        , "OrgCheckUtil_0", "taxc-tccit", new Object[0]), orgname));
                return true;
            }
        }
        // 判断纳税主体是否开启
        if (OrgCheckUtil.orgEnable(view, org, true)) {
            return true;
        }
        // 判断纳税人授权口径是否有该税种
        if (OrgCheckUtil.isTaxPayerAuth(view, orgId, true)) {
            return true;
        }

        // A null categoryType skips all tax-category checks, and the org passes.
        if (null != categoryType) {
            String categoryent = OrgCheckUtil.getCategoryentName(categoryType);
            QFilter qFilter = null;
            // For the TCRET category code, the org passes without the tax master checks below.
            if (TaxAppEnum.TCRET.getCategoryCode().equals(categoryType)) {
                return false;
            } else {
                qFilter = new QFilter("categoryentryentity.taxtype", "=", categoryType);
            }
            QFilter filter = new QFilter("taxationsys", "=", TaxationsysMappingEnum.CHN.getId());
            // Only the first tax master record and its first category entry are examined. A
            // missing record or an empty category list both produce the same "complete the
            // taxpayer info" notification.
            TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainQysdsByOrgIds(Collections.singletonList(Long.parseLong(orgId)));
            List<DynamicObject> list = new ArrayList<>();
            if(result.isSuccess() && CollectionUtils.isNotEmpty(result.getData())) {
                    list = result.getData();
            }
            if (list.size() <= 0) {
                view.showErrorNotification(ResManager.loadKDString("请完善纳税主体信息。", "OrgCheckUtil_3", "taxc-tccit", new Object[0]));
                return true;
            }
            DynamicObject taxMain = list.get(0);
            DynamicObjectCollection categoryEntries = taxMain.getDynamicObjectCollection("categoryentryentity");
            if(CollectionUtils.isEmpty(categoryEntries)){
                view.showErrorNotification(ResManager.loadKDString("请完善纳税主体信息。", "OrgCheckUtil_3", "taxc-tccit", new Object[0]));
                return true;
            }
            DynamicObject categoryEntry = categoryEntries.get(0);
            // Checks run in this order: category disabled, non-resident enterprise, deemed levy.
            // The first match shows its message and fails the org.
            if (Objects.equals("0", categoryEntry.getString("enable"))) {
                view.showErrorNotification(String.format(ResManager.loadKDString("“%s”组织%2$s税种尚未启用。"
                        , "OrgCheckUtil_4", "taxc-tccit", new Object[0]), taxMain.getString("orgid.name"), categoryent));
                return true;
            }
            if ("fjmqy".equals(categoryEntry.getString("residenttype"))) {
                view.showErrorNotification(ResManager.loadKDString("非居民企业暂不支持此功能。", "OrgCheckUtil_5", "taxc-tccit", new Object[0]));
                return true;
            }
            if ("hdzs".equals(categoryEntry.getString("levytype"))) {
                view.showErrorNotification(ResManager.loadKDString("核定征收组织暂不支持此功能。", "OrgCheckUtil_6", "taxc-tccit", new Object[0]));
                return true;
            }
        }
        return false;
    }
}
