/*
 * Produces the two asset summary rows, cells 021 and 022, for one organisation and period.
 * Adjustment rows with entry type yjassets are loaded once up front. For each cell, the cell type
 * is stored in the model so getRules keeps only rules whose item number matches, and the account
 * rows come from getRuleSourceData. Matching adjustments are then added to their sum, the total is
 * converted to units of ten thousand, and bjamount is derived by calBjamount.
 */
package kd.taxc.tccit.business.engine.refactoring;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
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
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.draft.DeadlineService;
import kd.taxc.tccit.business.engine.refactoring.service.AdjustAmountService;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.common.dto.AdjustAmountDto;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

@Order(0)
public class AssetsDataEngine extends AbstractSeasonalDraftEngine {
    /**
     * One summary is built per cell, in this order.
     */
    private static final List<String> CELL_TYPES = Arrays.asList("021", "022");

    /**
     * 初始化引擎参数
     *
     * @param context
     */
    public AssetsDataEngine(DraftEngineContext context) {
        super(context);
    }


    @Override
    public QFilter[] getOrgAndDateFilters(EngineModel model) {
        return getOrgAndDateEqualsFilters(model);
    }

    @Override
    public List<DynamicObject> getRules(EngineModel model) {
        // cellType must be in the custom map before this runs, since cellType.equals throws
        // NullPointerException on null. doSetDraftData stores it for each cell.
        String cellType = (String) model.getCustom().get("cellType");
        model.addCustom("ruleTypeEnum", RuleTypeEnum.PROFITS);
        List<DynamicObject> ruleList = super.getRules(model);
        return ruleList.stream().filter(s -> cellType.equals(s.getDynamicObject("item").getString("number")))
                .collect(Collectors.toCollection(DynamicObjectCollection::new));
    }

    @Override
    public String getAccountEntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getYjAssets().getDetail();
    }

    @Override
    public RuleEnginEntityTypeEnum getRuleEngineEntityTypeEnum() {
        return RuleEnginEntityTypeEnum.TCCIT_YJ_ASSETS_ACCDET;
    }

    @Override
    public String getSummaryEntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getYjAssets().getNumber();
    }

    @Override
    public void doSetDraftData(EngineModel model, List summaryList, List summaryAccountingList) {
        String orgId = model.getOrgId();
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        DraftTypeObjectVo draftTypeVoObject = getDraftTypeObjectVo(model.getCustom());
        DynamicObject[] adjustAmounts = AdjustAmountService.getAdjustAmountByOperate(model, new AdjustAmountDto(Collections.singletonList(Long.parseLong(orgId)), startDate, endDate, Collections.singletonList("yjassets")), draftTypeVoObject);
        for (String cellType : CELL_TYPES) {
            DynamicObject summary = new DynamicObject(EntityMetadataCache.getDataEntityType(getSummaryEntityType(model)));
            summary.set("org", orgId);
            summary.set("type", cellType);
            summary.set("skssqq", startDate);
            summary.set("skssqz", endDate);
            model.addCustom("cellType", cellType);
            List<DynamicObject> account = getRuleSourceData(model);
            summaryAccountingList.addAll(account);
            // A row counts for a cell when its item number is the cell type itself or the type
            // with a trailing underscore, so both 021 and 021_ add into cell 021.
            DynamicObjectCollection cellAdjustments = Arrays.stream(adjustAmounts)
                    .filter(s -> s.getString("itemnumber").equals(cellType) || s.getString("itemnumber").equals(cellType + "_"))
                    .collect(Collectors.toCollection(DynamicObjectCollection::new));
            BigDecimal adjustAmount = BigDecimal.ZERO;
            if (!CollectionUtils.isEmpty(cellAdjustments)) {
                adjustAmount = cellAdjustments.stream().map(s -> s.getBigDecimal("adjustamount"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
            }
            // 金额换算为万元
            BigDecimal bqamount = sumAccountingAmount(account).add(adjustAmount).divide(new BigDecimal("10000"), 2, BigDecimal.ROUND_HALF_UP);
            summary.set("bqamount", bqamount);
            summary.set("bjamount", calBjamount(bqamount, cellType, model));
            summaryList.add(summary);
        }
    }

    /**
     * For 022 bjamount equals bqamount. For 021 it also equals bqamount under ajsb deadlines or in
     * January, April, July or October. Otherwise 021 reuses the bqamount already saved for the
     * quarter's first month, or zero if none exists. Any other type gives zero, and draftpurpose
     * defaults to nssb.
     */
    private Object calBjamount(BigDecimal bqamount, String type, EngineModel model) {
        String orgId = model.getOrgId();
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        DraftTypeObjectVo draftTypeVoObject = getDraftTypeObjectVo(model.getCustom());
        String draftPurpose = (String) model.getCustom().getOrDefault("draftpurpose", "nssb");
        Boolean isAjflag = DeadlineService.isAjsb(orgId, draftPurpose);
        if ("021".equals(type)) {
            if (isAjflag) {
                return bqamount;
            }
            int monthOfDate = DateUtils.getMonthOfDate(startDate);
            if (Lists.newArrayList(1, 4, 7, 10).contains(monthOfDate)) {
                return bqamount;
            }

            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
            // Despite their names, these dates bound the first month of the start date's quarter
            // as DateUtils computes it, so a May start looks up the April summary.
            Date firstDateOfMonth = DateUtils.getFirstDateOfSeason(startDate);
            Date lastDateOfMonth = DateUtils.getLastDateOfMonth2(firstDateOfMonth);
            QFilter skssqqFilter = new QFilter("skssqq", "=", firstDateOfMonth);
            QFilter skssqzFilter = new QFilter("skssqz", "=", lastDateOfMonth);
            QFilter typeFilter = new QFilter("type", "=", "021");
            DynamicObject firstMonthSummary = QueryServiceHelper.queryOne(draftTypeVoObject.getYjAssets().getNumber(), "type,bqamount,bjamount", new QFilter[]{orgFilter, typeFilter, skssqqFilter, skssqzFilter});

            if (firstMonthSummary == null) {
                return BigDecimal.ZERO;
            } else {
                // 找到的话
                return firstMonthSummary.getBigDecimal("bqamount");
            }
        } else if ("022".equals(type)) {
            return bqamount;
        }
        return BigDecimal.ZERO;
    }


    @Override
    boolean isBranch(String declareType) {
        Boolean result = Boolean.FALSE;
        if ("311".equals(declareType) || "312".equals(declareType)) {
            result = Boolean.TRUE;
        } else if ("210".equals(declareType) || "220".equals(declareType) || "230".equals(declareType)) {
            result = Boolean.FALSE;
        }
        return result;
    }

    /**
     * Loads last period's summaries for the org, grouped by type. Under ajsb both dates move back
     * three months. Otherwise the query covers the last month of the previous quarter: a May start
     * takes the June quarter end, shifts it to March, and queries March 1 to the truncated end of
     * March. Types with no row are absent from the map.
     */
    private Map<String, List<DynamicObject>> getLastPeriodSummaryMap(String orgId, Date startDate, Date endDate, Boolean isAjsb, String entityName) {
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
        QFilter skssqq;
        QFilter skssqz;
        if (isAjsb) {
            skssqq = new QFilter("skssqq", "=", DateUtils.addMonth(startDate, -3));
            skssqz = new QFilter("skssqz", "=", DateUtils.addMonth(endDate, -3));
        } else {
            // 按季报
            Date lastDateOfSeason = DateUtils.getLastDateOfSeason(startDate);
            Date prevQuarterLastDate = DateUtils.addMonth(lastDateOfSeason, -3);
            Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(prevQuarterLastDate);
            Date lastDateOfMonth = DateUtils.trunc(DateUtils.getLastDateOfMonth(prevQuarterLastDate));
            skssqq = new QFilter("skssqq", "=", firstDateOfMonth);
            skssqz = new QFilter("skssqz", "=", lastDateOfMonth);
        }
        DynamicObjectCollection query = QueryServiceHelper.query(entityName, "type,bqamount,bjamount",
                new QFilter[]{orgFilter, skssqq, skssqz});
        return query.stream().collect(Collectors.groupingBy(e -> e.getString("type")));
    }

}
