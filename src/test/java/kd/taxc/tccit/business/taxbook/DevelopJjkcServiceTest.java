/*
 * Checks the add-deduction helpers of DevelopJjkcService against an in-memory store that each test
 * seeds afresh. The seed holds a small discount tree with nodes under the YJ-JJKC2021 root and one
 * under another root, bizdef entries split between two bizdefs with different validity windows,
 * and one org's 2023 deduction record. The tests then check node validity by year end, the combo
 * list of nodes, the methods in force on a date and the matching of yearly records.
 */
package kd.taxc.tccit.business.taxbook;

import static kd.taxc.tccit.business.taxbook.BranchShareFixture.d;
import static kd.taxc.tccit.business.taxbook.BranchShareFixture.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.MemoryStore;

public class DevelopJjkcServiceTest {

    /**
     * Each node's longnumber is its parent's number, a dot and its own number, so JJKC001 gets
     * "YJ-JJKC2021.JJKC001". That is how a node is placed inside or outside the subtree. A null
     * end leaves the node open-ended.
     */
    private static void node(String number, String parent, String start, String end) {
        put("tpo_discount_tree", "number", number, "name", "name-" + number, "longnumber", parent + "." + number, "start", start, "end", end);
    }

    /** The add-deduction subtree, one node outside it, and one org's 2023 record of type 1. */
    @BeforeEach
    void seed() {
        // Clears the store before every test, so no test sees records written by another.
        MemoryStore.get().clear();
        put("tpo_discount_tree", "number", "YJ-JJKC2021", "longnumber", "YJ-JJKC2021", "start", "2021-01-01");
        node("JJKC001", "YJ-JJKC2021", "2021-01-01", null);
        node("JJKC002", "YJ-JJKC2021", "2021-01-01", "2022-06-30");
        node("JJKC003", "YJ-JJKC2021", "2024-01-01", null);
        node("JJKC025", "YJ-JJKC2021", "2021-01-01", null);
        node("JJKC031", "YJ-JJKC2021", "2021-01-01", null);
        node("OTHER01", "YJ-OTHER", "2021-01-01", null);
        DynamicObject org = put("bos_org", "number", "91110000X");
        // The year is stored as a first-of-year date, and isExists compares only the year, as the
        // later asserts with 2023-09-30 and 2022-12-31 show.
        put("tccit_develop_jjkc", "org", org, "year", "2023-01-01", "declaretype", "yj", "deductiontype", "1");
        DynamicObject bizdef = put("tpo_tccit_bizdef", "number", "CIT-YFJJKC");
        DynamicObject other = put("tpo_tccit_bizdef", "number", "CIT-OTHER");
        // Entry 110 lasts to the end of 2023 and 121 to the end of 2022. Entry 122 belongs to the
        // other bizdef. Entry 130 matches the bizdef and has no expiry, yet it is expected in no
        // result.
        put("tpo_tccit_bizdef_entry", "number", "110", "bizdef", bizdef, "validfrom", "2021-01-01", "expired", "2023-12-31");
        put("tpo_tccit_bizdef_entry", "number", "121", "bizdef", bizdef, "validfrom", "2021-01-01", "expired", "2022-12-31");
        put("tpo_tccit_bizdef_entry", "number", "122", "bizdef", other, "validfrom", "2021-01-01");
        put("tpo_tccit_bizdef_entry", "number", "130", "bizdef", bizdef, "validfrom", "2021-01-01");
    }

    @Test
    void addDeductionHelpersReadTheTreeTheMethodsAndTheYearRecords() {
        assertTrue(DevelopJjkcService.existsValidData(d("2022-05-01"), "JJKC001"));
        // The lambda supplies each item's value and the node name supplies its caption. The list
        // is sorted because its order is not asserted. JJKC002 and JJKC003 appear even though
        // their dates differ, so the list ignores dates, while JJKC025, JJKC031, OTHER01 and the
        // root are left out.
        List<ComboItem> items = DevelopJjkcService.initList(s -> s.getString("number"));
        assertEquals(Arrays.asList("JJKC001", "JJKC002", "JJKC003"), items.stream().map(ComboItem::getValue).sorted().collect(Collectors.toList()));
        assertEquals("name-JJKC001", items.stream().filter(i -> "JJKC001".equals(i.getValue())).findFirst().get().getCaption().getLocaleValue());
        // On 2023-06-30 only 110 is in force, because 121 expired on 2022-12-31.
        assertEquals(Arrays.asList("110"), DevelopJjkcService.queryjjkcMethod(d("2023-06-30")));
        assertTrue(DevelopJjkcService.isExists("91110000X", d("2023-09-30"), "yj", "1"));
    }

    @Test
    void validityFollowsTheYearEndTheSubtreeAndTheRecordType() {
        // ended before the year end: invalid that year, valid the year before; starting next year: invalid now
        assertFalse(DevelopJjkcService.existsValidData(d("2022-05-01"), "JJKC002"));
        // JJKC002 ends 2022-06-30. For a 2022 date the year end 2022-12-31 falls after that end,
        // so the node is invalid. For 2021 the year end 2021-12-31 falls before it, so the node is
        // valid.
        assertTrue(DevelopJjkcService.existsValidData(d("2021-05-01"), "JJKC002"));
        // JJKC003 starts 2024-01-01, after the 2023 year end.
        assertFalse(DevelopJjkcService.existsValidData(d("2023-05-01"), "JJKC003"));
        // JJKC031 is always left out, as is anything outside YJ-JJKC2021; JJKC025 counts here
        assertFalse(DevelopJjkcService.existsValidData(d("2023-05-01"), "JJKC031"));
        assertFalse(DevelopJjkcService.existsValidData(d("2023-05-01"), "OTHER01"));
        assertTrue(DevelopJjkcService.existsValidData(d("2023-05-01"), "JJKC025"));
        // A null date yields false rather than an exception.
        assertFalse(DevelopJjkcService.existsValidData(null, "JJKC001"));
        // methods: listed, of the add-deduction bizdef, in force on the date
        assertEquals(Arrays.asList("110", "121"), DevelopJjkcService.queryjjkcMethod(d("2022-06-30")).stream().sorted().collect(Collectors.toList()));
        // 2020 lies before every validfrom, so nothing is returned.
        assertTrue(DevelopJjkcService.queryjjkcMethod(d("2020-06-30")).isEmpty());
        // record types 1 and 2 count for each other only; year, return type and org must match
        assertTrue(DevelopJjkcService.isExists("91110000X", d("2023-01-01"), "yj", "2"));
        assertFalse(DevelopJjkcService.isExists("91110000X", d("2023-01-01"), "yj", "3"));
        // This date is one day before the stored 2023-01-01, but it falls in another year, so
        // there is no match.
        assertFalse(DevelopJjkcService.isExists("91110000X", d("2022-12-31"), "yj", "1"));
        assertFalse(DevelopJjkcService.isExists("91110000X", d("2023-01-01"), "hj", "1"));
        assertFalse(DevelopJjkcService.isExists("OTHER", d("2023-01-01"), "yj", "1"));
    }
}
