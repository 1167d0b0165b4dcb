/*
 * Base form plugin for tax draft engines that does three jobs: it highlights entry-grid cells that
 * have matching adjustment records once data is bound, it decides whether a draft may be
 * recalculated from the bill statuses of the declaration and the draft, and it totals detail and
 * adjustment amounts for cells. Highlighting runs from afterBindData through markEditCells. For
 * each row and linked column it calls createParams, then createFilter, then queries the adjustment
 * entity, then calls setBackColorForCell. The amount helpers all start from the same organisation,
 * period and entry-type filters and then add optional rule and item filters.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.common.dto.DraftAmountDto;
import kd.taxc.tccit.common.enums.NssbDraftTypeEnum;

/**
 * The default hooks return an empty set (linkAmountCellNames) or null (createParams), so no cell
 * is highlighted until a subclass overrides both.
 */
public abstract class AbstractEngine extends AbstractFormPlugin implements IEngine {
    public static final String YEAR_ADJUST_CALL_BACK = "yearAdjustCallBack";

    private static final String ORGID = "orgid";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    /**
     * Entry types in this list, or in YJ_YHXM, send createFilter into the branch that filters by
     * both rule and tax organisation.
     */
    private static final String[] ENTRYTYPES = {"depreciate","origin","normal","quick"};
    private final List<String> ENTRYTYPE = new ArrayList<>(Arrays.asList(ENTRYTYPES));
    private final List<String> YJ_YHXM = Lists.newArrayList("nontaxincome","treducedincome","incredincome","incredpresent");
    @Override
    public void runEngine(EngineModel model) {

    }

    /**
     * Returns true only when the declaration check passes, the draft check passes and
     * isConfirmSave is not the string "true". For example, a draft whose billstatus is "B" gives
     * false even when no declaration exists.
     */
    public Boolean canReCalc(Map<String, Object> customParams) {

        String orgid = (String) customParams.get(ORGID);
        String skssqq = (String) customParams.get(SKSSQQ);
        String skssqz = (String) customParams.get(SKSSQZ);
        String templatetype = (String) customParams.get("templatetype");
        // A missing draftpurpose is treated as "nssb", so the declaration check applies by
        // default.
        String draftpurpose = (String)customParams.getOrDefault("draftpurpose","nssb");
        boolean isConfirmSave = "true".equals(customParams.get("isConfirmSave"));
        // The purpose "sjjt" skips the declaration lookup entirely, so only the draft status and
        // the confirm flag decide the result.
        Boolean sbbDeclareStatus = "sjjt".equals(draftpurpose)?Boolean.TRUE: sbbDeclareStatusEnable(orgid, skssqq, skssqz, templatetype);
        Boolean billStatus = draftStatusEnable(orgid, skssqq, skssqz, draftpurpose, templatetype);
        return sbbDeclareStatus && billStatus && !isConfirmSave ;
    }

    /**
     * 对绑定数据后 进行标记编辑过的单元格
     */
    public void afterBindData(EventObject e) {
        // The entry name may hold several comma-separated grid keys. They are split without
        // trimming, so "a, b" yields the key " b" with a leading space.
        String adjustRecordNumber = NssbDraftTypeEnum.ADJUST_RECORD.getNumber();
        for (String entryName : getEntryName()
                .split(",")) {
            markEditCells(entryName,adjustRecordNumber);
        }
    }

    /**
     * The default single grid key. It is read only through getEntryName, which subclasses can
     * override.
     */
    private String entryName = "entryentity";

    public String getEntryName() {
        return entryName;
    }

    /**
     * The default empty set makes markEditCells return before it touches the grid.
     */
    public Set<String> linkAmountCellNames(String entryName) {
        return Sets.newHashSet();
    }

    /**
     * 创建查询条件
     */
    private QFilter[] createFilter(Map<String, Object> customParams) {
        // A null or empty map yields an empty filter array instead of throwing.
        if (customParams == null || customParams.isEmpty()) {
            return new QFilter[]{};
        }

        QFilter[] filters = null;

        Object orgid = customParams.get(ORGID);
        // orgid must be a String holding a long. Any other type throws ClassCastException, and a
        // non-numeric string throws NumberFormatException.
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong((String) orgid));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        QFilter startFilter = new QFilter(SKSSQQ, "=", skssqq);
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        QFilter endFilter = new QFilter(SKSSQZ, "=", skssqz);
        String itemnumber = (String) customParams.get("itemnumber");
        // Matches the item number exactly or with one trailing underscore, so "A100" matches both
        // "A100" and "A100_".
        QFilter itemnumberFilter = new QFilter("itemnumber", "=", itemnumber).or(new QFilter("itemnumber", "=", itemnumber + "_"));
        String entrytype = (String) customParams.get("entrytype");
        QFilter entrytypeFilter = new QFilter("entrytype", "=", entrytype);


        // The branches are tested in order and the first match wins, so hbfnszt "0" overrides the
        // declaration value and the entry type. In the first two branches orgList is expected to
        // be a List<Long>.
        if ("0".equals(customParams.get("hbfnszt"))) {
            List<Long> independOrgList = (List<Long>) customParams.get("orgList");
            QFilter taxorgFilter = new QFilter("taxorg", "in", independOrgList);
            filters = new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter, taxorgFilter};
        } else if ("2".equals(customParams.get("declaration"))) {
            List<Long> zjgFtzzList = (List<Long>) customParams.get("orgList");
            QFilter taxorgFilter = new QFilter("taxorg", "in", zjgFtzzList);
            filters = new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter, taxorgFilter};
        } else if (ENTRYTYPE.contains(customParams.get("entrytype"))||YJ_YHXM.contains(customParams.get("entrytype"))||
        ("yjother".equals(customParams.get("entrytype"))&&"true".equals(customParams.get("isByRule")))) {
            String ruleid = (String) customParams.get("ruleid");
            // Rule id 0 is also accepted, so with ruleid "123" the filter matches records stored
            // under 123 or under 0.
            QFilter ruleidFilter = new QFilter("ruleid", "in", new long[]{Long.parseLong(ruleid), 0L});
            Object taxorg = customParams.get("taxorg");
            // toString lets taxorg arrive as either a number or a string. Tax organisation 0 is
            // accepted alongside the given one.
            QFilter taxorgFilter = new QFilter("taxorg", "in", new long[]{Long.parseLong(taxorg.toString()), 0L});
            filters =
                    new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter, ruleidFilter,
                            taxorgFilter};
        } else if (Lists.newArrayList("xswsgcpsr", "xswsgcpzwgcpqrxssr","xswwgcpyjmle","zhdxswwgcpyjmle","xswsgcpsr_mll","xswsgcpzwgcpqrxssr_mll")
                .contains(customParams.get("entrytype"))) {
            String ruleid = (String) customParams.get("ruleid");
            QFilter ruleidFilter = new QFilter("ruleid", "in", new long[]{Long.parseLong(ruleid), 0L});
            filters = new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter, ruleidFilter};
        } else {
            // Any other entry type is filtered only by organisation, period, entry type and item
            // number.
            filters = new QFilter[]{orgFilter, startFilter, endFilter, entrytypeFilter, itemnumberFilter};
        }
        return filters;
    }

    /**
     * 创建查询参数
     *
     * @param row    行数据
     * @param column 列字段
     */
    public Map<String, Object> createParams(DynamicObject row, String column) {
        return null;
    }

    /**
     * Blank arguments end the method at once. Otherwise every row of the grid is checked against
     * every linked column.
     */
    protected void markEditCells(String entryName,String adjustRecordNumber) {
        if (StringUtil.isBlank(entryName) || StringUtil.isBlank(adjustRecordNumber)) {
            return;
        }
        // 受影响单元格名称列表
        Set<String> columns = linkAmountCellNames(entryName);
        if (columns.isEmpty()) {
            return;
        }

        Map<String, Object> params = null;
        DynamicObject row = null;
        Object cell = null;
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(entryName);
        for (int rowIndex = 0; rowIndex < entryentity.size(); rowIndex++) {
            row = entryentity.get(rowIndex);
            // A null row stops the scan of all later rows, not just this one.
            if (row == null) {
                break;
            }

            for (String column : columns) {
                cell = row.get(column);

                // 跳过不参与连接的单元格
                if (cell == null || cell.toString().startsWith("<nolink>")) {
                    continue;
                }

                // 创建查询参数
                params = createParams(row, column);
                // A null result means the subclass has no query for this cell. With the default
                // createParams, every cell ends here.
                if (params == null) {
                    continue;
                }
                // 查询编辑记录实体是否有符合条件的单据
                DynamicObjectCollection editRowList =
                        QueryServiceHelper.query(adjustRecordNumber, "entrytype", createFilter(params));
                if (!CollectionUtils.isEmpty(editRowList)) {
                    // 填充背景色
                    this.setBackColorForCell(entryName, rowIndex, column);
                }
            }
        }
    }


    /**
     * 设置单元格背景色
     *
     * @param entryName 表体标识
     * @param rowIndex  行号
     * @param column    单元格列名称
     */
    private void setBackColorForCell(String entryName, int rowIndex, String column) {
        // Each call builds a one-element style list for a single cell with a fixed light-green
        // background.
        EntryGrid entryGrid = this.getView().getControl(entryName);
        CellStyle cellStyle = new CellStyle();
        cellStyle.setRow(rowIndex);
        cellStyle.setFieldKey(column);
        cellStyle.setBackColor("#DCFAE4");
        entryGrid.setCellStyle(Collections.singletonList(cellStyle));
    }

    /**
     * 获取申报表的状态
     */
    private Boolean sbbDeclareStatusEnable(String orgid, String startDate, String endDate, String templatetype) {
        // Only "qysdsnb_dg" maps to "qysdsnb". Any other template type, including null, maps to
        // "qysdsjb".
        String type = "qysdsnb_dg".equals(templatetype) ? "qysdsnb" : "qysdsjb";
        DynamicObject declaration = YbnsrService.queryYbnsr(orgid, type, startDate, endDate, null);
        // An existing declaration allows recalculation only while its billstatus is "A". When no
        // declaration is found, the check passes.
        if (declaration != null) {
            return "A".equals(declaration.getString("billstatus"));
        }
        return Boolean.TRUE;
    }

    /**
     * 获取草稿表的状态
     */
    private Boolean draftStatusEnable(String orgId, String startdate, String enddate, String draftpurpose, String templatetype) {
        // The draft type is chosen the same way as in sbbDeclareStatusEnable, with a "draft_"
        // prefix. A missing draft also passes the check.
        String type = "qysdsnb_dg".equals(templatetype) ? "draft_qysdsnb" : "draft_qysdsjb";
        DynamicObject draft = StatusUtils.queryOne(type, orgId, startdate, enddate, draftpurpose);
        if (draft != null) {
            return "A".equals(draft.getString("billstatus"));
        }
        return Boolean.TRUE;

    }

    /**
     * Sums "amount" from the detail entity and "adjustamount" from tccit_adjust_detail under
     * identical filters, then rounds half-up to two places. For example, details of 10.005 and 5
     * plus an adjustment of -1 give 14.005, which becomes 14.01. columnType and rowType are not
     * read.
     */
    protected BigDecimal getCellAmount(Map<String, Object> customParams, String columnType, String entrytype, String rowType, String itemnumber, Long ruleId, String detailEntity) {


        Object orgid = customParams.get(ORGID);
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong((String) orgid));
        // Dates here are parsed with stringToDate2, while createFilter uses stringToDate.
        Date skssqq = DateUtils.stringToDate2((String) customParams.get(SKSSQQ));
        QFilter startFilter = new QFilter(SKSSQQ, "=", skssqq);
        Date skssqz = DateUtils.stringToDate2((String) customParams.get(SKSSQZ));
        QFilter endFilter = new QFilter(SKSSQZ, "=", skssqz);
        QFilter entrytypeFilter = new QFilter("entrytype", "=", entrytype);
        List<QFilter> filters = Lists.newArrayList(orgFilter, startFilter, endFilter, entrytypeFilter);
        // A null ruleId or itemnumber leaves that filter out, so amounts across all rules or all
        // items are added together.
        Optional.ofNullable(ruleId).ifPresent(r -> filters.add(new QFilter("ruleid", "=", r)));
        Optional.ofNullable(itemnumber).ifPresent(r -> filters.add(new QFilter("itemnumber", "=", itemnumber).or(new QFilter("itemnumber", "=", itemnumber + "_"))));
        DynamicObjectCollection details = QueryServiceHelper.query(detailEntity, "amount,fetchamount",
                filters.toArray(new QFilter[]{}));
        // Starting the reduce at ZERO makes an empty result 0, which later becomes 0.00 after
        // setScale.
        BigDecimal amount = details.stream().map(s -> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO,
                BigDecimal::add);
        // The same filter array is reused, so tccit_adjust_detail must carry every field the
        // detail filters name.
        DynamicObjectCollection adjustDetails =
                QueryServiceHelper.query("tccit_adjust_detail", "ruleid,entrytype,adjustamount,totalamount",
                        filters.toArray(new QFilter[]{}));
        BigDecimal adjustamount =
                adjustDetails.stream().map(s -> s.getBigDecimal("adjustamount"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);

        return amount.add(adjustamount).setScale(2, BigDecimal.ROUND_HALF_UP);
    }
    /**
     * List version of getCellAmount. It returns one DraftAmountDto per matched group instead of a
     * single total. Empty ruleId or itemnumber lists add no filter. Item numbers are filtered with
     * "in", so the underscore variant is not added at query time.
     */
    protected List<DraftAmountDto> getCellAmountList(Map<String, Object> customParams, List<String> entrytype, List<String> itemnumber, List<Long> ruleId, String detailEntity) {


        Object orgid = customParams.get(ORGID);
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong((String) orgid));
        Date skssqq = DateUtils.stringToDate2((String) customParams.get(SKSSQQ));
        QFilter startFilter = new QFilter(SKSSQQ, "=", skssqq);
        Date skssqz = DateUtils.stringToDate2((String) customParams.get(SKSSQZ));
        QFilter endFilter = new QFilter(SKSSQZ, "=", skssqz);
        QFilter entrytypeFilter = new QFilter("entrytype", "in", entrytype);
        List<QFilter> filters = Lists.newArrayList(orgFilter, startFilter, endFilter, entrytypeFilter);
        if (CollectionUtils.isNotEmpty(ruleId)) {
            filters.add(new QFilter("ruleid", "in", ruleId));
        }
        if (CollectionUtils.isNotEmpty(itemnumber)) {
            filters.add(new QFilter("itemnumber", "in", itemnumber));
        }
        DynamicObjectCollection details = QueryServiceHelper.query(detailEntity, "ruleid,entrytype,itemnumber,amount,fetchamount",
                filters.toArray(new QFilter[]{}));
        DynamicObjectCollection adjustDetails =
                QueryServiceHelper.query("tccit_adjust_detail", "ruleid,entrytype,itemnumber,adjustamount,totalamount",
                        filters.toArray(new QFilter[]{}));

        List<DraftAmountDto> amountList = new ArrayList<>(16);
        // Detail rows are merged first and adjustment rows second, so adjustments add onto DTOs
        // already created from details.
        setAmount(details, "amount", amountList);
        setAmount(adjustDetails, "adjustamount", amountList);
        // Rounding is applied once, after both sources are merged, not per record.
        amountList.forEach(e->e.setAmount(e.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP)));
        return amountList;
    }

    /**
     * Merges each record into the first DTO whose entry type is equal. The rule must also match,
     * unless the record's rule is blank or "0", which matches any rule. The item must also match,
     * unless the record's item is blank. For example, detail (T, rule 5, item X, 10) creates a
     * DTO, and adjustment (T, rule 0, item X, 2) then raises that DTO to 12.
     */
    private void setAmount(DynamicObjectCollection objectCollection, String amountKey, List<DraftAmountDto> amountList) {
        // A blank key falls back to "amount".
        if (StringUtil.isBlank(amountKey)) {
            amountKey = "amount";
        }
        for (DynamicObject object : objectCollection) {
            BigDecimal amount = object.getBigDecimal(amountKey);
            String entrytype = object.getString("entrytype");
            String ruleid = object.getString("ruleid");
            String itemnumber = object.getString("itemnumber");
            DraftAmountDto draftAmountDto = amountList.stream()
                    .filter(e -> e.getEntrytype()
                            .equals(entrytype)
                            && (StringUtil.isBlank(ruleid) || "0".equals(ruleid) || e.getRuleId()
                            .equals(ruleid))
                            && (StringUtil.isBlank(itemnumber) || itemnumber.equals(e.getItemnumber())
                            || e.getItemnumber()
                            .equals(itemnumber + "_")))
                            .findFirst()
                            .orElse(null);
            // With no matching DTO, the record starts a new group that keeps its own rule and item
            // values, "0" and blank included.
            if (draftAmountDto == null) {
                draftAmountDto = new DraftAmountDto();
                draftAmountDto.setAmount(amount);
                draftAmountDto.setEntrytype(entrytype);
                draftAmountDto.setRuleId(ruleid);
                draftAmountDto.setItemnumber(itemnumber);
                amountList.add(draftAmountDto);
                continue;
            }
            BigDecimal newAmount = amount.add(draftAmountDto.getAmount());
            draftAmountDto.setAmount(newAmount);
        }
    }

    /**
     * Uses the same filters as getCellAmount but loads only the detail entity through
     * BusinessDataServiceHelper.load. It adds no adjustment amounts and does not round the total.
     */
    protected BigDecimal getCellAmountOnlyDetail(Map<String, Object> customParams, String columnType, String entrytype, String rowType, String itemnumber, Long ruleId, String detailEntity) {


        Object orgid = customParams.get(ORGID);
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong((String) orgid));
        Date skssqq = DateUtils.stringToDate2((String) customParams.get(SKSSQQ));
        QFilter startFilter = new QFilter(SKSSQQ, "=", skssqq);
        Date skssqz = DateUtils.stringToDate2((String) customParams.get(SKSSQZ));
        QFilter endFilter = new QFilter(SKSSQZ, "=", skssqz);
        QFilter entrytypeFilter = new QFilter("entrytype", "=", entrytype);
        List<QFilter> filters = Lists.newArrayList(orgFilter, startFilter, endFilter, entrytypeFilter);
        Optional.ofNullable(ruleId).ifPresent(r -> filters.add(new QFilter("ruleid", "=", r)));
        Optional.ofNullable(itemnumber).ifPresent(r -> filters.add(new QFilter("itemnumber", "=", itemnumber).or(new QFilter("itemnumber", "=", itemnumber + "_"))));
        DynamicObject[] details = BusinessDataServiceHelper.load(detailEntity, "amount,fetchamount",
                filters.toArray(new QFilter[]{}));
        return Arrays.stream(details).map(s -> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO,
                BigDecimal::add);
    }

    /**
     * Each call returns a new, empty map built as an anonymous HashMap subclass, so by default no
     * node declares any dependency.
     */
    public Map<String, List<String>> getNodeDependentOn() {
        return new HashMap<String, List<String>>(16) {
        };
    }
}
