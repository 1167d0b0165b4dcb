/*
 * Computes add-deduction draft summaries for one organization and period. The scene comes from the
 * draft purpose (defaulting to nssb), from DeadlineService.isAjsb and from the period end date,
 * and it decides the whole flow. With nodisplay_noclac, both the pre-delete step and the draft
 * data step return at once. With display_calc, each tax org and each rule of type RULE_TYPE gets a
 * summary whose income is the sum of its source rows plus matching adjustments. With
 * display_last_rule, the stored last-period value is used in place of source rows. With
 * display_last_month, last month's summary rows are copied forward. Before any rebuild, rows of
 * type RULE_TYPE in the nontax monthly summary are scheduled for deletion, and doHandleRelateData
 * rebuilds them from the new summaries and places them in the context's summary data map.
 */
package kd.taxc.tccit.business.engine.refactoring;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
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
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tccit.business.draft.AddDeductionService;
import kd.taxc.tccit.business.draft.DeadlineService;
import kd.taxc.tccit.business.draft.NontaxService;
import kd.taxc.tccit.business.engine.refactoring.service.AdjustAmountService;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.common.dto.AdjustAmountDto;
import kd.taxc.tccit.common.enums.AddDeductionScene;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

/**
 * @description：加计扣除
 */
@Order(0)
public class AddDeductionEngine extends AbstractSeasonalDraftEngine {

    /**
     * Used in three places: to keep only rules of this type, to limit which nontax summary rows
     * are deleted, and as the type of the relate rows built from the summaries.
     */
    private static final String RULE_TYPE = "5";

    public AddDeductionEngine(DraftEngineContext draftEngineContext) {
        super(draftEngineContext);
    }

    /**
     * This repeats the scene check of doSetDraftData. Under nodisplay_noclac it returns before
     * super, so the base class's work before draft deletion does not run for that period.
     */
    @Override
    public void preWorkBeforeDelDraft(EngineModel model) {
        //判断当前期间是否（税款所属期止时间）满足显示上期取数和计算本期两种情况
        Map<String, Object> custom = model.getCustom();
        String draftpurpose = (String) custom.getOrDefault("draftpurpose", "nssb");
        Boolean isAjsb = DeadlineService.isAjsb(model.getOrgId());
        AddDeductionScene suitType = AddDeductionService.isSuitEndDate(draftpurpose, isAjsb, DateUtils.stringToDate(model.getEndDate()));
        boolean nodisplay = AddDeductionScene.nodisplay_noclac == suitType;
        if (nodisplay) {
            return;
        }
        super.preWorkBeforeDelDraft(model);
    }

    /**
     * The delete map is keyed by the nontax monthly summary entity number. The org and date
     * filters plus the type filter limit the deletion to rows of this engine's type.
     */
    @Override
    public void putOtherFiltersDelDraftTables(Map delMap, EngineModel model) {
        //同时删除非税收入汇总中加计扣除的数据
        List<QFilter> qFilters = Lists.newArrayList(getOrgAndDateFilters(model));
        qFilters.add(new QFilter("type", "=", RULE_TYPE));
        delMap.put(getDraftTypeObjectVo(model.getCustom()).getNontaxSummaryM().getNumber(), qFilters.toArray(new QFilter[0]));
    }

    /**
     * ruleTypeEnum is put into the model custom before delegating. calcData calls this once per
     * tax org after setting currentOrg.
     */
    @Override
    public List<DynamicObject> getRules(EngineModel model) {
        model.addCustom("ruleTypeEnum", RuleTypeEnum.INCOME);
        return super.getRules(model);
    }

    @Override
    public String getAccountEntityType(EngineModel model) {
        // Both entity names come from the DraftTypeObjectVo resolved from the model custom, so
        // they follow whatever draft type the custom selects.
        return getDraftTypeObjectVo(model.getCustom()).getYjAddDuduction().getDetail();
    }

    @Override
    public RuleEnginEntityTypeEnum getRuleEngineEntityTypeEnum() {
        return RuleEnginEntityTypeEnum.TCCIT_ADD_DEDUCTION_DETAIL;
    }

    @Override
    public String getSummaryEntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getYjAddDuduction().getNumber();
    }

    @Override
    public void doHandleRelateData(EngineModel model, List summaryList) {
        //构建类型为5的汇总明细，直接取汇总表的 bnyffyjjkcze
        List relateList = NontaxService.getHandleSummaryMiddleResult(summaryList, RULE_TYPE, "bnyffyjjkcze", 3, true, 1, getDraftTypeObjectVo(model.getCustom()).getNontaxSummaryM().getNumber());
        // Map.put replaces any list already stored under this key.
        getDraftEngineContext().getSummaryDataMap().put(getRelateDataMapKey(), relateList);
    }

    @Override
    public void doSetDraftData(EngineModel model, List summaryList, List summaryAccountingList) {
        //判断当前期间是否（税款所属期止时间）满足显示上期取数和计算本期两种情况
        Map<String, Object> custom = model.getCustom();
        String draftpurpose = (String) custom.getOrDefault("draftpurpose", "nssb");
        Boolean isAjsb = DeadlineService.isAjsb(model.getOrgId());
        AddDeductionScene suitType = AddDeductionService.isSuitEndDate(draftpurpose, isAjsb, DateUtils.stringToDate(model.getEndDate()));
        boolean nodisplay = AddDeductionScene.nodisplay_noclac == suitType;
        if (nodisplay) {
            return;
        }
        Long orgId = Long.parseLong(model.getOrgId());
        // orglist must be present as a list of Long ids. calcData iterates over it, so it is
        // required in the display_calc and display_last_rule scenes.
        List<Long> orgList = (List<Long>) model.getCustom().get("orglist");
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        DraftTypeObjectVo draftTypeVoObject = getDraftTypeObjectVo(model.getCustom());
        // Adjustments of type adddeduction for the login org and period are loaded once here and
        // filtered by rule and tax org in each branch.
        DynamicObject[] adjustAmounts = AdjustAmountService.getAdjustAmountByOperate(model, new AdjustAmountDto(Collections.singletonList(orgId), startDate, endDate, Collections.singletonList("adddeduction")), draftTypeVoObject);
        if (AddDeductionScene.display_calc == suitType) {
            calcData(model, summaryList, summaryAccountingList, orgId, orgList, suitType, adjustAmounts);
        } else if (AddDeductionScene.display_last_month == suitType) {
            //取上月的汇总数据
            String summaryEntityType = getSummaryEntityType(model);
            QFilter orgFilter = new QFilter("org", "=", orgId);
            // The start date moves back one month. The end date moves back one month and is then
            // set to the last day of that month, so a period ending on the 30th looks for a prior
            // period ending on the 31st when the prior month has 31 days.
            QFilter skssqqFilter = new QFilter("skssqq", "=", DateUtils.addMonth(DateUtils.stringToDate(model.getStartDate()), -1));
            QFilter skssqzFilter = new QFilter("skssqz", "=", DateUtils.getLastDateOfMonth1(DateUtils.addMonth(DateUtils.stringToDate(model.getEndDate()), -1)));
            DynamicObjectCollection query = QueryServiceHelper.query(summaryEntityType, MetadataUtil.getAllFieldToQuery(summaryEntityType), new QFilter[]{orgFilter, skssqqFilter, skssqzFilter});
            // When last month has no summary rows, nothing is added for this period.
            if (!CollectionUtils.isEmpty(query)) {
                fetchLastData(model, summaryList, query, adjustAmounts);
            }
        }else if(AddDeductionScene.display_last_rule == suitType){
            calcData(model, summaryList, summaryAccountingList, orgId, orgList, suitType, adjustAmounts);
        }
    }

    /**
     * 先从汇总表里取上期数据，然后汇总数加调整金额
     *
     * @param model
     * @param summaryList
     * @param query
     * @param adjustAmounts
     */
    private void fetchLastData(EngineModel model, List summaryList, DynamicObjectCollection query, DynamicObject[] adjustAmounts) {
        // Each summary row from last period is copied into the current period. Its income gets the
        // adjustments of the same rule and taxorg, as in calcData. The deduction fields are carried
        // over unchanged, not recalculated.
        for (DynamicObject lastSummary : query) {
            BigDecimal adjustAmount = BigDecimal.ZERO;
            // The adjustments of every matching rule and tax org are summed, and the result stays
            // zero when none match. For example, adjustments of 100 and -30 on an income of 1000
            // give 1070.
            DynamicObjectCollection ruleAdjustments = Arrays.stream(adjustAmounts).filter(s -> s.getString("ruleid").equals(lastSummary.getString("rule"))).filter(s -> s.getLong("taxorg") == lastSummary.getLong("taxorg")).collect(Collectors.toCollection(DynamicObjectCollection::new));
            if (!CollectionUtils.isEmpty(ruleAdjustments)){
                adjustAmount = ruleAdjustments.stream().map(s -> s.getBigDecimal("adjustamount")).reduce(BigDecimal.ZERO,BigDecimal::add);
            }
            // The period dates are set from the current model rather than copied, so the copied
            // rows belong to the new period.
            DynamicObject summary = new DynamicObject(EntityMetadataCache.getDataEntityType(getSummaryEntityType(model)));
            summary.set("serialno", lastSummary.getString("serialno"));
            summary.set("org", lastSummary.get("org"));
            summary.set("taxorg", lastSummary.get("taxorg"));
            summary.set("rule", lastSummary.get("rule"));
            summary.set("skssqq", DateUtils.stringToDate(model.getStartDate()));
            summary.set("skssqz", DateUtils.stringToDate(model.getEndDate()));
            summary.set("income", BigDecimalUtil.addObject(lastSummary.get("income"), adjustAmount));
            summary.set("discounttype", lastSummary.get("discounttype"));
            summary.set("jjkcpercent",lastSummary.get("jjkcpercent"));
            summary.set("bnyffyjjkcze",lastSummary.get("bnyffyjjkcze"));
            summaryList.add(summary);
        }
    }

    /**
     * 收入总额取数逻辑：发生数+调整金额
     * 结果存到汇总表和分录表中
     *
     * @param model
     * @param summaryList
     * @param summaryAccountingList
     * @param orgId
     * @param orgList
     * @param suitType
     * @param adjustAmounts
     */
    private void calcData(EngineModel model, List summaryList, List summaryAccountingList, Long orgId, List<Long> orgList, AddDeductionScene suitType, DynamicObject[] adjustAmounts) {
        for (Long taxOrgId : orgList) {
            // currentOrg must be set before getRules and getRuleSourceData run, because both
            // receive the model and its custom.
            model.addCustom("currentOrg", taxOrgId); //当前纳税组织
            for (DynamicObject rule : getRules(model)) {
                //过滤非加计扣除类的策略
                if (isUnuseRule(rule)) {
                    continue;
                }
                // A fresh serial number per rule is put into the custom before the source data is
                // fetched and is also stored on the summary row.
                String serialNo = UUID.randomUUID().toString();
                model.addCustom("serialNo", serialNo);
                // Under display_last_rule, no source rows are read or added to
                // summaryAccountingList.
                List<DynamicObject> accountingList = AddDeductionScene.display_last_rule == suitType ? Lists.newArrayList() : getRuleSourceData(model, rule);
                summaryAccountingList.addAll(accountingList);//汇总每条规则的源数据
                BigDecimal lastPeriodData = AddDeductionService.queryLastPeriodData(model.getOrgId(), taxOrgId, model.getStartDate(), model.getEndDate(), rule.getLong("id"), getSummaryEntityType(model));
                // display_last_rule takes the amount stored for this rule in the last period, and
                // the other scenes sum the source rows.
                BigDecimal accountingAmount = AddDeductionScene.display_last_rule == suitType ? lastPeriodData : sumAccountingAmount(accountingList);
                BigDecimal adjustAmount = BigDecimal.ZERO;
                DynamicObjectCollection ruleAdjustments = Arrays.stream(adjustAmounts).filter(s -> s.getString("ruleid").equals(rule.getString("id"))).filter(s -> s.getLong("taxorg") == taxOrgId).collect(Collectors.toCollection(DynamicObjectCollection::new));
                if (!CollectionUtils.isEmpty(ruleAdjustments)){
                    adjustAmount = ruleAdjustments.stream().map(s -> s.getBigDecimal("adjustamount")).reduce(BigDecimal.ZERO,BigDecimal::add);
                }
                //汇总表：org 用登录组织，taxorg 用纳税组织
                DynamicObject summary = new DynamicObject(EntityMetadataCache.getDataEntityType(getSummaryEntityType(model)));
                summary.set("serialno", serialNo);
                summary.set("org", orgId);
                summary.set("taxorg", taxOrgId);
                summary.set("rule", rule);
                summary.set("skssqq", DateUtils.stringToDate(model.getStartDate()));
                summary.set("skssqz", DateUtils.stringToDate(model.getEndDate()));
                //收入总额：发生数+调整数
                summary.set("income", accountingAmount.add(adjustAmount));
                String discounttype = rule.getDynamicObject("itemchoicename").getString("projtype");
                summary.set("discounttype", discounttype);
                // The rate depends only on the projtype of the rule's itemchoicename. The
                // deduction is rounded to 2 decimal places.
                BigDecimal rate = DiscountType.getRate(discounttype);
                summary.set("jjkcpercent", rate);
                BigDecimal bnyffyjjkcze = BigDecimalUtil.multiplyObject(accountingAmount, rate, 2);
                summary.set("bnyffyjjkcze", bnyffyjjkcze);
                summaryList.add(summary);
            }
        }
    }

    /**
     * Returns true for any rule whose type is not RULE_TYPE, and calcData skips such rules.
     */
    private boolean isUnuseRule(DynamicObject rule) {
        return !RULE_TYPE.equals(rule.getString("type"));
    }

}
