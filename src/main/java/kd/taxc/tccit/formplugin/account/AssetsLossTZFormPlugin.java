/*
 * Builds and shows the asset-loss summary grid for one organisation and tax period. When the form
 * opens, calc may first rebuild the period. It deletes the stored tccit_assets_loss_summary rows,
 * collects the asset rules for the organisations in orglist, sums seven detail amounts per rule
 * from tccit_assets_loss_detail in one fetch, works out the four derived columns and saves one row
 * per rule. initData then reads the stored rows back in itemno order, fills the entryentity grid
 * and appends a total row. Clicking an amount opens the detail dialog with the rule and column in
 * the custom params, and calcSummery, deleteData, linkAmountCellNames and createParams let the
 * engine drive the same steps.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.business.engine.YearAccEngine;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.dto.DraftAmountDto;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.common.utils.DataFormat;

/**
 * 填报数-资产损失情况清册
 */
public class AssetsLossTZFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {

    /**
     * Form id of the modal detail dialog that opens from a clicked amount cell.
     */
    public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";

    /**
     * Field keys shared by the summary entity and the grid, so a queried row's values can be
     * copied column by column under the same names.
     */
    public static final String ITEM_NO = "itemno";
    public static final String RULEID = "ruleid";
    public static final String NAME = "name";
    public static final String ITEM_TYPE = "itemtype";
    public static final String ZZJE = "zzje";
    public static final String RESERVEVERIFY = "reserveverify";
    public static final String INCOME_SUM = "incomesum";
    public static final String DISPOSAL_INCOME = "disposalincome";
    public static final String DAMAGES_INCOME = "damagesincome";
    public static final String ASSETS_BASE = "assetsbase";
    public static final String ORIGINAL = "original";
    public static final String SUM_DEPRECIATE = "sumdepreciate";
    public static final String ABNORMAL_INCOME = "abnormalincome";
    public static final String ASSETS_LOSS_AMOUNT = "assetslossamount";
    public static final String NSTZJE = "nstzje";
    public static final String ORGID = "orgid";
    public static final String SKSSQQ = "skssqq";
    public static final String SKSSQZ = "skssqz";

    /**
     * The eleven amount columns in the order initData fills and totals them, covering both the
     * seven fetched amounts and the four computed ones.
     */
    private List<String> columns = Lists.newArrayList(ZZJE, RESERVEVERIFY, INCOME_SUM, DISPOSAL_INCOME, DAMAGES_INCOME,
            ASSETS_BASE, ORIGINAL, SUM_DEPRECIATE, ABNORMAL_INCOME, ASSETS_LOSS_AMOUNT, NSTZJE);

    // 列与明细表资产类型隐射
    private Map<String, String> columnEntryTypes = new HashMap<String, String>() {{
        // Only the seven columns read straight from detail rows have an entry type here;
        // incomesum, assetsbase, assetslossamount and nstzje are computed in calc and have none.
        put(ZZJE, "assetsloss");
        put(RESERVEVERIFY, "assetsreserveverify");
        put(DISPOSAL_INCOME, "assetsdisposalincome");
        put(DAMAGES_INCOME, "assetsdamagesincome");
        put(ORIGINAL, "assetsoriginal");
        put(SUM_DEPRECIATE, "assetssumdepreciate");
        put(ABNORMAL_INCOME, "assetsabnormalincome");
    }};

    /**
     * Item numbers the detail entity accepts, taken from the engine's entity-item mapping when the
     * plugin is built; calc drops any rule whose item number is not in this set.
     */
    private Set<String> itemtypes = YearAccEngine.getEntityItemMapping().get("tccit_assets_loss_detail").stream().collect(Collectors.toSet());

    @Override
    public void registerListener(EventObject e) {
        // Registering this plugin on the entryentity grid is what routes cell hyperlink clicks to
        // hyperLinkClick.
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    // 当页面打开生成..是计算数据，其他操作对数据进行刷新
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Runs on the custom params before canReCalc checks them, so any values it adds are
        // visible to canReCalc and calc.
        OpenDraftService.getPolicyCustomer(customParams);
        // 前序步骤影响  重新计算
        if (canReCalc(customParams)) {
            calc(customParams);
        }
        // Runs whether or not a recalculation happened, so an unchanged period is shown from what
        // is already stored.
        initData();
    }

    private void initData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // orgid, skssqq and skssqz must be present in the custom params as strings; the same three
        // values key the saved rows in calc.
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        // DB中数据用于填充表格显示
        QFilter orgFilter = new QFilter(ORGID, QCP.equals, orgid);
        QFilter dateFilter = new QFilter(SKSSQQ, QCP.equals, skssqq).and(new QFilter(SKSSQZ, QCP.equals, skssqz));
        String selectFields = "itemno,ruleid,name,itemtype,zzje,reserveverify,incomesum,disposalincome,damagesincome,assetsbase,original,sumdepreciate,abnormalincome,assetslossamount,nstzje";
        DynamicObjectCollection query = QueryServiceHelper.query("tccit_assets_loss_summary",
                selectFields, new QFilter[]{orgFilter, dateFilter}, "itemno");
        // With no stored rows the method returns before touching the grid, so no total row is
        // added either.
        if (CollectionUtils.isEmpty(query)) {
            return;
        }
        IDataModel model = this.getModel();
        model.deleteEntryData("entryentity");
        // One row more than the query returns, so the last row is free for appendCountRow.
        model.batchCreateNewEntryRow("entryentity", query.size() + 1);
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        DynamicObjectType dot = entryentity.getDynamicObjectType();
        int rowIndex = 0;
        for (int i = 0; i < query.size(); i++) {
            DynamicObject storedRow = query.get(i);
            DynamicObject dataEntity = entryentity.get(rowIndex);
            long ruleId = storedRow.getLong(RULEID);
            for (String columnType : columns) {
                // The item number shown is the grid position (1, 2, 3…), not the stored itemno;
                // the descriptive fields are written again on each column pass, with the same
                // values each time.
                dot.getProperty(ITEM_NO).setValueFast(dataEntity, rowIndex + 1);
                dot.getProperty(RULEID).setValueFast(dataEntity, ruleId);
                dot.getProperty(NAME).setValueFast(dataEntity, storedRow.getString(NAME));
                dot.getProperty(ITEM_TYPE).setValueFast(dataEntity, storedRow.getString(ITEM_TYPE));
                // Each amount is stored as formatted text through formatData, with the row's rule
                // id deciding the link marker.
                dot.getProperty(columnType).setValueFast(dataEntity, formatData(ruleId, columnType, storedRow.getBigDecimal(columnType)));
            }
            rowIndex += 1;
        }
        this.getView().updateView("entryentity");
        // rowIndex now equals query.size(), which is the spare last row made above.
        appendCountRow(query, model, rowIndex);
    }

    private void appendCountRow(DynamicObjectCollection query, IDataModel model, int rowIndex) {
        // 逐列累加
        columns.stream().forEach(column -> {
            // Rule id 0 marks this as the total row, and formatData treats it differently from
            // rule rows.
            model.setValue(ITEM_NO, rowIndex + 1, rowIndex);
            model.setValue(RULEID, 0L, rowIndex);
            model.setValue(NAME, ResManager.loadKDString("合计", "AssetsLossTZFormPlugin_0", "taxc-tccit"), rowIndex);
            model.setValue(ITEM_TYPE, "", rowIndex);
            model.setValue(column, formatData(0L, column, getSum(query, column)), rowIndex);
        });
    }

    private BigDecimal getSum(DynamicObjectCollection query, String name) {
        // Sums one column over all stored rows, starting from zero, so the total agrees with the
        // per-row values before rounding.
        return query.stream().map(s -> s.getBigDecimal(name)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Rounds to two places half-up before formatting; for example 1234.565 becomes 1234.57 and is
     * then passed to DataFormat.formatMicrometer.
     */
    private String formatData(Long ruleId, String columnType, BigDecimal data) {
        StringBuilder link = new StringBuilder("<nolink>");
        String text = data.setScale(2, RoundingMode.HALF_UP).toString();
        // Only the total row (rule id 0) can carry the <nolink> prefix: its seven detail-backed
        // columns get the marker, while the four computed columns and every rule row get the plain
        // formatted text.
        if (ruleId == 0) {
            if (Arrays.asList(INCOME_SUM,ASSETS_BASE,ASSETS_LOSS_AMOUNT, NSTZJE).contains(columnType)){
                return DataFormat.formatMicrometer(text);
            }
            return link.append(DataFormat.formatMicrometer(text)).toString();
        }
        return DataFormat.formatMicrometer(text);
    }

    private DynamicObjectCollection calc(Map<String, Object> customParams) {
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        // The old rows for the period are deleted before the policy check, so a policy that
        // switches asset2 off leaves the period with no summary rows and initData shows nothing.
        clearCurrentPeriod(orgid, skssqq, skssqz);
        Object policy = customParams.get("policy");
        if (policy != null) {
            // 如果资产损失规则不参与计算，数据都为0
            if (!((DynamicObject) policy).getBoolean("asset2")) {
                return null;
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        // orglist holds organisation ids as strings; rules are collected for all of them, while
        // each saved row is keyed by the single orgid.
        List<String> orglist = (List<String>) customParams.get("orglist");
        // 分摊和主体规则
        List<DynamicObject> assetRules = RuleService.getSharingAndOrgRules(orglist.stream().map(Long::parseLong).collect(Collectors.toList()), RuleTypeEnum.ASSETS);
        assetRules = assetRules.stream().filter(s -> s.getDynamicObject("item") != null && itemtypes.contains(s.getDynamicObject("item").getString("number"))).collect(Collectors.toList());
        int index = 0;
        // 一次查询全部金额
        List<String> entryTypeList = Arrays.asList("assetsloss", "assetsreserveverify", "assetsdisposalincome", "assetsdamagesincome", "assetsoriginal", "assetssumdepreciate", "assetsabnormalincome");
        List<Long> ruleIds = assetRules.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        // One fetch covers all seven entry types for all kept rules; getAmount then filters this
        // list in memory per rule and type.
        List<DraftAmountDto> amountList = getCellAmountList(customParams, entryTypeList, null, ruleIds, "tccit_assets_loss_detail");
        for (DynamicObject rule : assetRules) {
            DynamicObject summaryRow = BusinessDataServiceHelper.newDynamicObject("tccit_assets_loss_summary");
            // Rule ids are compared as strings against the fetched amounts, while the row stores
            // the same id as a long.
            String itemnumber = rule.getDynamicObject("item").getString("number");
            String ruleId = rule.getString("id");
            index += 1;
            summaryRow.set(ITEM_NO, index);
            summaryRow.set(NAME, rule.getString("name"));
            summaryRow.set(RULEID, rule.getLong("id"));
            summaryRow.set(ITEM_TYPE, itemnumber);
            BigDecimal loss = getAmount(amountList, "assetsloss", ruleId);
            summaryRow.set(ZZJE, loss);
            BigDecimal assetsreserveverify = getAmount(amountList, "assetsreserveverify", ruleId);
            summaryRow.set(RESERVEVERIFY, assetsreserveverify);
            BigDecimal disposalincome = getAmount(amountList, "assetsdisposalincome", ruleId);
            BigDecimal damagesincome = getAmount(amountList, "assetsdamagesincome", ruleId);
            // Derivation, for example: disposal 100 plus damages 50 gives incomesum 150; original
            // 1000 minus depreciation 400 plus abnormal 50 gives assetsbase 650; the loss amount
            // is then 650 − 150 = 500.
            BigDecimal incomeSum = disposalincome.add(damagesincome);
            summaryRow.set(INCOME_SUM, incomeSum);
            summaryRow.set(DISPOSAL_INCOME, disposalincome);
            summaryRow.set(DAMAGES_INCOME, damagesincome);
            BigDecimal original = getAmount(amountList, "assetsoriginal", ruleId);
            summaryRow.set(ORIGINAL, original);
            BigDecimal sumdepreciate = getAmount(amountList, "assetssumdepreciate", ruleId);
            summaryRow.set(SUM_DEPRECIATE, sumdepreciate);
            BigDecimal abnormalincome = getAmount(amountList, "assetsabnormalincome", ruleId);
            BigDecimal assetsBase = original.subtract(sumdepreciate).add(abnormalincome);
            summaryRow.set(ASSETS_BASE, assetsBase);
            summaryRow.set(ABNORMAL_INCOME, abnormalincome);
            BigDecimal lossAmount = assetsBase.subtract(incomeSum);
            summaryRow.set(ASSETS_LOSS_AMOUNT, lossAmount);
            // Tax adjustment is book loss minus computed loss amount, for example 600 − 500 = 100.
            summaryRow.set(NSTZJE, loss.subtract(lossAmount));
            // 特定项目且特定行业的企业，纳税调整金额再加上专项申报的资产损失
            if (isSpecialRule(itemnumber, orgid)) {
                // For a special item and company the reserve-verify amount is added as well, so
                // with 20 the example above gives 600 + 20 − 500 = 120.
                summaryRow.set(NSTZJE, loss.add(assetsreserveverify).subtract(lossAmount));
            }
            summaryRow.set(ORGID, orgid);
            summaryRow.set(SKSSQQ, skssqq);
            summaryRow.set(SKSSQZ, skssqz);

            rows.add(summaryRow);
        }
        // All rows for the period are saved in one call; when no rule passes the filter nothing is
        // saved and an empty collection is returned.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return rows;
    }

    private boolean isSpecialRule(String itemnumber, Long orgid) {
        // Both conditions must hold: the item number is in this fixed list, and the tax main
        // record for the organisation passes isSpecialCompany.
        boolean specialItem = Arrays.asList("70103080101", "70103080102", "70103080103", "70103080104", "70103080105", "7010311").contains(itemnumber);
        if (!specialItem) {
            return false;
        }
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgid);
        // A failed, null or empty lookup counts as not special, so the plain adjustment formula is
        // used.
        if (result != null && result.isSuccess() && result.getData() != null) {
            return isSpecialCompany(result.getData());
        }
        return false;
    }

    private Boolean isSpecialCompany(DynamicObject taxMain) {
        // Reads the number of the record's codeandname reference and checks it against a fixed
        // list of codes.
        String number = taxMain.getString("codeandname.number");
        if (Lists.newArrayList("6621", "6622", "6623", "6631", "6632", "6635").contains(number)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    private void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz) {
        // Deletion matches the period exactly on both start and end dates; a period with other
        // bounds for the same organisation is kept.
        QFilter orgFilter = new QFilter(ORGID, QCP.equals, orgid);
        QFilter dateFilter = new QFilter(SKSSQQ, QCP.equals, skssqq).and(new QFilter(SKSSQZ, QCP.equals, skssqz));
        DeleteServiceHelper.delete("tccit_assets_loss_summary", new QFilter[]{orgFilter, dateFilter});
    }

    private BigDecimal getAmount(List<DraftAmountDto> amountList, String entryType, String ruleId) {
        // An empty or absent fetch result yields zero for every amount, so calc still saves rows
        // with zeros.
        if (CollectionUtils.isEmpty(amountList)) {
            return BigDecimal.ZERO;
        }
        // Several matching detail amounts for the same rule and type are added together.
        return amountList.stream().filter(e -> e.getRuleId().equals(ruleId) && e.getEntrytype().equals(entryType)).map(s->s.getAmount()).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private BigDecimal getAmount(Map<String, Object> customParams, String entrytype, String itemnumber, String ruleid) {
        return getCellAmount(customParams, null, entrytype, null, null, Long.valueOf(ruleid), "tccit_assets_loss_detail");
    }

    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        EntryGrid itemsEntity = this.getControl(key);
        // The values are read through the grid's model without a row index, so they come from the
        // row the model treats as current at click time.
        String ruleid = String.valueOf(itemsEntity.getModel().getValue(RULEID));
        String itemnumber = String.valueOf(itemsEntity.getModel().getValue(ITEM_TYPE));
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Columns without a mapping in columnEntryTypes pass a null entry type. These are the computed
        // columns.
        customParams.put("entrytype", columnEntryTypes.get(evt.getFieldName()));
        // The clicked field name goes along as columnType so the dialog knows which column was
        // clicked, including computed columns without an entry type.
        customParams.put("columnType", evt.getFieldName());
        customParams.put("ruleid", ruleid);
        customParams.put("itemnumber", ruleid);
        customParams.put("entryname", "tccit_assets_loss_detail");
        // The params map is the one taken from this view's show parameter, with the click values
        // written into it before it is passed on.
        showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
    }

    private void showForm(Map<String, Object> customParams, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Opened modally in ADDNEW status, with the prepared custom params as its only input.
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        // Recalculates and saves the period without refreshing this form's grid; the grid shows
        // the new rows only after initData runs again.
        calc(customParams);
    }


    @Override
    public void deleteData(EngineModel model) {
        // The engine model supplies the organisation and period as strings, parsed the same way as
        // the custom params in initData.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        clearCurrentPeriod(orgid, skssqq, skssqz);
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // The same seven columns that have an entry type in columnEntryTypes; the entryName
        // argument does not change the result.
        return Sets.newHashSet(ZZJE, RESERVEVERIFY, DISPOSAL_INCOME, DAMAGES_INCOME, ORIGINAL, SUM_DEPRECIATE, ABNORMAL_INCOME);
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        // Builds the same detail-dialog params as hyperLinkClick, but from a given row and column
        // instead of a click event.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String ruleid = row.getString(RULEID);
        customParams.put("entryname", "tccit_assets_loss_detail");
        customParams.put("entrytype", columnEntryTypes.get(column));
        customParams.put("columnType", column);
        customParams.put("ruleid", ruleid);
        customParams.put("itemnumber", ruleid);
        return customParams;
    }

}
