/*
 * Tests four tax-bill import plugins against an in-memory store, both through full imports via
 * BatchImportPlugin and through direct beforeImportData and importData calls. Each test starts
 * from a cleared store holding one org numbered O and named 甲, three reduction projects and user 7
 * on the request. Row checks are asserted by the text they log. A row that passes its own checks
 * ends on the REFUSED message, which shows those checks run first; the one exception is an
 * unaudited card, whose message comes instead. Helpers build rows with the org already filled in
 * and turn a pass flag and its logs into one pipe-joined string.
 */
package kd.taxc.tccit.formplugin.importdata;

import static kd.taxc.tccit.business.taxbook.BranchShareFixture.d;
import static kd.taxc.tccit.business.taxbook.BranchShareFixture.put;
import static kd.taxc.tccit.business.taxbook.BranchShareFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tccit.business.taxbook.BranchShareFixture;

public class ImportPluginsTest {

    /**
     * Expected text once a row gets past its own field checks.
     */
    private static final String REFUSED = "未获得许可：tccit";
    /**
     * Kept so a test can point the tax card at this org.
     */
    private DynamicObject org;

    /** Org O: a taxpayer with a usable card; the reduction projects X1 (type 1), X7 (type 7) and 40401. */
    @BeforeEach
    void seed() {
        // Clears the store so records seeded or imported in one test never reach the next.
        MemoryStore.get().clear();
        org = BranchShareFixture.org("甲", "2022-06-01");
        // Numbered O to match the org number every data() row carries.
        org.set("number", "O");
        save(org);
        put("tpo_discount_tree", "number", "X1", "projtype", "1");
        put("tpo_discount_tree", "number", "X7", "projtype", "7");
        put("tpo_discount_tree", "number", "40401", "projtype", "9");
        RequestContext.get().setCurrUserId(7L);
    }

    /**
     * Passing true makes the object keep insertion order, with org first. Later pairs override it,
     * as the salary cases do with their own org; an odd-length array throws at i + 1.
     */
    private static JSONObject data(Object... fieldsAndValues) {
        JSONObject data = new JSONObject(true).fluentPut("org", new JSONObject().fluentPut("number", "O").fluentPut("name", "甲"));
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            data.put((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return data;
    }

    /** An entry row of a reduction project whose income 100 - 30 - 5 - 10 + 2 gives xmsde 57. */
    private static JSONObject reduce(String project, String ratio, String year, String xmsde) {
        return new JSONObject().fluentPut("income", "100").fluentPut("cost", "30").fluentPut("relaxtax", "5")
                .fluentPut("qjfyfte", "10").fluentPut("nstz", "2").fluentPut("xmsde", xmsde).fluentPut("dnyhbl", ratio)
                .fluentPut("year", year).fluentPut("nreducename", new JSONObject().fluentPut("number", project));
    }

    /** Imports the bill into the entity: its failure messages, "saved" when it was saved. */
    private static String importInto(String entity, JSONObject data) {
        // Imports as new bills with one row, row 1. The failures logged for that row are joined
        // with "|", and "saved" is returned when there are none.
        ImportLogger logger = new ImportLogger();
        BatchImportPlugin.importBills(entity, Collections.singletonMap("importtype", "new"),
                Collections.singletonList(new ImportBillData(data, 1, null)), logger);
        return logger.getFailures().isEmpty() ? "saved" : String.join("|", logger.getFailures().get(1));
    }

    /**
     * Gives "true" or "false", then each logged message after a "|", e.g. "false|A|B"; the second
     * map is an empty one.
     */
    private static String before(ExtendIImportPlugin plugin, Map<String, Object> data) {
        List<ImportLog> logs = new ArrayList<>();
        boolean pass = plugin.beforeImportData(data, new HashMap<>(), logs);
        StringBuilder text = new StringBuilder(String.valueOf(pass));
        logs.forEach(log -> text.append('|').append(log.getMsg()));
        return text.toString();
    }

    @Test
    void eachImportChecksItsRowsThenMeetsTheOrgAndLicenceChecks() {
        // Kept in a variable so the test can check that the import rewrote its "2023-05" period in
        // place to the date 2023-05-01.
        JSONObject period = data("period", "2023-05");
        assertEquals(REFUSED, importInto("tccit_equity_incentive", data("incentivestate", "grant", "gprice", "2", "pricesum", "20")));
        assertEquals(REFUSED, importInto("tccit_get_reduce", data("firstyear", "2021-01-01",
                "entryentity", new JSONArray(Collections.singletonList(reduce("X1", "1", "2023-01-01", "57"))))));
        assertEquals(REFUSED, importInto("tccit_noreduce_befotax", period));
        assertEquals(REFUSED, importInto("tccit_salary_intededuct", data("projectname", "工资", "costtype", "gzxj",
                "accountdate", "2023-05-31", "accounttype", "sjzf", "money", "100", "pretaxdeductdate", "2023", "salarypaytype", "1")));
        assertEquals(d("2023-05-01"), period.get("period"));
        // A period that does not parse fails with the date parser's own message.
        assertEquals("Unparseable date: \"May-2024\"", importInto("tccit_noreduce_befotax", data("period", "May-2024")));
        // None of the imports above saved a salary bill.
        assertEquals(0, QueryServiceHelper.query("tccit_salary_intededuct", "id", new QFilter[0]).size());

        // an org whose card is not audited is refused before the licence check
        DynamicObject card = QueryServiceHelper.queryOne("tctb_tax_main", "id", new QFilter[0]);
        // Rewrites the first card in the store by its id, linking it to org O with these status
        // values.
        put("tctb_tax_main", "id", card.get("id"), "orgid", org, "billstatus", "A", "enable", "1");
        assertEquals("当前税务组织未审核或不可用，无法引入数据。", importInto("tccit_noreduce_befotax", data("period", "2023-05")));
    }

    @Test
    void equityIncentiveNeedsTheFieldsOfItsStateAndDatesItsPeriod() {
        EquityIncentiveImportPlugin plugin = new EquityIncentiveImportPlugin();
        // In the grant state, gprice and pricesum are required and xprice and outmoney are
        // forbidden, each reported in that order.
        assertEquals("false|请录入【授予价格（每股）】字段的值|请录入【授予金额合计】字段的值"
                + "|当前股权激励状态为授予，请勿录入【行权价格（每股）】字段的值|当前股权激励状态为授予，请勿录入【股权激励支出金额】字段的值",
                before(plugin, data("incentivestate", "grant", "xprice", "1.5", "outmoney", "3")));
        // In the exercise state, outmoney is required and gprice is forbidden; xprice and a
        // pricesum of "0" draw no message.
        assertEquals("false|请录入【股权激励支出金额】字段的值|当前股权激励状态为行权，请勿录入【授予价格（每股）】字段的值",
                before(plugin, data("incentivestate", "exercise", "xprice", "1", "gprice", "0.5", "pricesum", "0")));
        Map<String, Object> row = data("taxperiod", "2023/05/06");
        // importData changes the row in place: "2023/05/06" becomes 2023-02-02 rather than the
        // row's own day.
        plugin.importData(row, new HashMap<>(), new ArrayList<>());
        assertEquals(d("2023-02-02"), row.get("taxperiod"));
    }

    @Test
    void incomeReductionRowsMatchTheirProjectsRatio() {
        GetReduceImportFormPlugin plugin = new GetReduceImportFormPlugin();
        String sum = "项目所得额 应等于 项目收入-项目成本-相关税费-期间费用分摊额+纳税调整额";
        String ratio = "当年优惠比例应和优惠项目的优惠类型相匹配";
        // Columns: project, ratio, year, xmsde, first year or null, expected message. Every case
        // except the first keeps xmsde 57 = 100 - 30 - 5 - 10 + 2, so the sum check passes there.
        String[][] cases = {
                {"X1", "1", "2023-01-01", "56", "2021-01-01", sum},
                {"40401", "1or0.5", "2023-01-01", "57", null, ratio},
                {"X7", "1", "2023-01-01", "57", "2020-01-01", ratio},      // third year after the first: 0.5
                {"X7", "0.5", "2023-01-01", "57", "2020-01-01", REFUSED},
                {"X1", "1", "2019-01-01", "57", "2020-01-01", ratio},      // before the first year: "——"
                {"X7", "1", "2023-01-01", "57", null, REFUSED},            // no first year: nothing to match
                {"X1", "1", "year24", "57", "2020-01-01", "Unparseable date: \"year24\""},
        };
        for (String[] c : cases) {
            JSONObject data = data("entryentity", new JSONArray(Collections.singletonList(reduce(c[0], c[1], c[2], c[3]))));
            if (c[4] != null) {
                data.put("firstyear", c[4]);
            }
            // The project and ratio label the failing case.
            assertEquals("false|" + c[5], before(plugin, data), c[0] + c[1]);
        }
    }

    @Test
    void reductionRecordKeepsItsFirstYearAndMeetsTheOrgChecksEvenWithoutRows() {
        GetReduceImportFormPlugin plugin = new GetReduceImportFormPlugin();
        // Both rows pass the sum and ratio checks, so the import reaches REFUSED.
        JSONObject data = data("firstyear", "2021-01-01", "entryentity", new JSONArray(Arrays.asList(
                reduce("40401", "0.5or1", "2023-01-01", "57"), reduce("X7", "0.5", "2023-01-01", "57"))));
        assertEquals("false|" + REFUSED, before(plugin, data));
        // The first year stays the same string and is not turned into a date, unlike the period
        // fields.
        assertEquals("2021-01-01", data.get("firstyear"));
        // An empty entry list skips the row checks yet still meets REFUSED.
        assertEquals("false|" + REFUSED, before(plugin, data("entryentity", new JSONArray())));
    }

    @Test
    void salaryRowsNeedTheirFieldsAndAMatchingOrg() {
        SalaryIntedeductImportPlugin plugin = new SalaryIntedeductImportPlugin();
        // Built without data(), so there is no org; the missing org is reported before the missing
        // account type.
        assertEquals("false|税务组织字段尚未录入|核算类型字段尚未录入", before(plugin, new JSONObject(true).fluentPut("projectname", "工资")
                .fluentPut("costtype", "gzxj").fluentPut("accountdate", "2023-05-31").fluentPut("money", "1")));
        // Columns: org number, org name, account type, pre-tax deduction year, pay type, and the
        // first message expected. "sjzf" needs the year and the pay type, "jt" must leave both
        // out, and org X is not in the store.
        String[][] cases = {
                {"X", "甲", "sjzf", "2023", "1", "【组织】数据不存在或者不符合字段筛选条件"},
                {"O", "甲", "sjzf", null, "1", "请录入税前扣除年度的值"},
                {"O", "甲", "jt", "2023", null, "当前核算类型不是实际支付，无需填写税前扣除年度的值"},
                {"O", "甲", "sjzf", "2023", null, "请录入工资薪金支付类型的值"},
                {"O", "甲", "jt", null, "1", "该数据无需录入工资薪金支付类型"},
        };
        for (String[] c : cases) {
            JSONObject data = data("org", new JSONObject().fluentPut("number", c[0]).fluentPut("name", c[1]), "projectname", "工资",
                    "costtype", "gzxj", "accountdate", "2023-05-31", "accounttype", c[2], "money", "1",
                    "pretaxdeductdate", c[3], "salarypaytype", c[4]);
            // Only the first logged message is compared; index 0 holds the pass flag.
            assertEquals(c[5], before(plugin, data).split("\\|")[1], c[5]);
            // A bill number with this prefix is filled in even when the row fails its checks.
            assertEquals(true, ((String) data.get("billno")).startsWith("TCCIT_SALARY_INTEDEDUCT-"));
        }
    }
}
