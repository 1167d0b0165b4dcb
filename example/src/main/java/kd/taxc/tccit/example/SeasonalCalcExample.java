/*
 * Seeds one org's master data, rules, ledger rows and last year's return, then dispatches the
 * seasonal calculation task and reads back its output tables. The builders work together: obj
 * creates an unsaved entity from alternating field/value pairs, and save persists it and returns
 * the same object so it can be referenced by later rows. rule and condition build a rule header
 * with account entry rows before the caller saves it. Order matters, because the org, items and
 * rules must exist before rows that reference them, and the ledger and return must exist before
 * dispatch. print queries each result entity with no filter, so it shows every row in the store,
 * not only this org's.
 */
package kd.taxc.tccit.example;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tccit.business.calc.SeasonalCalcTask;

/**
 * Plays the scheduler for one seasonal draft calculation: puts one org's tax main card, seasonal policy, rules and
 * ledger balances for the third quarter of 2024 (and last year's declared annual return) in the store, dispatches
 * SeasonalCalcTask, and prints the draft rows it wrote.
 */
public class SeasonalCalcExample {

    /**
     * The same bounds go into the policy row and the task params, so changing one without the
     * other leaves the policy and the run on different periods.
     */
    private static final String START = "2024-07-01";
    private static final String END = "2024-09-30";

    public static void main(String[] args) {
        // The org is saved first because every later row holds this object as its org reference,
        // and its generated key is read back on the next line.
        DynamicObject org = save("bos_org", "number", "HQ", "name", "Head office", "enable", "1");
        // The cast assumes the primary key is a Long. The id goes to the task as a string and onto
        // the annual return as a number.
        long orgId = (Long) org.getPkValue();
        // The card is built unsaved so a category entry row can be added before it is stored.
        DynamicObject card = obj("tctb_tax_main", "orgid", org, "billstatus", "C", "enable", "1");
        DynamicObject category = card.getDynamicObjectCollection("categoryentryentity").addNew();
        category.set("taxtype", "qysds");
        category.set("deadline", "ajsb");
        save(card);
        // The policy's purpose "nssb", levy type "czzs" and declare type "100" are the same values
        // the task params carry below.
        save("tccit_seasonal_policy", "orgid", org, "startdate", date(START), "enddate", date(END), "draftpurpose", "nssb",
                "residenttype", "jmqy", "levytype", "czzs", "yjprofitslogic", "bqfse", "declaretype", "100");

        // Rules: profit lines, preferences, accelerated depreciation, real estate
        profitRule(org, "011", "营业收入", "6001", "credit");
        profitRule(org, "012", "营业成本", "6401", "debit");
        // profitRule has already saved this rule with its income condition. The two conditions
        // below subtract the cost and expense accounts, and the rule is saved again. With
        // sub-accounts counted as the ledger comment describes, one month gives 1,300,000 -
        // 600,000 - 150,000 = 550,000, and the quarter gives 1,650,000.
        DynamicObject profit = profitRule(org, "013", "利润总额", "6001", "credit");
        condition(profit, "", "6401", "debit", "-");
        condition(profit, "", "6602", "debit", "-");
        save(profit);
        // Account "1" is read as a balance, not as movements. Only the two September balance rows
        // carry one, 2,400,000 + 5,600,000 = 8,000,000 under the same prefix counting.
        profitRule(org, "022", "资产总额", "1", "balance");
        profitRule(org, "031", "不征税收入", "630101", "credit");
        // preference saves a new discount item whose projtype is the fifth argument, and a rule
        // whose type is the first.
        preference(org, "1", "101", "国债利息收入免征企业所得税", "1", "611101");
        preference(org, "2", "201", "综合利用资源生产产品取得的收入减计收入", "2", "600102");
        preference(org, "3", "401", "从事农、林、牧、渔业项目的所得减免", "1", "600103");
        // Unlike the other items, this one is saved with an explicit id and handed to
        // preferenceRule directly. The id is used as it stands.
        DynamicObject tech = obj("tpo_discount_tree", "id", 1251290476204538881L, "number", "40401",
                "name", "符合条件的一般技术转让项目所得减免累计数", "projtype", "6");
        preferenceRule(org, "3", save(tech), "605101");
        // Account 5301 starts with "5", so preferenceRule reads it on the debit side: 3 x 80,000 =
        // 240,000 for the quarter.
        preference(org, "5", "501", "研发费用加计扣除", "3", "5301");
        DynamicObject type = save("tpo_yearitems_tree", "number", "1", "name", "固定资产加速折旧");
        // The depreciation rule keeps its conditions in four entry collections picked by prefix:
        // "originentryentity", plain "entryentity", "normalentryentity" and "quickentryentity".
        DynamicObject depreciate = rule("tccit_depreciate_rule", org, "depreciatetype", type);
        // The original value comes from the 1601 balance of 2,400,000. For the quarter, the credit
        // accounts below give 60,000 book, 60,000 general and 105,000 accelerated depreciation.
        condition(depreciate, "origin", "1601", "balance", "+");
        condition(depreciate, "", "160201", "credit", "+");
        condition(depreciate, "normal", "160202", "credit", "+");
        condition(depreciate, "quick", "160203", "credit", "+");
        save(depreciate);
        // This rule takes credits on 2203, which come to 3 x 40,000 = 120,000 for the quarter.
        DynamicObject other = rule("tccit_other_rule", org, "item", save("tpo_yearitems_tree", "number", "30101",
                "name", "销售未完工开发产品取得的收入"));
        condition(other, "", "2203", "credit", "+");
        save(other);

        // Ledger: three months of the quarter, one row per month and account. A rule's account counts the accounts
        // under it too: income (6001) is 6001, 600102 and 600103, 3 x 1,300,000. 160201 is the book depreciation,
        // 160202 and 160203 the tax depreciation by the general rule and accelerated
        for (String month : new String[]{"2024-07-01", "2024-08-01", "2024-09-01"}) {
            // Each call saves a separate gl_balance row with debit and credit movements. Amounts
            // are passed as strings so BigDecimal keeps them exact.
            ledger(org, month, "6001", "0", "1000000");
            ledger(org, month, "600102", "0", "200000");
            ledger(org, month, "600103", "0", "100000");
            ledger(org, month, "605101", "0", "50000");
            ledger(org, month, "611101", "0", "30000");
            ledger(org, month, "6401", "600000", "0");
            ledger(org, month, "6602", "150000", "0");
            ledger(org, month, "5301", "80000", "0");
            ledger(org, month, "160201", "0", "20000");
            ledger(org, month, "160202", "0", "20000");
            ledger(org, month, "160203", "0", "35000");
            ledger(org, month, "2203", "0", "40000");
            ledger(org, month, "630101", "0", "10000");
        }
        // Balance rows are written only for the last month, and they set no debit or credit.
        saveBalance(org, "2024-09-01", "1601", "2400000");
        saveBalance(org, "2024-09-01", "1002", "5600000");

        // Last year's declared annual return carries a loss of 1,200,000 to make up
        DynamicObject annual = save("tccit_quarterly_report", "org", orgId, "skssqq", date("2023-01-01"),
                "skssqz", date("2023-12-31"), "type", "qysdsnb", "declarestatus", "declared", "billno", "NB2023");
        // The row hangs off the annual return through its key in "sbbid".
        save("tccit_qysds_a106000", "sbbid", annual.getPkValue(), "ewblxh", "12", "kjz", new BigDecimal("1200000"));

        // Values are strings, with dates in yyyy-MM-dd form, except orglist, which is a
        // one-element list holding the org id.
        Map<String, Object> params = new HashMap<>();
        params.put("orgid", String.valueOf(orgId));
        params.put("startdate", START);
        params.put("enddate", END);
        params.put("orglist", Collections.singletonList(String.valueOf(orgId)));
        params.put(SeasonalCalcTask.DECLARETYPE, "100");
        // The three SHOW_ flags are passed as the string "true", not a Boolean.
        params.put(SeasonalCalcTask.SHOW_NONTAX, "true");
        params.put(SeasonalCalcTask.SHOW_TREDUCED, "true");
        params.put(SeasonalCalcTask.SHOW_INCRED, "true");
        params.put("draftpurpose", "nssb");
        params.put(SeasonalCalcTask.LEVY_TYPE, "czzs");
        // The task is named by class name. The returned TaskInfo is read only for its progress and
        // fed-back data before the tables are printed.
        TaskInfo info = AbstractTask.dispatch(SeasonalCalcTask.class.getName(), params);
        System.out.println("task progress " + info.getProgress() + ", fed back " + info.getData());

        // The last argument is the order-by; null leaves the query's own order.
        print("Profit lines (tccit_yj_profits_sum)", "tccit_yj_profits_sum", "type,sqlje,bqfse,bqlje", "type");
        print("Assets (tccit_yj_assets_sum, 10k)", "tccit_yj_assets_sum", "type,bqamount,bjamount", "type");
        print("Non-taxable income (tccit_zeroratingin_sum)", "tccit_zeroratingin_sum", "type,bqamount,zeroratinginamount", null);
        // Dotted fields follow references from the summary row through its rule to the preference
        // item. print labels such a field by its last segment, "name".
        print("Exempt income (tccit_nontax_sum)", "tccit_nontax_sum", "rule.itemchoicename.name,nontaxincome,nontaxpresent,nontaxtotal", null);
        print("Reduced income (tccit_treduced_sum)", "tccit_treduced_sum", "rule.itemchoicename.name,treducedincome,treducedpresent,treducedtotal", null);
        print("Income reduction (tccit_incred_sum)", "tccit_incred_sum", "rule.itemchoicename.name,incredincome,reductratio,incredpresent,incredtotal", null);
        print("Technology transfer (tccit_techtrans_sum)", "tccit_techtrans_sum", "rule.itemchoicename.name,incredpresent,incredtotal", null);
        print("Add-deduction (tccit_add_deduction_sum)", "tccit_add_deduction_sum", "rule.itemchoicename.name,income,jjkcpercent,bnyffyjjkcze", null);
        print("Preference summary (tccit_nontax_sum_m)", "tccit_nontax_sum_m", "type,seq,rulename,nontaxtotal", "type,seq");
        print("Accelerated depreciation (tccit_assert_acce_sum)", "tccit_assert_acce_sum", "ewblname,zcyz,zzzjje,azssybgdjsdzjje,xsjszjyhjsdzjje,currentadjustamount", null);
        print("Real estate (tccit_fdctdyw_nstz_sum)", "tccit_fdctdyw_nstz_sum", "itemnumber,bqje,bnljje", "itemnumber");
        print("Loss make-up (tccit_recoup_deficit_sum)", "tccit_recoup_deficit_sum", "item,amount,amountresource", null);
    }

    /**
     * Creates a year item with this number and name, plus a private rule for the org with levy
     * type "czzs" and one "+" condition on the account. It saves the rule and returns it, so
     * callers can add conditions and save it again.
     */
    private static DynamicObject profitRule(DynamicObject org, String number, String name, String account, String fetchType) {
        DynamicObject rule = rule("tccit_profits_rule", org, "item", save("tpo_yearitems_tree", "number", number, "name", name));
        rule.set("levytype", "czzs");
        condition(rule, "", account, fetchType, "+");
        return save(rule);
    }

    private static void preference(DynamicObject org, String ruleType, String number, String name, String projtype, String account) {
        DynamicObject item = save("tpo_discount_tree", "number", number, "name", name, "projtype", projtype);
        preferenceRule(org, ruleType, item, account);
    }

    /**
     * The item may be a fresh discount item or one saved earlier by the caller. The rule's type
     * field carries ruleType.
     */
    private static void preferenceRule(DynamicObject org, String ruleType, DynamicObject item, String account) {
        DynamicObject rule = rule("tccit_preferential_item", org, "itemchoicename", item);
        rule.set("type", ruleType);
        rule.set("levytype", "czzs");
        // 研发支出 (5301) is an expense read on the debit side, the incomes on the credit side
        condition(rule, "", account, account.startsWith("5") ? "debit" : "credit", "+");
        // Unlike profitRule, nothing is returned, so no further conditions can be added to this
        // rule.
        save(rule);
    }

    /**
     * Builds, without saving, the header every rule kind shares: private, purposes "nssb,sjjt",
     * enabled, with the item under the field name each entity uses.
     */
    private static DynamicObject rule(String entity, DynamicObject org, String itemField, DynamicObject item) {
        return obj(entity, "org", org, "ruletype", "private", "rulepurpose", "nssb,sjjt", "enable", "1", itemField, item);
    }

    /**
     * The prefix picks the entry collection: "" gives "entryentity" and "quick" gives
     * "quickentryentity". The collection must exist on the rule's entity.
     */
    private static void condition(DynamicObject rule, String prefix, String account, String fetchType, String operator) {
        // The row is appended in memory only; it is stored when the rule is saved.
        DynamicObject row = rule.getDynamicObjectCollection(prefix + "entryentity").addNew();
        row.set("account", account);
        row.set("fetchtype", fetchType);
        row.set("operator", operator);
    }

    private static void ledger(DynamicObject org, String month, String account, String debit, String credit) {
        save("gl_balance", "org", org, "period", date(month), "account", account,
                "debit", new BigDecimal(debit), "credit", new BigDecimal(credit));
    }

    private static void saveBalance(DynamicObject org, String month, String account, String balance) {
        save("gl_balance", "org", org, "period", date(month), "account", account, "balance", new BigDecimal(balance));
    }

    private static void print(String title, String entity, String fields, String orderBy) {
        System.out.println();
        System.out.println(title);
        // An empty filter array means every row of the entity is read, whichever org or period
        // wrote it.
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, fields, new QFilter[0], orderBy);
        String[] names = fields.split(",");
        for (DynamicObject row : rows) {
            StringBuilder line = new StringBuilder("  ");
            for (String name : names) {
                Object value = row.get(name);
                // The label is the text after the last dot, or the whole name when there is none,
                // since lastIndexOf gives -1 and substring starts at 0. BigDecimals print without
                // trailing zeros or exponent, so 1650000.00 prints as 1650000 and not as 1.65E+6.
                line.append(name.substring(name.lastIndexOf('.') + 1)).append('=')
                        .append(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value).append("  ");
            }
            System.out.println(line.toString().trim().isEmpty() ? "  (none)" : line);
        }
    }

    /**
     * Arguments come in name/value pairs. An odd count throws ArrayIndexOutOfBoundsException, and
     * a non-String name fails the cast.
     */
    private static DynamicObject obj(String entity, Object... fieldValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return object;
    }

    private static DynamicObject save(String entity, Object... fieldValues) {
        return save(obj(entity, fieldValues));
    }

    /**
     * Returns its argument, so a saved object can be nested straight into another call, as with
     * save(tech).
     */
    private static DynamicObject save(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    private static Date date(String text) {
        try {
            // A fresh formatter is made on each call. The text is parsed to midnight in the
            // default time zone.
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (java.text.ParseException e) {
            // A bad date string fails at once with the text as the message, instead of as a
            // checked exception.
            throw new IllegalArgumentException(text, e);
        }
    }
}
