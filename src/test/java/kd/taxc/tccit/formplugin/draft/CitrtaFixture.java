package kd.taxc.tccit.formplugin.draft;

import static kd.taxc.tccit.TestData.d;
import static kd.taxc.tccit.TestData.id;
import static kd.taxc.tccit.TestData.obj;
import static kd.taxc.tccit.TestData.save;
import static kd.taxc.tccit.TestData.saved;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tccit.TestData;

/** The CITRTA data the tests share. */
public final class CitrtaFixture {

    /**
     * The current user for every test. grant() stores its grants for this id.
     */
    public static final long USER = 9L;
    /**
     * Permission item ids that grant() stores and the tests delete by.
     */
    public static final String VIEW = "47150e89000000ac";
    public static final String ADD = "47156aff000000ac";
    /**
     * Row and column ids under which branchCell() writes the draft's branch-name cells.
     */
    public static final long BRANCH_ROW = 1929212778455774208L;
    public static final long BRANCH_NAME_COL = 1929214111548192768L;

    /** Clears the store; the user works in no org yet. */
    public static void reset() {
        MemoryStore.get().clear();
        RequestContext.get().setCurrUserId(USER);
        // Org 0 means no current org yet.
        RequestContext.get().setOrgId(0L);
    }

    /** An org with a usable tax main card (one income tax row) and a taxpayer tax org of the same id. */
    public static DynamicObject taxpayer(String name, String deadline, String residenttype, String levytype) {
        DynamicObject org = TestData.org(name, true);
        // The card is audited (C) and enabled. Tests change these fields later through card().
        DynamicObject card = obj("tctb_tax_main", "orgid", org, "billstatus", "C", "enable", "1");
        DynamicObject row = card.getDynamicObjectCollection("categoryentryentity").addNew();
        row.set("taxtype", "qysds");
        row.set("deadline", deadline);
        row.set("residenttype", residenttype);
        row.set("levytype", levytype);
        row.set("enable", "1");
        save(card);
        saved("bastax_taxorg", "id", id(org), "org", org, "istaxpayer", "1");
        return org;
    }

    /** A field of the org's card (row false) or of its income tax row (row true) changed and stored. */
    public static void card(DynamicObject org, boolean row, String field, Object value) {
        // Takes the first card of the org; taxpayer() creates exactly one. An org without a card
        // fails here with an index error.
        DynamicObject card = BusinessDataServiceHelper.load("tctb_tax_main", "id", new QFilter[]{new QFilter("orgid", "=", id(org))})[0];
        (row ? card.getDynamicObjectCollection("categoryentryentity").get(0) : card).set(field, value);
        save(card);
    }

    /** The user holds the permission item on the entity in all orgs. */
    public static void grant(String entity, String permItem) {
        // Org 0 on the grant stands for all orgs.
        saved(HasPermOrgResult.GRANTS, "user", USER, "entity", entity, "permitem", permItem, "org", 0L);
    }

    /** A group in force since 2020 with the head (company type 210) and its branches (declaration "3", type 311). */
    public static void group(DynamicObject head, DynamicObject... branches) {
        DynamicObject group = obj("tctb_org_group_latest", "taxtype", "qysds", "status", "2", "billstatus", "C", "effectdate", d("2020-01-01"));
        // The head is stored first, followed by the branches in the order given.
        DynamicObject[] orgs = new DynamicObject[branches.length + 1];
        orgs[0] = head;
        System.arraycopy(branches, 0, orgs, 1, branches.length);
        for (DynamicObject org : orgs) {
            DynamicObject row = group.getDynamicObjectCollection("orgrow").addNew();
            row.set("orgid", id(org));
            // The head is found by reference, so the head's own object gets "2" and "210" wherever
            // it appears.
            row.set("declaration", org == head ? "2" : "3");
            row.set("kdqjyqylx", org == head ? "210" : "311");
        }
        save(group);
    }

    /** A comparison draft of the org for the period. */
    public static DynamicObject draft(DynamicObject org, String start, String end, String billno, String billstatus) {
        return saved("tccit_citrta_query", "org", org, "skssqq", d(start), "skssqz", d(end), "billno", billno,
                "type", "CITRTA", "templatetype", "CITRTA", "billstatus", billstatus);
    }

    /** A cell of the draft's branch-name column holding the value (a branch org id). */
    public static void branchCell(DynamicObject draft, Object value) {
        // Always index 1. The value is stored as a string, so an org id and a name take the same
        // path.
        saved("tpo_declare_detail_tsd", "entryid", id(draft), "row", BRANCH_ROW, "column", BRANCH_NAME_COL, "index", 1, "value", String.valueOf(value));
    }

    /** An income tax return of the org for the period in the declare status. */
    public static DynamicObject income(DynamicObject org, String start, String end, String declarestatus) {
        return saved("tccit_query_report", "org", org, "type", "qysdsjb", "skssqq", d(start), "skssqz", d(end), "declarestatus", declarestatus);
    }

    /** The org's default accounting org. */
    public static void accountingOrg(DynamicObject org) {
        // The accounting org id is the tax org id plus 1, so the two ids differ.
        saved("bos_org_orgrelation", "taxorg", id(org), "accountorg", id(org) + 1, "isdefault", Boolean.TRUE);
    }
}
