/*
 * Builds the income reduction draft for each tax org in the custom "orglist". For each income rule
 * of type 2, account rows come from the rule engine under a fresh serial number, and matching
 * adjustments are added to their total. The preference type's rate then gives the reduction, and
 * the previous period's stored total is carried forward. The base class calDraftData puts the
 * summary and account rows into the shared context. doHandleRelateData then turns the summary rows
 * into rows of the nontax summary middle table, stored under the relate key. Before any
 * calculation, putOtherFiltersDelDraftTables adds that middle table's type 2 rows for the org and
 * period to the delete map it is given.
 */
package kd.taxc.tccit.business.engine.refactoring;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleEnginEntityTypeEnum;
import kd.taxc.bdtaxr.common.draft.engine.annotation.Order;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.enums.DiscountType;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tccit.business.draft.NontaxService;
import kd.taxc.tccit.business.engine.refactoring.service.AdjustAmountService;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.common.dto.AdjustAmountDto;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

/**
 * 税会差异汇总明细表 - 减计收入计算引擎
 * One summary row per tax org and reduced-income rule: the income (rule amounts plus adjustments), the reduction
 * (income times the rate of the preference type) and the reduction accumulated over the year.
 */
@Order(0)
public class TreducedEngine extends AbstractSeasonalDraftEngine {

    /**
     * 减计收入
     */
    private static final String RULE_TYPE = "2";

    public TreducedEngine(DraftEngineContext draftEngineContext) {
        super(draftEngineContext);
    }

    @Override
    public String getAccountEntityType(EngineModel model) {
        // The detail entity is both a table cleared for the period and the account entity passed
        // to the rule engine in buildRuleEngineDto.
        return getDraftTypeObjectVo(model.getCustom()).getYjTreduced().getDetail();
    }

    @Override
    public RuleEnginEntityTypeEnum getRuleEngineEntityTypeEnum() {
        return RuleEnginEntityTypeEnum.TCCIT_TREDUCED_ACCDETAIL;
    }

    @Override
    public String getSummaryEntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getYjTreduced().getNumber();
    }

    @Override
    public void putOtherFiltersDelDraftTables(Map delMap, EngineModel model) {
        // Only rows of type 2 are cleared from the nontax summary middle table, so rows of other
        // types in the same table for the period stay.
        List<QFilter> qFilters = Lists.newArrayList(getOrgAndDateFilters(model));
        qFilters.add(new QFilter("type", "=", RULE_TYPE));
        delMap.put(getDraftTypeObjectVo(model.getCustom()).getNontaxSummaryM().getNumber(), qFilters.toArray(new QFilter[0]));
    }

    @Override
    public List<DynamicObject> getRules(EngineModel model) {
        // The type must be set before super.getRules reads "ruleTypeEnum". The model is this
        // engine's own copy, so the value does not reach other engines.
        model.addCustom("ruleTypeEnum", RuleTypeEnum.INCOME);
        return super.getRules(model);
    }

    @Override
    public void doHandleRelateData(EngineModel model, List summaryList) {
        // The relate rows are built from the summary rows just calculated. Under the relate key,
        // the handler saves them after this engine runs and later engines can read them from the
        // context.
        List relateList = NontaxService.getHandleSummaryMiddleResult(summaryList, RULE_TYPE, "treducedtotal", 3, 1,
                getDraftTypeObjectVo(model.getCustom()).getNontaxSummaryM().getNumber());
        this.getDraftEngineContext().getSummaryDataMap().put(getRelateDataMapKey(), relateList);
    }

    @Override
    public void doSetDraftData(EngineModel model, List summaryList, List summaryAccountingList) {
        Long orgId = Long.parseLong(model.getOrgId());
        List<Long> orgList = (List<Long>) model.getCustom().get("orglist");
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        Map<String, BigDecimal> lastTaxMap = this.getLastTaxMap(model, getSummaryEntityType(model));
        DraftTypeObjectVo draftTypeVoObject = getDraftTypeObjectVo(model.getCustom());
        // Adjustments are queried once, for the declaring org and the "treducedincome" field only.
        // They are matched to each tax org and rule in the loop below.
        DynamicObject[] adjustAmounts = AdjustAmountService.getAdjustAmountByOperate(model,
                new AdjustAmountDto(Collections.singletonList(orgId), startDate, endDate,
                        Collections.singletonList("treducedincome")), draftTypeVoObject);

        for (Long taxOrgId : orgList) {
            // "currentOrg" makes both getRules and buildRuleEngineDto work for this tax org rather
            // than the declaring org.
            model.addCustom("currentOrg", taxOrgId);
            for (DynamicObject rule : getRules(model)) {
                // The income rule list can hold rules of other types; only the reduced-income type
                // goes into this draft.
                if (!RULE_TYPE.equals(rule.getString("type"))) {
                    continue;
                }
                // A new serial number per rule and tax org tags the account rows through
                // buildRuleEngineDto. The same value goes into the summary's "serialno", which
                // links the summary row to its account rows.
                String serialNo = UUID.randomUUID().toString();
                model.addCustom("serialNo", serialNo);
                List<DynamicObject> accountingList = getRuleSourceData(model, rule);
                summaryAccountingList.addAll(accountingList);

                //追加调整额：同一规则、同一纳税组织
                BigDecimal adjustAmount = Arrays.stream(adjustAmounts)
                        .filter(s -> s.getString("ruleid").equals(rule.getString("id")))
                        .filter(s -> s.getLong("taxorg") == taxOrgId.longValue())
                        .map(s -> s.getBigDecimal("adjustamount"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                // For example, account amounts of 800 and 200 with an adjustment of 50 give an
                // income of 1050.
                BigDecimal treducedIncome = sumAccountingAmount(accountingList).add(adjustAmount);

                DynamicObject summary = new DynamicObject(EntityMetadataCache.getDataEntityType(getSummaryEntityType(model)));
                summary.set("serialno", serialNo);
                summary.set("org", orgId);
                summary.set("taxorg", taxOrgId);
                summary.set("rule", rule);
                summary.set("skssqq", startDate);
                summary.set("skssqz", endDate);
                summary.set("treducedincome", treducedIncome);
                String discountType = rule.getDynamicObject("itemchoicename").getString("projtype");
                summary.set("discounttype", discountType);
                // The rate depends on the rule's preference type. With the income of 1050 and a
                // rate of 0.1, the reduction would be 105.
                BigDecimal treducedPresent = BigDecimalUtil.multiplyObject(treducedIncome, DiscountType.getRate(discountType), 2);
                summary.set("treducedpresent", treducedPresent);
                // The key must have the same "taxorg#ruleid" form that getLastTaxMap builds. The
                // lookup is null when this tax org and rule had no row in the previous period.
                BigDecimal lastTreducedTotal = lastTaxMap.get(taxOrgId + "#" + rule.getString("id"));
                summary.set("treducedtotal", BigDecimalUtil.addObject(treducedPresent, lastTreducedTotal));
                summaryList.add(summary);
            }
        }
    }

    /**
     * The previous period's accumulated reduction keyed by "taxorg#rule"; empty in the first period of the year, so
     * the accumulation restarts each year.
     */
    Map<String, BigDecimal> getLastTaxMap(EngineModel model, String entityName) {
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        // A quarterly period steps back 3 months, any other period 1 month.
        int monthcount = "season".equals(DateUtils.getTaxLimit(startDate, endDate)) ? 3 : 1;
        // A period starting in the year's first quarter (quarterly) or in January (monthly) has no
        // earlier period to accumulate from.
        if (DateUtils.getMonthOfDate(startDate) <= monthcount) {
            return new HashMap<>();
        }
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(model.getOrgId()));
        QFilter skssqqFilter = new QFilter("skssqq", "=", DateUtils.addMonth(startDate, -monthcount));
        // Taking the month's last date keeps the end on a month end. For example, a quarter ending
        // Jun 30 looks back to the one ending Mar 31.
        QFilter skssqzFilter = new QFilter("skssqz", "=", DateUtils.getLastDateOfMonth1(DateUtils.addMonth(endDate, -monthcount)));
        // The merge function sums rows sharing a tax org and rule instead of throwing on a
        // duplicate key.
        return QueryServiceHelper.query(entityName, "taxorg,rule,treducedtotal", new QFilter[]{skssqqFilter, skssqzFilter, orgFilter})
                .stream().collect(Collectors.toMap(e -> e.getLong("taxorg") + "#" + e.getLong("rule"),
                        f -> f.getBigDecimal("treducedtotal"), BigDecimal::add));
    }
}
