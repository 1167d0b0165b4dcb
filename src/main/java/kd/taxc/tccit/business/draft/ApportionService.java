/*
 * Collects branch apportionment bills for a head organization and tax period, and loads
 * apportionment draft rows for a declaration. getBranchShareBills first takes, from the
 * organization's own bills in the start date's year, the first one whose summary scheme is in
 * effect over the period. It then fetches every audited, shared and usable bill under that scheme
 * in that year. getBranchOrgList reuses that result, keeps the bills whose hbfnszt is "1" and
 * loads the tax master records of their organizations. querySecondStepTaxSplitDraft works on its
 * own and picks its filter from the declaration type.
 */
package kd.taxc.tccit.business.draft;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;

import org.apache.commons.collections.CollectionUtils;

public class ApportionService {


    public  List<DynamicObject> getBranchShareBills(EngineModel model) {

        String taxOrgId = model.getOrgId();
        java.util.Date ruleStartDate = DateUtils.stringToDate(model.getStartDate());
        java.util.Date ruleEndDate = DateUtils.stringToDate(model.getEndDate());

        // 获取有效的（最新变更的）汇总纳税人机构ID
        String latestGroupOrgId = OrgUtils.queryOrgGroupDetailForAggregator("qysds", "1", taxOrgId, ruleStartDate, ruleEndDate);

        // The window is the whole calendar year of the rule start date: a period starting in April
        // covers January 1 through December 31 of that year.
        java.util.Date firstDate = DateUtils.getFirstDateOfYear(ruleStartDate);
        java.util.Date lastDate = DateUtils.getLastDateOfYear(ruleStartDate);

        QFilter dateBetween = new QFilter("period", ">=", firstDate).and("period", "<=", lastDate);
        QFilter enableFilter = new QFilter("org.enable", "=", "1");
        QFilter usableFilter = new QFilter("usable", "=", "1");

        //总机构找出有效的年度汇总方案
        DynamicObjectCollection yearBills = QueryServiceHelper.query("tccit_branch_share_bill", "sumscheme,id", new QFilter[]{
                new QFilter("org", "=", Long.parseLong(taxOrgId)), dateBetween, enableFilter, usableFilter});
        if (CollectionUtils.isEmpty(yearBills)) {
            return Lists.newArrayList();
        }
        DynamicObject sumSchemeObj = null;
        // The first bill in query order whose scheme is still in effect wins, and any later
        // candidates are ignored.
        for (DynamicObject bill : yearBills) {
            boolean expire = isExpire(bill, ruleStartDate, ruleEndDate);
            if (!expire) {
                sumSchemeObj = bill;
                break;
            }
        }
        if (sumSchemeObj == null) {
            return Lists.newArrayList();
        }
        QFilter auditedFilter = new QFilter("billstatus", "=", "C");
        QFilter shareFilter = new QFilter("shareid", "=", "true");
        // This query is filtered by the scheme rather than the organization, so it returns the
        // bills of every organization in the scheme. "C" selects audited bills.
        DynamicObjectCollection bills = QueryServiceHelper.query("tccit_branch_share_bill",
                "org,org.name,orgname,hbfnszt,income,salary,asset,sharerate,participation",
                new QFilter[]{new QFilter("sumscheme", "=", sumSchemeObj.get("sumscheme")), dateBetween,
                        auditedFilter, enableFilter, shareFilter, usableFilter});

        List<DynamicObject> orgBranchShareBills = new ArrayList<>(bills.size());

        // When a group id was found, at most one bill is kept: the first one whose org value, read
        // as a string, equals taxOrgId. If none matches, the list stays empty.
        if (null != latestGroupOrgId) {
            //只返回当前机构的分摊单
            for (DynamicObject orgBranchShareBill : bills) {
                if (taxOrgId.equals(orgBranchShareBill.getString("org"))) {
                    orgBranchShareBills.add(orgBranchShareBill);
                    break;
                }
            }
        } else {//latestGroupOrgId为null，所有机构都是有效机构
            orgBranchShareBills.addAll(bills);
        }
        return orgBranchShareBills;
    }

    /**
     * The bill's sumscheme id is looked up as a record id in tctb_org_group_latest. The scheme
     * counts as in effect only when that record exists with status "2" and billstatus "C". Its
     * effect date must also not be after ruleStartDate. Its invalid date must be null or not
     * before ruleEndDate.
     */
    private boolean isExpire(DynamicObject bill, Date ruleStartDate, Date ruleEndDate) {
        if (bill == null) {//为空直接认为已过期
            return true;
        }
        DynamicObject org_group_latest = QueryServiceHelper.queryOne("tctb_org_group_latest",
                "status,billstatus,effectdate,invaliddate", new QFilter[]{new QFilter("id", "=", bill.getLong("sumscheme"))});
        if (org_group_latest != null && "2".equals(org_group_latest.getString("status")) && "C".equals(org_group_latest.getString("billstatus"))) {
            //有效 和已审核
            Date effectdate = org_group_latest.getDate("effectdate");
            Date invaliddate = org_group_latest.getDate("invaliddate");
            // Equal dates do not expire the scheme. An effect date one day after the period start
            // expires it, and so does an invalid date one day before the period end.
            return effectdate.compareTo(ruleStartDate) > 0 || (invaliddate != null && invaliddate.compareTo(ruleEndDate) < 0);
        }
        return true;
    }

    /**
     * The orgid, skssqq and skssqz values are cast to String, so other types throw
     * ClassCastException. Year is fixed at 0 and both period dates must match exactly.
     */
    public DynamicObject[] querySecondStepTaxSplitDraft(Map<String, Object> customParams, DraftTypeObjectVo draftTypeObjectVo) {
        Object orgid = customParams.get("orgid");
        QFilter orgidFilter = new QFilter("org", "=", Long.parseLong((String) orgid));
        QFilter yearFilter = new QFilter("year", "=", 0);
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        QFilter skssqqFilter = new QFilter("skssqq", "=", skssqq);
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter skssqzFilter = new QFilter("skssqz", "=", skssqz);
        String declaretype = (String) customParams.get("declaretype");
        // Any declaration type other than "210" or "311" returns this empty array.
        DynamicObject[] apportionRows = new DynamicObject[0];
        if ("210".equals(declaretype)) {
            // For type "210" the rows are matched on the org field.
            apportionRows = BusinessDataServiceHelper.load(draftTypeObjectVo.getApportion().getNumber(),
                    "id,taxorg,taxorgname,taxorgname1,unifiedsocialcode,unifiedsocialcode1,income,emolument,totalassets,rate",
                    new QFilter[]{orgidFilter, yearFilter,skssqqFilter,skssqzFilter});
        } else if ("311".equals(declaretype)) {
            // For type "311" the same organization id is matched on the taxorg field instead of
            // org.
            QFilter taxorgFilter = new QFilter("taxorg", "=", Long.parseLong((String) orgid));
            apportionRows = BusinessDataServiceHelper.load(draftTypeObjectVo.getApportion().getNumber(),
                    "id,taxorg,taxorgname,taxorgname1,unifiedsocialcode,unifiedsocialcode1,income,emolument,totalassets,rate",
                    new QFilter[]{taxorgFilter, yearFilter,skssqqFilter,skssqzFilter});
        }
        return apportionRows;
    }

    /**
     * 获取当前总机构的下属分支机构清单
     * @param orgid 组织ID
     * @param startDate 税款所属期起
     * @param endDate 税款所属期止
     */
    public List<DynamicObject> getBranchOrgList(Long orgid, String startDate, String endDate) {
        EngineModel model = new EngineModel(String.valueOf(orgid), startDate, endDate);
        List<DynamicObject> branchShareBills = getBranchShareBills(model);
        if (CollectionUtils.isEmpty(branchShareBills)){
            return new ArrayList<>();
        }
        // Only bills with hbfnszt "1" contribute organization ids. If none qualify, an empty id
        // list is passed on.
        List<Long> branchOrgIdList = branchShareBills.stream().filter(b -> "1".equals(b.getString("hbfnszt"))).map(b -> b.getLong("org")).collect(Collectors.toList());
        return TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(branchOrgIdList).getData();
    }
}
