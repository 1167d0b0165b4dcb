package kd.taxc.tccit.formplugin.seasonal;

import static kd.taxc.tccit.TestData.*;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The data the quarterly draft tests share: orgs with a tax main card, org groups, accounting orgs, and the wizard. */
final class SeasonalDraftFixture {

    static final String WIZARD = "tccit_seasonal_draft";
    static final String Q1_START = "2024-01-01";
    static final String Q1_END = "2024-03-31";

    private SeasonalDraftFixture() {
    }

    static void reset() {
        // Clears the store and sets user 7. No current org is set here.
        MemoryStore.get().clear();
        RequestContext.get().setCurrUserId(7L);
    }

    /** An org with a usable card: income tax filed quarterly with the levy and resident type, register type "100". */
    static DynamicObject taxOrg(String name, String levytype, String residenttype) {
        DynamicObject org = org(name, true);
        DynamicObject card = obj("tctb_tax_main", "orgid", org, "billstatus", "C", "enable", "1",
                "registertype", saved("bd_registertype", "number", "100", "longnumber", "100"),
                "codeandname", "C01 农业", "accountingstandards", "企业会计准则", "restrictbanindustry", Boolean.FALSE);
        DynamicObject row = card.getDynamicObjectCollection("categoryentryentity").addNew();
        row.set("taxtype", "qysds");
        row.set("deadline", "ajsb");
        row.set("levytype", levytype);
        row.set("residenttype", residenttype);
        save(card);
        // The tax org record shares the org's id.
        saved("bastax_taxorg", "id", org.getPkValue(), "org", org, "istaxpayer", "1", "status", "1");
        return org;
    }

    /** The card of the org, to add to. */
    static DynamicObject card(DynamicObject org) {
        return BusinessDataServiceHelper.loadSingle("tctb_tax_main", "id", new QFilter[]{new QFilter("orgid", "=", org.getPkValue())});
    }

    /** An income tax group in force since 2020 summed up by the head org: rows of org, declaration role, company type. */
    static void group(DynamicObject head, Object... orgDeclarationType) {
        DynamicObject group = obj("tctb_org_group_latest", "taxtype", "qysds", "status", "2", "billstatus", "C",
                "effectdate", d("2020-01-01"));
        // Arguments come in triples. For example, group(h, h, "2", "210", b, "3", "311") gives
        // rows with seq 0 and 1. The first is level "1", the other "2", and both carry h's id as a
        // string in collectorg.
        for (int i = 0; i < orgDeclarationType.length; i += 3) {
            DynamicObject row = group.getDynamicObjectCollection("orgrow").addNew();
            row.set("orgid", ((DynamicObject) orgDeclarationType[i]).getPkValue());
            row.set("collectorg", String.valueOf(head.getPkValue()));
            row.set("declaration", orgDeclarationType[i + 1]);
            row.set("kdqjyqylx", orgDeclarationType[i + 2]);
            row.set("levelname", i == 0 ? "1" : "2");
            row.set("seq", i / 3);
        }
        save(group);
    }

    /** The accounting org of the tax org: its default org relation, and its data-take relation since 2020. */
    static DynamicObject accountOrg(DynamicObject taxOrg, String name) {
        DynamicObject accountOrg = org(name, true);
        // The default org relation and the dated take relation both link the same pair.
        saved("bos_org_orgrelation", "taxorg", taxOrg.getPkValue(), "accountorg", accountOrg.getPkValue(), "isdefault", Boolean.TRUE);
        saved("tctb_org_take_relation", "taxorg", taxOrg.getPkValue(), "accountorg", accountOrg.getPkValue(),
                "effectdate", d("2020-01-01"));
        return accountOrg;
    }

    /** An enabled quarterly accrual plan of the org for income tax, in force since 2020. */
    static void accrualPlan(DynamicObject org) {
        DynamicObject plan = obj("tctb_provision_shareplan", "taxtype", 3L, "taxsystem", 1L, "effectdate", d("2020-01-01"));
        plan.getDynamicObjectCollection("orgentity").addNew().set("org", org);
        plan.getDynamicObjectCollection("ruleentity").addNew().set("rule",
                saved("tctb_provision_rule", "cycle", "season", "enable", "1"));
        save(plan);
    }

    /** Opens the wizard for the org, the first quarter of 2024 and the purpose. */
    static FormView open(DynamicObject org, String purpose) {
        return open(org, purpose, Q1_START, Q1_END);
    }

    static FormView open(DynamicObject org, String purpose, String start, String end) {
        Map<String, Object> params = new HashMap<>();
        params.put("orgid", String.valueOf(org.getPkValue()));
        params.put("skssqq", start);
        params.put("skssqz", end);
        params.put("draftpurpose", purpose);
        return FormView.open(WIZARD, params, null);
    }

    /** The page shown inside the wizard. */
    static FormView page(FormView wizard) {
        // The page id is read from the wizard's page cache key "declarepageid".
        return (FormView) wizard.getView(wizard.getPageCache().get("declarepageid"));
    }

    static void click(FormView wizard, String item) {
        wizard.clickItem("toolbarap", item);
    }
}
