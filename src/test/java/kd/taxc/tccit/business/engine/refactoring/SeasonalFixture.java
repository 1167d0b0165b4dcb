package kd.taxc.tccit.business.engine.refactoring;

import static kd.taxc.tccit.TestData.d;
import static kd.taxc.tccit.TestData.obj;
import static kd.taxc.tccit.TestData.save;
import static kd.taxc.tccit.TestData.saved;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.tccit.TestData;

/** Seeds for the seasonal draft tests: orgs with a tax card, rules with one account condition, ledger rows. */
public final class SeasonalFixture {

    /**
     * Static helpers only; the class is never instantiated.
     */
    private SeasonalFixture() {
    }

    /** An enabled org whose tax card declares corporate income tax by the deadline ("ajsb" quarterly, "aysb" monthly). */
    public static DynamicObject org(String name, String deadline) {
        DynamicObject org = TestData.org(name, true);
        TestData.card(org, "qysds", deadline);
        return org;
    }

    /** A private prepayment rule of the org for both purposes with one condition; itemField/item name its item. */
    public static DynamicObject rule(String entity, DynamicObject org, String itemField, DynamicObject item, String account, String fetchType) {
        DynamicObject rule = obj(entity, "org", org, "ruletype", "private", "rulepurpose", "nssb,sjjt", "enable", "1",
                "levytype", "czzs", itemField, item);
        // The condition row goes into the rule's entry before anything is saved. This method never
        // saves; profitRule and preference save the result.
        DynamicObject condition = rule.getDynamicObjectCollection("entryentity").addNew();
        condition.set("account", account);
        condition.set("fetchtype", fetchType);
        return rule;
    }

    /**
     * A saved profit rule whose item is the year item saved with that number.
     */
    public static DynamicObject profitRule(DynamicObject org, String itemNumber, String account, String fetchType) {
        return save(rule("tccit_profits_rule", org, "item", saved("tpo_yearitems_tree", "number", itemNumber), account, fetchType));
    }

    /** A preferential-item rule of the type on a new discount item of the preference type, reading credit occurrence. */
    public static DynamicObject preference(DynamicObject org, String type, String projtype, String account, Date datefield) {
        DynamicObject item = saved("tpo_discount_tree", "name", "item-" + account, "projtype", projtype);
        DynamicObject rule = rule("tccit_preferential_item", org, "itemchoicename", item, account, "credit");
        rule.set("type", type);
        rule.set("datefield", datefield);
        return save(rule);
    }

    /**
     * A saved balance row of the account for the month, with zero debit. Credit is parsed from
     * text, so "1200.50" keeps two decimal places, and text that is not a number throws
     * NumberFormatException.
     */
    public static void ledger(DynamicObject org, String month, String account, String credit) {
        saved("gl_balance", "org", org, "period", d(month), "account", account, "debit", BigDecimal.ZERO,
                "credit", new BigDecimal(credit));
    }

    /** The model the task builds: the org alone (or the given orgs) for the period, declare type 100, purpose nssb. */
    public static EngineModel model(DynamicObject org, String start, String end, DynamicObject... orgs) {
        // The model is keyed by the org's primary key as text.
        EngineModel model = new EngineModel(String.valueOf(org.getPkValue()), start, end);
        // With no extra orgs, the list holds only this org. Once any are given, only those count,
        // so the first org must be repeated to be included.
        List<Long> orgList = orgs.length == 0 ? Arrays.asList(TestData.id(org)) : TestData.ids(Arrays.asList(orgs));
        model.addCustom("orglist", orgList);
        model.addCustom("declaretype", "100");
        model.addCustom("draftpurpose", "nssb");
        model.addCustom("levytype", "czzs");
        return model;
    }

    /** The amount field, as plain text, of the stored rows of the entity whose field "key" has the value, in store order. */
    public static List<String> amounts(String entity, String key, Object value, String amountField) {
        List<String> amounts = new java.util.ArrayList<>();
        // Only the amount field is selected, filtered by equality on the key.
        for (DynamicObject row : QueryServiceHelper.query(entity, amountField, new QFilter[]{new QFilter(key, "=", value)})) {
            amounts.add(plain(row.getBigDecimal(amountField)));
        }
        return amounts;
    }

    /**
     * This drops the scale so that amounts compare as text: 1200.500 gives "1200.5" and 1E+3 gives
     * "1000".
     */
    public static String plain(BigDecimal amount) {
        return amount.stripTrailingZeros().toPlainString();
    }
}
