/*
 * Builds the quarterly profit rows of the income-tax prepayment draft. doSetDraftData builds one
 * summary row per cell type: income, jcost and profit by default, or only grossincome and
 * totalcost when the levy type is hdzs. Each row carries the previous period's amounts, this
 * period's amount (accounting rows from matching rules plus manual adjustments) and a cumulative
 * value from TaxPayService. The current cell type is passed through the model's custom map, which
 * getRules reads to keep only rules whose item number matches that cell, so the key must be set
 * before rules are fetched for a cell.
 */
package kd.taxc.tccit.business.engine.refactoring;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
import kd.taxc.tccit.business.draft.DeadlineService;
import kd.taxc.tccit.business.draft.TaxPayService;
import kd.taxc.tccit.business.engine.refactoring.service.AdjustAmountService;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.common.dto.AdjustAmountDto;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

import org.apache.commons.collections.CollectionUtils;

@Order(0)
public class TaxpayEngine  extends AbstractSeasonalDraftEngine {

    /**
     * Cell types used for the default levy type; each becomes one summary row in doSetDraftData.
     */
    private static final List<String> CELL_TYPES = Arrays.asList("income", "jcost", "profit");
    /**
     * Used instead of CELL_TYPES when levytype is hdzs, which gives two rows and no profit row.
     */
    private static final List<String> CELL_HDZSTYPES = Arrays.asList("grossincome", "totalcost");
    /**
     * Maps each cell type to the item number its rules and adjustments carry; grossincome shares
     * 011 with income and totalcost shares 012 with jcost, so both levy types pick up the same
     * rules for those codes.
     */
    private static final Map<String, String> CELL_TYPES_MAP = new LinkedHashMap<>();
    
    static {
        CELL_TYPES_MAP.put("income", "011");
        CELL_TYPES_MAP.put("jcost", "012");
        CELL_TYPES_MAP.put("profit", "013");
        CELL_TYPES_MAP.put("grossincome", "011");
        CELL_TYPES_MAP.put("totalcost", "012");
    }

    public TaxpayEngine(DraftEngineContext context) {
		super(context);
	}


    @Override
    public QFilter[] getOrgAndDateFilters(EngineModel model) {
        return getOrgAndDateEqualsFilters(model);
    }

    /**
     * Relies on doSetDraftData having put cellType into the custom map; ruleTypeEnum is set before
     * calling the parent so it queries profit rules, and the result keeps only rules whose item
     * number equals the mapped code, e.g. cellType jcost keeps rules with item 012.
     */
    @Override
    public List<DynamicObject> getRules(EngineModel model) {
        String cellType = (String) model.getCustom().get("cellType");
        model.addCustom("ruleTypeEnum", RuleTypeEnum.PROFITS);
        List<DynamicObject> ruleList = super.getRules(model);
        return ruleList.stream().filter(s -> CELL_TYPES_MAP.get(cellType).equals(s.getDynamicObject("item").getString("number"))).
                collect(Collectors.toCollection(DynamicObjectCollection::new));
    }

    @Override
    public String getAccountEntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getYjProfits().getDetail();
    }

    @Override
    public RuleEnginEntityTypeEnum getRuleEngineEntityTypeEnum() {
        return RuleEnginEntityTypeEnum.TCCIT_YJ_PROFITS_ACCDET;
    }

    @Override
    public String getSummaryEntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getYjProfits().getNumber();
    }

    @Override
    public void doSetDraftData(EngineModel model, List summaryList, List summaryAccountingList) {
        String orgId = model.getOrgId();
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());

        // Month of the period start, used in doSetSqData to decide whether last period's
        // cumulative value carries over.
        int month = DateUtils.getMonthOfDate(startDate);
        DynamicObject policy = (DynamicObject) model.getCustom().get("policy");
        // Missing draftpurpose falls back to nssb, and the same value feeds both the quarterly
        // check and getBqlje.
        String draftPurpose = (String) model.getCustom().getOrDefault("draftpurpose", "nssb");
        Boolean isAjflag = DeadlineService.isAjsb(orgId, draftPurpose);
        // Loaded once before the loop and looked up per cell type, with the look-back length
        // depending on whether the org declares quarterly.
        Map<String, List<DynamicObject>> lastPeriodSummaryMap = getLastPeriodSummaryMap(orgId, startDate, endDate, isAjflag, getSummaryEntityType(model));
        String levytype = (String) model.getCustom().getOrDefault("levytype", "czzs"); //征收类型
		// Case-insensitive match; any other or missing levy type, defaulting to czzs, uses the
		// three standard cell types.
		List<String> typeList = "hdzs".equalsIgnoreCase(levytype)?CELL_HDZSTYPES : CELL_TYPES;

        DraftTypeObjectVo draftTypeVoObject = getDraftTypeObjectVo(model.getCustom());
        // All profit adjustments for the org and period are read once, and getAmount picks out
        // each cell's share by item number.
        DynamicObject[] adjustAmounts = AdjustAmountService.getAdjustAmountByOperate(model, new AdjustAmountDto(Collections.singletonList(Long.parseLong(orgId)), startDate, endDate, Lists.newArrayList("profits", "profits-bqlje")), draftTypeVoObject);
        for (String cellType : typeList) {
            // A fresh summary object per cell type, so rows from different cells never share
            // state.
            DynamicObject summary = new DynamicObject(EntityMetadataCache.getDataEntityType(getSummaryEntityType(model)));
            summary.set("org", orgId);
            summary.set("type", cellType);
            summary.set("skssqq", startDate);
            summary.set("skssqz", endDate);

            // Overwritten on every pass, so getRules sees only the current cell when this cell's
            // rule source data is fetched.
            model.addCustom("cellType", cellType);

            // Writes sqfse and sqlje onto the summary and returns sqlje, which getBqlje needs as
            // the carried-forward base.
            BigDecimal sqlje = doSetSqData(month, lastPeriodSummaryMap, cellType, summary);
            //本期计算和校验
            List<DynamicObject> account = getRuleSourceData(model);
            String type = CELL_TYPES_MAP.get(cellType);
            BigDecimal amount = getAmount(adjustAmounts, type, account);

            summary.set("bqfse", amount);
            // The cumulative amount is derived from the policy, the item code, this period's
            // amount, the previous cumulative value and the draft purpose.
            BigDecimal bqlje = TaxPayService.getBqlje(policy, type, amount, sqlje, draftPurpose);
            summary.set("bqlje", bqlje);
            summaryList.add(summary);
            summaryAccountingList.addAll(account);
        }
    }

    /**
     * Keeps adjustments whose item number is the code itself or the code followed by an
     * underscore, sums them from zero, and adds the accounting total. Example: type 011,
     * accounting rows summing 500, adjustments 011 = 20 and 011_ = -5 give 515.
     */
    private BigDecimal getAmount(DynamicObject[] adjustAmounts, String type, List<DynamicObject> account) {
        DynamicObjectCollection itemAdjustments = Arrays.stream(adjustAmounts).filter(s -> s.getString("itemnumber").equals(type) || s.getString("itemnumber").equals(type + "_")).collect(Collectors.toCollection(DynamicObjectCollection::new));
        BigDecimal adjustAmount = itemAdjustments.stream().map(s -> s.getBigDecimal("adjustamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        return sumAccountingAmount(account).add(adjustAmount);
    }


    /**
     * Sums bqfse and bqlje over all previous rows of this cell type; with no rows, both stay zero.
     */
    private BigDecimal doSetSqData(int month, Map<String, List<DynamicObject>> lastPeriodSummaryMap, String cellType, DynamicObject summary) {
        BigDecimal sqfse = BigDecimal.ZERO;
        BigDecimal sqlje = BigDecimal.ZERO;
        List<DynamicObject> lastPeriodRows = lastPeriodSummaryMap.get(cellType);
        if (CollectionUtils.isNotEmpty(lastPeriodRows)) {
            sqfse = lastPeriodRows.stream().map(s -> s.getBigDecimal("bqfse")).reduce(BigDecimal.ZERO, BigDecimal::add);
            sqlje = lastPeriodRows.stream().map(s -> s.getBigDecimal("bqlje")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // When month is 1, the previous cumulative value is dropped, while sqfse still shows
            // last period's amount.
            sqlje = month == 1 ? BigDecimal.ZERO : sqlje;
        }
        summary.set("sqfse", sqfse);
        summary.set("sqlje", sqlje);
        return sqlje;
    }

    /**
     * Finds the previous period's summary rows for the org: three months back for quarterly
     * filers, otherwise one, matched on exact start and end dates.
     */
    private Map<String, List<DynamicObject>> getLastPeriodSummaryMap(String orgId, Date startDate, Date endDate, Boolean isAjsb, String entityName) {
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
        // 按季申报取前三个月，否则取上月
        Date lastStartDate = DateUtils.addMonth(startDate, isAjsb ? -3 : -1);
        QFilter skssqq = new QFilter("skssqq", "=", lastStartDate);
        Date lastEndDate = DateUtils.addMonth(endDate, isAjsb ? -3 : -1);
        // The shifted end is moved to the last day of its month, because moving a month-end back
        // can land before the earlier month's last day, for example a 30-day month-end moved into
        // a 31-day month.
        String lastDateOfMonthStr = DateUtils.getLastDateOfMonthStr(lastEndDate, "yyyy-MM-dd");

        QFilter skssqz = new QFilter("skssqz", "=", DateUtils.stringToDate(lastDateOfMonthStr));

        DynamicObjectCollection query = QueryServiceHelper.query(entityName,
                "type,skssqq,skssqz,bqfse,bqlje",
                new QFilter[]{orgFilter, skssqq, skssqz});

        // Keyed by the stored type value; cell types with no stored row are absent, and
        // doSetSqData then uses zero.
        return query.stream().collect(Collectors.groupingBy(e -> e.getString("type")));
    }

    /**
     * Only declare types 100, 311 and 312 return true; 210, 220, 230 and every other value,
     * including null, return false.
     */
    @Override
    boolean isBranch(String declareType) {
        Boolean result = Boolean.FALSE;
		if ("100".equals(declareType)
				|| "311".equals(declareType)
				|| "312".equals(declareType)) {
            result = Boolean.TRUE;
		} else if ("210".equals(declareType)
				|| "220".equals(declareType)
				|| "230".equals(declareType)) {
            result = Boolean.FALSE;
            
		}
        return result;
    }

}
