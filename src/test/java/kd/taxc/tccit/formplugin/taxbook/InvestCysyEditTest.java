/*
 * Tests the tccit_invest_cysy bill against investment assets. It covers which income types the
 * combo offers per investment type, and how the investment ratio and recognised income follow from
 * an asset's dated ratio rows. It also covers the checks applied when the bill is imported. seed
 * clears the memory store and saves org O, two investment types and asset ZC01. importRow builds a
 * one-row bill for an asset number and returns "ok" or the first failure logged for it.
 */
package kd.taxc.tccit.formplugin.taxbook;

import static kd.taxc.tccit.business.taxbook.BranchShareFixture.d;
import static kd.taxc.tccit.business.taxbook.BranchShareFixture.put;
import static kd.taxc.tccit.business.taxbook.BranchShareFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tccit.business.taxbook.BranchShareFixture;

public class InvestCysyEditTest {

    private DynamicObject org;
    private DynamicObject dividend;
    private DynamicObject partnership;
    private DynamicObject asset;

    /** Org O; asset ZC01, a partnership investment obtained on 2023-01-01 (30%) and raised on 2023-06-01 (50%). */
    @BeforeEach
    void seed() {
        // The store is cleared so that loading the first tccit_invest_cysy bill later finds only
        // the one imported in that test.
        MemoryStore.get().clear();
        org = put("bos_org", "number", "O", "name", "投资方");
        dividend = put("tccit_invest_type", "number", "201");
        partnership = put("tccit_invest_type", "number", "202");
        // Asset status 0 is importable, while the import cases show status 1 refused as disposed.
        asset = asset("ZC01", partnership, "0");
    }

    private DynamicObject asset(String billno, DynamicObject type, String status) {
        // The same type goes into both investtype and assettype.
        DynamicObject asset = BranchShareFixture.create("tccit_new_invest_asset", "billno", billno, "org", org,
                "name", "标的" + billno, "investtype", type, "assettype", type, "assetstatus", status);
        DynamicObject first = asset.getDynamicObjectCollection("tccit_new_invest_detail").addNew();
        first.set("date", d("2023-01-01"));
        first.set("tzbl", new BigDecimal("0.3"));
        DynamicObject second = asset.getDynamicObjectCollection("tccit_new_invest_detail").addNew();
        second.set("date", d("2023-06-01"));
        second.set("tzbl", new BigDecimal("0.5"));
        return save(asset);
    }

    private static List<String> values(ComboEdit combo) {
        List<String> values = new ArrayList<>();
        for (ComboItem item : combo.getComboItems()) {
            values.add(item.getValue());
        }
        return values;
    }

    private static String row(FormView view, String... fields) {
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            Object value = view.getModel().getValue(field, 0);
            // Decimals have trailing zeros stripped, so a stored 0.30 compares as 0.3; values are
            // joined by single spaces.
            text.append(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    void billOffersTypesByInvestmentAndDerivesRatioAndIncome() {
        FormView view = FormView.open("tccit_invest_cysy", null, null);
        view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("investtype", dividend);
        // The dividend type 201 offers income types 1 and 3, and the partnership type 202 offers
        // only 2.
        assertEquals("[1, 3]", values(view.getControl("cysytype")).toString());
        view.getModel().setValue("investtype", partnership);
        assertEquals("[2]", values(view.getControl("cysytype")).toString());

        view.getModel().setValue("name", asset.getPkValue());
        // On the date of the change itself the older 0.3 still applies. From 2023-06-02 the ratio
        // is 0.5, so 10000 gives 5000.
        view.getModel().setValue("bizdate", d("2023-06-01"), 0);
        assertEquals("0.3", row(view, "investratio"));
        view.getModel().setValue("bizdate", d("2023-06-02"), 0);
        view.getModel().setValue("ynse", new BigDecimal("10000"), 0);
        assertEquals("0.5 5000", row(view, "investratio", "qrsrje"));

        // a date before the asset was obtained is refused and the last good date comes back
        view.getModel().setValue("bizdate", d("2022-12-31"), 0);
        assertEquals("[确认持有收益的时间不应早于该资产的取得时间]", view.getShown("tip").toString());
        assertEquals(d("2023-06-02") + " 0.5", row(view, "bizdate", "investratio"));
    }

    @Test
    void ratioNeedsADateAndOtherTypesClearRatiosAndIncomes() {
        FormView view = FormView.open("tccit_invest_cysy", null, null);
        view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("investtype", partnership);
        // Entering a ratio before a business date shows the error twice and resets the ratio to 0.
        view.getModel().setValue("investratio", new BigDecimal("0.4"), 0);
        assertEquals("[请先录入“业务日期”。, 请先录入“业务日期”。]", view.getShown("error").toString());
        assertEquals("0", row(view, "investratio"));
        view.getModel().setValue("ynse", new BigDecimal("100"), 0);
        // Switching to the dividend type clears the ratio and the taxable amount.
        view.getModel().setValue("investtype", dividend);
        assertEquals("0 0", row(view, "investratio", "ynse"));
    }

    @Test
    void aNewAssetNameRecomputesTheIncomeOfEveryDatedRow() {
        FormView view = FormView.open("tccit_invest_cysy", null, null);
        view.getModel().setValue("investtype", partnership);
        // One row falls before the ratio change and one after it, each with 10000.
        for (int i = 0; i < 2; i++) {
            view.getModel().createNewEntryRow("entryentity");
            view.getModel().setValue("bizdate", d(i == 0 ? "2023-03-01" : "2023-06-02"), i);
            view.getModel().setValue("ynse", new BigDecimal("10000"), i);
        }
        // Choosing the asset recomputes every dated row: 10000 × 0.3 = 3000.00 and 10000 × 0.5 =
        // 5000.00.
        view.getModel().setValue("name", asset.getPkValue());
        assertEquals("3000.00 5000.00", view.getModel().getValue("qrsrje", 0) + " " + view.getModel().getValue("qrsrje", 1));
    }

    /** Imports a bill of the asset with one row (type, date, income and the extra fields): "ok" or its first failure. */
    private static String importRow(String billno, String cysytype, String bizdate, String qrsrje, String... extra) {
        JSONObject entry = new JSONObject().fluentPut("cysytype", cysytype).fluentPut("bizdate", bizdate).fluentPut("qrsrje", qrsrje);
        // extra is read as key/value pairs. An empty case such as "".split("=") gives one element,
        // so no field is added, and an odd trailing element is ignored.
        for (int i = 0; i + 1 < extra.length; i += 2) {
            entry.put(extra[i], extra[i + 1]);
        }
        JSONObject data = new JSONObject().fluentPut("billno", billno).fluentPut("org", new JSONObject().fluentPut("number", "O"))
                .fluentPut("entryentity", new JSONArray(Collections.singletonList(entry)));
        ImportLogger logger = new ImportLogger();
        BatchImportPlugin.importBills("tccit_invest_cysy", Collections.singletonMap("importtype", "new"),
                Collections.singletonList(new ImportBillData(data, 1, null)), logger);
        // The single row was imported with index 1, so its failures are read under key 1.
        return logger.getFailures().isEmpty() ? "ok" : logger.getFailures().get(1).get(0);
    }

    @Test
    void importFillsTheBillFromTheAssetAndChecksEachRow() {
        // The imported bill copies the asset's name, investment type and status.
        assertEquals("ok", importRow("ZC01", "2", "2023-07-01", "100", "investratio", "0.5", "ynse", "200"));
        DynamicObject bill = BusinessDataServiceHelper.load("tccit_invest_cysy", "id", new QFilter[0])[0];
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("标的ZC01 202 0 2 " + d("2023-07-01"), bill.getString("name.name") + " " + bill.getString("investtype.number")
                + " " + bill.getString("assetstatus") + " " + entry.getString("cysytype") + " " + entry.getDate("bizdate"));

        // ZC02 is a usable dividend asset and ZC03 a disposed one.
        asset("ZC02", dividend, "0");
        asset("ZC03", dividend, "1");
        // Each case gives an asset number, income type, date, income, one optional key=value field
        // and the expected message. ZC01 fails first only because the import above already created
        // its bill.
        String[][] cases = {
                {"ZC01", "2", "2023-07-01", "100", "", "已存在相同资产编码，请修改"},
                {"ZC09", "1", "2023-07-01", "100", "", "ZC09数据不存在或者不符合字段筛选条件"},
                {"ZC03", "1", "2023-07-01", "100", "", "该资产已处置，请检查已录入的资产信息"},
                {"ZC02", "2", "2023-07-01", "100", "", "【持有收益类型】与【投资性质】不符，请重新选择【持有收益类型】"},
                {"ZC02", "1", "2022-07-01", "100", "", "确认持有收益的时间不应早于该资产的取得时间"},
                {"ZC02", "1", "2023-07-01", "100", "sfsjms=1", "请录入【免税收入金额】"},
                {"ZC02", "1", "2023-07-01", "100", "mssrje=150", "【免税收入金额】应小于等于【确认收入金额】"},
                {"ZC02", "1", "2023-07-01", "-1", "", "【确认收入金额】应为大于等于0的数值"},
                {"ZC02", "1", "2023-07-01", "100", "investratio=1/2", "“投资比例”：格式不正确。\n"},
                {"ZC02", "1", "2023-07-01", "100", "investratio=0.5", "引入失败，当投资性质=“直接投资境内合伙企业”才需要录入“投资比例”。"},
        };
        for (String[] c : cases) {
            // The expected message doubles as the assertion message, which identifies the case
            // that failed.
            assertEquals(c[5], importRow(c[0], c[1], c[2], c[3], c[4].split("=")), c[5]);
        }
    }

    @Test
    void importTakesTheAssetOfItsOwnOrg() {
        // Org P owns a disposed ZC02, yet O's import still finds O's own usable ZC02 and succeeds.
        save(BranchShareFixture.create("tccit_new_invest_asset", "billno", "ZC02", "org", put("bos_org", "number", "P"), "assetstatus", "1"));
        asset("ZC02", dividend, "0");
        assertEquals("ok", importRow("ZC02", "1", "2023-07-01", "100"));
    }
}
