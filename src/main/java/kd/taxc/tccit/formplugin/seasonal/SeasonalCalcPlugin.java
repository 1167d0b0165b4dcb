/*
 * Builds the 22 year-to-date lines of the quarterly prepayment return for the org, period and
 * purpose given in the form's custom params. afterCreateNewData reads the asset, loss make-up and
 * profit drafts of that purpose and decides the small-company flag. When canReCalc allows, it has
 * calcLines compute the lines, deletes the period's stored lines and saves the new ones. In every
 * case it then loads the stored lines into the entry grid. calcLines also reads the same entity's
 * earlier periods of the year, so each quarter builds on the lines stored for the one before it.
 */
package kd.taxc.tccit.formplugin.seasonal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.declare.DeclareCompanyTypeService;
import kd.taxc.tccit.business.draft.IDraftTypeObserver;
import kd.taxc.tccit.business.policy.SeasonalPolicyService;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.business.taxbook.BranchTaxbookBusinessService;
import kd.taxc.tccit.formplugin.account.AbstractEngine;

/**
 * 季度预缴税额计算（季度底稿第2页）
 * The lines of the quarterly return, year to date, from the rows the seasonal engines stored for the draft's org,
 * period and purpose. While the draft may still be recalculated, opening the page replaces the period's stored lines
 * with new ones; after that it shows the stored lines.
 */
public class SeasonalCalcPlugin extends AbstractEngine implements IDraftTypeObserver {

    /**
     * Entry grid that shows the stored lines, cleared and refilled on every open.
     */
    private static final String ENTRY = "entryentity";
    private static final String HEAD_OFFICE = "2";
    private static final BigDecimal RATE = new BigDecimal("0.25");
    private static final BigDecimal SMALL_RATE = new BigDecimal("0.20");
    private static final BigDecimal HALF = new BigDecimal("0.5");
    /** Lines 3 to 10 in the return's order, as the loss make-up items of RecoupDeficitEngine. */
    private static final String[] RECOUP_ITEMS = {"item1", "item2", "item3", "item5", "item4", "item6", "item9", "item10"};

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // orgid must be a numeric string; a missing or non-numeric value makes parseLong throw
        // before anything is read.
        Long orgId = Long.parseLong((String) customParams.get("orgid"));
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        Date startDate = DateUtils.stringToDate(skssqq);
        Date endDate = DateUtils.stringToDate(skssqz);
        // An absent purpose means "nssb"; through the VO, the purpose selects which set of draft
        // entities is read here and written below.
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(draftpurpose);
        // Matches org and both period dates exactly, so drafts of any other period are neither
        // read nor deleted.
        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("skssqq", "=", startDate), new QFilter("skssqz", "=", endDate)};

        // 从业人数、资产总额（万元）
        Map<String, BigDecimal> assets = sum(QueryServiceHelper.query(draftTypeObjectVo.getYjAssets().getNumber(), "type,bqamount", filters), "type", "bqamount");
        // The "021" row feeds peopleavg and the "022" row assetsavg; a missing row counts as zero,
        // which passes the small-company test.
        BigDecimal peopleavg = assets.getOrDefault("021", BigDecimal.ZERO);
        BigDecimal assetsavg = assets.getOrDefault("022", BigDecimal.ZERO);
        String businesstype = DeclareCompanyTypeService.getBusinesstype(String.valueOf(orgId), skssqq, skssqz);
        DynamicObject policy = SeasonalPolicyService.getPolicy(orgId, startDate, endDate, draftpurpose);
        Map<String, BigDecimal> recoup = sum(QueryServiceHelper.query(draftTypeObjectVo.getRecoupDeficit().getNumber(), "item,amount", filters), "item", "amount");
        BigDecimal profit = recoup.getOrDefault("item10", BigDecimal.ZERO);
        // 小型微利企业：从业人数不超过300人、资产总额不超过5000万元、实际利润额不超过300万元且非限制或禁止行业
        boolean matchsmall = peopleavg.compareTo(new BigDecimal("300")) <= 0 && assetsavg.compareTo(new BigDecimal("5000")) <= 0
                && profit.compareTo(new BigDecimal("3000000")) <= 0 && (policy == null || !policy.getBoolean("illegal"));

        // One entity stores the lines of every period, so it is both written below and read by
        // calcLines for the earlier quarters.
        String calcDet = draftTypeObjectVo.getSeasonalCalcDet().getNumber();
        // Without recalculation the page only shows what is already stored; if nothing is stored
        // for the period, the grid stays empty.
        if (canReCalc(customParams)) {
            Map<String, BigDecimal> profits = sum(QueryServiceHelper.query(draftTypeObjectVo.getYjProfits().getNumber(), "type,bqlje", filters), "type", "bqlje");
            List<BigDecimal> lines = calcLines(orgId, startDate, calcDet, businesstype, matchsmall, profits, recoup);
            // Clears the period's old lines first so that the save does not leave two sets with
            // the same itemno.
            DeleteServiceHelper.delete(calcDet, filters);
            List<DynamicObject> rows = new ArrayList<>(lines.size());
            for (int i = 0; i < lines.size(); i++) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(calcDet);
                row.set("org", orgId);
                row.set("skssqq", startDate);
                row.set("skssqz", endDate);
                // itemno is stored as the text "1" to "22" and carries the line order that the
                // reload below restores.
                row.set("itemno", String.valueOf(i + 1));
                row.set("name", lineName(i + 1));
                row.set("sumamount", lines.get(i));
                rows.add(row);
            }
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }

        IDataModel model = this.getModel();
        model.beginInit();
        model.setValue("businesstype", businesstype);
        model.setValue("matchsmall", matchsmall);
        model.setValue("peopleavg", peopleavg);
        model.setValue("assetsavg", assetsavg);
        model.deleteEntryData(ENTRY);
        // Reads back from the store, so both branches fill the grid from the same source.
        List<DynamicObject> stored = new ArrayList<>(QueryServiceHelper.query(calcDet, "itemno,name,sumamount", filters));
        // Sorted numerically because itemno is text: a text sort would put "10" before "2".
        stored.sort(Comparator.comparingInt(row -> Integer.parseInt(row.getString("itemno"))));
        for (DynamicObject row : stored) {
            int index = model.createNewEntryRow(ENTRY);
            model.setValue("itemno", row.getString("itemno"), index);
            model.setValue("name", row.getString("name"), index);
            model.setValue("sumamount", row.getBigDecimal("sumamount"), index);
        }
        model.endInit();
        this.getView().updateView(ENTRY);
    }

    /** Lines 1 to 22, year to date. */
    private static List<BigDecimal> calcLines(Long orgId, Date startDate, String calcDet, String businesstype, boolean matchsmall,
                                              Map<String, BigDecimal> profits, Map<String, BigDecimal> recoup) {
        List<BigDecimal> lines = new ArrayList<>(22);
        // 1 营业收入、2 营业成本（核定征收为收入总额、成本费用总额）
        lines.add(profits.getOrDefault("income", BigDecimal.ZERO).add(profits.getOrDefault("grossincome", BigDecimal.ZERO)));
        lines.add(profits.getOrDefault("jcost", BigDecimal.ZERO).add(profits.getOrDefault("totalcost", BigDecimal.ZERO)));
        // 3 至 10 行取弥补亏损底稿
        for (String item : RECOUP_ITEMS) {
            lines.add(recoup.getOrDefault(item, BigDecimal.ZERO));
        }
        BigDecimal taxable = lines.get(9).max(BigDecimal.ZERO);
        // 11 应纳所得税额、12 减免所得税额
        BigDecimal line11 = scale(taxable.multiply(RATE));
        BigDecimal line12 = matchsmall ? scale(taxable.multiply(SMALL_RATE)) : BigDecimal.ZERO;
        // 13 本年实际已缴纳所得税额：本年上一期的第13行与第15行之和
        DynamicObjectCollection earlier = QueryServiceHelper.query(calcDet, "skssqz,itemno,sumamount", new QFilter[]{
                new QFilter("org", "=", orgId), new QFilter("skssqz", "<", startDate),
                new QFilter("skssqz", ">=", DateUtils.getFirstDateOfYear(startDate))}, "skssqz desc");
        BigDecimal line13 = earlier.stream().filter(r -> r.getDate("skssqz").equals(earlier.get(0).getDate("skssqz"))
                        && ("13".equals(r.getString("itemno")) || "15".equals(r.getString("itemno"))))
                .map(r -> r.getBigDecimal("sumamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal line14 = BigDecimal.ZERO;
        BigDecimal line15 = line11.subtract(line12).subtract(line13).subtract(line14).max(BigDecimal.ZERO);
        // 16 至 20 行仅总机构填报
        BigDecimal line16 = BigDecimal.ZERO;
        BigDecimal line17 = BigDecimal.ZERO;
        BigDecimal line18 = BigDecimal.ZERO;
        BigDecimal line19 = BigDecimal.ZERO;
        BigDecimal line20 = BigDecimal.ZERO;
        boolean headOffice = HEAD_OFFICE.equals(businesstype);
        if (headOffice) {
            // 总机构独立生产经营部门在本年分摊台账中的分摊比例
            BigDecimal rate = BranchTaxbookBusinessService.getPeriodTaxbookData(startDate).stream()
                    .filter(r -> r.getLong("org") == orgId && "0".equals(r.getString("hbfnszt")))
                    .map(r -> r.getBigDecimal("sharerate")).findFirst().orElse(BigDecimal.ZERO);
            line17 = scale(line15.multiply(RATE));
            line18 = scale(line15.multiply(RATE));
            line19 = scale(line15.multiply(HALF).multiply(rate));
            line16 = line17.add(line18).add(line19);
            line20 = scale(line15.multiply(HALF)).subtract(line19);
        }
        // 21 民族自治地区减免、22 实际应补（退）所得税额
        BigDecimal line21 = BigDecimal.ZERO;
        BigDecimal line22 = (headOffice ? line16 : line15).subtract(line21);
        // Appended after the ten lines already in the list, which makes 22 in return order.
        lines.addAll(Arrays.asList(line11, line12, line13, line14, line15, line16, line17, line18, line19, line20, line21, line22));
        return lines;
    }

    /**
     * Groups rows by the key field and adds the amounts of rows that share a key, so two "income"
     * rows of 100 and 50 give income = 150.
     */
    private static Map<String, BigDecimal> sum(DynamicObjectCollection rows, String key, String amount) {
        return rows.stream().collect(Collectors.toMap(r -> r.getString(key), r -> r.getBigDecimal(amount), BigDecimal::add));
    }

    /**
     * Two decimals, half up: 0.125 becomes 0.13.
     */
    private static BigDecimal scale(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP);
    }

    private static String lineName(int line) {
        switch (line) {
            case 1: return ResManager.loadKDString("营业收入", "SeasonalCalcPlugin_1", "taxc-tccit");
            case 2: return ResManager.loadKDString("营业成本", "SeasonalCalcPlugin_2", "taxc-tccit");
            case 3: return ResManager.loadKDString("利润总额", "SeasonalCalcPlugin_3", "taxc-tccit");
            case 4: return ResManager.loadKDString("特定业务计算的应纳税所得额", "SeasonalCalcPlugin_4", "taxc-tccit");
            case 5: return ResManager.loadKDString("不征税收入", "SeasonalCalcPlugin_5", "taxc-tccit");
            case 6: return ResManager.loadKDString("资产加速折旧、摊销（扣除）调减额", "SeasonalCalcPlugin_6", "taxc-tccit");
            case 7: return ResManager.loadKDString("免税收入、减计收入、加计扣除", "SeasonalCalcPlugin_7", "taxc-tccit");
            case 8: return ResManager.loadKDString("所得减免", "SeasonalCalcPlugin_8", "taxc-tccit");
            case 9: return ResManager.loadKDString("弥补以前年度亏损", "SeasonalCalcPlugin_9", "taxc-tccit");
            case 10: return ResManager.loadKDString("实际利润额", "SeasonalCalcPlugin_10", "taxc-tccit");
            case 11: return ResManager.loadKDString("应纳所得税额", "SeasonalCalcPlugin_11", "taxc-tccit");
            case 12: return ResManager.loadKDString("减免所得税额", "SeasonalCalcPlugin_12", "taxc-tccit");
            case 13: return ResManager.loadKDString("本年实际已缴纳所得税额", "SeasonalCalcPlugin_13", "taxc-tccit");
            case 14: return ResManager.loadKDString("特定业务预缴（征）所得税额", "SeasonalCalcPlugin_14", "taxc-tccit");
            case 15: return ResManager.loadKDString("本期应补（退）所得税额", "SeasonalCalcPlugin_15", "taxc-tccit");
            case 16: return ResManager.loadKDString("总机构本期分摊应补（退）所得税额", "SeasonalCalcPlugin_16", "taxc-tccit");
            case 17: return ResManager.loadKDString("其中：总机构分摊应补（退）所得税额", "SeasonalCalcPlugin_17", "taxc-tccit");
            case 18: return ResManager.loadKDString("财政集中分配应补（退）所得税额", "SeasonalCalcPlugin_18", "taxc-tccit");
            case 19: return ResManager.loadKDString("总机构具有主体生产经营职能的部门分摊所得税额", "SeasonalCalcPlugin_19", "taxc-tccit");
            case 20: return ResManager.loadKDString("分支机构本期分摊应补（退）所得税额", "SeasonalCalcPlugin_20", "taxc-tccit");
            case 21: return ResManager.loadKDString("民族自治地区企业所得税地方分享部分减免", "SeasonalCalcPlugin_21", "taxc-tccit");
            default: return ResManager.loadKDString("实际应补（退）所得税额", "SeasonalCalcPlugin_22", "taxc-tccit");
        }
    }
}
