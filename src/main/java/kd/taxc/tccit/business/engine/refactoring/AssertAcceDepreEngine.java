/*
 * Builds the accelerated depreciation summary rows for a draft period, one per tax organisation in
 * the model's orglist and per depreciation rule. For each row it calls a remote rule engine four
 * times, for origin, depreciation, normal and quick amounts, and adds matching manual adjustments
 * to each total. It then derives the current adjustment from the quick and depreciation totals, or
 * keeps the previous period's row when that amount is larger. The model's custom map is shared
 * state: currentOrg and entryEntityTypePrefix are written into it before each getRules and
 * doGetRuleSourceData call, so those writes must come first. Declare types 311 and 312 produce no
 * rows.
 */
package kd.taxc.tccit.business.engine.refactoring;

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
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.draft.engine.annotation.Order;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.dto.RuleEngineDto;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tccit.business.draft.AssertAcceDepreService;
import kd.taxc.tccit.business.engine.refactoring.service.AdjustAmountService;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.common.dto.AdjustAmountDto;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

/**
 * 固定资产加速折旧税前扣除明细表计算引擎
 */
@Order(0)
public class AssertAcceDepreEngine extends AbstractSeasonalDraftEngine {

    /**
     * Maps each summary column to the adjustment entry type that getAjustAmount matches for it.
     * The plain column and its 1-suffixed twin share an entry type. A column missing here looks up
     * null and so matches no adjustment row.
     */
    private static final Map<String, String> COLUMN_ENTRY_TYPES = new LinkedHashMap<>();

    static {
        COLUMN_ENTRY_TYPES.put("zcyz", "origin");
        COLUMN_ENTRY_TYPES.put("zzzjje", "depreciate");
        COLUMN_ENTRY_TYPES.put("azssybgdjsdzjje", "normal");
        COLUMN_ENTRY_TYPES.put("xsjszjyhjsdzjje", "quick");
        COLUMN_ENTRY_TYPES.put("zzzjje1", "depreciate");
        COLUMN_ENTRY_TYPES.put("xsjszjyhjsdzjje1", "quick");
    }


    /**
     * Entry types requested when loading adjustment amounts. They must cover every value in COLUMN_ENTRY_TYPES,
     * or getAjustAmount finds no rows for that column and adds zero.
     */
    private static final List<String> ENTRYTYPES = Arrays.asList("depreciate", "origin", "normal", "quick");
    /**
     * 初始化引擎参数
     *
     * @param context
     */
    public AssertAcceDepreEngine(DraftEngineContext context) {
        super(context);
    }

    @Override
    public QFilter[] getOrgAndDateFilters(EngineModel model) {
        return getOrgAndDateEqualsFilters(model);
    }

    @Override
    public List<DynamicObject> getRules(EngineModel model) {
        // Writes the DEPRECIATE rule type into the model's custom map before delegating to the
        // inherited lookup, and overwrites the key on every call.
        model.addCustom("ruleTypeEnum", RuleTypeEnum.DEPRECIATE);
        return super.getRules(model);
    }

    /**
     * Builds the request from the base engine, then adds the rule and whatever prefix was last
     * stored under entryEntityTypePrefix. The caller reads amount_map (name to amounts) and
     * account_detail (detail rows) from the returned map, so it must store the prefix before each
     * call.
     */
    private Map<String, Object> doGetRuleSourceData(EngineModel model, DynamicObject rule) {
        RuleEngineDto ruleEngineDto = buildRuleEngineDto(model, rule);
        ruleEngineDto.setPrefix((String) model.getCustom().get("entryEntityTypePrefix"));
        ruleEngineDto.setRule(rule);
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "AssertAcceDepreEnginService",
                "getRuleEnginData", new Object[]{ruleEngineDto});
    }

    @Override
    public String getAccountEntityType(EngineModel model) {
        // Detail rows use the detail entity of the assertAcce draft type, while summaries use its
        // number.
        return getDraftTypeObjectVo(model.getCustom()).getAssertAcce().getDetail();
    }

    @Override
    public String getSummaryEntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getAssertAcce().getNumber();
    }


    @Override
    public void doSetDraftData(EngineModel model, List assertAccList, List assertDetailList) {
        // Long.parseLong throws NumberFormatException unless the org id is numeric. This id fills
        // org on every summary and is the only org passed to the adjustment query.
        Long orgId = Long.parseLong(model.getOrgId());
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        String declareType = (String) model.getCustom().get("declaretype");
        String draftpurpose = (String) model.getCustom().get("draftpurpose");

        // 311、312 申报类型不生成底稿
        if (!"311".equals(declareType) && !"312".equals(declareType)) {
            // A period covering three months is stored as a seasonal limit. Any other span is
            // treated as monthly.
            int monthDiff = DateUtils.getMonthDiff(startDate, endDate);
            String taxlimit = "month"; // 月度
            if (monthDiff == 3) {
                taxlimit = "season"; // 季度
            }
            List<Long> orglist = (List) model.getCustom().get("orglist");
            DraftTypeObjectVo draftTypeVoObject = getDraftTypeObjectVo(model.getCustom());
            // Adjustments are loaded once for the period and then filtered in memory per tax org,
            // column and rule, rather than queried per summary.
            DynamicObject[] adjustAmounts = AdjustAmountService.getAdjustAmountByOperate(model, new AdjustAmountDto(Collections.singletonList(orgId), startDate, endDate, ENTRYTYPES), draftTypeVoObject);
            // 按机构分组
            for (Long taxOrgId : orglist) {
                // currentOrg is updated before getRules, so each tax organisation gets its own
                // rule list.
                model.addCustom("currentOrg", taxOrgId);
                List<DynamicObject> rules = getRules(model);
                for (DynamicObject rule : rules) {
                    DynamicObject summary = BusinessDataServiceHelper.newDynamicObject(getSummaryEntityType(model));
                    summary.set("rule", rule);
                    summary.set("org", orgId);
                    summary.set("taxorg", taxOrgId);
                    summary.set("skssqq", startDate);
                    summary.set("skssqz", endDate);
                    summary.set("taxlimit", taxlimit);
                    // The rule's depreciation type supplies the row number and name. A rule
                    // without one throws NullPointerException here.
                    DynamicObject depreciateType = rule.getDynamicObject("depreciatetype");
                    String depreciateTypeNum = depreciateType.getString("number");
                    summary.set("ewblxh",depreciateTypeNum);
                    summary.set("ewblname", depreciateType.getString("name"));
                    Long ruleId = rule.getLong("id");
                    // 设置-资产原值
                    model.addCustom("entryEntityTypePrefix", "origin");
                    Map<String, Object> originResult = doGetRuleSourceData(model, rule);
                    Map<String, List<BigDecimal>> originDataMap  = (Map<String, List<BigDecimal>>) originResult.get("amount_map");
                    BigDecimal zcyz = getAmountFromDataMap(originDataMap).add(getAjustAmount(adjustAmounts, "zcyz", ruleId, taxOrgId));
                    summary.set("zcyz", zcyz);

                    // 设置-本年累计折旧（摊销）额
                    model.addCustom("entryEntityTypePrefix", "");
                    Map<String, Object> depreciateResult = doGetRuleSourceData(model, rule);
                    Map<String, List<BigDecimal>> depreciateDataMap = (Map<String, List<BigDecimal>>) depreciateResult.get("amount_map");
                    BigDecimal zzzjje = getAmountFromDataMap(depreciateDataMap);
                    BigDecimal zzzjjeAndAjust = zzzjje.add(getAjustAmount(adjustAmounts, "zzzjje", ruleId, taxOrgId));
                    summary.set("zzzjje", zzzjjeAndAjust);
                    // zzzjje1 keeps the engine total without adjustments, as xsjszjyhjsdzjje1 does
                    // below. Both raw values feed currentadjustamount1.
                    summary.set("zzzjje1", zzzjje);

                    // 设置-按会计准则和国家统一会计制度
                    model.addCustom("entryEntityTypePrefix", "normal");
                    Map<String, Object> normalResult = doGetRuleSourceData(model, rule);
                    Map<String, List<BigDecimal>> normalDataMap  = (Map<String, List<BigDecimal>>) normalResult.get("amount_map");
                    BigDecimal azssybgdjsdzjje = getAmountFromDataMap(normalDataMap).add(getAjustAmount(adjustAmounts, "azssybgdjsdzjje", ruleId, taxOrgId));
                    summary.set("azssybgdjsdzjje", azssybgdjsdzjje);
                    // 设置-按税收加速折旧和摊销法
                    model.addCustom("entryEntityTypePrefix", "quick");
                    Map<String, Object> quickResult = doGetRuleSourceData(model, rule);
                    Map<String, List<BigDecimal>> quickDataMap = (Map<String, List<BigDecimal>>) quickResult.get("amount_map");
                    BigDecimal xsjszjyhjsdzjje = getAmountFromDataMap(quickDataMap);
                    BigDecimal xsjszjyhjsdzjjeAndAjust = xsjszjyhjsdzjje.add(getAjustAmount(adjustAmounts, "xsjszjyhjsdzjje", ruleId, taxOrgId));
                    summary.set("xsjszjyhjsdzjje", xsjszjyhjsdzjjeAndAjust);
                    summary.set("xsjszjyhjsdzjje1", xsjszjyhjsdzjje);

                    DynamicObject preData = AssertAcceDepreService.getPreData(taxOrgId, rule.getLong("id"), startDate, endDate, getSummaryEntityType(model), draftpurpose);

                    // 调增原因：会计折旧/摊销＜税收加速折旧/摊销
                    // null 就是0
                    BigDecimal preadjustamount = preData == null ? BigDecimal.ZERO : preData.getBigDecimal("currentadjustamount");
                    summary.set("preadjustamount", preadjustamount);
                    BigDecimal currentadjustamount = xsjszjyhjsdzjje.subtract(zzzjje);
                    BigDecimal currentadjustamountAndAjust = xsjszjyhjsdzjjeAndAjust.subtract(zzzjjeAndAjust);
                    summary.set("currentadjustamount1", currentadjustamount); // 当前调整额
                    // The previous amount wins only when a previous row exists and exceeds the
                    // unadjusted difference. Otherwise the adjusted difference is used. Example:
                    // with previous 500, quick 800 and depreciation 600, the difference is 200, so
                    // 500 is kept. With previous 100 and adjustments of 50 on quick and 10 on
                    // depreciation, the result is 850 minus 610, which is 240.
                    boolean preGreaterThanCurr = preData != null && preadjustamount.compareTo(currentadjustamount) > 0;
                    currentadjustamount = preGreaterThanCurr ? preadjustamount : currentadjustamountAndAjust;
                    summary.set("currentadjustamount", currentadjustamount);
                    // When the previous row wins, its four amount columns replace this period's
                    // and ispredata marks the row. The 1-suffixed columns and currentadjustamount1
                    // still hold this period's raw figures.
                    if (preGreaterThanCurr && preData != null) {
                        summary.set("zcyz", preData.getBigDecimal("zcyz"));
                        summary.set("zzzjje", preData.getBigDecimal("zzzjje"));
                        summary.set("azssybgdjsdzjje", preData.getBigDecimal("azssybgdjsdzjje"));
                        summary.set("xsjszjyhjsdzjje", preData.getBigDecimal("xsjszjyhjsdzjje"));
                        summary.set("ispredata", "1");
                    }

                    // Detail rows from the four calls are appended in origin, depreciation,
                    // normal, quick order.
                    assertDetailList.addAll((List) originResult.get("account_detail"));
                    assertDetailList.addAll((List) depreciateResult.get("account_detail"));
                    assertDetailList.addAll((List) normalResult.get("account_detail"));
                    assertDetailList.addAll((List) quickResult.get("account_detail"));
                    assertAccList.add(summary);
                }
            }
        }
    }

    /**
     * Sums adjustamount over rows whose taxorg, ruleid and entrytype all match, taking the entry
     * type from COLUMN_ENTRY_TYPES; no match gives zero. Example: zzzjje maps to depreciate, so
     * rows with amounts 30 and -5 give 25. The & operator evaluates all three tests for every row.
     */
    private BigDecimal getAjustAmount(DynamicObject[] adjustAmounts, String columnType, Long ruleId, Long taxOrgId) {
        BigDecimal adjustAmount = BigDecimal.ZERO;
        DynamicObjectCollection matchingAdjustments = Arrays.stream(adjustAmounts)
                .filter(s -> {
                    boolean equalOrg = taxOrgId.equals(s.getLong( "taxorg"));
                    boolean equalEntrytype = s.getString("entrytype").equals(COLUMN_ENTRY_TYPES.get(columnType));
                    boolean equalRule = s.getLong("ruleid") == ruleId.longValue();
                    return equalOrg & equalEntrytype & equalRule;
                }).collect(Collectors.toCollection(DynamicObjectCollection::new));
        if (!CollectionUtils.isEmpty(matchingAdjustments)) {
            adjustAmount = matchingAdjustments.stream().map(s -> s.getBigDecimal("adjustamount"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        return adjustAmount;
    }

    /**
     * Adds every amount in every list through BigDecimalUtil.addObject. An empty map or empty
     * lists give zero.
     */
    private BigDecimal getAmountFromDataMap(Map<String, List<BigDecimal>> dataMap) {
        BigDecimal total = BigDecimal.ZERO;
        for (Map.Entry<String, List<BigDecimal>> entry : dataMap.entrySet()) {
            for (BigDecimal amount : entry.getValue()) {
                total = BigDecimalUtil.addObject(total, amount);
            }
        }
        return total;
    }
}
