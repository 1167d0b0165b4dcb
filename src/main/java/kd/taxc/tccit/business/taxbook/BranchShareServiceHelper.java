/*
 * Computes the share ratios of branch organizations in a summary scheme and records operation
 * logs. doCalcShare loads the scheme's org group and takes the org whose row declares "2" as the
 * summary org. It checks permission and enabled state, then splits member orgs into those that
 * take part and those whose ratios are cleared. updateEntry weights each participating bill's
 * income, salary and asset by percentage parameters from getRate. It then puts any rounding
 * difference onto the bill with the largest ratio so the ratios sum to one, and saves. The add*Log
 * methods write operation-dialog logs with localized names and descriptions.
 */
package kd.taxc.tccit.business.taxbook;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.assist.AssistService;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.orggroup.TaxcOrgGroupDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.lang3.StringUtils;

public class BranchShareServiceHelper {
    /**
     * 分支机构分摊
     */
    private static final String TCCIT_BRANCH_SHARE = "tccit_branch_share";
    /**
     * 期间
     */
    private static final String PERIOD = "period";
    /**
     * 根节点id
     */
    private static final String ROOT_NODE_ID = "0";


    /**
     * 新增数据采集弹窗日志
     */
    public static void addDataCollectLog(List<DynamicObject> showBillList) {
        // Writes one log per bill, each attached to that bill's org, and an empty list writes
        // nothing.
        for (DynamicObject object : showBillList) {
            String opName = getDataCollectOpName();
            String opDescription = getDataCollectOpDescription();
            OperatorDialogUtils.operateDialog("qysds", TCCIT_BRANCH_SHARE, opName, opDescription, object.getLong("org.id"));
        }
    }

    /**
     * 查看汇总方案日志
     */
    public static void addViewSumSchemeLog(String currentNode) {
        // currentNode must parse as a long. The group is looked up with the same "2" argument that
        // doCalcShare uses.
        TaxResult<List<DynamicObject>> result = TaxcOrgGroupDataServiceHelper.queryOrgGroupByIds(Collections.singletonList(Long.parseLong(currentNode)), "2");

        if (EmptyCheckUtils.isNotEmpty(result.getData())) {
            DynamicObject orgGroup = result.getData().get(0);
            DynamicObjectCollection orgrow = orgGroup.getDynamicObjectCollection("orgrow");
            // The first row declaring "2" gives the org the log is attached to, and if no row
            // declares "2" no log is written.
            Optional<Long> optional = orgrow.stream().filter(d -> "2".equals(d.getString("declaration"))).map(d -> d.getLong("orgid.id")).findFirst();

            if (optional.isPresent()) {
                String opName = getViewSumSchemeOpName();
                String opDescription = getViewSumSchemeOpDescription(orgGroup);
                OperatorDialogUtils.operateDialog("qysds", TCCIT_BRANCH_SHARE, opName, opDescription, optional.get());
            }
        }
    }

    /**
     * 新增计算分配比例日志
     */
    private static void addCalcShareLog(Long orgId, String orgGroupName) {
        String opName = getCalcShareOpName();
        String opDescription = getCalcShareOpDescription(orgGroupName);
        OperatorDialogUtils.operateDialog("qysds", TCCIT_BRANCH_SHARE, opName, opDescription, orgId);
    }

    private static String getDataCollectOpName() {
        return ResManager.loadKDString("数据采集", "BranchShareServiceHelper_0", "taxc-tccit",
                new Object[0]);
    }

    private static String getDataCollectOpDescription() {
        return ResManager.loadKDString("打开数据采集弹窗", "BranchShareServiceHelper_1",
                "taxc-tccit", new Object[0]);
    }

    private static String getViewSumSchemeOpName() {
        return ResManager.loadKDString("查看汇总方案", "BranchShareServiceHelper_2", "taxc-tccit",
                new Object[0]);
    }

    private static String getViewSumSchemeOpDescription(DynamicObject orgGroup) {
        // The group's name replaces the %s placeholder in the localized text.
        return String.format(ResManager.loadKDString("查看【%s】汇总方案", "BranchShareServiceHelper_3",
                "taxc-tccit", new Object[0]), orgGroup.getString("name"));
    }

    private static String getCalcShareOpName() {
        return ResManager.loadKDString("计算分配比例", "BranchShareServiceHelper_4",
                "taxc-tccit", new Object[0]);
    }

    private static String getCalcShareOpDescription(String orgGroupName) {
        return String.format(ResManager.loadKDString("计算【%s】汇总方案的分配比例", "BranchShareServiceHelper_5",
                "taxc-tccit", new Object[0]), orgGroupName);
    }


    /**
     * 计算分配比例
     **/
    public static void doCalcShare(IFormView view, String nodeId, Date period) {
        // An empty node or the root node "0" is rejected, because only a concrete scheme has
        // member orgs to share across.
        if (EmptyCheckUtils.isEmpty(nodeId) || ROOT_NODE_ID.equals(nodeId)) {
            throw new KDBizException(ResManager.loadKDString("请选择需要计算分配比例的具体汇总方案",
                    "BranchSharePlugin_5", "taxc-tccit", new Object[0]));
        }

        TaxResult<List<DynamicObject>> result = TaxcOrgGroupDataServiceHelper.queryOrgGroupByIds(Collections.singletonList(Long.parseLong(nodeId)), "2");
        // An unknown scheme ends the call silently, with no update and no log.
        if (EmptyCheckUtils.isEmpty(result.getData())) {
            return;
        }
        DynamicObject orgGroup = result.getData().get(0);
        DynamicObjectCollection orgrows = orgGroup.getDynamicObjectCollection("orgrow");
        Optional<Long> optional = orgrows.stream().filter(d -> "2".equals(d.getString("declaration")))
                .map(d -> d.getLong("orgid.id")).findFirst();
        // Stays 0 when no row declares "2", and the permission check, the enabled check, the
        // summary-org bill filter and the log then all use org 0.
        Long hzOrgId = 0L;
        if (optional.isPresent()) {
            hzOrgId = optional.get();
        }
        // 权限校验
        if (OrgCheckUtil.orgAuth(String.valueOf(hzOrgId), view, null, Boolean.FALSE)) {
            // The calculation stops with an error when orgAuth returns true.
            throw new KDBizException(ResManager.loadKDString("当前用户无计算分配比例权限，无法完成计算",
                    "BranchSharePlugin_7", "taxc-tccit", new Object[0]));
        }
        // 启停用校验
        if (OrgCheckUtil.orgEnable(view, hzOrgId, true)) {
            // When orgEnable returns true, nothing is computed, cleared or logged.
            return;
        }

        boolean participation = orgGroup.getBoolean("participation");
        List<Long> orgIdList = new ArrayList<>(orgrows.size());
        List<Long> updateOrgList = new ArrayList<>(orgrows.size());
        // Only rows with declaration "3", or every row when participation is true, are considered.
        // Of these, shareid "true" puts the org into the calculation and any other value clears
        // its ratio. For example, with participation false, a row with declaration "1" and shareid
        // "true" is left untouched.
        for (DynamicObject orgrow : orgrows) {
            long orgId = orgrow.getLong("orgid.id");
            String declaration = orgrow.getString("declaration");
            String shareid = orgrow.getString("shareid");

            /*
             * shareid为true	且（纳税人全民所有制企业所得税申报表	或	全部参与分支机构企业所得税分摊	为true）时参与计算
             * 反之，分配比例置空
             */
            if ("3".equals(declaration) || participation) {
                if ("true".equals(shareid)) {
                    orgIdList.add(orgId);
                } else {
                    updateOrgList.add(orgId);
                }
            }
        }

        QFilter usableFilter = new QFilter("usable", QCP.equals, "1");
        // 计算分配比例
        if (orgIdList.size() > 0) {
            // Besides the participating orgs, this also loads the summary org's own bill when its
            // hbfnszt is "0", so that bill shares the same totals and the residue adjustment.
            QFilter orgFilter = new QFilter("org", QCP.in, orgIdList)
                    .or(new QFilter("org", QCP.equals, hzOrgId).and(new QFilter("hbfnszt", QCP.equals, "0")));
            Date firstDateOfYear = DateUtils.getFirstDateOfYear(period);
            Date lastDateOfYear = DateUtils.getLastDateOfYear(period);
            QFilter groupFilter = new QFilter("sumscheme", QCP.equals, Long.parseLong(nodeId));
            // Matches bills whose period lies between the first and last date of the year that
            // period falls in, as DateUtils gives them.
            QFilter periodFilter = new QFilter(PERIOD, QCP.large_equals, firstDateOfYear)
                    .and(PERIOD, QCP.less_equals, lastDateOfYear);
            // Sorting by id fixes the loop order in updateEntry, and that order decides which bill
            // wins a tie for the largest ratio.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tccit_branch_share_bill",
                    "id,org,income,salary,asset,sharerate,initsharerate,operator,operatetime",
                    new QFilter[]{orgFilter, periodFilter, usableFilter, groupFilter}, "id");
            updateEntry(dynamicObjects, period, view);
        }

        // 不参与分配的机构，分配比例置空
        if (updateOrgList.size() > 0) {
            QFilter orgFilter = new QFilter("org", QCP.in, updateOrgList);
            Date firstDateOfYear = DateUtils.getFirstDateOfYear(period);
            Date lastDateOfYear = DateUtils.getLastDateOfYear(period);
            QFilter groupFilter = new QFilter("sumscheme", QCP.equals, Long.parseLong(nodeId));
            QFilter periodFilter = new QFilter(PERIOD, QCP.large_equals, firstDateOfYear)
                    .and(PERIOD, QCP.less_equals, lastDateOfYear);
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tccit_branch_share_bill",
                    "id,sharerate,initsharerate",
                    new QFilter[]{orgFilter, periodFilter, usableFilter, groupFilter});
            // Both the working ratio and the initial ratio are set to null so these orgs show no
            // share for the year.
            Arrays.stream(dynamicObjects).forEach(bill -> {
                bill.set("sharerate", null);
                bill.set("initsharerate", null);
            });
            SaveServiceHelper.update(dynamicObjects);
        }
        // Logs once after both updates, against hzOrgId, which may be 0.
        addCalcShareLog(hzOrgId, orgGroup.getString("name"));
    }

    /**
     * 计算纳税人个体分配比例
     */
    private static BigDecimal getCalcRate(BigDecimal amount, BigDecimal total, BigDecimal rate, BigDecimal hundred) {
        // Returns amount × weight ÷ (total × 100) to 15 decimals with HALF_UP, because the weight
        // is a percentage. For example, 30 of 100 income with a weight of 35 gives 0.105. A null
        // or zero total gives 0.
        return total == null || total.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO :
                amount.multiply(rate).divide(total.multiply(hundred), 15, BigDecimal.ROUND_HALF_UP);
    }


    /**
     * 回写分配比例
     */
    private static void updateEntry(DynamicObject[] bills, Date period, IFormView view) {
        // Totals cover every loaded bill, including the summary org's bill when it was loaded, and
        // are 0 for an empty array.
        BigDecimal totalIncome = Arrays.stream(bills).map(e -> e.getBigDecimal("income")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        BigDecimal totalSalary = Arrays.stream(bills).map(e -> e.getBigDecimal("salary")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        BigDecimal totalAsset = Arrays.stream(bills).map(e -> e.getBigDecimal("asset")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        BigDecimal hundred = new BigDecimal(100);
        BigDecimal incomeShare;
        BigDecimal salaryShare;
        BigDecimal assetShare;
        BigDecimal totalRate = BigDecimal.ZERO;
        DynamicObject maxRateDyo = null;
        // One timestamp is shared by every bill written in this run.
        String operateTime = DateUtils.formatHMS(new Date());
        for (DynamicObject bill : bills) {
            String orgId = bill.getString("org.id");
            BigDecimal income = bill.getBigDecimal("income");
            BigDecimal salary = bill.getBigDecimal("salary");
            BigDecimal asset = bill.getBigDecimal("asset");
            // The weights are read per bill and per org, so each bill costs three parameter
            // queries.
            BigDecimal incomeWeight = getRate(period, "FZJGYYSR", orgId);
            BigDecimal salaryWeight = getRate(period, "FZJGZGXC", orgId);
            BigDecimal assetWeight = getRate(period, "FZJGZCZE", orgId);
            incomeShare = getCalcRate(income, totalIncome, incomeWeight, hundred);
            salaryShare = getCalcRate(salary, totalSalary, salaryWeight, hundred);
            assetShare = getCalcRate(asset, totalAsset, assetWeight, hundred);
            // With weights of 35, 35 and 30 and a bill holding 30% of income, 50% of salary and
            // 20% of assets, the rate is 0.105 + 0.175 + 0.06 = 0.34, kept to 10 decimals.
            BigDecimal rate = incomeShare.add(salaryShare).add(assetShare).setScale(10, RoundingMode.HALF_UP);
            // A rate outside [0, 1] throws before anything is saved, so no bill in the run is
            // changed.
            if (BigDecimal.ZERO.compareTo(rate) > 0 || BigDecimal.ONE.compareTo(rate) < 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("%s（税务组织）当前分配比例超出数值范围[0,1]，请检查并修改分配比例明细数据。", "BranchShareServiceHelper_6", "taxc-tccit", new Object[0]), bill.getString("org.name")));
            }

            // The first bill starts as the maximum. Later bills are compared with the ratio
            // already written on the current maximum, and the strict > keeps the earlier bill on a
            // tie.
            if (maxRateDyo == null) {
                maxRateDyo = bill;
            } else {
                String sharerate = maxRateDyo.getString("sharerate");
                if (StringUtils.isNotBlank(sharerate) && rate.compareTo(new BigDecimal(sharerate)) > 0) {
                    maxRateDyo = bill;
                }
            }
            totalRate = totalRate.add(rate);
            bill.set("sharerate", rate.toPlainString());
            bill.set("initsharerate", rate.toPlainString());
            bill.set("operator", RequestContext.get().getUserName());
            bill.set("operatetime", operateTime);
        }
        // 若总分配比例之和不是100%，则把差额补到最大纳税人上
        if (maxRateDyo != null && totalRate.compareTo(BigDecimal.ONE) != 0) {
            String sharerateStr = maxRateDyo.getString("sharerate");
            if (StringUtils.isNotBlank(sharerateStr)) {
                BigDecimal sharerate = new BigDecimal(sharerateStr);
                sharerate = sharerate.add(BigDecimal.ONE).subtract(totalRate);
                maxRateDyo.set("sharerate", sharerate.toPlainString());
                maxRateDyo.set("initsharerate", sharerate.toPlainString());
            }
        }

        // All bills are saved together, including the one adjusted for the residue.
        SaveServiceHelper.save(bills);
    }

    /**
     * 查询所属年度的分摊比例参数（单位：%）
     *
     * @param period 所属期间
     * @param number 编码，"FZJGYYSR" 营业收入  "FZJGZGXC" 职工薪酬 "FZJGZCZE" 资产总额
     */
    private static BigDecimal getRate(Date period, String number, String orgId) {
        Date startDate = DateUtils.getFirstDateOfYear(period);
        Date endDate = DateUtils.getLastDateOfYear(period);
        String skssqq = DateUtils.format(startDate);
        String skssqz = DateUtils.format(endDate);
        // Asks for the parameter over the whole year, with formatted start and end dates, and uses
        // only the first value returned. If nothing is returned, the weight is 0 and that factor
        // adds nothing to the rate.
        List<String> deductionRateList = AssistService.queryAssistParams(number, orgId, skssqq, skssqz);
        return CollectionUtils.isEmpty(deductionRateList) ? BigDecimal.ZERO : new BigDecimal(deductionRateList.get(0));
    }

}
