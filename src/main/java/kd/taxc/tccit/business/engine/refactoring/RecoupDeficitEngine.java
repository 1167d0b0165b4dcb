/*
 * Builds a ten-row recoup-deficit draft for one organisation and tax period. calDraftData creates
 * one summary record per row key, and doSetDraftData fills each with an amount from
 * getEachItemAmount. Rows 1 to 6 sum figures read from other engines' summaries or queried for the
 * same org and period. Row 7 combines them, and row 8 takes the prior year's declared deficit or
 * the previous month's row 8, plus any adjustment. Rows 9 and 10 split row 7 into the part offset
 * by row 8 and the remainder, and row 8 also records which source it came from.
 */
package kd.taxc.tccit.business.engine.refactoring;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.draft.engine.annotation.Order;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.engine.refactoring.service.AdjustAmountService;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.common.dto.AdjustAmountDto;
import kd.taxc.tccit.common.utils.LocalDateUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 弥补亏损底稿计算
 */
@Order(2)
public class RecoupDeficitEngine extends AbstractSeasonalDraftEngine {
    /**
     * Row keys in output order; index i holds row i+1, so getEachItemAmount's ITEMS.get(n) calls
     * and the row numbering in its comments depend on this order.
     */
    private static final List<String> ITEMS;
    /**
     * Suffix appended to a row key to form the key in amountResourceMap, so row 8's source is
     * stored under "item8amountresource".
     */
    private String AMOUNTRESOURCE="amountresource";

    static {
        ITEMS = Arrays.asList("item1", "item2", "item3", "item4", "item5", "item6", "item7", "item8", "item9", "item10");
    }

    public RecoupDeficitEngine(DraftEngineContext context) {
        super(context);
    }

    @Override
    public List<DynamicObject> calDraftData(EngineModel model) {
        // Sized for the ten rows; doSetDraftData appends exactly one record per entry of ITEMS.
        List<DynamicObject> summaryList = new ArrayList<>(ITEMS.size());
        doSetDraftData(model, summaryList);
        this.doSetDraftEngineContextOfSummary(summaryList);
        return summaryList;
    }

    @Override
    public String getAccountEntityType(EngineModel model) {
        // Returns null, so no account entity type is supplied; every row comes from summaries and
        // queries instead.
        return null;
    }

    @Override
    public String getSummaryEntityType(EngineModel model) {
        // The summary entity is the recoup-deficit type resolved from the model's custom
        // parameters; getLastPeriodData queries this same entity for earlier drafts.
        return getDraftTypeObjectVo(model.getCustom()).getRecoupDeficit().getNumber();
    }

    private void doSetDraftData(EngineModel model, List<DynamicObject> summaryList) {
        Long orgId = Long.parseLong(model.getOrgId());
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        // 获取底稿类型对象
        DraftTypeObjectVo draftTypeVoObject = getDraftTypeObjectVo(model.getCustom());
        // Fetches adjustment records for this org, period and the "recoup_deficit_amount" kind;
        // getEachItemAmount adds only the first record's adjustamount to row 8.
        DynamicObject[] adjustAmounts = AdjustAmountService.getAdjustAmountByOperate(model, new AdjustAmountDto(Collections.singletonList(orgId), startDate, endDate, Collections.singletonList("recoup_deficit_amount")), draftTypeVoObject);
        // Filled as a side effect of getAmount8 and read back below for row 8 only.
        Map<String, String> amountResourceMap = new HashMap<>();
        Map<String, BigDecimal> amountMap = this.getEachItemAmount(model, amountResourceMap, adjustAmounts);
        for (String item : ITEMS) {
            // A fresh record of the summary entity type is built for each row, so each row is a
            // separate record carrying org, row key, period and amount.
            DynamicObject summary = new DynamicObject(EntityMetadataCache.getDataEntityType(this.getSummaryEntityType(model)));
            summary.set("org", model.getOrgId());
            summary.set("item", item);
            summary.set("skssqq", DateUtils.stringToDate(model.getStartDate()));
            summary.set("skssqz", DateUtils.stringToDate(model.getEndDate()));
            // getEachItemAmount puts every one of the ten keys, so each row gets an amount here.
            summary.set("amount", amountMap.get(item));
            if ("item8".equals(item)) {
                // Only row 8 carries a source; it stays null when neither the prior-year
                // declaration nor the previous draft supplied the figure.
                summary.set("amountresource", amountResourceMap.get(item+AMOUNTRESOURCE));
            }
            summaryList.add(summary);
        }
    }

    public Map<String, BigDecimal> getEachItemAmount(EngineModel model, Map<String, String> amountResourceMap, DynamicObject[] adjustAmounts) {
        String orgId = model.getOrgId();
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        Map<String, Object> customParams = model.getCustom();
        // 获取底稿类型对象
        DraftTypeObjectVo draftTypeObjectVo = this.getDraftTypeObjectVo(customParams);
        // Boolean.valueOf gives true only for "true" ignoring case; a missing or other value turns
        // the related part of row 4 off.
        Boolean showNontax = Boolean.valueOf((String) customParams.get("shownontax"));
        Boolean showTeduced = Boolean.valueOf((String) customParams.get("showtreduced"));
        String declaretype = (String) customParams.get("declaretype");
        // Accelerated-depreciation row 5 is skipped only for declare types "311" and "312"; any
        // other value, including a missing one, keeps it.
        boolean showAssert = !"311".equals(declaretype) && !"312".equals(declaretype);
        Boolean showIncred = Boolean.valueOf((String) customParams.get("showincred"));
        // The three filters pin every row-1-to-6 lookup to exactly this org and the same period
        // start and end.
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
        QFilter startFilter = new QFilter("skssqq", "=", startDate);
        QFilter endFilter = new QFilter("skssqz", "=", endDate);
        Map<String, BigDecimal> result = new HashMap<>(ITEMS.size());
        // 计算第1至6行数据
        // 1、利润总额
        BigDecimal amount1 = getAmount1(orgFilter, startFilter, endFilter, draftTypeObjectVo);
        result.put(ITEMS.get(0), amount1);
        // 2、房地产特定业务计算的金额
        BigDecimal amount2 = getAmount2(orgFilter, startFilter, endFilter, draftTypeObjectVo);
        result.put(ITEMS.get(1), amount2);
        // 3、不征税收入
        BigDecimal amount3 = getAmount3(orgFilter, startFilter, endFilter, draftTypeObjectVo);
        result.put(ITEMS.get(2), amount3);
        // 4、免税收入、减计收入、加计扣除
        BigDecimal amount4 = this.getAmount4(orgFilter, startFilter, endFilter, startDate, showNontax, showTeduced, draftTypeObjectVo);
        result.put(ITEMS.get(3), amount4);
        // 5、固定资产加速折旧（扣除）调减额
        BigDecimal amount5 = this.getAmount5(orgFilter, startFilter, endFilter, showAssert, draftTypeObjectVo);
        result.put(ITEMS.get(4), amount5);
        // 6、所得减免
        BigDecimal amount6 = this.getAmount6(orgFilter, startFilter, endFilter, showIncred, draftTypeObjectVo);
        result.put(ITEMS.get(5), amount6);
        // 7、第1+2-3-4-5-6行
        BigDecimal amount7 = amount1.add(amount2).subtract(amount3).subtract(amount4).subtract(amount5).subtract(amount6);
        result.put(ITEMS.get(6), amount7);
        // 8预缴以前期间尚未弥补亏损
        BigDecimal ajustAmount = BigDecimal.ZERO;
        // With no adjustment record, or a null array, the adjustment is zero; otherwise only the
        // first record counts.
        if (adjustAmounts != null && adjustAmounts.length > 0) {
            ajustAmount = adjustAmounts[0].getBigDecimal("adjustamount");
        }
        BigDecimal amount8 = this.getAmount8(orgFilter, startDate, endDate, amountResourceMap, draftTypeObjectVo).add(ajustAmount);
        result.put(ITEMS.get(7), amount8);
        // 9、第7行＞0时取第7、8行中孰小值，否则为0
        BigDecimal amount9 = amount7.doubleValue() <= 0 ? BigDecimal.ZERO : amount7.min(amount8);
        result.put(ITEMS.get(8), amount9);
        // 10、第7行-第9行
        result.put(ITEMS.get(9), amount7.subtract(amount9));
        return result;
    }

    private BigDecimal getAmount8(QFilter orgFilter, Date startDate, Date endDate, Map<String, String> amountResourceMap, DraftTypeObjectVo draftTypeObjectVo) {
        // Shifts the period back one year and snaps to that year's first and last day, so any
        // period in year Y looks for the annual declaration covering the whole of year Y-1.
        LocalDateTime firstDayOfLastYear = LocalDateUtils.date2LocalDateTime(startDate).minusYears(1).with(TemporalAdjusters.firstDayOfYear());
        LocalDateTime endDayOfLastYear  = LocalDateUtils.date2LocalDateTime(endDate).minusYears(1).with(TemporalAdjusters.lastDayOfYear());
        QFilter startFilter = new QFilter("skssqq", "=", firstDayOfLastYear);
        QFilter endFilter = new QFilter("skssqz", "=", endDayOfLastYear);
        // Only a declared annual-type record in the quarterly report entity counts; a draft or
        // undeclared record falls through to the previous-period lookup.
        QFilter typeFilter = new QFilter("type", "=", "qysdsnb");
        QFilter declarestatusFilter = new QFilter("declarestatus", "=", "declared");
        DynamicObject declare = QueryServiceHelper.queryOne("tccit_quarterly_report", "id,billno,declarestatus", new QFilter[]{orgFilter, startFilter, endFilter,typeFilter,declarestatusFilter});
        if (declare == null) {
            // Without a prior-year declaration, row 8 carries forward the previous month's row 8
            // draft; the source is marked "lastdraft" whenever that draft exists, even if its
            // amount is zero.
            DynamicObject lastPeriodData = this.getLastPeriodData(orgFilter, startDate, draftTypeObjectVo);
            if (lastPeriodData == null) {
                return BigDecimal.ZERO;
            }
            amountResourceMap.put(ITEMS.get(7)+AMOUNTRESOURCE, "lastdraft");
            return lastPeriodData.getBigDecimal("amount");
        }
        String nxxId = declare.getString("id");
        QFilter sbbidFilter = new QFilter("sbbid", "=", nxxId);
        QFilter orderfilter = new QFilter("ewblxh", "=", "12");//取上年度年报弥补亏损明细表（A106000）中的金额
        DynamicObject result = QueryServiceHelper.queryOne("tccit_qysds_a106000", "kjz", new QFilter[]{sbbidFilter, orderfilter});
        // No A106000 row gives zero, and a kjz of zero or below is also clamped to zero, so this
        // path never yields a negative row 8.
        BigDecimal amount8 = result == null ? BigDecimal.ZERO : result.getBigDecimal("kjz").doubleValue() <= 0 ? BigDecimal.ZERO : result.getBigDecimal("kjz");
        // "lastdeclare" is recorded only for a positive amount; a clamped zero leaves the source
        // unset.
        if(amount8.compareTo(BigDecimal.ZERO)>0){
            amountResourceMap.put(ITEMS.get(7)+AMOUNTRESOURCE, "lastdeclare");
        }
        return amount8;
    }

    private DynamicObject getLastPeriodData(QFilter orgFilter, Date startDate, DraftTypeObjectVo draftTypeObjectVo) {
        int yearOfDate = DateUtils.getYearOfDate(startDate);
        // Takes the last day of the month before the start date; for a March start this is the end
        // of February of the same year.
        Date lastDateOfMonth = DateUtils.getLastDateOfMonth1(DateUtils.addMonth(startDate, -1));
        int lastyearOfDate = DateUtils.getYearOfDate(lastDateOfMonth);
        // A January start lands in the previous December, so the year differs and no previous
        // draft is used; row 8 then becomes zero before any adjustment.
        if (yearOfDate != lastyearOfDate) {
            return null;
        }
        QFilter endFilter = new QFilter("skssqz", "=", lastDateOfMonth);
        // Reads only the row 8 record of the earlier draft with that period end; queryOne returns
        // a single match or null.
        QFilter itemFilter = new QFilter("item", "=", "item8");
        return QueryServiceHelper.queryOne(draftTypeObjectVo.getRecoupDeficit().getNumber(), "amount", new QFilter[]{orgFilter, endFilter,itemFilter});
    }

    private BigDecimal getAmount6(QFilter orgFilter, QFilter startFilter, QFilter endFilter, Boolean showIncred, DraftTypeObjectVo draftTypeObjectVo) {
        BigDecimal incredAmount = BigDecimal.ZERO;
        // The income-reduction total is added only when the custom flag is on; the
        // technology-transfer part below is always added.
        if (showIncred) {
            // Reads the summary stored under the "IncredEngine_summary" key, with a supplier that
            // queries incredtotal for this org and period, and sums all rows.
            List<DynamicObject> incredSummaryList = getSummaryDataByEngineKey(IncredEngine.class.getSimpleName().concat("_summary"), () -> QueryServiceHelper.query(draftTypeObjectVo.getYjIncred().getNumber(), "incredtotal", new QFilter[]{orgFilter, startFilter, endFilter}));
            incredAmount = CollectionUtils.isEmpty(incredSummaryList) ? BigDecimal.ZERO : incredSummaryList.stream().map(row -> row.getBigDecimal("incredtotal")).reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        String ruleName1= ResManager.loadKDString("符合条件的一般技术转让项目所得减免累计数","RecoupDeficitEngine_0","taxc-tccit");
        String ruleName2= ResManager.loadKDString("符合条件的中关村国家自主创新示范区特定区域技术转让项目所得减免累计数","RecoupDeficitEngine_1","taxc-tccit");
        // The rule names are loaded through ResManager, and the filter matches rulename against
        // the strings as loaded.
        QFilter nameFilter = new QFilter("rulename", "in", Arrays.asList(ruleName1,ruleName2));
        // Summary under the TechTransEngine "_summary_relate" key, or queried from the monthly
        // non-tax summary restricted to the two rule names; its totals are summed with the
        // income-reduction amount.
        List<DynamicObject> nontaxtotalCollect = getSummaryDataByEngineKey(TechTransEngine.class.getSimpleName().concat("_summary_relate"), () -> QueryServiceHelper.query(draftTypeObjectVo.getNontaxSummaryM().getNumber(), "nontaxtotal", new QFilter[]{orgFilter, startFilter, endFilter,nameFilter}));
        BigDecimal nontaxtotalAmount = CollectionUtils.isEmpty(nontaxtotalCollect)?BigDecimal.ZERO: nontaxtotalCollect.stream().map(row->row.getBigDecimal("nontaxtotal")).reduce(BigDecimal.ZERO,BigDecimal::add);
        return incredAmount.add(nontaxtotalAmount);
    }

    /**
     * 固定资产加速折旧（扣除）调减额
     */
    private BigDecimal getAmount5(QFilter orgFilter, QFilter startFilter, QFilter endFilter, boolean showAssert, DraftTypeObjectVo draftTypeObjectVo) {
        if (!showAssert) {
            return BigDecimal.ZERO;
        }
        List<DynamicObject> assertSummaryList = getSummaryDataByEngineKey(AssertAcceDepreEngine.class.getSimpleName().concat("_summary"), () -> QueryServiceHelper.query(draftTypeObjectVo.getAssertAcce().getNumber(), "xsjszjyhjsdzjje,zzzjje", new QFilter[]{orgFilter, startFilter, endFilter}));
        // Each row contributes xsjszjyhjsdzjje minus zzzjje, and the row differences are summed;
        // an empty or null list gives zero.
        return CollectionUtils.isEmpty(assertSummaryList) ? BigDecimal.ZERO : assertSummaryList.stream().map(row -> row.getBigDecimal("xsjszjyhjsdzjje").subtract(row.getBigDecimal("zzzjje"))).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 免税收入、减计收入、加计扣除
     */
    private BigDecimal getAmount4(QFilter orgFilter, QFilter startFilter, QFilter endFilter, Date startDate,
                                  Boolean showNontax, Boolean showTeduced, DraftTypeObjectVo draftTypeObjectVo) {
        BigDecimal nontaxAmount = BigDecimal.ZERO;
        // Tax-exempt income is included only when shownontax is "true"; the summed nontaxtotal
        // comes from the NontaxEngine summary or the queried entity.
        if (showNontax) {
            List<DynamicObject> nontaxSummaryList = getSummaryDataByEngineKey(NontaxEngine.class.getSimpleName().concat("_summary"), () -> QueryServiceHelper.query(draftTypeObjectVo.getYjNontax().getNumber(), "nontaxtotal", new QFilter[]{orgFilter, startFilter, endFilter}));
            nontaxAmount = nontaxSummaryList.stream().map(s -> s.getBigDecimal("nontaxtotal")).reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        BigDecimal treducedAmount = BigDecimal.ZERO;
        // Reduced-income totals follow the showtreduced flag in the same way, summing
        // treducedtotal.
        if (showTeduced) {
            List<DynamicObject> treducedSummaryList = getSummaryDataByEngineKey(TreducedEngine.class.getSimpleName().concat("_summary"), () -> QueryServiceHelper.query(draftTypeObjectVo.getYjTreduced().getNumber(), "treducedtotal", new QFilter[]{orgFilter, startFilter, endFilter}));
            treducedAmount = treducedSummaryList.stream().map(s -> s.getBigDecimal("treducedtotal")).reduce(BigDecimal.ZERO, BigDecimal::add);
        }

        // The additional-deduction sum is always included in row 4; a null or empty list leaves it
        // at zero.
        List<DynamicObject> addDeductionSummaryList = getSummaryDataByEngineKey(AddDeductionEngine.class.getSimpleName().concat("_summary"), () -> QueryServiceHelper.query(draftTypeObjectVo.getYjAddDuduction().getNumber(), "bnyffyjjkcze", new QFilter[]{orgFilter, startFilter, endFilter}));
        BigDecimal developAmount = BigDecimal.ZERO;
        if (addDeductionSummaryList != null && addDeductionSummaryList.size() > 0) {
            developAmount = addDeductionSummaryList.stream().map(s -> s.getBigDecimal("bnyffyjjkcze")).reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        LOGGER.info("弥补第4行数据：{}，{}，{}", nontaxAmount, treducedAmount, developAmount);
        // Row 4 is the plain sum of the three parts; any part whose flag is off contributes zero.
        return nontaxAmount.add(treducedAmount).add(developAmount);
    }

    /**
     * 不征税收入
     */
    private BigDecimal getAmount3(QFilter orgFilter, QFilter startFilter, QFilter endFilter, DraftTypeObjectVo draftTypeObjectVo) {
        List<DynamicObject> zeroRatingInSummaryList = getSummaryDataByEngineKey(ZeroRatingInEngine.class.getSimpleName().concat("_summary"), () -> QueryServiceHelper.query(draftTypeObjectVo.getZeroratingin().getNumber(), "zeroratinginamount", new QFilter[]{orgFilter, startFilter, endFilter}));
        // Sums zeroratinginamount over every row of the ZeroRatingInEngine summary, or the queried
        // rows, for this org and period.
        return zeroRatingInSummaryList.stream().map(s -> s.getBigDecimal("zeroratinginamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 房地产特定业务计算的金额（项目编号009的本年累计金额）
     */
    private BigDecimal getAmount2(QFilter orgFilter, QFilter startFilter, QFilter endFilter, DraftTypeObjectVo draftTypeObjectVo) {
        List<DynamicObject> realEstateSummaryList = getSummaryDataByEngineKey(RealEstateSpeBizEngine.class.getSimpleName().concat("_summary1"), () -> QueryServiceHelper.query(draftTypeObjectVo.getFdctdywNstz().getNumber(), "itemnumber,bnljje", new QFilter[]{orgFilter, startFilter, endFilter}));
        // Only rows whose itemnumber equals RealEstateSpeBizEngine.NUMBER_009 count, and their
        // bnljje values are summed; with no such row the result is zero.
        return realEstateSummaryList.stream().filter(s -> RealEstateSpeBizEngine.NUMBER_009.equals(s.getString("itemnumber"))).map(s -> s.getBigDecimal("bnljje")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 利润总额
     */
    private BigDecimal getAmount1(QFilter orgFilter, QFilter startFilter, QFilter endFilter, DraftTypeObjectVo draftTypeObjectVo) {
        List<DynamicObject> taxpaySummaryList = getSummaryDataByEngineKey(TaxpayEngine.class.getSimpleName().concat("_summary"), () -> QueryServiceHelper.query(draftTypeObjectVo.getYjProfits().getNumber(), "type,bqlje", new QFilter[]{orgFilter, startFilter, endFilter}));
        // Only rows typed "profit" contribute their bqlje; other rows in the same summary are
        // ignored.
        return taxpaySummaryList.stream().filter(s -> "profit".equals(s.getString("type"))).map(s -> s.getBigDecimal("bqlje")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

}
