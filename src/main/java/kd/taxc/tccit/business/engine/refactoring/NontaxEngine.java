/*
 * Builds the quarterly draft summary rows for rule type "1", non-taxable income, with one row per
 * tax org and matching rule. doSetDraftData loads previous running totals and adjustment records
 * once, then loops over the model's "orglist". Before the rule lookup it writes "currentOrg" into
 * the model's custom map, and before the source data fetch it writes "serialNo". Each row's
 * current amount is income times the discount type's rate, and its running total adds the previous
 * period's value for the same tax org and rule.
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
 * 税会差异汇总明细表 - 不征税收入所得计算引擎
 */
@Order(0)
public class NontaxEngine extends AbstractSeasonalDraftEngine {

    /**
     * 不征税收入
     */
    private static final String RULE_TYPE = "1";

    public NontaxEngine(DraftEngineContext draftEngineContext) {
        super(draftEngineContext);
    }

    @Override
    public String getAccountEntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getYjNontax().getDetail();
    }

    @Override
    public RuleEnginEntityTypeEnum getRuleEngineEntityTypeEnum() {
        return RuleEnginEntityTypeEnum.TCCIT_NONTAX_ACCDETAIL;
    }

    /**
     * The same entity is used to create summary rows and to query the previous period's totals.
     */
    @Override
    public String getSummaryEntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getYjNontax().getNumber();
    }

    /**
     * Adds the shared summary table to delMap with the org and date filters plus type "1", so only
     * this rule type's rows there are cleared.
     */
    @Override
    public void putOtherFiltersDelDraftTables(Map delMap, EngineModel model){
        List<QFilter> qFilters = Lists.newArrayList(getOrgAndDateFilters(model));
        qFilters.add(new QFilter("type", "=",RULE_TYPE));
        delMap.put(getDraftTypeObjectVo(model.getCustom()).getNontaxSummaryM().getNumber(), qFilters.toArray(new QFilter[0]));
    }

    /**
     * Puts RuleTypeEnum.INCOME into the model's custom map before delegating; called once per tax
     * org.
     */
    @Override
    public List<DynamicObject> getRules(EngineModel model) {
        model.addCustom("ruleTypeEnum", RuleTypeEnum.INCOME);
        return super.getRules(model);
    }
    /**
     * Passes the finished summaries to NontaxService with rule type "1" and the running-total
     * field "nontaxtotal", and stores the result under this engine's relate key in the shared
     * context map.
     */
    @Override
    public void doHandleRelateData(EngineModel model, List summaryList) {
        List relateList = NontaxService.getHandleSummaryMiddleResult(summaryList, RULE_TYPE,"nontaxtotal",3,1,
                getDraftTypeObjectVo(model.getCustom()).getNontaxSummaryM().getNumber());
        this.getDraftEngineContext().getSummaryDataMap().put(getRelateDataMapKey(), relateList);
    }

    /**
     * Appends one summary row per tax org and type "1" rule to summaryList, and the accounting
     * rows behind each summary to summaryAccountingList.
     */
    @Override
    public void doSetDraftData(EngineModel model, List summaryList, List summaryAccountingList) {

        Long orgId = Long.parseLong(model.getOrgId());
        List<Long> orgList = (List<Long>) model.getCustom().get("orglist");
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        Map<String, BigDecimal> lastTaxMap = this.getLastTaxMap(model, getSummaryEntityType(model));
        DraftTypeObjectVo draftTypeVoObject = getDraftTypeObjectVo(model.getCustom());
        DynamicObject[] adjustAmounts = AdjustAmountService.getAdjustAmountByOperate(model,
                new AdjustAmountDto(Collections.singletonList(orgId), startDate, endDate,
                        Collections.singletonList("nontaxincome")),draftTypeVoObject);

        for (Long taxOrgId: orgList) {
            // The current tax org must be in the model before getRules and getRuleSourceData read
            // it.
            model.addCustom("currentOrg",taxOrgId);
            for (DynamicObject rule : getRules(model)) {
                String type = rule.getString("type");
                // Only type "1" rules produce rows.
                if(!RULE_TYPE.equals(type))
                    continue;
                String serialNo = UUID.randomUUID().toString();
                model.addCustom("serialNo",serialNo);
                List<DynamicObject> accountingList = getRuleSourceData(model,rule);
                summaryAccountingList.addAll(accountingList);

                //追加调整额
                BigDecimal adjustAmount = BigDecimal.ZERO;
                // Adjustments match on the rule id compared as a string and on the current tax
                // org; matches are summed, and no match leaves zero.
                DynamicObjectCollection ruleAdjustments = Arrays.stream(adjustAmounts).filter(s -> s.getString("ruleid").equals(rule.getString("id"))).filter(s->s.getLong("taxorg")==taxOrgId.longValue()).collect(Collectors.toCollection(DynamicObjectCollection::new));
                if (!CollectionUtils.isEmpty(ruleAdjustments)) {
                    adjustAmount = ruleAdjustments.stream().map(s -> s.getBigDecimal("adjustamount"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                }
                BigDecimal nontaxIncome = sumAccountingAmount(accountingList).add(adjustAmount);

                DynamicObject summary = new DynamicObject(EntityMetadataCache.getDataEntityType(getSummaryEntityType(model)));
                summary.set("serialno", serialNo);
                summary.set("org", orgId);
                summary.set("taxorg", taxOrgId);
                summary.set("rule", rule);
                summary.set("skssqq", startDate);
                summary.set("skssqz",endDate);
                summary.set("nontaxincome", nontaxIncome);
                DynamicObject itemChoiceName = rule.getDynamicObject("itemchoicename");
                String discountType = itemChoiceName .getString("projtype");
                summary.set("discounttype",discountType);
                // The rate comes straight from the discount type, with no year-based change.
                // Example: income 1,000 at a rate of 1 gives 1,000, passed with scale argument 2.
                BigDecimal rate = DiscountType.getRate(discountType);
                BigDecimal nontaxpresent = BigDecimalUtil.multiplyObject(nontaxIncome,rate,2);
                summary.set("nontaxpresent",nontaxpresent );
                // The key has the "taxorg#rule" form built in getLastPeriodBigDecimalMap; there is
                // no entry when the period opens the year.
                BigDecimal lastnontaxtotal = lastTaxMap.get(taxOrgId + "#" + rule.getString("id"));
                summary.set("nontaxtotal", BigDecimalUtil.addObject(nontaxpresent, lastnontaxtotal));
                summaryList.add(summary);

            }
        }
    }

    /**
     * 获取上期
     */
    Map<String, BigDecimal> getLastTaxMap(EngineModel model,String entityName) {
        // Quarterly periods step back three months and other periods one month. The map stays
        // empty when no earlier period exists in the year.
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(model.getOrgId()));
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        //上期数据
        Map<String, BigDecimal> lastTaxMap = new HashMap<>();
        String taxLimit = DateUtils.getTaxLimit(startDate, endDate);
        if ("season".equals(taxLimit)) {
            // Date.getMonth is zero-based, so only quarters starting in April or later look back.
            if (startDate.getMonth() >= 3) {
                lastTaxMap = getLastPeriodBigDecimalMap(startDate, endDate, orgFilter, 3, entityName);
            }
        } else {
            // Index 1 is February, so a January period has no previous total.
            if (startDate.getMonth() >= 1) {
                lastTaxMap = getLastPeriodBigDecimalMap(startDate, endDate, orgFilter, 1, entityName);
            }
        }
        return lastTaxMap;
    }

    /**
     * Example: a quarter from July 1 to September 30 gives a previous start of April 1. September
     * 30 minus three months is June 30, whose month ends on June 30.
     */
    private Map<String, BigDecimal> getLastPeriodBigDecimalMap(Date startDate, Date endDate, QFilter orgFilter,int monthcount,String entityName) {
        Date lastStartDate=DateUtils.addMonth(startDate, -monthcount);
        QFilter skssqqFilter = new QFilter("skssqq", "=", lastStartDate);
        Date lastEndDate=DateUtils.addMonth(endDate, -monthcount);
        QFilter skssqzFilter = new QFilter("skssqz", "=", DateUtils.trunc(DateUtils.getLastDateOfMonth(lastEndDate)));
        DynamicObjectCollection lastCols = QueryServiceHelper.query(entityName, "taxorg,rule,nontaxtotal",
                new QFilter[]{skssqqFilter, skssqzFilter, orgFilter});
        // Keys are "taxorg#rule", and Collectors.toMap throws IllegalStateException on a repeated
        // key.
        return lastCols.stream().collect(Collectors.toMap(e -> e.getLong("taxorg") + "#" + e.getLong("rule"),
                f -> f.getBigDecimal("nontaxtotal")));
    }

}
