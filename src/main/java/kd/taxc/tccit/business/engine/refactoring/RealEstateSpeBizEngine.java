/*
 * Builds the quarterly prepayment draft for special real-estate business in three outputs:
 * per-rule summary rows, the accounting rows behind them, and a nine-row second summary.
 * calDraftData fills the per-rule rows first, one per tax organisation and rule. Each row's amount
 * is its accounting total plus matching adjustments. The nine rows are then derived from the
 * totals of items 30101 to 30104 and from the previous period's cumulative figures. The
 * EngineModel's custom map is shared state: several keys are written into it before the inherited
 * rule and source-data lookups run.
 */
package kd.taxc.tccit.business.engine.refactoring;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tccit.business.engine.refactoring.service.AdjustAmountService;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.common.dto.AdjustAmountDto;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

@Order(0)
public class RealEstateSpeBizEngine extends AbstractSeasonalDraftEngine {

    /**
     * Row numbers of the second summary; doSetEachItemAmount fills them by their position in
     * ITEMS.
     */
    public static final String NUMBER_001 = "001";
    public static final String NUMBER_002 = "002";
    public static final String NUMBER_003 = "003";
    public static final String NUMBER_004 = "004";
    public static final String NUMBER_005 = "005";
    public static final String NUMBER_006 = "006";
    public static final String NUMBER_007 = "007";
    public static final String NUMBER_008 = "008";
    public static final String NUMBER_009 = "009";

    /**
     * Order matters: index i here is the row the i-th formula in doSetEachItemAmount writes, so
     * reordering changes which row gets which amount.
     */
    public final static List<String> ITEMS = Arrays.asList(NUMBER_001, NUMBER_002, NUMBER_003, NUMBER_004,
            NUMBER_005, NUMBER_006, NUMBER_007, NUMBER_008, NUMBER_009);

    public RealEstateSpeBizEngine(DraftEngineContext context) {
        super(context);
    }

    @Override
    public QFilter[] getOrgAndDateFilters(EngineModel model) {
        return getOrgAndDateEqualsFilters(model);
    }

    /**
     * Returns the same three entity names calDraftData produces rows for: account detail, summary,
     * and second summary.
     */
    @Override
    public String[] getDelDraftTables(EngineModel model) {
        return new String[]{getAccountEntityType(model), getSummaryEntityType(model), getSummary1EntityType(model)};
    }

    @Override
    public List<DynamicObject> getRules(EngineModel model) {
        // Written on every call, including each pass of the tax-organisation loop in doSetSummary,
        // so it is always present before the inherited lookup runs.
        model.addCustom("ruleTypeEnum", RuleTypeEnum.YJ_OTHER);
        return super.getRules(model);

    }

    @Override
    public String getAccountEntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getFdctdywMle().getDetail();
    }

    @Override
    public RuleEnginEntityTypeEnum getRuleEngineEntityTypeEnum() {
        return RuleEnginEntityTypeEnum.TCCIT_YJ_OTHER_ACCDET;
    }

    @Override
    public String getSummaryEntityType(EngineModel model) {

        return getDraftTypeObjectVo(model.getCustom()).getFdctdywMle().getNumber();
    }

    /**
     * The second summary entity comes from a different part of the draft type object than the
     * other two entity names.
     */
    protected String getSummary1EntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getFdctdywNstz().getNumber();
    }

    @Override
    public List<DynamicObject> calDraftData(EngineModel model) {
        List<DynamicObject> summaryList = new ArrayList<>();
        List<DynamicObject> summary1List = new ArrayList<>();
        List<DynamicObject> summaryAccountingList = new ArrayList<>();
        // The three empty lists are filled in place and then handed to the engine context; only
        // the per-rule summary list is returned.
        this.doSetDraftData(model, summaryList, summary1List, summaryAccountingList);
        this.doSetDraftEngineContext(summaryList, summary1List, summaryAccountingList);
        return summaryList;
    }

    void doSetDraftEngineContext(List<DynamicObject> summaryList, List<DynamicObject> summary1List,
                                 List<DynamicObject> summaryAccountingList) {
        // The inherited method stores the summary and accounting lists; the nine-row list goes
        // under the same key with "1" appended.
        this.doSetDraftEngineContext(summaryList, summaryAccountingList);
        draftEngineContext.getSummaryDataMap().put(getSummaryDataMapKey().concat("1"), summary1List);
    }


    private void doSetDraftData(EngineModel model, List<DynamicObject> summaryList, List<DynamicObject> summary1List,
                                List<DynamicObject> summaryAccountingList) {
        this.doSetSummary(model, summaryList, summaryAccountingList);
        // Must run after doSetSummary, because the nine rows are computed from the finished
        // per-rule summary list.
        this.doSetSummary1(model, summary1List, summaryList);
    }


    private void doSetSummary1(EngineModel model, List<DynamicObject> summary1List,
                               List<DynamicObject> summaryList) {
        Long orgId = Long.parseLong(model.getOrgId());
        Map<String, BigDecimal> lastTaxMap = getLastTaxMap(model);
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        DraftTypeObjectVo draftTypeVoObject = this.getDraftTypeObjectVo(model.getCustom());
        // 调整金额
        AdjustAmountDto adjustAmountDto = new AdjustAmountDto(Collections.singletonList(orgId), startDate, endDate, Collections.singletonList("yjother"));

        // The same adjustment query as in doSetSummary, keyed by the declaring org, the period and
        // the "yjother" type.
        DynamicObject[] adjustAmounts = AdjustAmountService.getAdjustAmountByOperate(model, adjustAmountDto, draftTypeVoObject);

        Map<String, BigDecimal> cellAmountMap = getEachItemAmount(summaryList, orgId, lastTaxMap, adjustAmounts);


        // Always exactly nine rows, one per ITEMS entry, even when every amount is zero.
        for (String type : ITEMS) {
            DynamicObject summary = new DynamicObject(EntityMetadataCache.getDataEntityType(getSummary1EntityType(model)));
            summary.set("itemnumber", type);
            summary.set("org", orgId);
            summary.set("taxorg", orgId);
            summary.set("skssqq", DateUtils.stringToDate(model.getStartDate()));
            summary.set("skssqz", DateUtils.stringToDate(model.getEndDate()));
            summary.set("entrytype", "yjother");
            // The previous period's cumulative amount for this row, or zero when no earlier report
            // matched.
            summary.set("sqbnljje", lastTaxMap.getOrDefault(orgId + "#" + type, BigDecimal.ZERO));
            // Keys are the row number plus a suffix, such as "003bqje"; every row has both keys in
            // cellAmountMap.
            summary.set("bqje", cellAmountMap.get(getBqjeKey(type)));
            summary.set("bnljje", cellAmountMap.get(getBnljjeKey(type)));
            summary1List.add(summary);
        }

    }

    private void doSetSummary(EngineModel model, List<DynamicObject> summaryList,
                              List<DynamicObject> summaryAccountingList) {
        Long orgId = Long.parseLong(model.getOrgId());
        // Unchecked cast of the tax organisations to process; the list must be present in the
        // custom map.
        List<Long> orgList = (List<Long>) model.getCustom().get("orglist");
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        DraftTypeObjectVo draftTypeVoObject = this.getDraftTypeObjectVo(model.getCustom());
        // 调整金额
        AdjustAmountDto adjustAmountDto = new AdjustAmountDto(Collections.singletonList(orgId), startDate, endDate, Collections.singletonList("yjother"));

        DynamicObject[] adjustAmounts = AdjustAmountService.getAdjustAmountByOperate(model, adjustAmountDto, draftTypeVoObject);

        for (Long taxOrgId : orgList) {
            // The current tax organisation is put on the model before getRules and
            // getRuleSourceData run for it.
            model.addCustom("currentOrg", taxOrgId);
            // Rules are looked up again for every tax organisation, so each org/rule pair yields
            // one summary row.
            for (DynamicObject rule : getRules(model)) {
                String itemNumber = rule.getDynamicObject("item").getString("number");
                // A fresh serial number for every org/rule pair; the same value goes on the model
                // before the source query and onto the summary row.
                String serialNo = UUID.randomUUID().toString();
                model.addCustom("serialNo", serialNo);
                List<DynamicObject> accountingList = getRuleSourceData(model, rule);
                summaryAccountingList.addAll(accountingList);

                // Adjustments are matched by tax organisation and by item number, either exactly
                // or with a trailing underscore.
                DynamicObjectCollection itemAdjustments = Arrays.stream(adjustAmounts)
                        .filter(s -> (taxOrgId.equals(s.getLong("taxorg"))) && (s.getString("itemnumber").equals(itemNumber) || s.getString("itemnumber").equals(itemNumber + "_")))
                        .collect(Collectors.toCollection(DynamicObjectCollection::new));

                BigDecimal adjustAmount = BigDecimal.ZERO;
                // Adjustments for 30102 and 30104 are left out here; getEachItemAmount adds them
                // to those items' totals instead.
                if (!CollectionUtils.isEmpty(itemAdjustments) && !Arrays.asList("30102", "30104").contains(itemNumber)) {
                    adjustAmount = itemAdjustments.stream().map(s -> s.getBigDecimal("adjustamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                }
                // Example: accounting rows of 100 and 50 plus one adjustment of -20 give an amount
                // of 130.
                BigDecimal bqsrje = this.sumAccountingAmount(accountingList).add(adjustAmount);
                DynamicObject summary = new DynamicObject(EntityMetadataCache.getDataEntityType(getSummaryEntityType(model)));
                summary.set("serialno", serialNo);
                // org is the declaring organisation, while taxorg is the organisation this loop
                // pass handles.
                summary.set("org", orgId);
                summary.set("taxorg", taxOrgId);
                summary.set("skssqq", startDate);
                summary.set("skssqz", endDate);
                summary.set("ruleid", rule);
                summary.set("itemnumber", itemNumber);
                summary.set("bqsrje", bqsrje);
                summaryList.add(summary);
            }
        }
    }

    /**
     * Sums the amounts of the per-rule rows for items 30101 to 30104 across all tax organisations;
     * other item numbers are ignored.
     */
    private Map<String, BigDecimal> getEachItemAmount(List<DynamicObject> summaryList, Long orgId, Map<String, BigDecimal> lastTaxMap, DynamicObject[] adjustAmounts) {
        BigDecimal totalBqsrje = BigDecimal.ZERO;
        BigDecimal totalBqje = BigDecimal.ZERO;
        BigDecimal totalEndBqsrje = BigDecimal.ZERO;
        BigDecimal totalEndBqje = BigDecimal.ZERO;
        for (DynamicObject summary : summaryList) {
            switch (summary.getString("itemnumber")) {
                case "30101":
                    totalBqsrje = BigDecimalUtil.addObject(totalBqsrje, summary.getBigDecimal("bqsrje"));
                    break;
                case "30102":
                    totalBqje = BigDecimalUtil.addObject(totalBqje, summary.getBigDecimal("bqsrje"));
                    break;
                case "30103":
                    totalEndBqsrje = BigDecimalUtil.addObject(totalEndBqsrje, summary.getBigDecimal("bqsrje"));
                    break;
                case "30104":
                    totalEndBqje = BigDecimalUtil.addObject(totalEndBqje, summary.getBigDecimal("bqsrje"));
                    break;
            }
        }
        // No tax-organisation filter here, so every 30102 adjustment in the fetched array is added
        // to the 30102 total.
        DynamicObjectCollection itemAdjustments = Arrays.stream(adjustAmounts)
                .filter(s -> s.getString("itemnumber").equals("30102") || s.getString("itemnumber").equals("30102_"))
                .collect(Collectors.toCollection(DynamicObjectCollection::new));
        BigDecimal adjustAmount = BigDecimal.ZERO;
        if (!CollectionUtils.isEmpty(itemAdjustments)) {
            adjustAmount = itemAdjustments.stream().map(s -> s.getBigDecimal("adjustamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        totalBqje = totalBqje.add(adjustAmount);

        itemAdjustments = Arrays.stream(adjustAmounts)
                .filter(s -> s.getString("itemnumber").equals("30104") || s.getString("itemnumber").equals("30104_"))
                .collect(Collectors.toCollection(DynamicObjectCollection::new));
        adjustAmount = BigDecimal.ZERO;
        if (!CollectionUtils.isEmpty(itemAdjustments)) {
            adjustAmount = itemAdjustments.stream().map(s -> s.getBigDecimal("adjustamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        totalEndBqje = totalEndBqje.add(adjustAmount);

        // The four totals feed rows 001, 003, 005 and 007; the remaining rows are derived from
        // them.
        return doSetEachItemAmount(orgId, lastTaxMap, totalBqsrje, totalBqje, totalEndBqsrje, totalEndBqje);

    }

    /**
     * Row 004 is 002 minus 003, row 008 is 006 minus 007, and row 009 is 004 minus 008. This holds
     * both for the period amounts and for the cumulative amounts. Rows 002 and 006 have a zero
     * period amount, so their cumulative value is only the carried-over figure.
     */
    private Map<String, BigDecimal> doSetEachItemAmount(Long orgId, Map<String, BigDecimal> lastTaxMap,
                                                        BigDecimal totalBqsrje, BigDecimal totalBqje, BigDecimal totalEndBqsrje, BigDecimal totalEndBqje) {
        // Eighteen entries: a period key and a cumulative key for each of the nine rows.
        Map<String, BigDecimal> result = new HashMap<>(32);
        result.put(getBqjeKey(ITEMS.get(0)), totalBqsrje);
        result.put(getBnljjeKey(ITEMS.get(0)),
                BigDecimalUtil.addObject(totalBqsrje, getLastTaxMapValue(orgId, lastTaxMap, 0)));
        result.put(getBqjeKey(ITEMS.get(1)), BigDecimal.ZERO);
        result.put(getBnljjeKey(ITEMS.get(1)), this.getLastTaxMapValue(orgId, lastTaxMap, 1));
        result.put(getBqjeKey(ITEMS.get(2)), totalBqje);
        result.put(getBnljjeKey(ITEMS.get(2)),
                BigDecimalUtil.addObject(totalBqje, this.getLastTaxMapValue(orgId, lastTaxMap, 2)));
        // Example: with 30102 totalling 100, row 004's period amount is 0 - 100 = -100. With
        // earlier cumulative amounts of 500 for row 002 and 200 for row 003, row 004's cumulative
        // amount is 500 - (100 + 200) = 200.
        result.put(getBqjeKey(ITEMS.get(3)),
                BigDecimalUtil.subtractObject(result.get(getBqjeKey(ITEMS.get(1))), result.get(getBqjeKey(ITEMS.get(2)))));
        result.put(getBnljjeKey(ITEMS.get(3)), BigDecimalUtil.subtractObject(result.get(getBnljjeKey(ITEMS.get(1))),
                result.get(getBnljjeKey(ITEMS.get(2)))));
        result.put(getBqjeKey(ITEMS.get(4)), totalEndBqsrje);
        result.put(getBnljjeKey(ITEMS.get(4)),
                BigDecimalUtil.addObject(totalEndBqsrje, getLastTaxMapValue(orgId, lastTaxMap, 4)));
        result.put(getBqjeKey(ITEMS.get(5)), BigDecimal.ZERO);
        result.put(getBnljjeKey(ITEMS.get(5)), this.getLastTaxMapValue(orgId, lastTaxMap, 5));
        result.put(getBqjeKey(ITEMS.get(6)), totalEndBqje);
        result.put(getBnljjeKey(ITEMS.get(6)),
                BigDecimalUtil.addObject(totalEndBqje, this.getLastTaxMapValue(orgId, lastTaxMap, 6)));
        result.put(getBqjeKey(ITEMS.get(7)),
                BigDecimalUtil.subtractObject(result.get(getBqjeKey(ITEMS.get(5))), result.get(getBqjeKey(ITEMS.get(6)))));
        result.put(getBnljjeKey(ITEMS.get(7)), BigDecimalUtil.subtractObject(result.get(getBnljjeKey(ITEMS.get(5))),
                result.get(getBnljjeKey(ITEMS.get(6)))));
        // Row 009 nets row 008 against row 004 and depends on both being computed earlier in this
        // method.
        result.put(getBqjeKey(ITEMS.get(8)),
                BigDecimalUtil.subtractObject(result.get(getBqjeKey(ITEMS.get(3))), result.get(getBqjeKey(ITEMS.get(7)))));
        result.put(getBnljjeKey(ITEMS.get(8)), BigDecimalUtil.subtractObject(result.get(getBnljjeKey(ITEMS.get(3))),
                result.get(getBnljjeKey(ITEMS.get(7)))));
        return result;
    }

    private BigDecimal getLastTaxMapValue(Long orgId, Map<String, BigDecimal> lastTaxMap, int i) {
        // Uses the same "org#row" key format that getLastPeriodBigDecimalMap builds from the
        // earlier report's tax organisation.
        return lastTaxMap.getOrDefault(orgId + "#" + ITEMS.get(i), BigDecimal.ZERO);
    }


    private String getBqjeKey(String item) {
        return item.concat("bqje");
    }

    private String getBnljjeKey(String item) {
        return item.concat("bnljje");
    }

    /**
     * Returns an empty map for the first period of the year, so cumulative amounts start again
     * from this period's figures alone.
     */
    Map<String, BigDecimal> getLastTaxMap(EngineModel model) {
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(model.getOrgId()));
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        Map<String, BigDecimal> lastTaxMap = new HashMap<>();
        String taxLimit = DateUtils.getTaxLimit(startDate, endDate);
        if ("season".equals(taxLimit)) {
            // Date.getMonth is zero-based, so 3 means April or later; a first-quarter period has
            // no earlier quarter to carry over.
            if (startDate.getMonth() >= 3) {
                lastTaxMap = getLastPeriodBigDecimalMap(startDate, endDate, orgFilter, 3,
                        this.getSummary1EntityType(model));
            }
        } else {
            // Any other period length goes back one month, skipped only when the period starts in
            // January.
            if (startDate.getMonth() >= 1) {
                lastTaxMap = getLastPeriodBigDecimalMap(startDate, endDate, orgFilter, 1,
                        this.getSummary1EntityType(model));
            }
        }
        return lastTaxMap;
    }

    private Map<String, BigDecimal> getLastPeriodBigDecimalMap(Date startDate, Date endDate, QFilter orgFilter,
                                                               int monthcount, String entityName) {
        // 筛选往前推 monthcount 个月的上一期报表
        Date lastStartDate = DateUtils.addMonth(startDate, -monthcount);
        // The start date must equal the shifted start exactly. For example, an April-to-June
        // quarter shifted back three months looks for a January start.
        QFilter skssqqFilter = new QFilter("skssqq", "=", lastStartDate);
        Date lastEndDate = DateUtils.addMonth(endDate, -monthcount);
        // The end date is normalised to the truncated last day of the shifted end month, so it
        // matches how earlier reports store their period end.
        QFilter skssqzFilter = new QFilter("skssqz", "=", DateUtils.trunc(DateUtils.getLastDateOfMonth(lastEndDate)));
        // Only the earlier report's tax organisation, row number and cumulative amount are read,
        // filtered to the same declaring org.
        DynamicObjectCollection lastCols = QueryServiceHelper.query(entityName, "taxorg,itemnumber,bnljje",
                new QFilter[]{skssqqFilter, skssqzFilter, orgFilter});
        // Collectors.toMap throws IllegalStateException if two earlier rows share a tax
        // organisation and row number, and throws NullPointerException if a cumulative amount is
        // null.
        return lastCols.stream()
                .collect(Collectors.toMap(e -> e.getLong("taxorg") + "#" + e.getString("itemnumber"),
                        f -> f.getBigDecimal("bnljje")));
    }


}
