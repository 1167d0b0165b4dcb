/*
 * Builds one non-taxable income summary row for the declaring org and period. Account rows come
 * from the profit rules of item 031 for each org read by the base getRuleSourceData: the org list,
 * or only the declaring org for branch declare types. Adjustments of item 031 or 031_ are added to
 * these amounts. The previous period's stored accumulated amount is then carried forward.
 * calDraftData in the base class puts the account rows and the summary row into the shared
 * context, where the handler saves them.
 */
package kd.taxc.tccit.business.engine.refactoring;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleEnginEntityTypeEnum;
import kd.taxc.bdtaxr.common.draft.engine.annotation.Order;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.engine.refactoring.service.AdjustAmountService;
import kd.taxc.tccit.common.dto.AdjustAmountDto;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

/**
 * 不征税收入底稿计算引擎
 * One summary row: this period's non-taxable income (the amounts of the profit rules of item 031 plus adjustments)
 * and the amount accumulated over the year, which the loss make-up reads as its line 3.
 */
@Order(0)
public class ZeroRatingInEngine extends AbstractSeasonalDraftEngine {

    /**
     * 不征税收入的预缴项目编号
     */
    private static final String ITEM_NUMBER = "031";

    public ZeroRatingInEngine(DraftEngineContext context) {
        super(context);
    }

    @Override
    public QFilter[] getOrgAndDateFilters(EngineModel model) {
        // Any filter this engine builds through getOrgAndDateFilters matches the period's start
        // and end exactly, not a range.
        return getOrgAndDateEqualsFilters(model);
    }

    @Override
    public List<DynamicObject> getRules(EngineModel model) {
        // The type must be set before super.getRules reads it. Only the rules whose item is 031
        // are kept, collected into a DynamicObjectCollection.
        model.addCustom("ruleTypeEnum", RuleTypeEnum.PROFITS);
        return super.getRules(model).stream()
                .filter(s -> ITEM_NUMBER.equals(s.getDynamicObject("item").getString("number")))
                .collect(Collectors.toCollection(DynamicObjectCollection::new));
    }

    @Override
    public String getAccountEntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getZeroratingin().getDetail();
    }

    @Override
    public RuleEnginEntityTypeEnum getRuleEngineEntityTypeEnum() {
        return RuleEnginEntityTypeEnum.TCCIT_ZERORATINGIN_ACCDET;
    }

    @Override
    public String getSummaryEntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getZeroratingin().getNumber();
    }

    @Override
    public void doSetDraftData(EngineModel model, List summaryList, List summaryAccountingList) {
        Long orgId = Long.parseLong(model.getOrgId());
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        // Adjustments are read for the declaring org and the "zeroratingin" field only, whatever
        // orgs the account rows come from.
        DynamicObject[] adjustAmounts = AdjustAmountService.getAdjustAmountByOperate(model,
                new AdjustAmountDto(Collections.singletonList(orgId), startDate, endDate,
                        Collections.singletonList("zeroratingin")), getDraftTypeObjectVo(model.getCustom()));
        // This calls the base method, which uses the getRules override above for every org it
        // reads, so only item 031 rules supply account rows.
        List<DynamicObject> account = getRuleSourceData(model);
        summaryAccountingList.addAll(account);
        // An adjustment counts when its item number is 031 or 031_.
        BigDecimal adjustAmount = Arrays.stream(adjustAmounts)
                .filter(s -> ITEM_NUMBER.equals(s.getString("itemnumber")) || (ITEM_NUMBER + "_").equals(s.getString("itemnumber")))
                .map(s -> s.getBigDecimal("adjustamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // For example, account amounts totalling 400 with an adjustment of 100 give 500 for this
        // period.
        BigDecimal bqamount = sumAccountingAmount(account).add(adjustAmount);

        DynamicObject summary = new DynamicObject(EntityMetadataCache.getDataEntityType(getSummaryEntityType(model)));
        summary.set("org", orgId);
        summary.set("type", ITEM_NUMBER);
        summary.set("skssqq", startDate);
        summary.set("skssqz", endDate);
        summary.set("bqamount", bqamount);
        // With this period's 500 and 1200 accumulated in the previous period, the stored
        // accumulated amount is 1700.
        summary.set("zeroratinginamount", bqamount.add(getLastAmount(model)));
        summaryList.add(summary);
    }

    /**
     * The accumulated amount of the previous period of the same length; zero in the first period of the year.
     */
    private BigDecimal getLastAmount(EngineModel model) {
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        // A quarterly period steps back 3 months, any other period 1 month.
        int monthcount = "season".equals(DateUtils.getTaxLimit(startDate, endDate)) ? 3 : 1;
        // A monthly January period, or a quarterly period starting in the first quarter, starts
        // the accumulation afresh.
        if (DateUtils.getMonthOfDate(startDate) <= monthcount) {
            return BigDecimal.ZERO;
        }
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(model.getOrgId()));
        QFilter skssqqFilter = new QFilter("skssqq", "=", DateUtils.addMonth(startDate, -monthcount));
        // The end is moved to a month end. For example, a monthly period Mar 1 to Mar 31 looks
        // back to one ending on February's last date.
        QFilter skssqzFilter = new QFilter("skssqz", "=", DateUtils.getLastDateOfMonth1(DateUtils.addMonth(endDate, -monthcount)));
        // All matching rows are summed, so zero results when the previous period has no stored
        // row.
        return QueryServiceHelper.query(getSummaryEntityType(model), "zeroratinginamount", new QFilter[]{orgFilter, skssqqFilter, skssqzFilter})
                .stream().map(s -> s.getBigDecimal("zeroratinginamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
