/*
 * Drives BranchShareEventHandle with entity save events and checks that the corporate income tax
 * ledger rows of a sharing scheme follow the scheme and its member orgs. Each test starts from
 * head A and branches B and C in scheme S1, plus a 2023 ledger with rows for A, B and org D, which
 * is not in the scheme. An event goes through fire, which wraps one key and a JSON source in an
 * EntityEvent with id 77. The handler's result is read back from the store through rows(). The
 * handler's result is the event id, and the sync is expected to wait while another thread holds a
 * lock keyed by the scheme id.
 */
package kd.taxc.tccit.business.taxbook.event;

import static kd.taxc.tccit.business.taxbook.BranchShareFixture.d;
import static kd.taxc.tccit.business.taxbook.BranchShareFixture.ledger;
import static kd.taxc.tccit.business.taxbook.BranchShareFixture.org;
import static kd.taxc.tccit.business.taxbook.BranchShareFixture.row;
import static kd.taxc.tccit.business.taxbook.BranchShareFixture.save;
import static kd.taxc.tccit.business.taxbook.BranchShareFixture.scheme;
import static kd.taxc.tccit.business.taxbook.BranchShareFixture.setTaxpayer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BranchShareEventHandleTest {

    /**
     * This is the source of a scheme event. The handler acts only on the qysds tax type, and a zzs
     * source leaves the ledger unchanged.
     */
    private static final String QYSDS = "[{\"taxtype\":\"qysds\"}]";

    /**
     * The seed method reassigns all four fields. Two tests replace scheme with S2 or reseed inside
     * a loop, so rows() and fireScheme always follow the current value.
     */
    private DynamicObject head;
    private DynamicObject branchB;
    private DynamicObject branchC;
    private DynamicObject scheme;

    /** Head A and branches B, C in scheme S1 without participation; its 2023 ledger has A, B and a dropped org D. */
    @BeforeEach
    void seed() {
        MemoryStore.get().clear();
        head = org("A", "2022-06-01");
        branchB = org("B", "2022-06-01");
        branchC = org("C", "2022-06-01");
        scheme = scheme("S1", false);
        row(scheme, head, "2", "1");
        row(scheme, branchB, "3", "3");
        row(scheme, branchC, "3", "3");
        // The scheme is saved before any ledger row exists. The ledger rows are created directly
        // and do not go through the handler.
        save(scheme);
        ledger(scheme, head, "2023-01-01", "2", "0.2");
        ledger(scheme, branchB, "2023-01-01", "3", "0.5");
        // D is in the ledger but not in the scheme. The sync keeps its row and marks it unusable
        // instead of removing it.
        ledger(scheme, org("D", "2022-06-01"), "2023-01-01", "3", "0.3");
    }

    /**
     * The event has id 77, operation "save" and a single key, so each fire syncs one org or one
     * scheme.
     */
    private static Object fire(String entity, String key, String source) {
        return new BranchShareEventHandle().handleEvent(new EntityEvent(77L, entity, "save", Collections.singletonList(key), source));
    }

    private Object fireScheme() {
        return fire("tctb_org_group_latest", scheme.getString("id"), QYSDS);
    }

    /** The scheme's ledger rows by org name, "unit" for the head's independent unit. */
    private Map<String, DynamicObject> rows() {
        // Rows are keyed by org name. The independent-unit row belongs to head A too, so it is
        // identified by hbfnszt "0" and keyed "unit" to avoid overwriting A's row.
        Map<String, DynamicObject> rows = new HashMap<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load("tccit_branch_share_bill", "id",
                new QFilter[]{new QFilter("sumscheme", "=", scheme.getPkValue())})) {
            rows.put("0".equals(bill.getString("hbfnszt")) ? "unit" : bill.getString("org.name"), bill);
        }
        return rows;
    }

    @Test
    void schemeChangeSyncsTheLedgerRows() {
        // A handled event returns its own id.
        assertEquals(77L, fireScheme());

        Map<String, DynamicObject> rows = rows();
        // The four rows are A, B and D from the seed plus a new C. No unit row exists while every
        // branch is a taxpayer.
        assertEquals(4, rows.size());
        DynamicObject created = rows.get("C");
        assertEquals("1", created.getString("usable"));
        assertEquals("3", created.getString("declaration"));
        // A new row takes the period of the ledger year, 2023-01-01.
        assertEquals(d("2023-01-01"), created.getDate("period"));
        assertEquals(branchC.getLong("id"), created.getLong("taxorg"));
        assertEquals("0", rows.get("D").getString("usable"));
        assertEquals("1", rows.get("B").getString("usable"));
        // without participation the head row is reset to take no share
        assertEquals(0, rows.get("A").getBigDecimal("sharerate").signum());
        assertEquals("A", rows.get("A").getString("billstatus"));
    }

    @Test
    void onlyEventsOfABranchOrAQysdsSchemeWithALedgerReachIt() {
        // another tax type, a head org (not a branch), a malformed source, a plain event
        fire("tctb_org_group_latest", scheme.getString("id"), "[{\"taxtype\":\"zzs\"}]");
        fire("bos_org", head.getString("id"), "[]");
        fire("tctb_tax_main", "1", "[]");
        // A plain KDBizEvent is not an entity event, and the handler returns its id, 5, unchanged.
        assertEquals(5L, new BranchShareEventHandle().handleEvent(new KDBizEvent(5L)));
        // None of the events above created C's row.
        assertEquals("[A, B, D]", new TreeSet<>(rows().keySet()).toString());
        // the branch's org, tax org or tax main card
        for (String entity : new String[]{"bos_org", "bastax_taxorg", "tctb_tax_main"}) {
            // The store is reseeded on each pass, so C's row from the previous entity cannot
            // satisfy the assert. The id is read after the reseed because branchC is a new object.
            seed();
            String c = branchC.getString("id");
            // The source names the branch as tax org for each of the three entities.
            fire(entity, c, "[{\"taxorg\":{\"id\":" + c + "}}]");
            assertTrue(rows().containsKey("C"), entity);
        }
        // a scheme that has no ledger yet is left alone
        scheme = scheme("S2", false);
        row(scheme, branchC, "3", "3");
        save(scheme);
        fireScheme();
        assertTrue(rows().isEmpty());
    }

    @Test
    void theSyncWaitsForTheSchemeLock() throws Exception {
        // The held latch makes sure the other thread owns the lock before the sync starts. The
        // release latch keeps the lock held until the checks are done.
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        new Thread(() -> {
            DLock lock = DLock.create(scheme.getString("id"));
            // A zero wait is enough because the cleared store leaves the lock free.
            lock.tryLock(0);
            held.countDown();
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
            lock.unlock();
        }).start();
        held.await();
        Thread sync = new Thread(this::fireScheme);
        sync.start();
        // After 300 ms the sync thread must still be blocked on the lock, with no C row written.
        sync.join(300);
        assertTrue(sync.isAlive());
        assertFalse(rows().containsKey("C"));
        release.countDown();
        // The bounded join keeps a stuck sync from hanging the run. The row only appears once the
        // lock is released.
        sync.join(5000);
        assertTrue(rows().containsKey("C"));
    }

    @Test
    void rowsFollowTheTaxpayerFlagAndTheRegistrationDate() {
        // a branch turning non-taxpayer gives its share to the head's independent unit, and back
        setTaxpayer(branchB, false);
        fireScheme();
        // B's row turns unusable and its share moves to a unit row under head A. That row takes
        // A's name plus the full-width bracketed suffix, declaration 3 and usable 1.
        assertEquals("0", rows().get("B").getString("usable"));
        DynamicObject unit = rows().get("unit");
        assertEquals(head.getLong("id"), unit.getLong("org.id"));
        assertEquals("A（独立生产经营部门）", unit.getString("orgname"));
        assertEquals("3|1", unit.getString("declaration") + "|" + unit.getString("usable"));
        // Turning B back into a taxpayer makes B usable again. The unit row is kept but set
        // unusable.
        setTaxpayer(branchB, true);
        fireScheme();
        assertEquals("1", rows().get("B").getString("usable"));
        assertEquals("0", rows().get("unit").getString("usable"));

        // an org registered after the year start loses its row
        DynamicObject card = BusinessDataServiceHelper.loadSingle("tctb_tax_main", "id",
                new QFilter[]{new QFilter("orgid", "=", branchC.getPkValue())});
        // C was registered on 2022-06-01. Moving the registration to 2023-02-01 puts it after the
        // 2023-01-01 ledger year start.
        card.set("registertime", d("2023-02-01"));
        save(card);
        fireScheme();
        assertEquals("0", rows().get("C").getString("usable"));
    }
}
