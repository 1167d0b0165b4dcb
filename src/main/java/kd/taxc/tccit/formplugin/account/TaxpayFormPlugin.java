/*
 * Fills the dialog's entryentity grid with the stored profit rows for the organization and tax
 * period given in the form's custom params. When asked to, it first merges the period's adjustment
 * rows into those rows, recomputes bqlje and saves them. A seasonal policy lookup, repeated by
 * packageData and afterBindData, decides whether bqfse is shown and linked or whether bqlje is the
 * only linked amount column. Clicking a linked amount opens the adjustment-detail dialog for that
 * row's item number. The IDraftTypeObserver methods map adjustment kinds back to grid columns and
 * build the parameters for a row.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.draft.IDraftTypeObserver;
import kd.taxc.tccit.business.draft.TaxPayService;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.business.policy.SeasonalPolicyService;

/**
 * @Description 弹框插件
 */
public class TaxpayFormPlugin extends AbstractAccountPlugin implements HyperLinkClickListener, IDraftTypeObserver {
    /**
     * Page-cache key under which afterCreateNewData stores the quarter number, 1 to 4, of the
     * period start date.
     */
    private final static String CACHE_KEY = "jd";

    /**
     * Columns copied from each loaded profit row into the same-named grid fields; the load in
     * afterCreateNewData must select at least these.
     */
    private String fields = "id,type,bqfse,bqlje";
    /**
     * Form id of the modal detail dialog that hyperLinkClick opens for a bqfse or bqlje cell.
     */
    public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";//应纳税额计算-本期金额单独按钮

    /**
     * Maps a profit row's type to the item number that adjustment rows carry, and lookups go by
     * key only. Two pairs of types share a number, so an adjustment for "011" applies to both
     * income and grossincome rows.
     */
    private static final Map<String, String> ITEM_NUMBER_BY_TYPE = new LinkedHashMap<>();

    static {
        ITEM_NUMBER_BY_TYPE.put("income", "011");
        ITEM_NUMBER_BY_TYPE.put("jcost", "012");
        ITEM_NUMBER_BY_TYPE.put("profit", "013");
        ITEM_NUMBER_BY_TYPE.put("grossincome", "011");
        ITEM_NUMBER_BY_TYPE.put("totalcost", "012");
    }

    /**
     * Adds the package-data listener once the grid control exists, so each cell rendered in
     * entryentity passes through packageData.
     */
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addPackageDataListener(e -> this.packageData(e));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        // Routes hyperlink clicks on the grid to hyperLinkClick below.
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Removes the hyperlink from exactly one amount column: bqfse when the policy hides it,
     * otherwise bqlje. Each call repeats the policy lookup through hideColumn and expects orgid,
     * skssqq and skssqz as strings in the custom params.
     */
    public void packageData(kd.bos.entity.datamodel.events.PackageDataEvent e) {
        FieldEdit source = (FieldEdit) e.getSource();
        Map<String, Object> customParams = source.getView().getFormShowParameter().getCustomParams();
        String orgid = (String) customParams.get("orgid");
        String startdate = (String) customParams.get("skssqq");
        String enddate = (String) customParams.get("skssqz");
        String draftpurpose = ((String) customParams.get("draftpurpose"));
        boolean hidden = this.hideColumn(orgid, startdate, enddate, draftpurpose);
        if (hidden) {
            e.setNoLinkKey(Collections.singletonList("bqfse"));

        } else {
            e.setNoLinkKey(Collections.singletonList("bqlje"));

        }
    }

    /**
     * 根据季度优惠政策判断是否隐藏本期发生额列
     */
    public boolean hideColumn(String orgId, String startdate, String enddate, String draftpurpose) {
        // With no matching policy the column stays visible. Otherwise two combinations hide it,
        // both with yjprofitslogic "bnlje": residenttype "jmqy" with levytype "czzs", or levytype
        // "hdzs" with any residenttype; for example jmqy, hdzs and bnlje hide it through the
        // second test. orgId must parse as a long.
        boolean hidden = false;
        DynamicObject policy = SeasonalPolicyService.getPolicy(Long.valueOf(Long.parseLong(orgId))
                , DateUtils.stringToDate2(startdate)
                , DateUtils.stringToDate2(enddate), draftpurpose);
        if (policy != null) {
            String levytype = policy.getString("levytype");
            String residenttype = policy.getString("residenttype");
            String yjprofitslogic = policy.getString("yjprofitslogic");
            boolean isJmqyCzzs = "jmqy".equals(residenttype)
                    && "czzs".equals(levytype)
                    && "bnlje".equals(yjprofitslogic);
            boolean isHdzs = "hdzs".equals(levytype) && "bnlje".equals(yjprofitslogic);
            hidden = isJmqyCzzs || isHdzs;
        }
        return hidden;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgid = (String) customParams.get("orgid");
        String startdate = (String) customParams.get("skssqq");
        String enddate = (String) customParams.get("skssqz");
        String draftpurpose = (String) customParams.get("draftpurpose");
        boolean hidden = this.hideColumn(orgid, startdate, enddate, draftpurpose);
        // Uses the same policy test as packageData, so a hidden bqfse column is also never a link
        // target, while bqlje stays linked.
        this.getView().setVisible(!hidden, "bqfse");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //组织id
        Object orgid = customParams.get("orgid");
        // orgid must be a numeric string; a non-numeric value throws here before anything is
        // loaded.
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong((String) orgid));
        //是否需要持久化
        String isConfirmSave = (String) customParams.get("isConfirmSave");
        //开始日期
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        QFilter skssqqFilter = new QFilter("skssqq", QCP.equals, skssqq);
        //结束日期
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter skssqzFilter = new QFilter("skssqz", QCP.equals, skssqz);
        //同一季度下的汇总表调整行的数据
        DynamicObject[] adjustDetails = this.getAdjustDetails(customParams);

        IDataModel model = this.getModel();
        //加载最新的数据
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
        // Rows come back sorted by type. sqfse and sqlje are selected beyond the grid fields
        // because mergeSaveData reads sqlje when it recomputes bqlje.
        DynamicObject[] profitRows = BusinessDataServiceHelper.load(
                draftTypeObjectVo.getYjProfits().getNumber(),
                "id,type,bqfse,bqlje,sqfse,sqlje",
                new QFilter[]{orgFilter, skssqqFilter, skssqzFilter}, "type");
        // Merging and saving happen only when isConfirmSave is the string "true" and the period
        // has at least one adjustment row; otherwise the stored rows are shown unchanged.
        if (adjustDetails.length > 0 && "true".equals(isConfirmSave)) {
            profitRows = mergeSaveData(profitRows, adjustDetails, draftTypeObjectVo, customParams);
        }
        //计算当前期属于第几季度
        int month = DateUtils.getMonthOfDate(skssqq);
        // Maps months 1 to 12 onto quarters 1 to 4: May gives (5+2)/3 = 2, and December gives 14/3
        // = 4.
        int jd = (month + 2) / 3;
        //把季度放入缓存
        this.getPageCache().put(CACHE_KEY, String.valueOf(jd));
        // Existing entries are deleted and rebuilt between beginInit and endInit, so the grid
        // mirrors profitRows; with no rows it stays empty.
        model.beginInit();
        model.deleteEntryData("entryentity");
        if (profitRows.length > 0) {
            model.batchCreateNewEntryRow("entryentity", profitRows.length);
            int rowIndex = 0;
            for (DynamicObject profitRow : profitRows) {

                for (String field : fields.split(",")) {
                    model.setValue(field, profitRow.get(field), rowIndex);
                    // Each copied cell is enabled per row; a readonly dialog then disables the
                    // whole grid below.
                    this.getView().setEnable(Boolean.TRUE, rowIndex, field);
                }
                rowIndex += 1;
            }
        }
        model.endInit();
        this.getView().updateView("entryentity");
        // The readonly custom param must be present as a Boolean, since a missing value fails when
        // it is unboxed.
        boolean readonly = (boolean) this.getView().getFormShowParameter().getCustomParam("readonly");
        if (readonly) {
            this.getView().setEnable(Boolean.FALSE, "entryentity");
        }
    }

    /**
     * 用调整行的数据更新季度数据,重算亏损弥补额后进行持久化操作
     */
    private DynamicObject[] mergeSaveData(DynamicObject[] profitRows, DynamicObject[] adjustDetails,
                                          DraftTypeObjectVo draftTypeObjectVo, Map<String, Object> customParams) {
        //先计算数据出来
        // bqlje is recomputed from bqfse once any adjustment row of the quarter is of the "profits" kind.
        String entrytype = Arrays.stream(adjustDetails).anyMatch(s -> "profits".equals(s.getString("entrytype")))
                ? "profits" : "profits-bqlje";
        // Unlike in hideColumn's callers, a missing draftpurpose falls back to "nssb" here for
        // both the policy lookup and the bqlje recomputation.
        String orgId = (String) customParams.get("orgid");
        String startdate = (String) customParams.get("skssqq");
        String enddate = (String) customParams.get("skssqz");
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
        DynamicObject policy = SeasonalPolicyService.getPolicy(Long.valueOf(Long.parseLong(orgId))
                , DateUtils.stringToDate2(startdate)
                , DateUtils.stringToDate2(enddate)
                , draftpurpose);
        // Each row is changed in place, so the returned array is the one passed in.
        for (DynamicObject profitRow : profitRows) {
            // Several row types share one item number (income and grossincome both give "011"); a
            // type missing from ITEM_NUMBER_BY_TYPE gives null, and then no adjustment row matches, because
            // "null_" and "null" are compared as plain strings.
            String type = ITEM_NUMBER_BY_TYPE.get(profitRow.getString("type"));
            // The row's adjustments split by kind: "profits" rows (true) adjust bqfse, "profits-bqlje" rows bqlje.
            Map<Boolean, DynamicObjectCollection> adjustsByKind = Arrays.stream(adjustDetails)
                    .filter(s -> s.getString("itemnumber").equals(type)
                            // 也匹配带下划线后缀的明细行
                            || s.getString("itemnumber").equals(type + "_"))
                    .collect(Collectors.partitioningBy(s -> "profits".equals(s.getString("entrytype")),
                            Collectors.toCollection(DynamicObjectCollection::new)));
            // partitioningBy always yields both keys, so the true and false lookups give
            // collections that may be empty but are never null.
            DynamicObjectCollection kindAdjusts = adjustsByKind.get(true);
            // Only in "profits" mode is bqlje derived again from bqfse and sqlje. For example, two
            // "profits" adjustments with itemnumber "011" and "011_" and totalamount 100 and 50
            // set an income row's bqfse to 150 before getBqlje runs. Rows with no matching
            // adjustment keep their loaded bqfse but still get a new bqlje.
            if ("profits".equals(entrytype)) {
                if (!CollectionUtils.isEmpty(kindAdjusts)) {
                    BigDecimal adjustAmount = kindAdjusts.stream().map(s -> s.getBigDecimal("totalamount"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    profitRow.set("bqfse", adjustAmount);
                }
                BigDecimal bqlje = TaxPayService.getBqlje(policy,
                        type,
                        profitRow.getBigDecimal("bqfse"),
                        profitRow.getBigDecimal("sqlje"),
                        draftpurpose);
                profitRow.set("bqlje", bqlje);
            }
            kindAdjusts = adjustsByKind.get(false);
            if (!CollectionUtils.isEmpty(kindAdjusts)) {
                // The summed "profits-bqlje" adjustment overwrites bqlje directly, and bqfse is left
                // as loaded or adjusted above.
                BigDecimal adjustAmount = kindAdjusts.stream().map(s -> s.getBigDecimal("totalamount"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                profitRow.set("bqlje", adjustAmount);
            }
        }
        //重算亏损弥补额
        recalcRecoupDeficit(draftTypeObjectVo, "TaxpayEngine_summary",
                Arrays.stream(profitRows).collect(Collectors.toList()), customParams);

        //重算完后,将profitRows更新数据到数据库中去
        if (checkAmountValue(Arrays.asList(profitRows), "bqlje")) {
            // The save happens only when checkAmountValue accepts the rows' bqlje values;
            // otherwise an error notification reports the 13-digit integer limit.
            SaveServiceHelper.save(profitRows);
        } else {
            String msg = ResManager.loadKDString("数据保存失败,金额整数位长度不能超过13位", "TaxpayFormPlugin_0", "taxc-tccit");
            this.getView().showErrorNotification(msg);
        }
        // The recomputed rows are returned even when the save was refused, so the grid can show
        // values that are not stored.
        return profitRows;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

    }

    /**
     * Acts only on clicks in bqfse and bqlje; other linked fields do nothing. The item number
     * comes from ITEM_NUMBER_BY_TYPE and is null for an unmapped type.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        //本期金额单独处理
        if (fieldName.equals("bqfse") || fieldName.equals("bqlje")) {
            String key = ((Control) evt.getSource()).getKey();
            EntryGrid itemsEntity = this.getControl(key);
            // Read with no row index, so the value comes from whichever row the model treats as
            // current.
            String type = String.valueOf(itemsEntity.getModel().getValue("type"));
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // These puts write into the open form's own custom-param map, so the keys stay on this
            // form after the dialog opens; createParams copies the map instead.
            customParams.put("columnType", evt.getFieldName());
            customParams.put("entrytype", fieldName.equals("bqfse") ? "profits" : "profits-bqlje");
            customParams.put("itemnumber", ITEM_NUMBER_BY_TYPE.get(type));
            DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
            customParams.put("entryname", draftTypeObjectVo.getYjProfits().getDetail());
            this.showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
        }
    }

    /**
     * Opens formId as a modal form in add-new status, with the given map as its custom params.
     */
    private void showForm(Map<String, Object> params, String formId) {
        //弹出账面
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(params);
        this.getView().showForm(parameter);
    }

    /**
     * 对应的季度调整行的数据
     */
    private DynamicObject[] getAdjustDetails(Map<String, Object> customParams) {
        //组织id
        Object orgid = customParams.get("orgid");
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong((String) orgid));
        //开始日期
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        QFilter startFilter = new QFilter("skssqq", QCP.equals, skssqq);
        //结束日期
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter endFilter = new QFilter("skssqz", QCP.equals, skssqz);
        //调整的类型为 profits 或 profits-bqlje
        QFilter entrytypeFilter = new QFilter("entrytype", QCP.in, Lists.newArrayList("profits","profits-bqlje"));

        // Uses the same org filter and exact skssqq and skssqz match as the profit-row load,
        // limited to the two adjustment kinds that mergeSaveData splits on.
        QFilter[] filters = {orgFilter, startFilter, endFilter, entrytypeFilter};
        String selectPrope = "ruleid,entrytype,adjustamount,totalamount,itemnumber";
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
        // The adjustment entity comes from the draft type for these params, just as the profit
        // entity does in afterCreateNewData.
        return BusinessDataServiceHelper.load(draftTypeObjectVo.getAdjustDetail().getNumber(), selectPrope, filters);
    }

    @Override
    public Set<String> adaptDraftCellName(Set<String> rowSet) {
        // Null or empty input gives an empty set.
        if (rowSet == null || rowSet.size() == 0) {
            return Collections.emptySet();
        }
        // Only the first element the set yields decides; if both kinds are present, the result
        // depends on the set's iteration order. Any value other than "profits" maps to bqlje.
        String entrytype = rowSet.stream().findFirst().get();
        if ("profits".equals(entrytype)) {
            return Collections.singleton("bqfse");
        }
        return Collections.singleton("bqlje");
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Copies the form's params so that the keys added below stay out of the form's own map.
        Map<String, Object> params = new HashMap<>(customParams);
        // Both adjustment kinds are requested as one comma-joined value.
        params.put("entrytype", "profits,profits-bqlje");
        // row's "type" must be an ITEM_NUMBER_BY_TYPE key, or itemnumber becomes null.
        params.put("itemnumber", ITEM_NUMBER_BY_TYPE.get(row.get("type")));
        return params;
    }
}
