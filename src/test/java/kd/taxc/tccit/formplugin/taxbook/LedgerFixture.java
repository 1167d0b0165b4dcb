/*
 * Builds a fresh in-memory setup for the branch-share workbench tests. The constructor clears the
 * memory store, then creates a head org and a branch org and adds both to scheme S1. It saves one
 * 2023 ledger bill per org with its three factors, stores the three weight parameters for each org
 * and grants the workbench permission to USER. The static helpers then open the workbench with a
 * chosen period, find its embedded list, and change stored bills by reloading them first.
 */
package kd.taxc.tccit.formplugin.taxbook;

import static kd.taxc.tccit.business.taxbook.BranchShareFixture.ledger;
import static kd.taxc.tccit.business.taxbook.BranchShareFixture.put;
import static kd.taxc.tccit.business.taxbook.BranchShareFixture.row;
import static kd.taxc.tccit.business.taxbook.BranchShareFixture.save;

import org.junit.jupiter.api.Assertions;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tccit.business.taxbook.BranchShareFixture;

/** Head A (participating) and branch B in scheme S1, their 2023 ledger rows with factors, the 35/35/30 weights, user 7 in A. */
public class LedgerFixture {

    /**
     * Set as the request's current user and used as the grantee by grant; it is static so the
     * static grant can reach it.
     */
    public static final long USER = 7L;
    public final DynamicObject head;
    public final DynamicObject branch;
    public final DynamicObject scheme;
    public final DynamicObject headBill;
    public final DynamicObject branchBill;

    public LedgerFixture() {
        // The store is cleared first so that rows saved by an earlier test cannot change what this
        // test reads or counts.
        MemoryStore.get().clear();
        head = org("A");
        branch = org("B");
        scheme = BranchShareFixture.scheme("S1", true);
        RequestContext.get().setCurrUserId(USER);
        RequestContext.get().setUserName("tester");
        // Requests run with the head org as the current org.
        RequestContext.get().setOrgId(head.getLong("id"));
        scheme.set("number", "S1");
        // Both org rows are added before the scheme is saved, so the scheme already holds both
        // orgs when the bills are created.
        row(scheme, head, "2", "1");
        row(scheme, branch, "3", "3");
        save(scheme);
        // Each factor adds up to 1000 over the two bills (income 600+400, salary 300+700, asset
        // 200+800), so a bill's figure divided by 1000 is its share of that factor; for example,
        // the head's income share is 600/1000 = 60%.
        headBill = bill(head, "2", "600", "300", "200");
        branchBill = bill(branch, "3", "400", "700", "800");
        // Each org gets the same three weights, 35 + 35 + 30 = 100. They start in 2020, so they
        // already apply to the 2023 ledgers.
        for (DynamicObject org : new DynamicObject[]{head, branch}) {
            put("tctb_assist_param", "number", "FZJGYYSR", "org", org.getPkValue(), "startdate", "2020-01-01", "value", "35");
            put("tctb_assist_param", "number", "FZJGZGXC", "org", org.getPkValue(), "startdate", "2020-01-01", "value", "35");
            put("tctb_assist_param", "number", "FZJGZCZE", "org", org.getPkValue(), "startdate", "2020-01-01", "value", "30");
        }
        grant("tccit_branch_share", "47150e89000000ac", 0L);
    }

    /** An org with number = name, its tax org and usable card registered in 2022. */
    public static DynamicObject org(String name) {
        DynamicObject org = BranchShareFixture.org(name, "2022-06-01");
        org.set("number", name);
        return save(org);
    }

    /**
     * Creates the org's 2023 ledger under this fixture's scheme and sets the status, participation
     * flag and the three factors as strings before it is saved.
     */
    private DynamicObject bill(DynamicObject org, String declaration, String income, String salary, String asset) {
        DynamicObject bill = ledger(scheme, org, "2023-01-01", declaration, null);
        bill.set("billstatus", "A");
        bill.set("participation", true);
        bill.set("income", income);
        bill.set("salary", salary);
        bill.set("asset", asset);
        return save(bill);
    }

    /**
     * Adds a grant row for USER to the HasPermOrgResult.GRANTS store, so a test can widen
     * permissions after the fixture is built.
     */
    public static void grant(String entity, String permItem, long org) {
        put(HasPermOrgResult.GRANTS, "user", USER, "entity", entity, "permitem", permItem, "org", org);
    }

    /** The workbench opened (it asks for a period) with the period picked, and the ledger list it shows. */
    public static FormView workbench(String period) {
        // Opening without parameters shows an error before any period is chosen. The test checks
        // that error and clears it, so later checks of "error" only see new messages.
        FormView view = FormView.open("tccit_branch_share", null, null);
        Assertions.assertEquals("[请选择所属税期]", view.getShown("error").toString());
        view.getShown("error").clear();
        view.getModel().setValue("period", BranchShareFixture.d(period));
        return view;
    }

    public static ListView list(FormView workbench) {
        // Reads the page id that the workbench keeps under "listcontent" in its page cache and
        // returns the view registered under that id.
        return (ListView) workbench.getView(workbench.getPageCache().get("listcontent"));
    }

    /** Sets a field of the stored bill. */
    public static DynamicObject set(DynamicObject bill, String field, Object value) {
        // Reloads before writing, so the change is applied to the saved state rather than to the
        // caller's object, which may be out of date. Callers should use the returned object.
        DynamicObject stored = reload(bill);
        stored.set(field, value);
        return save(stored);
    }

    public static DynamicObject reload(DynamicObject bill) {
        // Loads by primary key and the bill's own entity name, so it works for any entity, not
        // just ledgers.
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName());
    }
}
