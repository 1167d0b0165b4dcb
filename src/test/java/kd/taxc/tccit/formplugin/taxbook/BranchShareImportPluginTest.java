/*
 * Exercises batch import into the branch share bill with the ledger fixture. Each row carries an
 * existing ledger row id, an org by number, a period and a salary, and is passed to
 * BatchImportPlugin.importBills with an importtype option. Per-row failures are collected in the
 * ImportLogger under the index given to row. The tests then reload the ledger rows to see which
 * values were written.
 */
package kd.taxc.tccit.formplugin.taxbook;

import static kd.taxc.tccit.business.taxbook.BranchShareFixture.d;
import static kd.taxc.tccit.business.taxbook.BranchShareFixture.save;
import static kd.taxc.tccit.formplugin.taxbook.LedgerFixture.reload;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

public class BranchShareImportPluginTest {

    private LedgerFixture f;

    @BeforeEach
    void seed() {
        f = new LedgerFixture();
    }

    /** A row of the file: the ledger row's id, the org by number, the period and the salary. */
    private static ImportBillData row(int index, DynamicObject bill, String orgNumber, String period, String salary) {
        // The constructor argument true makes the fastjson object keep its keys in insertion
        // order.
        JSONObject data = new JSONObject(true);
        data.put("id", bill.getPkValue());
        data.put("org", new JSONObject().fluentPut("number", orgNumber));
        data.put("period", d(period));
        data.put("salary", salary);
        // The index given here is the key under which the logger reports this row's failures.
        return new ImportBillData(data, index, null);
    }

    private static Map<Integer, java.util.List<String>> run(String importType, ImportBillData... rows) {
        ImportLogger logger = new ImportLogger();
        ApiResult result = BatchImportPlugin.importBills("tccit_branch_share_bill",
                Collections.singletonMap("importtype", importType), Arrays.asList(rows), logger);
        // The batch as a whole reports success even when rows fail, so row problems are read only
        // from the logger.
        assertEquals(true, result.getSuccess());
        return logger.getFailures();
    }

    @Test
    void importUpdatesTheLedgerRowsItChecks() {
        // override updates the existing row named by its id.
        Map<Integer, java.util.List<String>> failures = run("override", row(1, f.branchBill, "B", "2023-01-01", "900"));
        assertEquals("{}", failures.toString());
        DynamicObject saved = reload(f.branchBill);
        // A clean row stores the salary 900 together with datasource 3, datastatus 1 and the
        // current user as operator.
        assertEquals("900 3 1 tester", saved.getString("salary") + " " + saved.getString("datasource") + " "
                + saved.getString("datastatus") + " " + saved.getString("operator"));
    }

    @Test
    void importRefusesNewRowsUnknownOrgsWrongPeriodsNegativeSalaryAndANonParticipatingHead() {
        ImportLogger logger = new ImportLogger();
        // importtype new is refused for the whole batch, with success false and a message, before
        // any row is checked.
        ApiResult added = BatchImportPlugin.importBills("tccit_branch_share_bill", Collections.singletonMap("importtype", "new"),
                Collections.singletonList(row(1, f.branchBill, "B", "2023-01-01", "900")), logger);
        assertEquals("false 不允许添加新数据，请选择更新已有数据。", added.getSuccess() + " " + added.getMessage());

        DynamicObject head = reload(f.headBill);
        // Marking the head as non-participating makes the third row fail.
        head.set("participation", "false");
        save(head);
        // Each row breaks a different rule: unknown org X, then a period missing from the ledger
        // that is also not 1 January with a negative salary, then the head row.
        Map<Integer, java.util.List<String>> failures = run("override",
                row(1, f.branchBill, "X", "2023-01-01", "1"),
                row(2, f.branchBill, "B", "2023-02-01", "-5"),
                row(3, f.headBill, "A", "2023-01-01", "5"));
        assertEquals("[当前税务组织的纳税主体信息未审核或使用状态为不可用。\n]", failures.get(1).toString());
        // All three problems of row 2 are reported together in one message, one per line.
        assertEquals("[税务组织B，所属税期" + d("2023-02-01") + "，在分支机构税款分摊因素台账中不存在，请先查询台账生成组织和税期数据\n"
                + "请填列每年的1月1日\n职工薪酬：金额不可为负数\n]", failures.get(2).toString());
        assertEquals("[税务组织A为总机构，无需引入数据\n]", failures.get(3).toString());
        // None of the failing rows wrote anything; the branch keeps 700 and the head keeps 300.
        assertEquals("700 300", reload(f.branchBill).getString("salary") + " " + reload(f.headBill).getString("salary"));
    }

    @Test
    void rowsWithoutOrgOrPeriodAreReportedNotThrown() {
        ImportBillData noOrg = row(1, f.branchBill, "B", "2023-01-01", "900");
        // The org key is removed entirely, so the plugin must report the missing org instead of
        // throwing.
        noOrg.getData().remove("org");
        ImportBillData noPeriod = row(2, f.branchBill, "B", "2023-01-01", "900");
        noPeriod.getData().remove("period");
        Map<Integer, java.util.List<String>> failures = run("override", noOrg, noPeriod);
        assertEquals("[税务组织数据不存在,编码\n]", failures.get(1).toString());
        assertEquals("[请填列每年的1月1日\n]", failures.get(2).toString());
        // Neither incomplete row changed the stored salary.
        assertEquals("700", reload(f.branchBill).getString("salary"));
    }
}
