/*
 * Form logic for the holding-income bill (tccit_invest_cysy), whose entry rows record income
 * booked against one investment asset. The investment type number picks which holding-income types
 * the cysytype combo offers, through a static lookup table. Edits to the asset, business date,
 * investment type, ratio or taxable income recompute or reset row values in the model. Imported
 * records are checked one by one against the stored assets in tccit_new_invest_asset and their
 * detail obtain dates. The first failed check cancels that record with a single message.
 */
package kd.taxc.tccit.formplugin.taxbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tccit.business.account.InvestCysyService;
import kd.taxc.tccit.common.utils.BigDecimalUtils;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Acts as its own F7 listener, so registerListener must run before the name picker opens for
 * beforeF7Select to filter it.
 */
public class InvestCysyEdit extends ExtendAbstractBillPlugin implements BeforeF7SelectListener {
    private InvestCysyService investCysyService = new InvestCysyService();
    /**
     * Filled once in the static block and only read afterwards. It maps an investment type number
     * to the combo items allowed for it. The lists are immutable (singletonList or Arrays.asList),
     * so callers must not add to them.
     */
    private static final Map<String, List<ComboItem>> cysytypeMap = new HashMap<>();
    private static final String BILL_NO = "billno";
    private static final String BIZ_DATE = "bizdate";
    protected static final String INVEST_CYSY = "tccit_invest_cysy";
    private static final String ENTRY = "entryentity";
    /**
     * The one investment type whose rows use investratio and ynse and derive qrsrje from them;
     * every other type gets those two fields zeroed in the form and rejected on import.
     */
    private static final String ZJTZJNHHQY = "202";

    private static final String LINE_BREAK = "\n";//换行符
    static {
        // Combo values are "1", "2" and "3"; cysytype values in rows are compared against these
        // strings, both in afterCreateNewData and in the import check.
        ComboItem gxhl = new ComboItem(new LocaleString(ResManager.loadKDString("股息红利", "InvestCysyEdit_0", "taxc-tccit", new Object[0])), "1");
        ComboItem hhqyfpsr = new ComboItem(new LocaleString(ResManager.loadKDString("合伙企业分配收入", "InvestCysyEdit_1", "taxc-tccit", new Object[0])), "2");
        ComboItem qt = new ComboItem(new LocaleString(ResManager.loadKDString("其他", "InvestCysyEdit_2", "taxc-tccit", new Object[0])), "3");
        cysytypeMap.put("209", Collections.singletonList(qt));
        cysytypeMap.put(ZJTZJNHHQY, Collections.singletonList(hhqyfpsr));
        // One shared list is reused for the remaining type numbers. Type 209 offers only "3", and
        // type 202 offers only the partnership-distribution item "2".
        List<ComboItem> comboItems = Arrays.asList(gxhl, qt);
        cysytypeMap.put("201", comboItems);
        cysytypeMap.put("203", comboItems);
        cysytypeMap.put("204", comboItems);
        cysytypeMap.put("205", comboItems);
        cysytypeMap.put("206", comboItems);
        cysytypeMap.put("207", comboItems);
        cysytypeMap.put("208", comboItems);
        cysytypeMap.put("210", comboItems);
        cysytypeMap.put("211", comboItems);
        cysytypeMap.put("212", comboItems);
        cysytypeMap.put("213", comboItems);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //投资标的名称添加弹窗监听
        BasedataEdit nameEdit = getView().getControl("name");
        // Without this registration the name picker would list assets of every organisation and
        // status.
        nameEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent bfse) {
        BasedataEdit source = (BasedataEdit) bfse.getSource();
        // Only the name field is handled; events from any other basedata field pass through
        // unchanged.
        String fieldKey = source.getFieldKey();
        // 投资标的名称
        if ("name".equals(fieldKey)) {
            bfse.getFormShowParameter().setCaption(ResManager.loadKDString("投资标的名称", "InvestCysyEdit_3", "taxc-tccit", new Object[0]));
            Object value = this.getModel().getValue("org");
            if (value != null) {
                DynamicObject org = ((DynamicObject) value);
                String orgNumber = org.getString("number");
                // Limits the picker to assets of the current organisation whose assetstatus is
                // "0". The import path treats status "1" as disposed.
                bfse.addCustomQFilter(new QFilter("org.number", "=", orgNumber));
                bfse.addCustomQFilter(new QFilter("assetstatus", "=", "0"));
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织", "InvestCysyEdit_4", "taxc-tccit", new Object[0]));
                // With no organisation chosen there is nothing to filter by, so the picker is not
                // opened at all.
                bfse.setCancel(true);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        if (BIZ_DATE.equals(name)) {
            // 业务日期变化后，获取变化的行的投资比例
            ChangeData[] changeSet = args.getChangeSet();
            // Only the first change in the set is handled, so a batch change of several dates
            // recomputes just one row.
            Date newValue = (Date) changeSet[0].getNewValue();
            DynamicObject investName = (DynamicObject) this.getModel().getValue("name");
            if (investName != null && newValue != null) {
                long nameId = investName.getLong("id");
                // Asset detail rows are fetched fresh from the service on every date change. Each
                // row carries obtainDate and the tzbl used as the ratio.
                DynamicObjectCollection obtainDates = investCysyService.getInvestAsset(nameId);
                updateInvestratio(obtainDates, newValue, changeSet[0].getRowIndex());

                // The earliest obtain date across all details is the lower bound for a business
                // date, not the latest one.
                Date obtainDate = obtainDates.stream().map(d -> d.getDate("obtainDate"))
                        .filter(Objects::nonNull).min(Date::compareTo).orElse(null);
                if (obtainDate != null && newValue.compareTo(obtainDate) < 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("确认持有收益的时间不应早于该资产的取得时间", "InvestCysyEdit_5", "taxc-tccit", new Object[0]));
                    int rowIndex = changeSet[0].getRowIndex();
                    Date oldValue = (Date) changeSet[0].getOldValue();
                    // Rolls back to the previous date only if that date was itself valid;
                    // otherwise the cell is cleared. Example: obtain 2020-03-01, old value
                    // 2020-02-01, new value 2020-01-01 gives null, because the old value is also
                    // too early.
                    if (oldValue == null || oldValue.compareTo(obtainDate) < 0) {
                        this.getModel().setValue(name, null, rowIndex);
                    } else {
                        this.getModel().setValue(name, oldValue, rowIndex);
                    }
                }
            }
        } else if ("investtype".equals(name)) {
            // 投资性质变化后，刷新持有收益类型
            DynamicObject investtype = (DynamicObject) this.getModel().getValue("investtype");
            if (investtype != null) {
                String number = investtype.getString("number");
                ComboEdit comboEdit = this.getControl("cysytype");
                // cysytypeMap.get returns null for a number missing from the table, and that null
                // is passed straight to setComboItems.
                comboEdit.setComboItems(cysytypeMap.get(number));
                // For type 202 the existing ratio and taxable income are kept. Any other type, and
                // also clearing the type, zeroes them on every row.
                if (!ZJTZJNHHQY.equals(number)) {
                    refreshInvestratioYnse();
                }
            } else {
                refreshInvestratioYnse();
            }
        } else if ("investratio".equals(name) || "ynse".equals(name)) {
            // 投资比例和应纳税所得变化事件,不是直接投资境内合伙企业时不计算，确认收入金额根据投资比例和应纳税所得变化计算
            int rowIndex = args.getChangeSet()[0].getRowIndex();
            DynamicObject investtype = (DynamicObject) this.getModel().getValue("investtype");
            Date bizdate = (Date) this.getModel().getValue(BIZ_DATE, rowIndex);
            if (investtype != null) {
                String number = investtype.getString("number");
                if (ZJTZJNHHQY.equals(number)) {
                    // A ratio is only accepted once the row has a business date. For type 202
                    // without one, the ratio is forced back to zero and no income is computed.
                    if (bizdate == null && "investratio".equals(name)) {
                        this.getView().showErrorNotification(ResManager
                                .loadKDString("请先录入“业务日期”。", "InvestCysyEdit_14", "taxc-tccit", new Object[0]));
                        this.getModel().setValue("investratio", BigDecimal.ZERO, rowIndex);
                    } else {
                        // 如果企业性质为直接投资境内合伙企业，则确认收入金额需要随着投资比例、应纳税所得变化而变化
                        BigDecimal investratio = (BigDecimal) this.getModel().getValue("investratio", rowIndex);
                        BigDecimal ynse = (BigDecimal) this.getModel().getValue("ynse", rowIndex);
                        // Confirmed income is ratio times taxable income, with 2 passed as the
                        // scale. Example: 0.3 × 1000 gives 300.00. Other investment types leave
                        // qrsrje as typed.
                        this.getModel().setValue("qrsrje", BigDecimalUtil.multiplyObject(investratio, ynse, 2), rowIndex);
                    }
                }
            }
        } else if ("name".equals(name)) {
            //投资标的名称变化，查询新增资产，并修改所有有业务日期的行的投资比例
            DynamicObject investName = (DynamicObject) this.getModel().getValue("name");
            if (investName != null) {
                long nameId = investName.getLong("id");
                // The ratio is recomputed for each dated row against the new asset's details.
                // Undated rows keep whatever ratio they had.
                DynamicObjectCollection obtainDates = investCysyService.getInvestAsset(nameId);
                DynamicObjectCollection entryentityCols = this.getModel().getEntryEntity(ENTRY);
                for (int index = 0; index < entryentityCols.size(); index++) {
                    Date bizDate = (Date) this.getModel().getValue(BIZ_DATE, index);
                    if (bizDate != null) {
                        updateInvestratio(obtainDates, bizDate, index);
                    }
                }
            }
        }
    }

    /**
     * 更新投资比例
     */
    private void updateInvestratio(DynamicObjectCollection obtainDates, Date bizDate, int index) {
        // Picks the detail with the latest obtain date strictly before the business date. Example:
        // details 2020-01-01 (tzbl 0.3) and 2020-06-01 (tzbl 0.5). A business date of 2020-06-01
        // gives 0.3 because equal dates are excluded, 2020-07-01 gives 0.5, and 2019-12-31 gives
        // zero.
        DynamicObject latestDetail = obtainDates
                .stream()
                .filter(d -> d.getDate("obtainDate") != null &&
                        d.getDate("obtainDate").compareTo(bizDate) < 0)
                .max(Comparator.comparing(d -> d.getDate("obtainDate")))
                .orElse(null);
        if (latestDetail != null) {
            this.getModel().setValue("investratio", latestDetail.getBigDecimal("tzbl"), index);
        } else {
            this.getModel().setValue("investratio", BigDecimal.ZERO, index);
        }
    }

    /**
     * 刷新投资比例和应纳税所得额
     */
    private void refreshInvestratioYnse() {
        // 不是直接投资境内合伙企业时，将投资比例初始化为0，应纳税所得初始化为0
        DynamicObjectCollection entryentityCols = this.getModel().getEntryEntity(ENTRY);
        // Both fields are overwritten on every row, including rows the user already filled.
        for (int index = 0; index < entryentityCols.size(); index++) {
            this.getModel().setValue("investratio", BigDecimal.ZERO, index);
            this.getModel().setValue("ynse", BigDecimal.ZERO, index);
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject investtype = (DynamicObject) this.getModel().getValue("investtype");
        // A new bill may arrive with the investment type already set, so the combo is narrowed
        // here as well as in propertyChanged.
        if (investtype != null &&
                investtype.get("number") != null) {
            String number = investtype.getString("number");
            ComboEdit comboEdit = this.getControl("cysytype");
            List<ComboItem> items = cysytypeMap.get(number);
            comboEdit.setComboItems(items);
            // 清空非范围内的持有收益类型
            int count = this.getModel().getEntryRowCount(ENTRY);
            // Rows whose stored cysytype is not among the offered values are reset to the empty
            // string instead of being left with a hidden value.
            Set<String> offeredValues = items.stream().map(ComboItem::getValue).collect(Collectors.toSet());
            for (int i = 0; i < count; i++) {
                String cysytype = (String) this.getModel().getValue("cysytype", i);
                if (!offeredValues.contains(cysytype)) {
                    this.getModel().setValue("cysytype", "", i);
                }
            }
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs args) {
        Map<String, Object> sourceData = args.getSourceData();
        JSONObject org = (JSONObject) sourceData.get("org");//税务组织
        String billno = (String) sourceData.get(BILL_NO);//编号
        // The same two filters, bill number plus organisation number, serve both the duplicate
        // check on this bill and the lookup of the asset it points to.
        QFilter[] qFilters = {new QFilter(BILL_NO, "=", billno),
                new QFilter("org.number", "=", org.get("number"))};
        // A record whose bill number already exists for the organisation is refused before any
        // asset lookup.
        boolean exists = QueryServiceHelper.exists(InvestCysyEdit.INVEST_CYSY, qFilters);
        if (exists) {
            args.setCancel(true);
            args.setCancelMessages(0, 0, Collections.singletonList(ResManager.loadKDString("已存在相同资产编码，请修改", "InvestCysyEdit_6", "taxc-tccit", new Object[0])));
            return;
        }

        // 从新增投资资产中通过资产编码（单据编号）和税务组织查询是否存在
        boolean inNewInvestAsset = QueryServiceHelper.exists("tccit_new_invest_asset", qFilters);
        if (!inNewInvestAsset) {
            args.setCancel(true);
            args.setCancelMessages(0, 0, Collections.singletonList(String.format(ResManager.loadKDString("%s数据不存在或者不符合字段筛选条件", "InvestCysyEdit_7", "taxc-tccit", new Object[0]), billno)));
            return;
        }
        // 获取投资资产信息：资产编码（单据编号）、资产名称、资产分类、投资性质、资产状态
        DynamicObject investAsset = QueryServiceHelper.queryOne("tccit_new_invest_asset",
                "id,assetstatus,name,assettype.id assetTypeId,investtype.id investTypeId,investtype.number investTypeNumber", qFilters);
        // A second null check covers a record removed between the exists call and queryOne, using
        // the same message.
        if (investAsset == null) {
            args.setCancel(true);
            args.setCancelMessages(0, 0, Collections.singletonList(String.format(ResManager.loadKDString("%s数据不存在或者不符合字段筛选条件", "InvestCysyEdit_7", "taxc-tccit", new Object[0]), billno)));
            return;
        }
        String status = investAsset.getString("assetstatus");
        // Disposed assets (status "1") cannot receive holding income.
        if ("1".equals(status)) {
            args.setCancel(true);
            args.setCancelMessages(0, 0, Collections.singletonList(ResManager.loadKDString("该资产已处置，请检查已录入的资产信息", "InvestCysyEdit_8", "taxc-tccit", new Object[0])));
            return;
        }
        // Asset type, investment type, status and name are written into the source data from the
        // stored asset. Any values the file held for these fields are replaced.
        long assetTypeId = investAsset.getLong("assetTypeId");
        //预置资产分类、投资类型
        sourceData.put("assettype.id", assetTypeId);
        long investTypeId = investAsset.getLong("investTypeId");
        sourceData.put("investtype.id", investTypeId);
        sourceData.put("assetstatus", status);
        //预置资产名称
        long assetId = investAsset.getLong("id");
        //投资标的名称名称预置
        sourceData.put("name", new JSONObject().fluentPut("id", assetId));

        //获取投资资产详情条目的取得时间
        DynamicObjectCollection obtainDates = QueryServiceHelper.query("tccit_new_invest_asset",
                "tccit_new_invest_detail.date obtainDate", new QFilter[]{new QFilter("id", "=", assetId)});
        // Same earliest-obtain-date rule as propertyChanged. It queries every detail row of the
        // chosen asset through the detail entry's date field.
        Date obtainDate = obtainDates.stream().map(d -> d.getDate("obtainDate"))
                .filter(Objects::nonNull).min(Date::compareTo).orElse(null);
        String investTypeNumber = investAsset.getString("investTypeNumber");

        // The entry data is converted through fastjson so that each row can be read with typed
        // getters such as getDate and getString.
        List<JSONObject> detailList = ((JSONArray) JSONArray.toJSON(sourceData.get(ENTRY))).stream()
                .map(o -> (JSONObject) JSONObject.toJSON(o)).collect(Collectors.toList());
        for (JSONObject detail : detailList) {//判断分录是否符合投资性质
            // The allowed list depends only on the asset's investment type, so every row is
            // checked against the same list.
            List<ComboItem> comboItems = cysytypeMap.get(investTypeNumber);
            String cysytype = (String) detail.get("cysytype");
            boolean noneMatch = comboItems.stream().noneMatch(c -> StringUtils.equals(cysytype, c.getValue()));
            if (noneMatch) {
                args.setCancel(true);
                args.setCancelMessages(0, 0, Collections.singletonList(ResManager.loadKDString("【持有收益类型】与【投资性质】不符，请重新选择【持有收益类型】", "InvestCysyEdit_9", "taxc-tccit", new Object[0])));
                return;
            }

            Date bookedTime = detail.getDate(BIZ_DATE);
            // A row with no business date cannot be checked against an obtain date, so it cancels.
            if (obtainDate != null && bookedTime == null) {
                args.setCancel(true);
                args.setCancelMessages(0, 0, Collections.singletonList(ResManager.loadKDString("请先录入“业务日期”。", "InvestCysyEdit_14", "taxc-tccit", new Object[0])));
                return;
            }
            // When the asset has no dated details, obtainDate is null and both date checks are
            // skipped, so rows without a business date pass.
            if (obtainDate != null && bookedTime.compareTo(obtainDate) < 0) {
                args.setCancel(true);
                args.setCancelMessages(0, 0, Collections.singletonList(ResManager.loadKDString("确认持有收益的时间不应早于该资产的取得时间", "InvestCysyEdit_5", "taxc-tccit", new Object[0])));
                return;
            }
            String sfsjms = detail.getString("sfsjms");
            String mssrjeStr = detail.getString("mssrje");
            // 当免税金额标识为是时，录入免税金额
            if ("1".equals(sfsjms) && Objects.isNull(mssrjeStr)) {
                args.setCancel(true);
                args.setCancelMessages(0, 0, Collections.singletonList(ResManager.loadKDString("请录入【免税收入金额】", "InvestCysyEdit_10", "taxc-tccit", new Object[0])));
                return;
            }
            // 免税收入金额应为大于等于0的数值
            if (StringUtils.isNotBlank(mssrjeStr) && !NumberUtils.isCreatable(mssrjeStr)) {
                args.setCancel(true);
                args.setCancelMessages(0, 0, Collections.singletonList(ResManager.loadKDString("【免税收入金额】应为大于等于0的数值", "InvestCysyEdit_11", "taxc-tccit", new Object[0])));
                return;
            }
            BigDecimal mssrje = StringUtils.isNotBlank(mssrjeStr) ? new BigDecimal(mssrjeStr) : BigDecimal.ZERO;
            if (mssrje.compareTo(BigDecimal.ZERO) < 0) {
                args.setCancel(true);
                args.setCancelMessages(0, 0, Collections.singletonList(ResManager.loadKDString("【免税收入金额】应为大于等于0的数值", "InvestCysyEdit_11", "taxc-tccit", new Object[0])));
                return;
            }

            // 确认收入金额先是大于等于0的数值，后在是免税收入金额小于等于确认金额
            String qrsrjeStr = detail.getString("qrsrje");
            // Unlike the tax-free amount, confirmed income is required, so a blank value cancels.
            if (StringUtils.isBlank(qrsrjeStr) || !NumberUtils.isCreatable(qrsrjeStr)) {
                args.setCancel(true);
                args.setCancelMessages(0, 0, Collections.singletonList(ResManager.loadKDString("【确认收入金额】应为大于等于0的数值", "InvestCysyEdit_12", "taxc-tccit", new Object[0])));
                return;
            }
            BigDecimal qrsrje = new BigDecimal(qrsrjeStr);
            if (qrsrje.compareTo(BigDecimal.ZERO) < 0) {
                args.setCancel(true);
                args.setCancelMessages(0, 0, Collections.singletonList(ResManager.loadKDString("【确认收入金额】应为大于等于0的数值", "InvestCysyEdit_12", "taxc-tccit", new Object[0])));
                return;
            }
            // Example: tax-free 100 against confirmed 80 cancels, while 80 against 80 passes
            // because equality is allowed.
            if (mssrje.compareTo(qrsrje) > 0) {
                args.setCancel(true);
                args.setCancelMessages(0, 0, Collections.singletonList(ResManager.loadKDString("【免税收入金额】应小于等于【确认收入金额】", "InvestCysyEdit_13", "taxc-tccit", new Object[0])));
                return;
            }

            // Localized field labels are used as map keys, so the numeric check can name the
            // offending field in its message.
            String investratioName = ResManager.loadKDString("“投资比例”", "InvestCysyEdit_15", "taxc-tccit", new Object[0]);//投资比例
            String ynseName =  ResManager.loadKDString("“合伙企业应纳税所得额”", "InvestCysyEdit_16", "taxc-tccit", new Object[0]);//合伙企业应纳税所得额
            String investratio = detail.getString("investratio");
            String ynse = detail.getString("ynse");
            Map<String, String> valueMap = new HashMap<>();
            valueMap.put(investratioName, investratio);
            valueMap.put(ynseName, ynse);
            // The returned text is empty when both values pass. Otherwise it holds one line per
            // bad field, in HashMap iteration order.
            String checkNumericMessage = checkNumeric(valueMap);
            if (StringUtils.isNotBlank(checkNumericMessage)) {
                args.setCancel(true);
                args.setCancelMessages(0, 0, Collections.singletonList(checkNumericMessage));
                return;
            }

            // 除直接投资境内合伙企业类型，其他都不需要录入投资比例和应纳税所得额
            if (!ZJTZJNHHQY.equals(investTypeNumber) && (investratio != null || ynse != null)) {
                String investratioTipName = "";
                String ynseTipName = "";
                if (investratio != null) {
                    investratioTipName = investratioName;
                }
                if (ynse != null) {
                    ynseTipName = ynseName;
                }
                args.setCancel(true);
                args.setCancelMessages(0, 0, Collections.singletonList(String.format(ResManager.loadKDString("引入失败，当投资性质=“直接投资境内合伙企业”才需要录入%1$s%2$s。", "InvestCysyEdit_17", "taxc-tccit", new Object[0]), investratioTipName, ynseTipName)));
                return;
            }
        }
    }

    /**
     * Builds one combined message instead of stopping at the first bad entry, so the user sees
     * every malformed field together.
     */
    private String checkNumeric(Map<String, String> valueMap){
        StringBuilder message = new StringBuilder();
        for(Map.Entry<String, String> entry : valueMap.entrySet()){
            // Whether a null or blank value counts as numeric is decided entirely by
            // BigDecimalUtils.checkNumeric.
            boolean isNumeric = BigDecimalUtils.checkNumeric(entry.getValue());
            if(!isNumeric){
                errorMsg(message, String.format(ResManager.loadKDString("%s：格式不正确。","InvestCysyEdit_18" , "taxc-tccit", new Object[]{}), entry.getKey()));
            }
        }
        return message.toString();
    }

    /**
     * Each message ends with LINE_BREAK, so the combined text also ends with a trailing newline.
     */
    private static void errorMsg(StringBuilder errors, String msg) {
        //错误信息换行
        errors.append(msg).append(LINE_BREAK);
    }
}
