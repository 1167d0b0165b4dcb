package kd.taxc.tccit.formplugin.account;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.dto.DraftAmountDto;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.common.utils.DataFormat;

/**
 * 收入、资产类台账的公共基类。
 * A ledger sheet keeps, per org and period, one summary row per rule whose amounts its detail entity holds: its book
 * amount (zzje) and tax amount (taxamount) are the rule's amounts of entry types "zzje" and "ssje" in the ledger's
 * detail entity, adjustments included; its tax adjustment (nstzje) is book less tax, as on the other asset sheets.
 * A total row (itemtype "count") follows, and a rerun replaces all the sheet's rows of the period. A sheet built with
 * its summary and detail entities computes with these defaults; a sheet with its own item types and rules passes them
 * to calc and initData itself.
 */
public abstract class InComeZcCommTZFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {

    /**
     * Form id of the modal dialog that lists one rule's detail entries.
     */
    public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
    public static final String ENTRY = "entryentity";
    /** table_summary#itemtype of the total row */
    public static final String COUNT = "count";
    /**
     * The summary amount fields. The total row sums each of them, and initData rounds and formats
     * each of them.
     */
    private static final List<String> AMOUNTS = Arrays.asList("zzje", "taxamount", "nstzje");

    private final String summaryEntity;
    private final String detailEntity;

    /**
     * Both entity names stay null. calcSummery and deleteData then pass null along, and
     * hyperLinkClick leaves entryname as the form params had it.
     */
    protected InComeZcCommTZFormPlugin() {
        this(null, null);
    }

    protected InComeZcCommTZFormPlugin(String summaryEntity, String detailEntity) {
        this.summaryEntity = summaryEntity;
        this.detailEntity = detailEntity;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes hyperlink clicks on the entry grid's amounts to hyperLinkClick.
        EntryGrid entryGrid = this.getControl(ENTRY);
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        // Null itemTypes keeps the rules that have detail rows this period, and clears every row
        // the sheet has for the period.
        calc(customParams, summaryEntity, null, detailEntity, RuleTypeEnum.ALL_HJ_RULES);
    }

    @Override
    public void deleteData(EngineModel model) {
        clearCurrentPeriod(Long.parseLong(model.getOrgId()), DateUtils.stringToDate(model.getStartDate()),
                DateUtils.stringToDate(model.getEndDate()), summaryEntity, null);
    }

    /**
     * Replaces the sheet's rows of the params' org and period (orgid, skssqq, skssqz; orglist the orgs whose rules
     * count) with the rows of the rules of the type whose item number is one of itemTypes, and their total. Null
     * itemTypes: the rules whose amounts detailEntity holds for the org and period, replacing all the sheet's rows.
     */
    protected DynamicObjectCollection calc(Map<String, Object> customParams, String summaryEntity, Set<String> itemTypes,
                                           String detailEntity, RuleTypeEnum ruleType) {
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        // Clearing happens before the rules are read. If a rerun finds no rules, the period is
        // left empty: nothing is saved and an empty collection is returned.
        clearCurrentPeriod(orgid, skssqq, skssqz, summaryEntity, itemTypes);
        // orglist is required. A null list throws NullPointerException below, and a non-numeric
        // entry throws NumberFormatException.
        List<String> orglist = (List<String>) customParams.get("orglist");
        // Rule ids with at least one detail row of the org and period. The detail entity keys the
        // org as "org", while the summary keys it as "orgid".
        Set<Long> held = QueryServiceHelper.query(detailEntity, "ruleid", new QFilter[]{new QFilter("org", "=", orgid),
                new QFilter("skssqq", "=", skssqq), new QFilter("skssqz", "=", skssqz)})
                .stream().map(r -> r.getLong("ruleid")).collect(Collectors.toSet());
        // Rules without an item are dropped, because each row stores the item's number. When
        // itemTypes is given, held is not consulted.
        List<DynamicObject> rules = RuleService.getSharingAndOrgRules(orglist.stream().map(Long::parseLong).collect(Collectors.toList()), ruleType)
                .stream().filter(r -> r.getDynamicObject("item") != null && (itemTypes == null ? held.contains(r.getLong("id"))
                        : itemTypes.contains(r.getDynamicObject("item").getString("number"))))
                .collect(Collectors.toList());
        DynamicObjectCollection rows = new DynamicObjectCollection();
        if (rules.isEmpty()) {
            return rows;
        }
        // Only the book ("zzje") and tax ("ssje") entries of the kept rules are fetched.
        List<DraftAmountDto> amounts = getCellAmountList(customParams, Arrays.asList("zzje", "ssje"), null,
                rules.stream().map(r -> r.getLong("id")).collect(Collectors.toList()), detailEntity);
        for (DynamicObject rule : rules) {
            // itemno runs from 1 in rule order, and the total takes the next number. For example,
            // 3 rules give itemno 1, 2, 3 and the total gets 4.
            DynamicObject row = newRow(summaryEntity, orgid, skssqq, skssqz, rows.size() + 1, rule.getLong("id"),
                    rule.getString("name"), rule.getDynamicObject("item").getString("number"));
            // All matching entries are summed, and a rule with none gets zero. For example, zzje
            // entries 100 and -20 give 80; with ssje 50, nstzje is 30.
            BigDecimal zzje = getAmount(amounts, "zzje", rule.getString("id"));
            BigDecimal taxamount = getAmount(amounts, "ssje", rule.getString("id"));
            row.set("zzje", zzje);
            row.set("taxamount", taxamount);
            row.set("nstzje", zzje.subtract(taxamount));
            rows.add(row);
        }
        // The total has ruleid 0 and itemtype "count". The "count" type lets an itemTypes filter
        // that includes COUNT clear and show it along with the rule rows.
        DynamicObject total = newRow(summaryEntity, orgid, skssqq, skssqz, rows.size() + 1, 0L,
                ResManager.loadKDString("合计", "InComeZcCommTZFormPlugin_0", "taxc-tccit"), COUNT);
        for (String amount : AMOUNTS) {
            // The sum covers only the rule rows, because the total is not added to rows until
            // after this loop.
            total.set(amount, rows.stream().map(r -> r.getBigDecimal(amount)).reduce(BigDecimal.ZERO, BigDecimal::add));
        }
        rows.add(total);
        // The rule rows and the total are saved together in one call.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return rows;
    }

    private static DynamicObject newRow(String entity, Long orgid, Date skssqq, Date skssqz, int itemno, long ruleid, String name, String itemtype) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("orgid", orgid);
        row.set("skssqq", skssqq);
        row.set("skssqz", skssqz);
        row.set("itemno", itemno);
        row.set("ruleid", ruleid);
        row.set("name", name);
        row.set("itemtype", itemtype);
        return row;
    }

    /**
     * The rule id is compared as a String against the DTO's rule id. The result is zero when
     * nothing matches.
     */
    private static BigDecimal getAmount(List<DraftAmountDto> amounts, String entryType, String ruleId) {
        return amounts.stream().filter(a -> ruleId.equals(a.getRuleId()) && entryType.equals(a.getEntrytype()))
                .map(DraftAmountDto::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /** Shows the sheet's stored rows of the form's org and period, the total's amounts not linked. */
    protected void initData(String summaryEntity, Set<String> itemTypes) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DynamicObjectCollection query = QueryServiceHelper.query(summaryEntity, "itemno,ruleid,name,itemtype,zzje,taxamount,nstzje",
                filters(Long.parseLong((String) customParams.get("orgid")), DateUtils.stringToDate((String) customParams.get("skssqq")),
                        DateUtils.stringToDate((String) customParams.get("skssqz")), itemTypes), "itemno");
        // When the period has no stored rows, the grid is left as it was.
        if (query.isEmpty()) {
            return;
        }
        IDataModel model = this.getModel();
        model.beginInit();
        // The entry is emptied first so that a reload replaces the rows instead of appending to
        // them.
        model.deleteEntryData(ENTRY);
        for (DynamicObject row : query) {
            int index = model.createNewEntryRow(ENTRY);
            boolean total = COUNT.equals(row.getString("itemtype"));
            model.setValue("itemno", row.getInt("itemno"), index);
            model.setValue("ruleid", row.getLong("ruleid"), index);
            model.setValue("name", row.getString("name"), index);
            model.setValue("itemtype", row.getString("itemtype"), index);
            for (String amount : AMOUNTS) {
                // Rounds half-up to 2 decimals before formatting. For example, 1234.565 becomes
                // 1234.57.
                String text = DataFormat.formatMicrometer(row.getBigDecimal(amount).setScale(2, RoundingMode.HALF_UP).toString());
                // Only the total's zzje and taxamount get the "<nolink>" prefix. The total's
                // nstzje and every rule row's amounts keep plain text.
                model.setValue(amount, total && !"nstzje".equals(amount) ? "<nolink>" + text : text, index);
            }
        }
        model.endInit();
        this.getView().updateView(ENTRY);
    }

    /** Opens the detail dialog of the clicked amount: its rule's "zzje" (book) or "ssje" (tax) details. */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The rule id comes from the clicked row. For the total row this is 0.
        String ruleid = String.valueOf(this.getModel().getValue("ruleid", evt.getRowIndex()));
        if (detailEntity != null) {
            customParams.put("entryname", detailEntity);
        }
        // Every column other than "zzje" opens the "ssje" details. That includes nstzje.
        customParams.put("entrytype", "zzje".equals(evt.getFieldName()) ? "zzje" : "ssje");
        customParams.put("columnType", evt.getFieldName());
        customParams.put("ruleid", ruleid);
        // itemnumber is given the rule id as well, not the item's number.
        customParams.put("itemnumber", ruleid);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(TCCIT_DETAIL_TZ_DIALOG);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
    }

    /** Deletes the sheet's rows (those of itemTypes; all when null) of the org and period. */
    protected void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz, String summaryEntity, Set<String> itemTypes) {
        // With itemTypes, only rows of those types are removed. The period's other rows stay.
        DeleteServiceHelper.delete(summaryEntity, filters(orgid, skssqq, skssqz, itemTypes));
    }

    private static QFilter[] filters(Long orgid, Date skssqq, Date skssqz, Set<String> itemTypes) {
        QFilter[] period = {new QFilter("orgid", "=", orgid), new QFilter("skssqq", "=", skssqq), new QFilter("skssqz", "=", skssqz)};
        // Reuses the three period filters and adds the itemtype restriction as a fourth.
        return itemTypes == null ? period : new QFilter[]{period[0], period[1], period[2], new QFilter("itemtype", "in", itemTypes)};
    }
}
