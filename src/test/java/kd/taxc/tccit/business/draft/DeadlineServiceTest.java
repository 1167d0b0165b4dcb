/*
 * Checks how DeadlineService decides whether an org files quarterly. isAjsb reads the "qysds"
 * entry of the org's card, and for the "sjjt" purpose the accrual plan's cycle. getCurrentTaxCycle
 * returns that plan's cycle, or null when the org has none.
 */
package kd.taxc.tccit.business.draft;

import static kd.taxc.tccit.TestData.*;
import static org.junit.jupiter.api.Assertions.*;


import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

class DeadlineServiceTest {

    @BeforeEach
    void clear() {
        // Orgs, cards and plans live in the shared MemoryStore, so each test starts from an empty
        // one.
        MemoryStore.get().clear();
    }

    @Test
    void quarterlyDeadlineComesFromTheCardsIncomeTaxCategoryOrTheAccrualPlanCycle() {
        DynamicObject quarterly = org("季", true);
        DynamicObject monthly = org("月", true);
        DynamicObject noCard = org("无", true);
        // The "zzs" pair comes first and is "aysb", yet isAjsb is true, so the "qysds" pair
        // decides, not the order of the pairs.
        card(quarterly, "zzs", "aysb", "qysds", "ajsb");
        card(monthly, "qysds", "aysb");
        accrualPlan(quarterly, "season");
        accrualPlan(monthly, "month");

        assertTrue(DeadlineService.isAjsb(String.valueOf(id(quarterly))));
        assertFalse(DeadlineService.isAjsb(String.valueOf(id(monthly))));
        assertFalse(DeadlineService.isAjsb(String.valueOf(id(noCard))));
        assertTrue(DeadlineService.isAjsb(String.valueOf(id(quarterly)), "nssb"));
        assertTrue(DeadlineService.isAjsb(String.valueOf(id(quarterly)), "sjjt"));
        assertFalse(DeadlineService.isAjsb(String.valueOf(id(monthly)), "sjjt"));
        assertEquals("month", DeadlineService.getCurrentTaxCycle(id(monthly)));
        assertNull(DeadlineService.getCurrentTaxCycle(id(noCard)));
        assertFalse(DeadlineService.isAjsb(String.valueOf(id(noCard)), "sjjt"));
    }
}
