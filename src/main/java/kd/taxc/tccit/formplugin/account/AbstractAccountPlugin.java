package kd.taxc.tccit.formplugin.account;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.draft.IDraftTypeObserver;
import kd.taxc.tccit.business.engine.refactoring.RecoupDeficitEngine;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;

/**
 * 预缴底稿账面页面基类：标记调整过的单元格，金额变化后重算弥补亏损，校验金额长度
 */
public abstract class AbstractAccountPlugin extends AbstractEngine implements IDraftTypeObserver {

    /** 金额整数位最多13位 */
    private static final BigDecimal AMOUNT_LIMIT = BigDecimal.TEN.pow(13);

    private static final String ADJUSTED_COLOR = "#DCFAE4";

    /**
     * The query params of a row's adjustments: the page's org and period ("orgid", "skssqq", "skssqz"), the purpose,
     * the adjusted entry types ("entrytype", comma-joined) and the row's "itemnumber"; null: the row is not marked.
     */
    public Map<String, Object> createParams(DynamicObject row) {
        // The default gives null, so a subclass that does not override this never gets marked
        // rows.
        return null;
    }

    /** The cells of a row to mark, from the entry types adjusted on it. */
    public Set<String> adaptDraftCellName(Set<String> rowSet) {
        // By default the cells are named after the entry types themselves; a null set marks no
        // cells.
        return rowSet == null ? Collections.emptySet() : rowSet;
    }

    /**
     * Marks, in each row whose params {@link #createParams(DynamicObject)} gives, the cells that
     * {@link #adaptDraftCellName(Set)} names for the entry types of the row's adjustment records (of the params'
     * purpose: the entity passed for "nssb"), matched on org, exact period, entry type and item number (also with "_").
     */
    @Override
    protected void markEditCells(String entryName, String adjustRecordNumber) {
        // Without an entry name or a record entity, nothing can be queried or marked.
        if (StringUtil.isBlank(entryName) || StringUtil.isBlank(adjustRecordNumber)) {
            return;
        }
        DynamicObjectCollection rows = getModel().getEntryEntity(entryName);
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            Map<String, Object> params = createParams(rows.get(rowIndex));
            if (params == null) {
                continue;
            }
            // For "sjjt" the record entity comes from the draft type object built from the params;
            // every other purpose uses the entity passed in.
            String recordEntity = "sjjt".equals(params.get("draftpurpose"))
                    ? getDraftTypeObjectVo(params).getAdjustRecord().getNumber() : adjustRecordNumber;
            String itemnumber = (String) params.get("itemnumber");
            // orgid must be a numeric string, or Long.parseLong throws. An entrytype of "a,b"
            // becomes two values without trimming. Item "A01" also matches records saved as
            // "A01_".
            QFilter[] filters = {new QFilter("org", "=", Long.parseLong((String) params.get("orgid"))),
                    new QFilter("skssqq", "=", DateUtils.stringToDate((String) params.get("skssqq"))),
                    new QFilter("skssqz", "=", DateUtils.stringToDate((String) params.get("skssqz"))),
                    new QFilter("entrytype", "in", Arrays.asList(((String) params.get("entrytype")).split(","))),
                    new QFilter("itemnumber", "in", Arrays.asList(itemnumber, itemnumber + "_"))};
            // The ordered set keeps each entry type once, even when several records carry it.
            Set<String> entrytypes = new LinkedHashSet<>();
            for (DynamicObject record : QueryServiceHelper.query(recordEntity, "entrytype", filters, "id")) {
                entrytypes.add(record.getString("entrytype"));
            }
            // Rows without records keep whatever style they had; nothing is cleared here.
            if (entrytypes.isEmpty()) {
                continue;
            }
            EntryGrid grid = getView().getControl(entryName);
            for (String cell : adaptDraftCellName(entrytypes)) {
                CellStyle style = new CellStyle();
                style.setRow(rowIndex);
                style.setFieldKey(cell);
                style.setBackColor(ADJUSTED_COLOR);
                grid.setCellStyle(Collections.singletonList(style));
            }
        }
    }

    /**
     * 重算弥补亏损：the loss make-up draft of the params' org and period (orgid, skssqq, skssqz, the purpose and the
     * page flags) is calculated anew from these rows in place of the stored rows of the engine key (for the profits
     * page "TaxpayEngine_summary"), with the confirmed adjustments, and replaces the stored one; rows that
     * {@link #checkAmountValue(List, String)} refuses on "bqlje" (the amount the draft reads) leave it as stored.
     */
    protected void recalcRecoupDeficit(DraftTypeObjectVo draftTypeObjectVo, String engineKey, List<DynamicObject> rows,
                                       Map<String, Object> customParams) {
        // The check runs before anything is deleted, so a refused amount leaves the stored draft
        // untouched.
        if (!checkAmountValue(rows, "bqlje")) {
            return;
        }
        String orgId = (String) customParams.get("orgid");
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        EngineModel model = new EngineModel(orgId, skssqq, skssqz);
        model.getCustom().putAll(customParams);
        // Confirmed adjustments of the loss make-up are read as on a refetch, so they stay in the recalculation.
        model.addCustom("operateType", "refetch");
        DraftEngineContext context = new DraftEngineContext();
        // Putting the rows under engineKey makes the engine read these page amounts instead of the
        // stored summary.
        context.getSummaryDataMap().put(engineKey, rows);
        List<DynamicObject> recoupRows = new RecoupDeficitEngine(context).calDraftData(model);
        // Every stored row of the org and this exact period is removed, so the period keeps only
        // the recalculated rows.
        DeleteServiceHelper.delete(draftTypeObjectVo.getRecoupDeficit().getNumber(), new QFilter[]{
                new QFilter("org", "=", Long.parseLong(orgId)),
                new QFilter("skssqq", "=", DateUtils.stringToDate(skssqq)),
                new QFilter("skssqz", "=", DateUtils.stringToDate(skssqz))});
        // An empty result still follows the delete, and the period is then left with no loss
        // make-up rows.
        SaveServiceHelper.save(recoupRows.toArray(new DynamicObject[0]));
    }

    /**
     * 金额整数位不超过13位：false when the field of any row is 10^13 or more in size.
     */
    protected boolean checkAmountValue(List<DynamicObject> rows, String field) {
        // An empty list passes.
        for (DynamicObject row : rows) {
            // abs makes -10^13 fail as 10^13 does; 9999999999999.99 still passes.
            if (row.getBigDecimal(field).abs().compareTo(AMOUNT_LIMIT) >= 0) {
                return false;
            }
        }
        return true;
    }
}
