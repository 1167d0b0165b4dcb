/*
 * Imports rows into the branch tax-share factor ledger, but only as updates to ledger rows that
 * already exist. save rejects the whole batch unless the import type is "override", then validates
 * each row. checkOrgAndPeriod needs an org, a period, a tax org found by the org's number, a
 * matching ledger row, and a period on 1 January. checkAmount rejects a negative salary, as well
 * as rows whose ledger entry has declaration "2" and participation "false". A row with any error
 * is logged as failed and dropped; the remaining rows get their source, status, operator and time
 * filled in and go to the base save.
 */
package kd.taxc.tccit.formplugin.taxbook;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * @Description 分支机构税款分摊因素台账数据引入
 */
public class BranchShareImportPlugin extends BatchImportPlugin {

    private static Log logger = LogFactory.getLog(BranchShareImportPlugin.class);
    /***
     * 分支机构税款分摊因素台账
     */
    private static final String ENTITY_NAME = "tccit_branch_share_bill";
    /**
     * 查询字段
     */
    private static final String PERIOD = "period";
    private static final String ORG = "org";
    private static final String INCOME = "income";
    private static final String SALARY = "salary";
    private static final String ASSET = "asset";
    private static final String NUMBER = "number";
    /**
     * 简单校验
     */
    private static final Map<String, String> AMOUNT_CHECK = new HashMap<String, String>();


    static {
        // Only SALARY has a message here, and checkAmount looks it up using the same key it reads
        // the amount with.
        AMOUNT_CHECK.put(SALARY, ResManager.loadKDString("职工薪酬：金额不可为负数", "BranchShareImportPlugin_1", "taxc-tccit", new Object[0]));
    }

    @Override
    public String getDefaultImportType() {
        // Override is the default, and it is the only type that save accepts.
        return "override";
    }

    public String getDefaultKeyFields() {
        return "id";
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        Map<String, Object> option = ctx.getOption();
        /**
         * 导入的方式：
         *      1.覆盖；
         *      2.增量；
         * 只判断是覆盖更新，拒绝增量追加数据
         * 其他的判断在validBillData中具体判断
         */
        if (!option.get("importtype").toString().equals("override")) {
            // The whole batch is refused before any row is checked, so nothing is saved and no row
            // is logged.
            return mockResult(ResManager.loadKDString("不允许添加新数据，请选择更新已有数据。", "BranchShareImportPlugin_3", "taxc-tccit", new Object[0]));
        }
        // 校验传参（ps:设置对应的数据源、操作人、操作日期和状态）
        for (Iterator<ImportBillData> it = rowdatas.iterator(); it.hasNext(); ) {
            // A new builder for each row keeps one row's errors out of the next row's check.
            StringBuilder message = new StringBuilder();
            ImportBillData data = it.next();
            validBillData(data, message);
            if (StringUtils.isNotBlank(message.toString())) {
                logger.log(data.getStartIndex(), message.toString()).fail();
                // Removing through the iterator avoids a ConcurrentModificationException and keeps
                // the failed row out of the base save.
                it.remove();
            }
            // 补充部分字段
            data.getData().put("datasource", "3");
            data.getData().put("datastatus", "1");
            RequestContext context = RequestContext.get();
            data.getData().put("operator", context.getUserName());//操作人员
            data.getData().put("operatetime", DateUtils.formatHMS(new Date()));//操作日期
        }
        return super.save(rowdatas, logger);
    }

    /**
     * 台账规则校验：
     *      1.组织和所属期需在台账中存在；
     *      2.所属期需为每年的1月1日；
     *      3.金额不能小于0；
     * @param data
     * @param message
     */
    private void validBillData(ImportBillData data, StringBuilder message) {
        // A null or empty row gets no message, so it is kept and passed on to save.
        if (data == null || CollectionUtils.isEmpty(data.getData())) {
            return;
        }
        // 1、校验所属机构和所属期是否存在
        checkOrgAndPeriod(data, message);
        // 2、校验金额
        checkAmount(data, message, SALARY);
    }

    private void checkAmount(ImportBillData data, StringBuilder message, String key) {
        BigDecimal amount = data.getData().getBigDecimal(key);
        // An empty cell (null) passes, and so does zero; only a value below zero, such as -0.01,
        // fails.
        if (amount != null && amount.compareTo(BigDecimal.ZERO) < 0) {
            appendMsg(message, AMOUNT_CHECK.get(key));
        }
        Date period = data.getData().getDate(PERIOD);
        // A row without org has already been reported by checkOrgAndPeriod, so nothing more is
        // checked here.
        JSONObject org = data.getData().getJSONObject(ORG);
        if (org == null) {
            return;
        }
        // The tax org is looked up again here, since checkOrgAndPeriod returns nothing; a failed
        // or empty lookup adds nothing more.
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgNum(org.getString(NUMBER));
        if (result.isSuccess() && !EmptyCheckUtils.isEmpty(result.getData())) {
            DynamicObject taxMain = result.getData();
            QFilter orgFilter = new QFilter(ORG, QCP.equals, taxMain.getLong("taxorg.id"));
            QFilter periodFilter = new QFilter(PERIOD, QCP.equals, period);
            DynamicObject ledgerRow = QueryServiceHelper.queryOne(ENTITY_NAME,
                    "billstatus,declaration,participation",
                    new QFilter[]{orgFilter, periodFilter});
            // A missing ledger row was already reported by checkOrgAndPeriod.
            if (ledgerRow == null) {
                return;
            }
            // Both values are compared as stored text; for example, declaration "2" with
            // participation "true" passes.
            if ("2".equals(ledgerRow.getString("declaration")) && "false".equals(ledgerRow.getString("participation"))) {
                appendMsg(message, String.format(ResManager.loadKDString("税务组织%s为总机构，无需引入数据", "BranchShareImportPlugin_4", "taxc-tccit", new Object[0]), org.get(NUMBER)));
            }
        }
    }

    private void checkOrgAndPeriod(ImportBillData data, StringBuilder message) {
        JSONObject org = data.getData().getJSONObject(ORG);
        Date period = data.getData().getDate(PERIOD);
        // An empty org or period column is reported like the other bad rows, and stops this check.
        if (org == null) {
            // With no org there is no number, so the %s is filled with an empty string.
            appendMsg(message, String.format(ResManager.loadKDString("税务组织数据不存在,编码%s", "BranchShareImportPlugin_5", "taxc-tccit", new Object[0]), ""));
            return;
        }
        if (period == null) {
            appendMsg(message, ResManager.loadKDString("请填列每年的1月1日", "BranchShareImportPlugin_7", "taxc-tccit", new Object[0]));
            return;
        }

        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgNum(org.getString(NUMBER));
        // 校验税务组织查询结果
        if (!result.isSuccess()) {
            appendMsg(message, result.getMessage());
            return;
        }
        if (EmptyCheckUtils.isEmpty(result.getData())) {
            appendMsg(message, String.format(ResManager.loadKDString("税务组织数据不存在,编码%s", "BranchShareImportPlugin_5", "taxc-tccit", new Object[0]), org.get(NUMBER)));
            return;
        }
        // 校验所属机构和期间在台账中存在
        DynamicObject taxMain = result.getData();
        // The ledger is matched on the tax main's taxorg.id, not on any id inside the imported org
        // object.
        QFilter orgFilter = new QFilter(ORG, QCP.equals, taxMain.getLong("taxorg.id"));
        QFilter periodFilter = new QFilter(PERIOD, QCP.equals, period);
        // A missing ledger row does not end the check, so the 1 January check still runs and both
        // messages can appear for the same row.
        if (!QueryServiceHelper.exists(ENTITY_NAME,
                new QFilter[]{orgFilter, periodFilter})) {
            appendMsg(message, String.format(ResManager.loadKDString("税务组织%1$s，所属税期%2$s，在分支机构税款分摊因素台账中不存在，请先查询台账生成组织和税期数据", "BranchShareImportPlugin_6", "taxc-tccit", new Object[0]),
                    org.get(NUMBER), period));
        }
        // The period must be 1 January of its own year, for example 2023-01-01.
        if (!period.equals(DateUtils.getFirstDateOfYear(period))) {
            appendMsg(message, ResManager.loadKDString("请填列每年的1月1日", "BranchShareImportPlugin_7", "taxc-tccit", new Object[0]));
        }
    }


    /**
     * Each message ends with a newline, so a row's errors read as separate lines, and any
     * non-blank builder marks the row as failed in save.
     */
    private static void appendMsg(StringBuilder errors, String msg) {
        errors.append(msg).append("\n");
    }

    /**
     * Builds a failed result with the given message without calling the base save.
     */
    private ApiResult mockResult(String message) {
        ApiResult result = new ApiResult();
        result.setMessage(message);
        result.setSuccess(false);
        return result;
    }

}
