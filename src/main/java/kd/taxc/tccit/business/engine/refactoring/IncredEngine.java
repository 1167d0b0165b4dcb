/*
 * Builds the quarterly draft summary rows for rule type "3" income items (exempt income, reduced
 * income, extra deductions and reduced income amounts), one row per tax org and usable rule.
 * doSetDraftData drives the work. It loads the previous period's running totals and the adjustment
 * records once, then loops over the tax orgs in the model's "orglist". For each org it sets
 * "currentOrg" in the model, fetches the rules and their accounting source rows, and computes
 * income, reduction ratio, current-period amount and running total. The model's custom map is the
 * shared state: getRules and getRuleSourceData read values written into it just before they are
 * called.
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
import kd.taxc.tccit.common.constant.DiscountTypeConstant;
import kd.taxc.tccit.common.dto.AdjustAmountDto;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

/**
 * 税会差异汇总明细表 - 免税、减计收入、加计扣除、减免所得计算引擎
 */
@Order(0)
public class IncredEngine extends AbstractSeasonalDraftEngine {

    /**
     * 免税、减计收入、加计扣除、减免所得
     */
    private static final String RULE_TYPE = "3";

    /**
     * Threshold used by discount type "6" in getIncredpresent; assigned in the constructor.
     */
    private BigDecimal FIVE_HUNDRED_W;//500w

    /**
     * Threshold used by discount type "12" in getIncredpresent; assigned in the constructor.
     */
    private BigDecimal TWO_THOUSAND_W;//2000w

    public IncredEngine(DraftEngineContext draftEngineContext) {
        super(draftEngineContext);
        this.FIVE_HUNDRED_W = new BigDecimal("5000000");//500w
        this.TWO_THOUSAND_W = new BigDecimal("20000000");//2000w
    }
    /**
     * Registers the shared summary table, keyed by its entity number, with the inherited org and
     * date filters plus type "3". Clearing this period's old draft data therefore removes only
     * rows of this engine's rule type from that table.
     */
    @Override
    public void putOtherFiltersDelDraftTables(Map delMap, EngineModel model){
        // Copies the inherited filter array into a mutable list so the type filter can be
        // appended.
        List<QFilter> qFilters = Lists.newArrayList(getOrgAndDateFilters(model));
        qFilters.add(new QFilter("type", "=",RULE_TYPE));
        delMap.put(getDraftTypeObjectVo(model.getCustom()).getNontaxSummaryM().getNumber(), qFilters.toArray(new QFilter[0]));
    }
    /**
     * Puts RuleTypeEnum.INCOME into the model's custom map before delegating to the inherited
     * lookup; doSetDraftData calls this once per tax org.
     */
    @Override
    public List<DynamicObject> getRules(EngineModel model) {
        model.addCustom("ruleTypeEnum", RuleTypeEnum.INCOME);
        return super.getRules(model);
    }

    @Override
    public String getAccountEntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getYjIncred().getDetail();
    }

    @Override
    public RuleEnginEntityTypeEnum getRuleEngineEntityTypeEnum() {
        return RuleEnginEntityTypeEnum.TCCIT_INCRED_ACCDETAIL;
    }

    @Override
    public String getSummaryEntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getYjIncred().getNumber();
    }

    /**
     * Passes the finished summaries to NontaxService with rule type "3" and the running-total
     * field "incredtotal", then stores the result in the shared context map under this engine's
     * relate key.
     */
    @Override
    public void doHandleRelateData(EngineModel model, List summaryList) {
        List relateList = NontaxService.getHandleSummaryMiddleResult(summaryList, RULE_TYPE, "incredtotal",3,true,1,
                getDraftTypeObjectVo(model.getCustom()).getNontaxSummaryM().getNumber());
        this.getDraftEngineContext().getSummaryDataMap().put(getRelateDataMapKey(), relateList);
    }

    /**
     * Appends one summary row per tax org and usable rule to summaryList, and appends the
     * accounting rows behind each summary to summaryAccountingList.
     */
    @Override
    public void doSetDraftData(EngineModel model, List summaryList, List summaryAccountingList) {
        Long orgId = Long.parseLong(model.getOrgId());
        List<Long> orglist = (List<Long>) model.getCustom().get("orglist");
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        Map<String, BigDecimal> lastTaxMap = this.getLastTaxMap(model, getSummaryEntityType(model));
        DraftTypeObjectVo draftTypeVoObject = getDraftTypeObjectVo(model.getCustom());
        DynamicObject[] adjustAmounts = AdjustAmountService.getAdjustAmountByOperate(model,
                new AdjustAmountDto(Collections.singletonList(orgId), startDate, endDate,
                        Collections.singletonList("incredincome")),draftTypeVoObject);

        for (Long taxOrgId: orglist) {
            // The current tax org must be in the model before getRules and getRuleSourceData run,
            // since both receive only the model.
            model.addCustom("currentOrg",taxOrgId);
            for (DynamicObject rule : getRules(model)) {
                // Skips rules with no item choice, a type other than "3", or a technology-transfer
                // item.
                if(isRuleUnuseful(rule)){
                    continue;
                }
                DynamicObject summary = new DynamicObject(EntityMetadataCache.getDataEntityType(getSummaryEntityType(model)));
                // A fresh serial number goes into the model before the source data is fetched and
                // is also stored on the summary row.
                String serialNo = UUID.randomUUID().toString();
                model.addCustom("serialNo",serialNo);
                List<DynamicObject> accountingList = getRuleSourceData(model, rule);
                summaryAccountingList.addAll(accountingList);
                summary.set("serialno", serialNo);
                summary.set("org",  Long.parseLong(model.getOrgId()));
                summary.set("taxorg", taxOrgId);
                summary.set("rule", rule);
                //申报所属期起止
                summary.set("skssqq", DateUtils.stringToDate(model.getStartDate()));
                summary.set("skssqz",DateUtils.stringToDate(model.getEndDate()));
                //追加调整额
                BigDecimal adjustAmount = BigDecimal.ZERO;
                // Adjustments match on this rule's id compared as a string and on the current tax
                // org; several matches are summed, and no match leaves zero. Example: adjustments
                // of 100 and -30 add 70 to the accounting sum.
                DynamicObjectCollection ruleAdjustments = Arrays.stream(adjustAmounts).filter(s -> s.getString("ruleid").equals(rule.getString("id"))).filter(s->s.getLong("taxorg")==taxOrgId.longValue()).collect(Collectors.toCollection(DynamicObjectCollection::new));
                if (!CollectionUtils.isEmpty(ruleAdjustments)) {
                     adjustAmount = ruleAdjustments.stream().map(s -> s.getBigDecimal("adjustamount"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                }
                BigDecimal incredIncome = sumAccountingAmount(accountingList).add(adjustAmount);
                summary.set("incredincome", incredIncome);
                //取优惠类型
                Date dateField = rule.getDate("datefield");
                String discountType = rule.getDynamicObject("itemchoicename").getString("projtype");
                summary.set("discounttype",discountType);
                BigDecimal reductionRatio = getReductionRatio(discountType,startDate,dateField);
                summary.set("reductratio",reductionRatio);

                // The current-period amount depends on the discount type, the income and the
                // ratio; see getIncredpresent.
                BigDecimal incredPresent = getIncredpresent(incredIncome, discountType, reductionRatio);
                summary.set("incredpresent",incredPresent);

                // The lookup key has the same "taxorg#rule" form built in
                // getLastPeriodBigDecimalMap. There is no entry when the period starts the year.
                BigDecimal lastIncredTotal = lastTaxMap.get(taxOrgId + "#" + rule.getString("id"));
                summary.set("incredtotal",BigDecimalUtil.addObject(incredPresent,lastIncredTotal));
                summaryList.add(summary);

            }
        }
    }

    /**
     * Returns true when a rule must produce no summary row; the null check must come first because
     * the last test reads the item choice's id.
     */
    private boolean isRuleUnuseful(DynamicObject rule) {
        DynamicObject itemChoiceName = rule.getDynamicObject("itemchoicename");
        //规则取不到数据 则无效
        if(itemChoiceName == null) {
            return true;
        }
        // 不是免税、减计
        if (!RULE_TYPE.equals(rule.getString("type"))) {
            return true;
        }
        // 是技术转让所得
        return DiscountTypeConstant.techIds.contains(itemChoiceName.getLong("id"));
    }

    /**
     * Loads the previous period's running totals for the declaring org. Quarterly periods step
     * back three months and other periods one month. When the period is the first of its year, an
     * empty map is returned.
     */
    Map<String, BigDecimal> getLastTaxMap(EngineModel model,String entityName) {
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(model.getOrgId()));
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        //上期数据
        Map<String, BigDecimal> lastTaxMap = new HashMap<>();
        String taxLimit = DateUtils.getTaxLimit(startDate, endDate);
        if ("season".equals(taxLimit)) {
            // Date.getMonth is zero-based, so 3 means April: a quarter starting in January has no
            // earlier quarter and the map stays empty.
            if (startDate.getMonth() >= 3) {
                lastTaxMap = getLastPeriodBigDecimalMap(startDate, endDate, orgFilter, 3, entityName);
            }
        } else {
            // Index 1 is February, so a period starting in January gets no previous total.
            if (startDate.getMonth() >= 1) {
                lastTaxMap = getLastPeriodBigDecimalMap(startDate, endDate, orgFilter, 1, entityName);
            }
        }
        return lastTaxMap;
    }

    /**
     * Example with a three-month step: a period from April 1 to June 30 gives a start of January
     * 1. June 30 minus three months is March 30, whose last day of month is March 31, matching the
     * stored end date.
     */
    private Map<String, BigDecimal> getLastPeriodBigDecimalMap(Date startDate, Date endDate, QFilter orgFilter,int monthcount,String entityName) {
        Date lastStartDate=DateUtils.addMonth(startDate, -monthcount);
        QFilter skssqqFilter = new QFilter("skssqq", "=", lastStartDate);
        Date lastEndDate=DateUtils.addMonth(endDate, -monthcount);
        QFilter skssqzFilter = new QFilter("skssqz", "=", DateUtils.trunc(DateUtils.getLastDateOfMonth(lastEndDate)));
        DynamicObjectCollection lastCols = QueryServiceHelper.query(entityName, "taxorg,rule,incredtotal", new QFilter[]{skssqqFilter, skssqzFilter, orgFilter});
        // Keys are "taxorg#rule". Collectors.toMap throws IllegalStateException if two previous
        // rows share a key.
        return lastCols.stream().collect(Collectors.toMap(e -> e.getLong("taxorg") + "#" + e.getLong("rule"),
                f -> f.getBigDecimal("incredtotal")));
    }

    /**
     * Example for type "6" with income 8,000,000 and ratio 0.5: (8,000,000 − 5,000,000) × 0.5 +
     * 5,000,000 = 6,500,000. Income at or below a threshold falls to the plain product.
     */
    private BigDecimal getIncredpresent(BigDecimal incredincome,String discounttype,BigDecimal reductRatio){
        BigDecimal incredpresent;
        //类型6：超过500w的部分按减免比例计算
        if("6".equals(discounttype)&&incredincome.compareTo(FIVE_HUNDRED_W)>0){
            incredpresent = incredincome.subtract(FIVE_HUNDRED_W).multiply(reductRatio).add(FIVE_HUNDRED_W);
        }
        //类型12：超过2000w的部分按减免比例计算
        else if("12".equals(discounttype)&&incredincome.compareTo(TWO_THOUSAND_W)>0){
            incredpresent = incredincome.subtract(TWO_THOUSAND_W).multiply(reductRatio).add(TWO_THOUSAND_W);
        }else{
            // Other types, or income not above the threshold, multiply the whole income by the
            // ratio through BigDecimalUtil with scale argument 2.
            incredpresent = BigDecimalUtil.multiplyObject(incredincome, reductRatio,2);
        }
        return incredpresent;
    }

    /**
     * The year gap is the period's start year minus the income year. Types 5, 7, 8 and 13 replace
     * the DiscountType default with a ratio chosen by that gap; other types keep the default.
     */
    private BigDecimal getReductionRatio(String discounttype,Date startDate,Date datefield){
        int diff=0;
        int year = DateUtils.getYearOfDate(startDate);
        //收入发生年度不为空时计算相差年数
        if(datefield != null){
            int incomeYear = DateUtils.getYearOfDate(datefield);
            diff=year-incomeYear;
        }
        //默认取优惠类型对应比例
        BigDecimal redctionRatio= DiscountType.getRate(discounttype);
        //按优惠类型及相差年数确定减免比例
        switch (discounttype) {
            // Type 5: a gap of 0–2 years gives 1, 3–5 gives 0.5, and anything else, including a
            // negative gap, gives 0. Example: a gap of 4 gives 0.5.
            case "5":
                if (diff >= 0 && diff < 3) {
                    redctionRatio = new BigDecimal("1");
                } else if (diff >= 3 && diff <= 5) {
                    redctionRatio = new BigDecimal("0.5");
                } else {
                    redctionRatio = new BigDecimal("0");
                }
                break;
            // Type 7: a gap of 0–1 gives 1, 2–4 gives 0.5, and any other gap gives 0.
            case "7":
                if (diff >= 0 && diff < 2) {
                    redctionRatio = new BigDecimal("1");
                } else if (diff >= 2 && diff <= 4) {
                    redctionRatio = new BigDecimal("0.5");
                } else {
                    redctionRatio = new BigDecimal("0");
                }
                break;
            // Type 8: a gap of 0–4 gives 1, 5–9 gives 0.5, and any other gap gives 0.
            case "8":
                if (diff >= 0 && diff < 5) {
                    redctionRatio = new BigDecimal("1");
                } else if (diff >= 5 && diff <= 9) {
                    redctionRatio = new BigDecimal("0.5");
                } else {
                    redctionRatio = new BigDecimal("0");
                }
                break;
            // Type 13: a gap of 0–9 gives 1, and a negative gap or one above 9 gives 0.
            case "13":
                if (diff < 0) {
                    redctionRatio = new BigDecimal("0");
                } else if (diff >= 0 && diff <= 9) {
                    redctionRatio = new BigDecimal("1");
                } else {
                    redctionRatio = new BigDecimal("0");
                }
                break;
            default:
                break;
        }
        return redctionRatio;
    }

}
