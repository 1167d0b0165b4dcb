/*
 * Keeps a yearly branch tax-share ledger (entity tccit_branch_share_bill) in line with
 * organization summary schemes (tctb_org_group_latest), and checks whether the two have drifted
 * apart. checkBrankShare reads the latest effective scheme for an org and that year's usable
 * ledger rows, and returns a fail, warning or ok result. queryEnableOrgGroups and
 * getDefaultOrgGroup choose schemes whose declaration "2" org is eligible. orgGroupLatestHandle
 * (under a distributed lock on the scheme id) and newData reconcile ledger rows:
 * orgGroupDataHandle disables rows for orgs that are no longer eligible, then upserts taxpayer
 * rows and the non-taxpayer row, collecting changed objects into three shared lists that
 * dataStorage writes last. Eligibility throughout means the tax main record has a registertime
 * strictly before January 1 of the year in question.
 */
package kd.taxc.tccit.business.taxbook;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.pojo.DataResultVo;

import org.apache.commons.collections.CollectionUtils;

/**
 * Holds only static methods; the shared state is the logger and the constant entity and field
 * names, so calls carry their own lists from step to step.
 */
public class BranchTaxbookBusinessService {

    private static final Log LOGGER = LogFactory.getLog(BranchTaxbookBusinessService.class);
    private static final String ORG_GROUP_ENTITY_NAME = "tctb_org_group_latest";
    private static final String BASTAX_TAXORG = "bastax_taxorg";
    private static final String PERIOD = "period";
    /**
     * Ledger rows loaded with this field list are later changed in memory and written back by
     * dataStorage, so it includes every field the handlers set on existing rows (usable,
     * sharerate, initsharerate, income, salary, asset, billstatus, orgname, operator, operatetime
     * and so on); datastatus and datasource are set only on newly created objects and are not
     * listed.
     */
    private static String selectField = "id,org,hbfnszt,declaration,refreshtime,participation,shareid,taxoffice,taxorg,usable,billno" +
            ",sumscheme,period,orgname,sharerate,initsharerate,income,salary,asset,billstatus,operator,operatetime";


    /**
     * 检查汇总方案是否变更
     *
     * @param orgId
     * @return
     */
    public static DataResultVo checkBrankShare(Long orgId, Date startdate, Date enddate) {
        // All four messages are loaded up front; each failing check below returns exactly one of
        // them.
        String schemeChangedMsg = ResManager.loadKDString("汇总方案有变更，请先更新分支机构税款分摊台账。", "BranchTaxbookBusinessService_0", "taxc-tccit", new Object[0]);
        String orgStatusChangedMsg = ResManager.loadKDString("汇总方案存在组织状态变更，请先去同步到分支机构税款分摊台账。", "BranchTaxbookBusinessService_1", "taxc-tccit", new Object[0]);
        String emptyShareRateMsg = ResManager.loadKDString("存在分摊比例为空的分支机构数据，请重新采集并计算分摊比例", "BranchTaxbookBusinessService_2", "taxc-tccit", new Object[0]);
        String shareRateSumNotOneMsg = ResManager.loadKDString("分摊比例合计值不等于1，请重新采集并计算分摊比例", "BranchTaxbookBusinessService_3", "taxc-tccit", new Object[0]);
        //查询这个组织下是否有使用中的汇总方案
        QFilter dateFilter = new QFilter("effectdate", "<=", enddate).and(new QFilter("invaliddate", ">=", startdate)
                .or(new QFilter("invaliddate", "=", null)));
        // orgidFilter is used only for the ledger existence query, while schemes are matched
        // through rowOrgFilter on any org row, so the org can sit anywhere in the scheme; the date
        // filter above keeps schemes whose effectdate is on or before enddate and whose
        // invaliddate is unset or on or after startdate.
        QFilter orgidFilter = new QFilter("org", "=", orgId);
        QFilter taxtypeFilter = new QFilter("taxtype", "=", "qysds");
        QFilter billstatusFilter = new QFilter("billstatus", "=", "C");
        QFilter statusFilter = new QFilter("status", "=", "2");
        QFilter rowOrgFilter = new QFilter("orgrow.orgid", "=", orgId);
        //查询当前组织下的汇总方案
        DynamicObject[] orgGroups = BusinessDataServiceHelper.load(ORG_GROUP_ENTITY_NAME, "id,effectdate,modifytime,participation", new QFilter[]{statusFilter, taxtypeFilter, dateFilter, billstatusFilter, rowOrgFilter});

        // 查询税款分摊台账是否有数据
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(startdate);
        // Year bounds come from startdate and enddate separately, so a range from 2023-11-01 to
        // 2024-02-29 widens to 2023-01-01 through the end of 2024 for both ledger queries.
        Date lastDateOfYear = DateUtils.getLastDateOfYear1(enddate);
        QFilter usableFilter = new QFilter("usable", "=", "1");
        QFilter periodFilter = new QFilter(PERIOD, ">=", firstDateOfYear).and(PERIOD, "<=", lastDateOfYear);
        // The existence query runs before the early returns, but its result only matters once a
        // scheme with an eligible declaration "2" org has been found.
        boolean taxbookExists = QueryServiceHelper.exists("tccit_branch_share_bill", new QFilter[]{orgidFilter, periodFilter, usableFilter});

        // Among overlapping schemes, only the one with the latest effectdate is checked; with no
        // scheme at all there is nothing to compare, so the result is ok.
        Optional<DynamicObject> maxDateGroupOption = Arrays.stream(orgGroups).max(Comparator.comparing(e -> e.getDate("effectdate")));
        if (!maxDateGroupOption.isPresent()) {
            return DataResultVo.ok();
        }

        DynamicObject maxDateGroup = maxDateGroupOption.get();
        // The scheme is reloaded in full because the load above fetched only id, effectdate,
        // modifytime and participation, while the org rows and name are needed below.
        DynamicObject orgGroup = BusinessDataServiceHelper.loadSingle(maxDateGroup.getLong("id"), ORG_GROUP_ENTITY_NAME);

        // 判断是否包含顶级组织
        Optional<Long> totalOrgid = orgGroup.getDynamicObjectCollection("orgrow")
                .stream()
                .filter(e -> "2".equals(e.getString("declaration")))
                .map(e -> e.getDynamicObject("orgid").getLong("id"))
                .findFirst();
        // A scheme without any declaration "2" row is not checked.
        if (!totalOrgid.isPresent()) {
            return DataResultVo.ok();
        }

        String orgGroupName = orgGroup.getString("name");
        // Orgs with levelname "3" are kept so that ineligible orgs at that level can later be told
        // apart from other ineligible orgs.
        List<Long> thirdOrgList = orgGroup.getDynamicObjectCollection("orgrow").stream().filter(e -> "3".equals(e.getString("levelname")))
                .map(e -> e.getDynamicObject("orgid").getLong("id")).collect(Collectors.toList());
        // The declaration "2" org must be registered before January 1 of startdate's year;
        // otherwise the scheme is treated as not yet in force and nothing is reported.
        List<Long> totalEnableGroupList = filterEnableOrg(Collections.singletonList(totalOrgid.get()), firstDateOfYear);
        if (totalEnableGroupList.size() <= 0) {
            return DataResultVo.ok();
        }

        //判断税款分摊台账是否有数据
        if (!taxbookExists) {
            // An eligible scheme with no usable ledger row for this org in the year is reported as
            // a scheme change, prompting a ledger refresh.
            return DataResultVo.fail(schemeChangedMsg);
        }

        //组织汇总方案找到所有的台账
        DynamicObjectCollection taxbookOrgs = QueryServiceHelper.query("tccit_branch_share_bill",
                "id,org,sharerate,refreshtime,declaration,shareid,hbfnszt",
                new QFilter[]{new QFilter("sumscheme", "=", orgGroup.getLong("id")), periodFilter, usableFilter});
        // These rows are found by scheme id rather than by org, so they cover every branch in the
        // scheme.
        if (taxbookOrgs.size() <= 0) {
            return DataResultVo.fail(schemeChangedMsg);
        }

        // Staleness compares the scheme's modifytime with the refreshtime of the first returned
        // row only; a null refreshtime skips the test. Example: scheme modified at 10:05 and
        // ledger refreshed at 10:00 gives a fail.
        Date modifytime = orgGroup.getDate("modifytime");
        Date refreshtime = taxbookOrgs.get(0).getDate("refreshtime");
        if (Objects.nonNull(refreshtime) && modifytime.compareTo(refreshtime) > 0) {
            // 如果汇总方案更新时间大于刷新时间
            return DataResultVo.fail(schemeChangedMsg);
        }

        // With participation every org row counts towards shares; without it only declaration "3"
        // rows do, both here and in the ledger filters further down.
        boolean participation = orgGroup.getBoolean("participation");
        if (participation) {
            List<Long> rowOrgs = orgGroup.getDynamicObjectCollection("orgrow")
                    .stream()
                    .map(e -> e.getDynamicObject("orgid").getLong("id"))
                    .collect(Collectors.toList());
            // Scheme orgs are first narrowed to those marked taxpayer in bastax_taxorg, then to
            // those eligible for the year.
            List<Long> groupNsztOrg = getNsztOrg(rowOrgs);
            List<Long> enableGroupList = filterEnableOrg(groupNsztOrg, firstDateOfYear);
            // 判断台账中是否有分摊比例为空的数据
            Optional<DynamicObject> sharerateIsEmpty = taxbookOrgs.stream()
                    .filter(e -> e.getBoolean("shareid"))
                    .filter(e -> StringUtil.isBlank(e.getString("sharerate")))
                    .findFirst();
            // Only rows flagged shareid are checked, and this blank check must come first, because
            // the sum below builds a BigDecimal from each sharerate and a blank value would fail
            // there.
            if (sharerateIsEmpty.isPresent()) {
                return DataResultVo.fail(emptyShareRateMsg);
            }
            // 分摊比例合计不等于1
            BigDecimal sharerate = taxbookOrgs.stream()
                    .filter(e -> e.getBoolean("shareid"))
                    .map(e -> new BigDecimal(e.getString("sharerate")))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            // compareTo ignores scale, so 0.40 + 0.60 = 1.00 passes while 0.4 + 0.5 fails; with no
            // shareid rows the sum stays ZERO and fails as well.
            if (sharerate.compareTo(BigDecimal.ONE) != 0) {
                return DataResultVo.fail(shareRateSumNotOneMsg);
            }
            // These are taxpayer orgs in the scheme that are not eligible for the year.
            List<Long> notEnableOrgList = groupNsztOrg.stream().filter(e -> !enableGroupList.contains(e)).collect(Collectors.toList());

            // When some ineligible org is not a levelname "3" org, the ledger must match the
            // scheme exactly; ineligible orgs that are all at level 3 only lead to a warning.
            Optional<Long> isContainsOtherOrg = notEnableOrgList.stream().filter(e -> !thirdOrgList.contains(e)).findFirst();
            // Ledger rows with hbfnszt "1" are compared with the scheme: their count must equal
            // the eligible count, and every ledger org must be a scheme taxpayer org. Example: 3
            // eligible orgs against 4 such ledger rows gives the status-changed failure.
            if (isContainsOtherOrg.isPresent()) {
                List<Long> taxbookNsztOrg = taxbookOrgs.stream().filter(e -> "1".equals(e.getString("hbfnszt"))).map(e -> e.getLong("org")).collect(Collectors.toList());
                Optional<Long> first = taxbookNsztOrg.stream().filter(e -> !groupNsztOrg.contains(e)).findFirst();
                if (enableGroupList.size() != taxbookNsztOrg.size() || first.isPresent()) {
                    return DataResultVo.fail(orgStatusChangedMsg);
                }
            } else if (notEnableOrgList.size() > 0) {
                // 方案中的三级机构未启用，提出警告
                return DataResultVo.success(String.format(ResManager.loadKDString("当前<%s>方案下的三级税务组织状态存在更新变动，" +
                        "建议维护汇总方案，并核实分支机构税款分摊因素台账的数据准确性", "BranchTaxbookBusinessService_4", "taxc-tccit", new Object[0]), orgGroupName));
            }
        } else {
            // In the non-participation branch, only declaration "3" rows are considered on both
            // the scheme side and the ledger side.
            List<Long> rowOrgs = orgGroup.getDynamicObjectCollection("orgrow")
                    .stream().filter(e -> "3".equals(e.getString("declaration")))
                    .map(e -> e.getDynamicObject("orgid").getLong("id"))
                    .collect(Collectors.toList());
            List<Long> groupNsztOrg = getNsztOrg(rowOrgs);
            List<Long> enableGroupList = filterEnableOrg(groupNsztOrg, firstDateOfYear);
            // 判断台账中是否有分摊比例为空的数据
            Optional<DynamicObject> sharerateIsEmpty = taxbookOrgs.stream()
                    .filter(e -> e.getBoolean("shareid"))
                    .filter(e -> "3".equals(e.getString("declaration")))
                    .filter(e -> StringUtil.isBlank(e.getString("sharerate")))
                    .findFirst();
            // Same blank-rate check as above, limited to declaration "3" rows with shareid, and
            // again placed before any sharerate is parsed.
            if (sharerateIsEmpty.isPresent()) {
                return DataResultVo.fail(emptyShareRateMsg);
            }
            // 分摊比例合计不等于1
            Optional<BigDecimal> sharerateSum = taxbookOrgs.stream()
                    .filter(e -> e.getBoolean("shareid"))
                    .filter(e -> "3".equals(e.getString("declaration")))
                    .map(e -> new BigDecimal(e.getString("sharerate")))
                    .reduce(BigDecimal::add);
            // Here the reduce has no identity, so no matching rows gives an empty Optional; that
            // fails just as the ZERO sum does in the other branch.
            if (!sharerateSum.isPresent() || sharerateSum.get().compareTo(BigDecimal.ONE) != 0) {
                return DataResultVo.fail(shareRateSumNotOneMsg);
            }
            // Same status comparison as in the participation branch, with the ledger side limited
            // to declaration "3" rows.
            List<Long> notEnableOrgList = groupNsztOrg.stream().filter(e -> !enableGroupList.contains(e)).collect(Collectors.toList());
            Optional<Long> isContainsOtherOrg = notEnableOrgList.stream().filter(e -> !thirdOrgList.contains(e)).findFirst();
            if (isContainsOtherOrg.isPresent()) {
                List<Long> taxbookNsztOrg = taxbookOrgs.stream().filter(e -> "1".equals(e.getString("hbfnszt")))
                        .filter(e -> "3".equals(e.getString("declaration")))
                        .map(e -> e.getLong("org")).collect(Collectors.toList());
                Optional<Long> first = taxbookNsztOrg.stream().filter(e -> !groupNsztOrg.contains(e)).findFirst();
                if (enableGroupList.size() != taxbookNsztOrg.size() || first.isPresent()) {
                    return DataResultVo.fail(orgStatusChangedMsg);
                }
            } else if (notEnableOrgList.size() > 0) {
                // 方案中的三级机构未启用，提出警告
                return DataResultVo.success(String.format(ResManager.loadKDString("当前<%s>方案下的三级税务组织状态存在更新变动，" +
                        "建议维护汇总方案，并核实分支机构税款分摊因素台账的数据准确性", "BranchTaxbookBusinessService_4", "taxc-tccit", new Object[0]), orgGroupName));
            }
        }
        // Reached only when every check passes, or when a level-3-only mismatch did not apply.
        return DataResultVo.ok();
    }

    /**
     * 获取有权限的组织汇总方案
     *
     * @param hasPermOrgs
     * @return
     */
    public static List<DynamicObject> queryEnableOrgGroups(List<Long> hasPermOrgs, Date period) {
        // Schemes are filtered by taxtype "qysds", status "2" and billstatus "C", the same values
        // checkBrankShare uses.
        QFilter taxtypeFilter = new QFilter("taxtype", "=", "qysds");
        QFilter statusFilter = new QFilter("status", "=", "2");
        //查询当前组织下的汇总方案
        QFilter billstatusFilter = new QFilter("billstatus", "=", "C");
        // The whole year of period is used, so a scheme counts if its validity overlaps any day of
        // that year.
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(period);
        Date lastDateOfYear = DateUtils.getLastDateOfYear(period);
        QFilter dateFilter = new QFilter("effectdate", "<=", lastDateOfYear).and(new QFilter("invaliddate", ">=", firstDateOfYear)
                .or(new QFilter("invaliddate", "=", null)));
        // An empty permission list adds no org restriction, so every matching scheme of the year
        // is loaded.
        if (hasPermOrgs.size() > 0)
            dateFilter = dateFilter.and(new QFilter("orgrow.orgid", "in", hasPermOrgs));
        List<DynamicObject> enableOrgGroups = new ArrayList<>();
        // Ascending effectdate matters below: putAll overwrites, so when two schemes share a
        // declaration "2" org, the later-effective scheme is the one kept.
        DynamicObject[] orgGroupList = BusinessDataServiceHelper.load("tctb_org_group_latest", "id,orgrow.orgid,orgrow.declaration,effectdate,name,number",
                new QFilter[]{taxtypeFilter, statusFilter, dateFilter, billstatusFilter}, "effectdate asc");
        // No matching scheme returns the empty list.
        if (orgGroupList.length <= 0) {
            return enableOrgGroups;
        }
        //上面获得的，是正常状态/审核通过/所属期内/包含有权限组织的/方案
        String names = Arrays.stream(orgGroupList).map(e -> e.getString("name")).collect(Collectors.joining(","));
        LOGGER.info("未进行过滤的汇总方案数据：{}", names);


        // Keys are the org ids of declaration "2" rows and values are their schemes; filterOrgids
        // collects every row's org so that eligibility is fetched in one call.
        Map<Long, DynamicObject> filterOrgMap = new HashMap<>();
        List<Long> filterOrgids = new ArrayList<>();
        for (DynamicObject orgGrp : orgGroupList) {
            DynamicObjectCollection orgrow = orgGrp.getDynamicObjectCollection("orgrow");
            //总部组织对应所在的方案
            Map<Long, DynamicObject> totalOrgMap = orgrow.stream().filter(e -> "2".equals(e.getString("declaration")))
                    .collect(Collectors.toMap(k -> k.getDynamicObject("orgid").getLong("id"), v -> orgGrp));
            filterOrgMap.putAll(totalOrgMap);
            List<Long> orgList = orgrow.stream().map(e -> e.getDynamicObject("orgid").getLong("id")).collect(Collectors.toList());
            filterOrgids.addAll(orgList);
        }
        //筛选启用的组织，只保留总部组织已启用的方案
        List<Long> enableOrgList = filterEnableOrg(filterOrgids, firstDateOfYear);
        // If no org at all is eligible, no scheme is returned.
        if (CollectionUtils.isEmpty(enableOrgList)) {
            return enableOrgGroups;
        }
        // A scheme is kept only if its declaration "2" org is eligible. The result follows HashMap
        // iteration order, not effectdate, and a scheme with two eligible declaration "2" orgs
        // would appear twice.
        return filterOrgMap.entrySet().stream().filter(e -> enableOrgList.contains(e.getKey())).map(Map.Entry::getValue).collect(Collectors.toList());
    }

    /**
     * 获取默认指定下拉组织的第一个时间最早的纳税方案，如果没有默认给0
     *
     * @param loginOrgId      登录组织id
     * @param enableOrgGroups 启用的纳税方案
     * @return
     */
    public static String getDefaultOrgGroup(Long loginOrgId, List<DynamicObject> enableOrgGroups) {
        // The first scheme in list order that has the login org in any row wins; otherwise the
        // first scheme in the list, or "0" for an empty list. Example: login org 7 found only in
        // the second scheme returns that scheme's id.
        String defaultOrgGroup;
        Optional<DynamicObject> first = enableOrgGroups.stream().filter(d -> {
            DynamicObjectCollection orgrow = d.getDynamicObjectCollection("orgrow");
            // The org id is read through the path "orgid.id" on the row, matching the orgrow.orgid
            // field that queryEnableOrgGroups loads.
            Optional<Long> optional = orgrow.stream().map(e -> e.getLong("orgid.id")).filter(f -> f.equals(loginOrgId)).findFirst();
            return optional.isPresent();
        }).findFirst();
        if (first.isPresent()) {
            defaultOrgGroup = first.get().getString("id");
        } else {
            defaultOrgGroup = EmptyCheckUtils.isNotEmpty(enableOrgGroups) ? enableOrgGroups.get(0).getString("id") : "0";
        }
        return defaultOrgGroup;
    }

    /**
     * 筛选出登记时间早于年初的纳税主体，返回其税务组织id
     *
     * @param filterOrgids
     * @return
     */
    public static List<Long> filterEnableOrg(List<Long> filterOrgids, Date firstDateOfYear) {
        // The result is empty when the tax main query fails or returns nothing.
        List<Long> enableOrgList = new ArrayList<>(filterOrgids.size());
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(filterOrgids);
        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            // registertime must be non-null and strictly before firstDateOfYear, so an org
            // registered on January 1 itself is excluded. The returned values are taxorg.id from
            // the tax main records, not the input ids.
            enableOrgList = result.getData().stream().filter(d -> d.getDate("registertime") != null && d.getDate("registertime").before(firstDateOfYear)).map(d -> d.getLong("taxorg.id")).collect(Collectors.toList());
        }
        return enableOrgList;
    }

    /**
     * This overload returns the tax main records unfiltered, so orgGroupDataHandle can apply the
     * registertime test once for each period's own year.
     */
    private static List<DynamicObject> filterEnableOrg(List<Long> filterOrgids) {
        List<DynamicObject> enableOrgList = new ArrayList<>(filterOrgids.size());
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(filterOrgids);
        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            enableOrgList = result.getData();
        }
        return enableOrgList;
    }

    /**
     * 获取纳税组织
     *
     * @param orgs
     * @return
     */
    public static List<Long> getNsztOrg(List<Long> orgs) {
        // Only orgs whose bastax_taxorg record has istaxpayer "1" are returned, as the values of
        // that record's org field.
        DynamicObjectCollection nsztOrgList = QueryServiceHelper.query(BASTAX_TAXORG, "org",
                new QFilter[]{new QFilter("org.id", "in", orgs), new QFilter("istaxpayer", "=", "1")});
        return nsztOrgList.stream().map(e -> e.getLong("org")).collect(Collectors.toList());
    }

    /**
     * 获取当年分摊台账数据
     *
     * @param period
     * @return
     */
    public static DynamicObjectCollection getPeriodTaxbookData(Date period) {
        // Returns usable rows of the period's year across all schemes, with the same field list as
        // getTaxbookData.
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(period);
        Date lastDateOfYear = DateUtils.getLastDateOfYear(period);
        QFilter dateFilter = new QFilter(PERIOD, ">=", firstDateOfYear).and(PERIOD, "<=", lastDateOfYear);
        QFilter usableFilter = new QFilter("usable", "=", "1");
        return QueryServiceHelper.query("tccit_branch_share_bill",
                "id,sumscheme,org,sharerate,refreshtime,declaration,shareid,hbfnszt",
                new QFilter[]{dateFilter, usableFilter});
    }

    /**
     * 获取台账数据
     *
     * @param period    期间
     * @param sumscheme 汇总方案id
     * @return 台账数据集合
     */
    public static DynamicObjectCollection getTaxbookData(Date period, Long sumscheme) {
        // Same as getPeriodTaxbookData, further limited to one scheme id.
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(period);
        Date lastDateOfYear = DateUtils.getLastDateOfYear(period);
        QFilter dateFilter = new QFilter(PERIOD, ">=", firstDateOfYear).and(PERIOD, "<=", lastDateOfYear);
        QFilter sumschemeFilter = new QFilter("sumscheme", "=", sumscheme);
        QFilter usableFilter = new QFilter("usable", "=", "1");
        return QueryServiceHelper.query("tccit_branch_share_bill",
                "id,sumscheme,org,sharerate,refreshtime,declaration,shareid,hbfnszt",
                new QFilter[]{dateFilter, sumschemeFilter, usableFilter});
    }

    /**
     * Returns null, not an empty array, for a null or empty id list, so callers must check before
     * iterating.
     */
    public static DynamicObject[] queryOrgGroup(List<Long> orgGroupId) {
        if (orgGroupId == null || orgGroupId.isEmpty())
            return null;
        // Ids of schemes not in status "2" with billstatus "C" are dropped without notice.
        return BusinessDataServiceHelper.load(ORG_GROUP_ENTITY_NAME,
                "id,orgrow.orgid,orgrow.declaration,orgrow.shareid,participation",
                new QFilter[]{new QFilter("id", "in", orgGroupId),
                        new QFilter("status", "=", "2"),
                        new QFilter("billstatus", "=", "C")});
    }

    /**
     * 汇总方案变更对应修改分支机构台账数据
     *
     * @param groupId
     * @param operation
     * @param entityNumber
     */
    public static void orgGroupLatestHandle(String groupId, String operation, String entityNumber) {
        // The lock is keyed on the scheme id string, so two reconciliations of the same scheme do
        // not interleave.
        DLock lock = DLock.create(groupId);
        try {
            // Waits up to 60 seconds; if the lock is not obtained, the call returns without
            // changing anything.
            if (!lock.tryLock(60000L)) {
                return;
            }

            List<DynamicObject> saveList = new ArrayList<>(16);
            List<DynamicObject> updateList = new ArrayList<>(16);
            List<DynamicObject> updateUsableList = new ArrayList<>(16);
            // entityNumber lets the caller name which entity groupId is loaded from.
            DynamicObject groupObj = BusinessDataServiceHelper.loadSingle(groupId, entityNumber);
            // No usable or period filter is applied, so rows of every period and disabled rows are
            // loaded; reconciliation can switch them back to usable "1".
            DynamicObject[] standingBookData = BusinessDataServiceHelper.load("tccit_branch_share_bill", selectField, new QFilter[]{new QFilter("sumscheme", "=", Long.parseLong(groupId))});
            // This path only maintains existing ledgers: a scheme with no ledger rows gets none
            // created here, unlike newData, which passes an empty list and creates them.
            if (standingBookData.length <= 0) {
                return;
            }
            // Handling only changes objects in memory and fills the three lists; nothing reaches
            // the database until dataStorage.
            orgGroupDataHandle(saveList, updateList, updateUsableList, groupObj, standingBookData, operation);

            dataStorage(saveList, updateList, updateUsableList);

        } catch (Exception e) {
            // Exceptions are logged and swallowed, so the caller cannot tell whether the
            // reconciliation succeeded.
            LOGGER.error(e);

        } finally {
            if (lock != null) {
                // Unlocking in finally releases the lock on every return and exception path after
                // it was created.
                lock.unlock();
            }
        }
    }

    /**
     * The tax main lookup is made once per scheme and reused for each period group.
     */
    private static void orgGroupDataHandle(List<DynamicObject> saveList, List<DynamicObject> updateList, List<DynamicObject> updateUsableList, DynamicObject groupObj, DynamicObject[] standingBookData, String operation) {
        DynamicObjectCollection orgrows = groupObj.getDynamicObjectCollection("orgrow");
        List<Long> orgGroupOrgList = orgrows.stream().map(
                        orgrow -> orgrow.getDynamicObject("orgid"))
                .map(org -> org.getLong("id"))
                .collect(Collectors.toList());
        List<DynamicObject> enableOrgObjList = filterEnableOrg(orgGroupOrgList);
        // Rows are grouped by their period date, and each group is reconciled against the year
        // start of that date.
        Map<Date, List<DynamicObject>> periodGroup = Arrays.stream(standingBookData).collect(Collectors.groupingBy(e -> e.getDate("period")));

        for (Map.Entry<Date, List<DynamicObject>> dateListEntry : periodGroup.entrySet()) {
            Date period = dateListEntry.getKey();
            List<DynamicObject> periodStandingBooks = dateListEntry.getValue();
            orgGroupDataHandle(period, saveList, updateList, updateUsableList, groupObj, periodStandingBooks, enableOrgObjList, orgrows);

        }


    }

    /**
     * Runs for one period: disabling first, then taxpayer rows, then the non-taxpayer row, all
     * appending to the shared lists.
     */
    private static void orgGroupDataHandle(Date period, List<DynamicObject> saveList, List<DynamicObject> updateList, List<DynamicObject> updateUsableList, DynamicObject orgGroup, List<DynamicObject> periodStandingBooks, List<DynamicObject> enableOrgObjList, DynamicObjectCollection orgrows) {
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(period);
        long groupId = orgGroup.getLong("id");
        boolean participation = orgGroup.getBoolean("participation");
        List<Long> enableOrgids = new ArrayList<>(8);
        List<Long> nonTaxpayerList = new ArrayList<>(8);
        StringBuilder nonTaxpayerOrgids = new StringBuilder();
        for (DynamicObject object : enableOrgObjList) {
            // This is the same strictly-before-year-start test as the public filterEnableOrg,
            // applied for this period's year.
            if (object.getDate("registertime") != null && object.getDate("registertime").before(firstDateOfYear)) {
                long taxorgid = object.getLong("taxorg.id");
                enableOrgids.add(taxorgid);
                // Orgs whose first taxorg entry has entry_istaxpayer false go into nonTaxpayerList.
                // It assumes the entry collection is not empty.
                if (!object.getDynamicObject("taxorg").getDynamicObjectCollection("entryentity").get(0).getBoolean("entry_istaxpayer")) {
                    nonTaxpayerList.add(taxorgid);
                    nonTaxpayerOrgids.append(taxorgid);
                }
            }
        }
        // The org ids are appended without a separator, so the log shows them run together.
        LOGGER.info(String.format("BranchTaxbookBusinessService: 可用非纳税组织orgid：%s", nonTaxpayerOrgids));
        // With no eligible org, this period's rows are left as they are, not even disabled.
        if (CollectionUtils.isEmpty(enableOrgids)) {
            return;
        }

        // Scheme rows are kept when their org id is among the eligible taxorg ids. The later steps
        // may touch an object already placed in another list; since the lists hold references,
        // whatever the object holds when dataStorage runs is what gets written.
        List<DynamicObject> orgRowList = orgrows.stream().filter(org -> enableOrgids.contains(
                org.getDynamicObject("orgid").getLong("id"))).collect(Collectors.toList());
        //将不存在的数据置为不可用并更新
        deleteNonExistentDataAndUpdate(updateUsableList, participation, enableOrgids, periodStandingBooks);
        // 处理纳税组织
        nsztOrgHandler(firstDateOfYear, saveList, updateList, updateUsableList, groupId, participation, orgRowList, periodStandingBooks, nonTaxpayerList);
        // 处理非纳税组织
        fnsztOrgHandler(firstDateOfYear, saveList, updateList, updateUsableList, groupId, orgRowList, periodStandingBooks, nonTaxpayerList.size() > 0);

    }

    /**
     * 将不存在的数据置为不可用并更新
     *
     * @param updateUsableList
     * @param participation
     * @param orgGroupOrgList
     * @param periodStandingBooks
     */
    private static void deleteNonExistentDataAndUpdate(List<DynamicObject> updateUsableList, boolean participation, List<Long> orgGroupOrgList, List<DynamicObject> periodStandingBooks) {
        // Any row whose org is not eligible is set to usable "0", whatever its hbfnszt value.
        List<DynamicObject> disableList = periodStandingBooks.stream().
                filter(e -> !orgGroupOrgList.contains(e.getDynamicObject("org").getLong("id"))).collect(Collectors.toList());
        disableList.forEach(e -> e.set("usable", "0"));
        updateUsableList.addAll(disableList);
        // Without participation, the first declaration "2" row has its rates and factors zeroed
        // and billstatus set to "A". Example: a row with sharerate 0.3 and income 500 ends with 0
        // and "0".
        if (!participation) {
            Optional<DynamicObject> first = periodStandingBooks.stream().filter(o -> "2".equals(o.getString(
                    "declaration"))).findFirst();
            if (first.isPresent()) {
                DynamicObject dynamicObject = first.get();
                dynamicObject.set("sharerate", BigDecimal.ZERO);
                dynamicObject.set("initsharerate", BigDecimal.ZERO);
                dynamicObject.set("income", "0");
                dynamicObject.set("salary", "0");
                dynamicObject.set("asset", "0");
                dynamicObject.set("billstatus", "A");
                updateUsableList.add(dynamicObject);
            }
        }
    }

    private static void nsztOrgHandler(Date firstDateOfYear, List<DynamicObject> saveList, List<DynamicObject> updateList, List<DynamicObject> updateUsableList, long groupId, boolean participation, List<DynamicObject> orgrows, List<DynamicObject> periodStandingBooks, List<Long> nonTaxpayerList) {
        // Only hbfnszt "1" rows are indexed by org id; if two rows share an org, the first is kept
        // and the other is not updated here.
        Map<Long, DynamicObject> inDbMap = periodStandingBooks.stream().filter(s -> Objects.equals("1", s.getString("hbfnszt"))).collect(Collectors.toMap(k -> k.getDynamicObject("org").getLong("id"), v -> v, (v1, v2) -> v1));

        for (DynamicObject orgrow : orgrows) {
            DynamicObject org = orgrow.getDynamicObject("orgid");
            long orgId = org.getLong("id");
            boolean nonTaxpayer = nonTaxpayerList.contains(orgId);

            //存在税款分摊计算权限的组织调整为非纳税组织，其原税款分摊数据作废
            if (nonTaxpayer && Boolean.TRUE.equals(orgrow.getBoolean("shareid"))) {
                // A share-computing org that became non-taxpayer has its existing taxpayer row
                // disabled; it is not re-enabled below because taxpayer is false for it.
                DynamicObject object = inDbMap.get(orgId);
                if (object != null) {
                    object.set("usable", "0");
                    updateUsableList.add(object);
                }
            }

            String declaration = orgrow.getString("declaration");
            // Only declaration "2" or "3" orgs that are not non-taxpayers get a taxpayer row; rows
            // with any other declaration are skipped.
            boolean taxpayer = ("2".equals(declaration) || "3".equals(declaration)) && !nonTaxpayer;
            if (taxpayer) {
                // 新增
                DynamicObject dyo;
                // A new row gets a fresh id that is also used as billno, and its period is set to
                // the year start rather than the row's own period date.
                if (!inDbMap.containsKey(orgId)) {
                    dyo = BusinessDataServiceHelper.newDynamicObject("tccit_branch_share_bill");
                    long longId = DBUtils.getLongId("tccit_branch_share_bill");
                    dyo.set("id", longId);
                    dyo.set("billno", String.valueOf(longId));
                    dyo.set("org", org);
                    dyo.set("sumscheme", groupId);
                    dyo.set(PERIOD, firstDateOfYear);
                    dyo.set("billstatus", "A");
                    dyo.set("datastatus", "2");
                    dyo.set("datasource", "1");
                    dyo.set("hbfnszt", "1");
                    dyo.set("usable", "1");

                    saveList.add(dyo);
                } else {
                    // 更新
                    dyo = inDbMap.get(orgId);
                    // An existing row is moved to this scheme and switched back to usable "1",
                    // undoing an earlier disable from deleteNonExistentDataAndUpdate.
                    dyo.set("sumscheme", groupId);
                    String billno = dyo.getString("billno");
                    // Older rows without a billno have it backfilled from their id.
                    if (StringUtil.isBlank(billno)) {
                        dyo.set("billno", dyo.getString("id"));
                    }
                    dyo.set("usable", "1");
                    updateList.add(dyo);
                }
                // Both new and updated rows get the current user and time.
                dyo.set("operator", RequestContext.get().getUserName());
                dyo.set("operatetime", DateUtils.formatHMS(new Date()));
                // If the tax main lookup fails, taxorg and taxoffice keep their previous values,
                // or stay unset on a new row.
                TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
                if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
                    //纳税主体表税务组织，取taxorg.id
                    dyo.set("taxorg", result.getData().get("taxorg.id"));
                    dyo.set("taxoffice", result.getData().get("taxoffice.id"));
                }
                // shareid and participation come from the scheme, so share flags follow scheme
                // edits on every reconciliation.
                dyo.set("shareid", orgrow.get("shareid"));
                dyo.set("participation", participation);
                dyo.set("refreshtime", new Date());
                if (Objects.equals("1", dyo.get("hbfnszt"))) {
                    dyo.set("declaration", orgrow.get("declaration"));
                }
            }
        }
    }

    private static void fnsztOrgHandler(Date firstDateOfYear, List<DynamicObject> saveList, List<DynamicObject> updateList, List<DynamicObject> updateUsableList, long groupId, List<DynamicObject> orgrows, List<DynamicObject> periodStandingBooks, Boolean hasNonTaxpayer) {
        // hbfnszt "0" rows are the non-taxpayer rows; the first declaration "2" scheme row
        // supplies the name used in their orgname.
        List<DynamicObject> fnsztStandingBooks = periodStandingBooks.stream().filter(s -> Objects.equals("0", s.get("hbfnszt"))).collect(Collectors.toList());
        Optional<DynamicObject> headOrgRow = orgrows.stream().filter(s -> "2".equals(s.get("declaration"))).findFirst();
        String firstLevelOrgName = "";
        if (headOrgRow.isPresent()) {
            firstLevelOrgName = headOrgRow.get().getString("orgid.name");
        }

        // A non-taxpayer row is created only when some eligible org is a non-taxpayer, none exists
        // yet, and an eligible declaration "2" row is present to build it from.
        if (hasNonTaxpayer && CollectionUtils.isEmpty(fnsztStandingBooks)) {
            if (headOrgRow.isPresent()) {
                DynamicObject object = headOrgRow.get();
                //尚未存在则新增一条非纳税人的台账数据
                buildObject(firstDateOfYear, saveList, groupId, object, firstLevelOrgName);
            }
        } else if (CollectionUtils.isNotEmpty(fnsztStandingBooks)) {
            // Existing non-taxpayer rows are renamed, stamped and set to usable "1" whether or not
            // a non-taxpayer org remains.
            for (DynamicObject dynamicObject : fnsztStandingBooks) {
                dynamicObject.set("orgname", String.format(ResManager.loadKDString("%s（独立生产经营部门）", "BranchShareListPlugin_4", "taxc-tccit", new Object[0]), firstLevelOrgName));
                dynamicObject.set("refreshtime", new Date());
                dynamicObject.set("usable", "1");
                dynamicObject.set("operator", RequestContext.get().getUserName());
                dynamicObject.set("operatetime", DateUtils.formatHMS(new Date()));
                updateList.add(dynamicObject);
            }
        }

        // When no non-taxpayer org remains, only the first such row is set back to usable "0". It
        // is the same object as in updateList, so both writes save "0" for it.
        if (!hasNonTaxpayer && fnsztStandingBooks.size() > 0) {
            DynamicObject object = fnsztStandingBooks.get(0);
            object.set("usable", "0");
            updateUsableList.add(object);
        }
    }

    /**
     * Builds the non-taxpayer row on the declaration "2" org, with hbfnszt "0", declaration "3"
     * and the shareid of that scheme row.
     */
    private static void buildObject(Date firstDateOfYear, List<DynamicObject> saveList, long groupId, DynamicObject object, String firstLevelOrgName) {
        DynamicObject org = object.getDynamicObject("orgid");

        DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject("tccit_branch_share_bill");
        long longId = DBUtils.getLongId("tccit_branch_share_bill");
        dyo.set("id", longId);
        dyo.set("billno", String.valueOf(longId));
        dyo.set("org", org);
        dyo.set("sumscheme", groupId);
        dyo.set(PERIOD, firstDateOfYear);
        dyo.set("billstatus", "A");
        dyo.set("datastatus", "2");
        dyo.set("datasource", "1");
        dyo.set("hbfnszt", "0");
        dyo.set("refreshtime", new Date());

        // Adding the row to saveList before its remaining fields are set is harmless: the list
        // holds the reference, and the save happens later.
        saveList.add(dyo);
        //调用taxcmain查询
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(org.getLong("id"));
        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            //纳税主体表税务组织
            dyo.set("taxorg", result.getData().get("taxorg.id"));
            dyo.set("taxoffice", result.getData().get("taxoffice.id"));
        }

        dyo.set("declaration", "3");
        dyo.set("usable", "1");
        dyo.set("shareid", object.get("shareid"));
        dyo.set("orgname", String.format(ResManager.loadKDString("%s（独立生产经营部门）", "BranchShareListPlugin_4", "taxc-tccit", new Object[0]), firstLevelOrgName));
        dyo.set("operator", RequestContext.get().getUserName());
        dyo.set("operatetime", DateUtils.formatHMS(new Date()));
    }

    /**
     * @param currentNode 汇总方案
     * @param period      期间
     */
    public static void newData(String currentNode, Date period) {
        // Year bounds come from period. currentNode must be a comma-separated list of numeric ids,
        // or Long.parseLong throws.
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(period);
        Date lastDateOfYear = DateUtils.getLastDateOfYear1(period);
        List<Long> nodeList = Arrays.stream(currentNode.split(",")).map(Long::parseLong).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(nodeList))
            return;
        // Rows of every usable state within the year are loaded for all requested schemes.
        DynamicObject[] standingBookData = BusinessDataServiceHelper.load("tccit_branch_share_bill", selectField, new QFilter[]{new QFilter("sumscheme", "in", nodeList), new QFilter("period", ">=", firstDateOfYear).and("period", "<=", lastDateOfYear)});
        // Rows are grouped by scheme id rather than by period, so each scheme gets a single
        // handling call that uses the passed period for its year start.
        Map<Long, List<DynamicObject>> periodGroup = Arrays.stream(standingBookData).collect(Collectors.groupingBy(e -> e.getDynamicObject("sumscheme").getLong("id")));
        List<DynamicObject> saveList = new ArrayList<>(8);
        List<DynamicObject> updateList = new ArrayList<>(8);
        List<DynamicObject> updateUsableList = new ArrayList<>(8);
        // Only schemes passing the status and billstatus filters are handled; other requested ids
        // are skipped.
        DynamicObject[] orgGroups = queryOrgGroup(nodeList);
        for (DynamicObject orgGroup : orgGroups) {
            DynamicObjectCollection orgrows = orgGroup.getDynamicObjectCollection("orgrow");
            List<Long> orgGroupOrgList = orgrows.stream().map(
                            orgrow -> orgrow.getDynamicObject("orgid"))
                    .map(org -> org.getLong("id"))
                    .collect(Collectors.toList());
            List<DynamicObject> enableOrgObjList = filterEnableOrg(orgGroupOrgList);
            // A scheme with no ledger rows gets an empty list, so all its taxpayer rows and any
            // needed non-taxpayer row are created.
            orgGroupDataHandle(period, saveList, updateList, updateUsableList, orgGroup, periodGroup.getOrDefault(orgGroup.getLong("id"), new ArrayList<>()), enableOrgObjList, orgrows);
        }
        // All schemes' changes are written together at the end.
        dataStorage(saveList, updateList, updateUsableList);
    }

    /**
     * Writes in order: inserts via save, then updates, then disables via update. Each step is
     * skipped when its list is empty.
     */
    private static void dataStorage(List<DynamicObject> saveList, List<DynamicObject> updateList, List<DynamicObject> updateUsableList) {
        if (CollectionUtils.isNotEmpty(saveList)) {
            LOGGER.info(String.format("BranchTaxbookBusinessService: 新增数据id：%s", saveList.stream().map(e -> e.getString("id")).collect(Collectors.joining(","))));
            SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        }

        if (CollectionUtils.isNotEmpty(updateList)) {
            // The log pairs each id with its usable value as "id-usable".
            LOGGER.info(String.format("BranchTaxbookBusinessService: 修改数据，及usable状态：%s", updateList.stream().map(e -> e.getString("id") + "-" + e.getString("usable")).collect(Collectors.joining(","))));
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
        }

        if (CollectionUtils.isNotEmpty(updateUsableList)) {
            LOGGER.info(String.format("BranchTaxbookBusinessService: 置为不可用数据，及usable状态：%s", updateUsableList.stream().map(e -> e.getString("id") + "-" + e.getString("usable")).collect(Collectors.joining(","))));
            // An object can sit in both updateList and updateUsableList; each update writes its
            // current state, so the two writes agree.
            SaveServiceHelper.update(updateUsableList.toArray(new DynamicObject[0]));
        }
    }
}
