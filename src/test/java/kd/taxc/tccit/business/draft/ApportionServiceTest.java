package kd.taxc.tccit.business.draft;

import static kd.taxc.tccit.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

class ApportionServiceTest {

    private DynamicObject head;
    private DynamicObject branch;
    private DynamicObject scheme;
    private EngineModel q2;

    /**
     * A summary scheme in force since 2020; audited shared bills of 2024 for the head (hbfnszt 0) and a branch
     * (hbfnszt 1, rate 0.6), plus bills that must not count: unaudited, of 2023, of a disabled org, not shared.
     */
    @BeforeEach
    void setUp() {
        MemoryStore.get().clear();
        head = org("总", true);
        branch = org("分", true);
        DynamicObject other = org("另", true);
        DynamicObject off = org("停", false);
        card(branch, "qysds", "ajsb");
        scheme = saved("tctb_org_group_latest", "name", "汇总", "taxtype", "qysds", "status", "2", "billstatus", "C",
                "effectdate", d("2020-01-01"));
        bill(head, "2024-06-30", "C", true, "0", "0.4");
        bill(branch, "2024-06-30", "C", true, "1", "0.6");
        bill(other, "2024-06-30", "A", true, "1", "0.1");
        bill(other, "2023-12-31", "C", true, "1", "0.1");
        bill(off, "2024-06-30", "C", true, "1", "0.1");
        bill(other, "2024-06-30", "C", false, "1", "0.1");
        // The engine model carries the org id as text plus the period bounds.
        q2 = new EngineModel(String.valueOf(id(head)), "2024-04-01", "2024-06-30");
    }

    /**
     * Every bill is usable and belongs to the scheme. Only org, period, status, shared flag and
     * rate vary.
     */
    private void bill(DynamicObject org, String period, String status, boolean shared, String hbfnszt, String rate) {
        saved("tccit_branch_share_bill", "org", org, "orgname", org.getString("name"), "period", d(period),
                "sumscheme", scheme, "usable", "1", "billstatus", status, "shareid", shared, "hbfnszt", hbfnszt,
                "income", new BigDecimal("100"), "sharerate", new BigDecimal(rate));
    }

    private static List<Long> orgs(List<DynamicObject> bills) {
        return orgs(bills, "org");
    }

    private static List<Long> orgs(List<DynamicObject> objects, String field) {
        List<Long> orgs = new ArrayList<>();
        objects.forEach(b -> orgs.add(b.getLong(field)));
        return orgs;
    }

    @Test
    void headGetsTheAuditedSharedBillsOfItsSchemeInTheYear() {
        List<DynamicObject> bills = new ApportionService().getBranchShareBills(q2);
        // Head first, then branch. The unaudited bill, the 2023 bill, the disabled org's bill and
        // the unshared bill are all left out.
        assertEquals(idsOf(head, branch), orgs(bills));
        assertEquals("分", bills.get(1).getString("org.name"));
        // compareTo, because BigDecimal.equals would also compare scale.
        assertEquals(0, new BigDecimal("0.6").compareTo(bills.get(1).getBigDecimal("sharerate")));
        // the branch list keeps bills with hbfnszt 1 and gives their tax main cards
        List<DynamicObject> branches = new ApportionService().getBranchOrgList(id(head), "2024-04-01", "2024-06-30");
        // getBranchOrgList returns tax main cards, so their org sits in orgid rather than org.
        assertEquals(idsOf(branch), orgs(branches, "orgid"));
    }

    @Test
    void expiredSchemeGivesNothingAndAnAggregatedOrgOnlyItsOwnBill() {
        // a scheme taking effect after the period start, or lapsing before its end, is expired
        scheme.set("effectdate", d("2024-05-01"));
        save(scheme);
        assertTrue(new ApportionService().getBranchShareBills(q2).isEmpty());
        scheme.set("effectdate", d("2020-01-01"));
        // Invalid date 2024-06-29 is one day short of the period end of 2024-06-30.
        scheme.set("invaliddate", d("2024-06-29"));
        save(scheme);
        assertTrue(new ApportionService().getBranchShareBills(q2).isEmpty());
        scheme.set("invaliddate", null);
        // an org with no bill of its own in the year gets nothing
        assertTrue(new ApportionService().getBranchShareBills(new EngineModel(String.valueOf(id(head)), "2025-04-01", "2025-06-30")).isEmpty());

        // in force again: the branch sees every bill of the scheme until it sits in an aggregator group
        save(scheme);
        EngineModel branchQ2 = new EngineModel(String.valueOf(id(branch)), "2024-04-01", "2024-06-30");
        assertEquals(idsOf(head, branch), orgs(new ApportionService().getBranchShareBills(branchQ2)));
        // in an aggregator group with share flag 1 it gets only its own bill; the head still gets both
        DynamicObject row = scheme.getDynamicObjectCollection("orgrow").addNew();
        row.set("orgid", branch);
        row.set("shareid", "1");
        row.set("collectorg", head);
        save(scheme);
        // In the group with share flag 1, the branch sees its own bill only.
        assertEquals(idsOf(branch),
                orgs(new ApportionService().getBranchShareBills(branchQ2)));
        assertEquals(idsOf(head, branch), orgs(new ApportionService().getBranchShareBills(q2)));
    }
}
