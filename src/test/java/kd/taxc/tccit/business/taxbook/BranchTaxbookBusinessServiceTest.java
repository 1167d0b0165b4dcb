/*
 * Tests BranchTaxbookBusinessService on a seeded store. newData builds a scheme's branch tax
 * sharing ledger, tccit_branch_share_bill rows, for a year; checkBrankShare checks an org's ledger
 * before declaring a period. Each test starts from head A (declaration 2, level 1) and branches B
 * and C (declaration 3, level 3) in scheme S1 without participation. The check compares ledger
 * rows with scheme rows, the scheme's change time with the ledger's refresh time, and the sum of
 * sharing rates with 1.
 */
package kd.taxc.tccit.business.taxbook;

import static kd.taxc.tccit.business.taxbook.BranchShareFixture.d;
import static kd.taxc.tccit.business.taxbook.BranchShareFixture.ledger;
import static kd.taxc.tccit.business.taxbook.BranchShareFixture.org;
import static kd.taxc.tccit.business.taxbook.BranchShareFixture.row;
import static kd.taxc.tccit.business.taxbook.BranchShareFixture.save;
import static kd.taxc.tccit.business.taxbook.BranchShareFixture.scheme;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tccit.business.pojo.DataResultVo;

public class BranchTaxbookBusinessServiceTest {

    /**
     * Messages are matched as exact text.
     */
    private static final String CHANGED = "汇总方案有变更，请先更新分支机构税款分摊台账。";
    private static final String NOT_ONE = "分摊比例合计值不等于1，请重新采集并计算分摊比例";

    private DynamicObject head;
    private DynamicObject branchB;
    private DynamicObject branchC;
    private DynamicObject scheme;

    /** Head A and branches B, C, all registered in 2022, in scheme S1 without participation. */
    @BeforeEach
    void seed() {
        MemoryStore.get().clear();
        // newData records the current user as operator, expected as tester below.
        RequestContext.get().setUserName("tester");
        head = org("A", "2022-06-01");
        branchB = org("B", "2022-06-01");
        branchC = org("C", "2022-06-01");
        scheme = scheme("S1", false);
        row(scheme, head, "2", "1");
        row(scheme, branchB, "3", "3");
        row(scheme, branchC, "3", "3");
        save(scheme);
    }

    private static Map<String, DynamicObject> ledgerOf(DynamicObject scheme) {
        Map<String, DynamicObject> rows = new HashMap<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load("tccit_branch_share_bill", "id",
                new QFilter[]{new QFilter("sumscheme", "=", scheme.getPkValue())})) {
            // Rows are keyed by org name and four-digit period year, so A with 2023-01-01 gives
            // A2023.
            rows.put(bill.getString("org.name") + String.format("%tY", bill.getDate("period")), bill);
        }
        return rows;
    }

    private static DataResultVo check(DynamicObject org) {
        // Every check covers the first quarter of 2023 for the org's id.
        return BranchTaxbookBusinessService.checkBrankShare(org.getLong("id"), d("2023-01-01"), d("2023-03-31"));
    }

    @Test
    void newDataBuildsTheLedgerOfASchemeForTheYear() {
        // A May 2023 date yields 2023 rows, one per scheme org, each usable 1, status A, operator
        // tester and tax org id equal to org id.
        BranchTaxbookBusinessService.newData(scheme.getString("id"), d("2023-05-01"));

        Map<String, DynamicObject> rows = ledgerOf(scheme);
        assertEquals("[A2023, B2023, C2023]", new TreeSet<>(rows.keySet()).toString());
        for (DynamicObject bill : rows.values()) {
            assertEquals("1|A|tester", bill.getString("usable") + "|" + bill.getString("billstatus") + "|" + bill.getString("operator"));
            assertEquals(bill.getLong("org.id"), bill.getLong("taxorg"));
        }
        assertEquals("2", rows.get("A2023").getString("declaration"));
        assertEquals("3", rows.get("C2023").getString("declaration"));
    }

    @Test
    void declarationPreCheckPassesOnAConsistentLedger() {
        // Rates sum to 0 + 0.4 + 0.6 = 1, and the ledger refresh date comes after the scheme's
        // change date.
        ledger(scheme, head, "2023-01-01", "2", "0");
        ledger(scheme, branchB, "2023-01-01", "3", "0.4");
        ledger(scheme, branchC, "2023-01-01", "3", "0.6");

        DataResultVo result = check(branchB);

        assertTrue(result.getSuccess());
        assertNull(result.getMessage());
    }

    @Test
    void preCheckFailsOnMissingStaleBlankOrUnbalancedRates() {
        // With no 2023 ledger yet, the check reports a changed scheme.
        assertEquals(CHANGED, check(branchB).getMessage());
        ledger(scheme, branchB, "2023-01-01", "3", "0.4");
        DynamicObject c = ledger(scheme, branchC, "2023-01-01", "3", "0.5");
        // 0.4 + 0.5 = 0.9, not 1.
        assertEquals(NOT_ONE, check(branchB).getMessage());
        // A blank rate draws its own message instead of the sum error.
        c.set("sharerate", " ");
        save(c);
        assertEquals("存在分摊比例为空的分支机构数据，请重新采集并计算分摊比例", check(branchB).getMessage());
        c.set("sharerate", "0.6");
        save(c);
        assertTrue(check(branchB).getSuccess());
        // the scheme changed after the ledger's refresh
        scheme.set("modifytime", d("2023-01-03"));
        save(scheme);
        DataResultVo stale = check(branchB);
        assertFalse(stale.getSuccess());
        assertEquals(CHANGED, stale.getMessage());
        // an org in no scheme, or in a scheme whose head registered only this year, is not checked
        assertTrue(check(org("X", "2022-01-01")).getSuccess());
        DynamicObject card = BusinessDataServiceHelper.loadSingle("tctb_tax_main", "id", new QFilter[]{new QFilter("orgid", "=", head.getPkValue())});
        // The head now registers on 2023-02-01, within the checked year, so the stale scheme no
        // longer fails.
        card.set("registertime", d("2023-02-01"));
        save(card);
        assertTrue(check(branchB).getSuccess());
    }

    @Test
    void preCheckWarnsOnLateLevelThreeOrgsAndFailsOnOtherLateOnes() {
        // E registers inside the checked quarter; S3 takes effect in 2021, later than S1, and the
        // warning naming S3 shows the check uses it for B.
        DynamicObject late = org("E", "2023-02-01");
        DynamicObject newest = scheme("S3", false);
        newest.set("effectdate", d("2021-01-01"));
        row(newest, head, "2", "1");
        row(newest, branchB, "3", "3");
        DynamicObject lateRow = row(newest, late, "3", "3");
        save(newest);
        ledger(newest, branchB, "2023-01-01", "3", "0.7");
        // B's 0.7 and E's 0.3 sum to 1, and S3's head has no ledger row yet.
        ledger(newest, late, "2023-01-01", "3", "0.3");

        DataResultVo warned = check(branchB);
        // At level 3 the late org only warns: success comes with a message.
        assertTrue(warned.getSuccess());
        assertTrue(warned.getMessage().startsWith("当前<S3>方案下的三级税务组织状态存在更新变动"), warned.getMessage());
        // the same late org at another level: the ledger must hold just the enabled taxpayers
        lateRow.set("levelname", "2");
        save(newest);
        assertEquals("汇总方案存在组织状态变更，请先去同步到分支机构税款分摊台账。", check(branchB).getMessage());
        // with participation every sharing row counts, the head's included
        newest.set("participation", true);
        save(newest);
        ledger(newest, head, "2023-01-01", "2", "0.1");
        // The head's 0.1 now joins 0.7 + 0.3, giving 1.1.
        assertEquals(NOT_ONE, check(branchB).getMessage());
    }

    @Test
    void participatingPreCheckFailsWhenNoLedgerRowShares() {
        scheme.set("participation", true);
        save(scheme);
        DynamicObject b = ledger(scheme, branchB, "2023-01-01", "3", "1");
        b.set("shareid", false);
        save(b);
        // B's rate of 1 stops counting once its row no longer shares, so the total misses 1.
        assertEquals(NOT_ONE, check(branchB).getMessage());
    }
}
