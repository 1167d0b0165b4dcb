/*
 * Builds the technology-transfer income tax benefit rows of the prepayment draft. For each tax org
 * in the model's orglist and each income rule whose item choice is a technology-transfer discount,
 * doSetDraftData creates one summary row. The row holds this period's amount, which is the
 * accounting amounts plus adjustments for that rule and tax org, and a cumulative total that adds
 * the previous period's total for the same tax org and rule. The rows are also copied into a
 * shared non-tax summary table under type 4. Their sequence numbers start after that table's type
 * 3 rows, and old type 4 rows for the period are removed first.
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleEnginEntityTypeEnum;
import kd.taxc.bdtaxr.common.draft.engine.annotation.Order;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tccit.business.draft.NontaxService;
import kd.taxc.tccit.business.engine.refactoring.service.AdjustAmountService;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.common.constant.DiscountTypeConstant;
import kd.taxc.tccit.common.dto.AdjustAmountDto;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

/**
 * @description 技术转让所得税优惠享受情况报表生成引擎
 */
@Order(0)
public class TechTransEngine extends AbstractSeasonalDraftEngine {

    /**
     * Type value that marks this engine's rows in the non-tax summary table, used both when
     * deleting and when building those rows.
     */
    private static final String RULE_TYPE = "4";

    public TechTransEngine(DraftEngineContext context) {
        super(context);
    }

    /**
     * Adds a delete filter for the non-tax summary table that covers only type 4 rows for the org
     * and period, so rows of other types there are kept.
     */
    @Override
    public void putOtherFiltersDelDraftTables(Map delMap, EngineModel model) {
        List<QFilter> qFilters = Lists.newArrayList(getOrgAndDateFilters(model));
        qFilters.add(new QFilter("type", "=", RULE_TYPE));
        delMap.put(getDraftTypeObjectVo(model.getCustom()).getNontaxSummaryM().getNumber(), qFilters.toArray(new QFilter[0]));
    }

    /**
     * Sets ruleTypeEnum before delegating, so the parent returns income rules.
     */
    @Override
    public List<DynamicObject> getRules(EngineModel model) {
        model.addCustom("ruleTypeEnum", RuleTypeEnum.INCOME);
        return super.getRules(model);
    }

    @Override
    public String getAccountEntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getYjTechtrans().getDetail();
    }

    @Override
    public RuleEnginEntityTypeEnum getRuleEngineEntityTypeEnum() {
        return RuleEnginEntityTypeEnum.TCCIT_TECHTRANS_ACCDETAIL;
    }

    @Override
    public String getSummaryEntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getYjTechtrans().getNumber();
    }

    /**
     * Converts the summaries into non-tax summary rows of type 4 using incredtotal as the amount,
     * numbered from doGetBeginSeq, and stores them in the context's summary data map under this
     * engine's relate key.
     */
    @Override
    public void doHandleRelateData(EngineModel model, List summaryList) {
        String entity = getDraftTypeObjectVo(model.getCustom()).getNontaxSummaryM().getNumber();
		List relateList = NontaxService.getHandleSummaryMiddleResult(summaryList, RULE_TYPE, "incredtotal", 2,
				doGetBeginSeq(model, entity), entity);
        getDraftEngineContext().getSummaryDataMap().put(getRelateDataMapKey(), relateList);
    }

    /**
     * Counts the org's type 3 rows for the period in the non-tax table and starts one after them;
     * for example, five type 3 rows give a start of 6, and none gives 1.
     */
    private int doGetBeginSeq(EngineModel model, String entity) {
        List<QFilter> qFilters = Lists.newArrayList(getOrgAndDateFilters(model));
		qFilters.add(new QFilter("type", "=", "3"));
        return BusinessDataServiceHelper.load(entity, "id", qFilters.toArray(new QFilter[0])).length + 1;
    }


    @Override
    public void doSetDraftData(EngineModel model, List summaryList, List summaryAccountingList) {
        Long orgId = Long.parseLong(model.getOrgId());
        // Tax orgs to report on, one or more per org; each gets its own set of rows.
        List<Long> orglist = (List<Long>) model.getCustom().get("orglist");//实体的TtaxOrg
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());

        //上期所得税优惠明细表map:key-taxorg#ruleId,value-bigdecimal
        Map<String, BigDecimal> lastTaxMap = getLastTaxMap(model, getSummaryEntityType(model));
        DraftTypeObjectVo draftTypeVoObject = getDraftTypeObjectVo(model.getCustom());
        // Adjustments for the whole period are read once under incredpresent and split later by
        // rule id and tax org.
        DynamicObject[] adjustAmounts = AdjustAmountService.getAdjustAmountByOperate(model, new AdjustAmountDto(Collections.singletonList(orgId), startDate, endDate, Collections.singletonList("incredpresent")), draftTypeVoObject);
        //每个主体,每条规则为一条分录
        for (Long taxOrgId : orglist) {//主体taxOrg
            // Set before getRules and the source data query for this tax org, so both see the
            // current tax org.
            model.addCustom("currentOrg", taxOrgId);
            for (DynamicObject rule : getRules(model)) {//规则
                // Rules whose item choice is not a technology-transfer discount produce no row and
                // no accounting data.
                if (isUnuseRule(rule)) {
                    continue;
                }
                // A new value per rule and tax org; it is put into the model before the source
                // data is read and also stored on the summary as serialno.
                String serialNo = UUID.randomUUID().toString();
                model.addCustom("serialNo", serialNo);
                //本期
                List<DynamicObject> accountingList = getRuleSourceData(model, rule);
                summaryAccountingList.addAll(accountingList);

                //影响因素
                BigDecimal adjustAmount = BigDecimal.ZERO;
                // Matches the rule id as a string and the tax org numerically; getLong returns a
                // primitive, so == compares values, not Long references.
                DynamicObjectCollection ruleAdjustments = Arrays.stream(adjustAmounts).filter(s -> s.getString("ruleid").equals(rule.getString("id"))).filter(s -> s.getLong("taxorg") == taxOrgId).collect(Collectors.toCollection(DynamicObjectCollection::new));
                if (!CollectionUtils.isEmpty(ruleAdjustments)) {
                    adjustAmount = ruleAdjustments.stream().map(s -> s.getBigDecimal("adjustamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                }
                // This period's amount, e.g. accounting rows summing 800 plus an adjustment of -50
                // give 750.
                BigDecimal incredPresent = sumAccountingAmount(accountingList).add(adjustAmount);

                DynamicObject summary = new DynamicObject(EntityMetadataCache.getDataEntityType(getSummaryEntityType(model)));
                summary.set("serialno", serialNo);
                summary.set("org", orgId);
                summary.set("taxorg", taxOrgId);
                summary.set("rule", rule);
                summary.set("skssqq", startDate);
                summary.set("skssqz", endDate);

                //类型
                DynamicObject itemChoiceName = rule.getDynamicObject("itemchoicename");
                summary.set("itemtype", itemChoiceName);
                // The discount type is copied from the rule's item choice projtype, so the rule
                // must have an item choice set.
                summary.set("discounttype", itemChoiceName.getString("projtype"));

                // 金额
                summary.set("incredpresent", incredPresent);


                // 累计
                BigDecimal lastIncredtotal = lastTaxMap.get(taxOrgId + "#" + rule.getLong("id"));
                // Adds last period's cumulative total for the same tax org and rule through
                // addObject, since the lookup is null when no earlier row exists; e.g. 750 now and
                // 1200 before give 1950.
                BigDecimal incredTotal = BigDecimalUtil.addObject(incredPresent, lastIncredtotal);
                summary.set("incredtotal", incredTotal);

                summaryList.add(summary);
            }
        }
    }

    /**
     * True when the item choice id is not in DiscountTypeConstant.techIds.
     */
    private boolean isUnuseRule(DynamicObject rule) {
        return !DiscountTypeConstant.techIds.contains(rule.getDynamicObject("itemchoicename").getLong("id"));
    }

    /**
     * Returns an empty map for the first period of a year, which makes the cumulative total
     * restart. Date.getMonth is zero-based, so a quarterly period looks back three months only
     * from April on, and any other period looks back one month only from February on.
     */
    Map<String, BigDecimal> getLastTaxMap(EngineModel model, String entityName) {

        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(model.getOrgId()));
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        Map<String, BigDecimal> lastTaxMap = new HashMap<>();
        String taxLimit = DateUtils.getTaxLimit(startDate, endDate);
        if ("season".equals(taxLimit)) {
            if (startDate.getMonth() >= 3) {
                lastTaxMap = getLastPeriodBigDecimalMap(startDate, endDate, orgFilter, 3, entityName);
            }
        } else {
            if (startDate.getMonth() >= 1) {
                lastTaxMap = getLastPeriodBigDecimalMap(startDate, endDate, orgFilter, 1, entityName);
            }
        }
        return lastTaxMap;
    }


    /**
     * Reads the previous period's totals for the org, shifting both dates back by monthcount and
     * matching them exactly.
     */
    private Map<String, BigDecimal> getLastPeriodBigDecimalMap(Date startDate, Date endDate, QFilter orgFilter, int monthcount, String entityName) {
        //上期所得税优惠明细表
        Date lastStartDate = DateUtils.addMonth(startDate, -monthcount);
        QFilter skssqqFilter = new QFilter("skssqq", "=", lastStartDate);
        Date lastEndDate = DateUtils.addMonth(endDate, -monthcount);
        // The shifted end is moved to the last day of its month and passed through
        // DateUtils.trunc, so a 30-day month-end still matches a 31-day previous month.
        QFilter skssqzFilter = new QFilter("skssqz", "=", DateUtils.trunc(DateUtils.getLastDateOfMonth(lastEndDate)));

        //key:taxOrgId#ruleId
        DynamicObjectCollection lastCols = QueryServiceHelper.query(entityName,
                "taxorg,rule,incredtotal", new QFilter[]{skssqqFilter, skssqzFilter, orgFilter});
        // Key is taxorg#rule, matching the lookup in doSetDraftData; two previous rows with the
        // same key make Collectors.toMap throw IllegalStateException.
        return lastCols.stream().collect(Collectors.toMap(e -> e.getLong("taxorg") + "#" + e.getLong("rule"), f -> f.getBigDecimal("incredtotal")));
    }


}
