/*
 * Builds TccitSInitParams business params for a qysdsjb request and checks the map of strings it
 * returns. Each test seeds the memory store with admin divisions, tax orgs, tax main cards, org
 * group schemes, and declarations with their main-table rows. The checked keys cover the
 * registration year, month and quarter, the advance pay mode, and the business and company type.
 * They also cover the ids of the previous period's and previous year's declarations, the head
 * office's names and declaration, and the real-estate, Shenzhen-group and Guangxi flags. Orgs with
 * nothing seeded get fixed defaults, some empty and some "0".
 */
package kd.taxc.tccit.business.declare.initparam;

import static kd.taxc.tccit.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

/** The business params of the prepayment return, built from seeded org, group, card and declaration data. */
class TccitSInitParamsTest {

    private DynamicObject shenzhen;
    private DynamicObject futian;

    @BeforeEach
    void setUp() {
        // Clears the in-memory store, then saves a three-level division chain whose longnumber
        // values nest 44, 44.4403 and 44.4403.440304; the registeraddress check below shows a
        // district resolving to its city through this chain.
        MemoryStore.get().clear();
        saved("bd_admindivision", "number", "44", "longnumber", "44", "simplespell", "GDS");
        shenzhen = saved("bd_admindivision", "number", "4403", "longnumber", "44.4403", "simplespell", "SZS");
        futian = saved("bd_admindivision", "number", "440304", "longnumber", "44.4403.440304", "simplespell", "FTQ");
    }

    /** An org with its tax org; with a card (registered on the date, the industry code id, the tax office) when given. */
    private static DynamicObject org(String name, String registered, Long industryId, DynamicObject taxoffice, DynamicObject address) {
        // A card is saved only when registered is given; it is enabled and audited and has one
        // qysds category row, and industryId becomes a saved bd_industry record with that id.
        DynamicObject org = kd.taxc.tccit.TestData.org(name, true);
        saved("bastax_taxorg", "org", org, "taxpayer", name + "纳税人", "unifiedsocialcode", "USC-" + name);
        if (registered != null) {
            DynamicObject card = obj("tctb_tax_main", "orgid", org, "billstatus", "C", "enable", "1",
                    "registertime", d(registered), "taxoffice", taxoffice, "registeraddress", address,
                    "codeandname", industryId == null ? null : saved("bd_industry", "id", industryId));
            card.getDynamicObjectCollection("categoryentryentity").addNew().set("taxtype", "qysds");
            save(card);
        }
        return org;
    }

    private static DynamicObject declaration(DynamicObject org, String type, String from, String to, Object... more) {
        DynamicObject nsrxx = obj("tcvat_nsrxx", "org", org, "type", type, "skssqq", d(from), "skssqz", d(to));
        // Extra field and value pairs are set on the declaration before it is saved.
        for (int i = 0; i < more.length; i += 2) {
            nsrxx.set((String) more[i], more[i + 1]);
        }
        return save(nsrxx);
    }

    private static Map<String, String> build(DynamicObject org, String from, String to) {
        DeclareRequestModel request = new DeclareRequestModel();
        request.setOrgId(id(org));
        request.setSkssqq(from);
        request.setSkssqz(to);
        request.setTemplateType("qysdsjb");
        return new TccitSInitParams().buildBizParam(request);
    }

    @Test
    void aShenzhenBranchGetsItsRegistrationHistoryHeadOfficeAndFlags() {
        // gxOffice has no address and szOffice sits in futian; the branch, not the head, is placed
        // under gxOffice.
        DynamicObject gxOffice = saved("bastax_taxorgan", "longnumber", "14500000000");
        DynamicObject szOffice = saved("bastax_taxorgan", "longnumber", "14403000000", "taxorganaddress", futian);
        DynamicObject head = org("总机构", "2010-01-01", 1L, szOffice, null);
        DynamicObject branch = org("深圳分公司", "2024-05-20", 7010L, gxOffice, futian);
        DynamicObject group = obj("tctb_org_group_latest", "taxtype", "qysds", "status", "2", "billstatus", "C", "effectdate", d("2020-01-01"));
        DynamicObject headRow = group.getDynamicObjectCollection("orgrow").addNew();
        headRow.set("orgid", id(head));
        headRow.set("declaration", "2");
        headRow.set("kdqjyqylx", "210");
        DynamicObject branchRow = group.getDynamicObjectCollection("orgrow").addNew();
        branchRow.set("orgid", id(branch));
        branchRow.set("declaration", "3");
        branchRow.set("kdqjyqylx", "311");
        // The branch names the head as its collecting org, with declaration 3 and company type
        // 311, which come back as businesstype and companytype.
        branchRow.set("collectorg", String.valueOf(id(head)));
        branchRow.set("shareid", "1");
        save(group);
        DynamicObject q2 = declaration(branch, "qysdsjb", "2024-04-01", "2024-06-30");
        // Main-table row of the branch's Q2 return; its advancepaymode 2 is what the Q3 build
        // reports.
        saved("tccit_qysds_zb", "sbbid", q2.getPkValue(), "ewblxh", "1", "advancepaymode", "2");
        DynamicObject lastYear = declaration(branch, "qysdsnb", "2023-01-01", "2023-12-31", "declarestatus", "declared");
        // The head's return for the same Q3, which is reported as zjgSbbid.
        DynamicObject headQ3 = declaration(head, "qysdsjb", "2024-07-01", "2024-09-30");

        Map<String, String> p = build(branch, "2024-07-01", "2024-09-30");

        assertEquals("2024", p.get("registyear"));
        assertEquals("5", p.get("registmonth"));
        // Registered 2024-05-20, in the year of the period; May falls in the second quarter, hence
        // 2.
        assertEquals("2", p.get("registertime"));
        assertEquals("2", p.get("advancepaymode"));
        assertEquals("3", p.get("businesstype"));
        assertEquals("311", p.get("companytype"));
        assertEquals(String.valueOf(id(lastYear)), p.get("preyearsbbid"));
        assertEquals(String.valueOf(id(q2)), p.get("preperiodsbbid"));
        assertEquals("2023-01-01", p.get("lastYearStartDate"));
        assertEquals("2023-12-31", p.get("lastYearEndDate"));
        assertEquals("2024-01-01", p.get("beginYear"));
        assertEquals("2024-12-31", p.get("endYear"));
        // 7 is the first month of the requested period, which starts on 2024-07-01.
        assertEquals("7", p.get("moth"));
        assertEquals("2024-06-30", p.get("lastSeasonEndDate"));
        // The head's taxpayer name and unified code come from its bastax_taxorg record, reached
        // through the group's head row.
        assertEquals("总机构纳税人", p.get("yj_fzjgmc"));
        assertEquals("USC-总机构", p.get("yj_fzjgnsrsbh"));
        assertEquals(String.valueOf(id(headQ3)), p.get("zjgSbbid"));
        assertEquals("深圳分公司纳税人", p.get("fzjgmc"));
        assertEquals("USC-深圳分公司", p.get("fzjgnsrsbh"));
        // True for this branch with industry id 7010; the Guangxi org below, with 6010, gets
        // false.
        assertEquals("true", p.get("isfangdichan"));
        // The card's address is futian, yet the id returned is shenzhen's, the division one level
        // up.
        assertEquals(String.valueOf(id(shenzhen)), p.get("registeraddress"));
        assertEquals("true", p.get("isSzHasGroup"));
        // a Guangxi tax office counts only for business type 1
        assertEquals("false", p.get("isGXTax"));
        assertEquals(String.valueOf(id(branch)), p.get("orgid"));
    }

    @Test
    void anOrgWithoutCardGroupOrHistoryGetsTheDefaults() {
        DynamicObject org = org("无卡", null, null, null, null);
        Map<String, String> p = build(org, "2024-01-01", "2024-03-31");
        assertEquals("", p.get("registyear"));
        assertEquals("", p.get("registmonth"));
        // With no card, the registration quarter defaults to 1 although the year and month are
        // left empty.
        assertEquals("1", p.get("registertime"));
        assertEquals("1", p.get("advancepaymode"));
        assertEquals("1", p.get("businesstype"));
        assertEquals("100", p.get("companytype"));
        // the first period of the year has no previous period
        assertEquals("", p.get("preperiodsbbid"));
        assertEquals("", p.get("preyearsbbid"));
        assertEquals("", p.get("yj_fzjgmc"));
        // Absent ids here read "0", unlike preperiodsbbid and preyearsbbid, which are empty.
        assertEquals("0", p.get("zjgSbbid"));
        assertEquals("无卡纳税人", p.get("fzjgmc"));
        assertEquals("0", p.get("registeraddress"));
        assertEquals("false", p.get("isfangdichan"));
        assertEquals("false", p.get("isSzHasGroup"));
        assertEquals("false", p.get("isGXTax"));
        // For Q1 2024 the quarter before ends in the previous year.
        assertEquals("2023-12-31", p.get("lastSeasonEndDate"));
    }

    @Test
    void aCardWithoutRegistrationTimeAndAGroupWithoutHeadOfficeRowGiveTheDefaults() {
        DynamicObject org = org("分支", null, null, null, null);
        // A card with no registertime, and a group with no billstatus whose only row is this org,
        // with declaration 3 and no collectorg.
        save(obj("tctb_tax_main", "orgid", org, "billstatus", "C", "enable", "1"));
        DynamicObject group = obj("tctb_org_group_latest", "taxtype", "qysds", "status", "2", "effectdate", d("2020-01-01"));
        DynamicObject row = group.getDynamicObjectCollection("orgrow").addNew();
        row.set("orgid", id(org));
        row.set("declaration", "3");
        save(group);
        Map<String, String> p = build(org, "2024-04-01", "2024-06-30");
        assertEquals("1", p.get("registertime"));
        assertEquals("0", p.get("zjgSbbid"));
    }

    @Test
    void monthsLookBackAMonthQuartersAQuarterAndAGuangxiStandaloneIsFlagged() {
        DynamicObject gxOffice = saved("bastax_taxorgan", "longnumber", "14500000000");
        // Registered 2023-11-02 under the Guangxi office and in no group, so its business type
        // stays at the default 1 and isGXTax is true.
        DynamicObject org = org("广西公司", "2023-11-02", 6010L, gxOffice, null);
        DynamicObject may = declaration(org, "qysdsjb", "2024-05-01", "2024-05-31");
        // A May monthly return with mode 3 and a Q1 return with mode 2; which one is read depends
        // on the length of the requested period.
        saved("tccit_qysds_zb", "sbbid", may.getPkValue(), "ewblxh", "1", "advancepaymode", "3");
        DynamicObject q1 = declaration(org, "qysdsjb", "2024-01-01", "2024-03-31");
        saved("tccit_qysds_zb", "sbbid", q1.getPkValue(), "ewblxh", "1", "advancepaymode", "2");

        Map<String, String> june = build(org, "2024-06-01", "2024-06-30");
        assertEquals("3", june.get("advancepaymode"));
        assertEquals(String.valueOf(id(may)), june.get("preperiodsbbid"));
        assertEquals("2023", june.get("registyear"));
        assertEquals("11", june.get("registmonth"));
        // registered in an earlier year: the first quarter
        assertEquals("1", june.get("registertime"));
        assertEquals("false", june.get("isfangdichan"));
        assertEquals("true", june.get("isGXTax"));

        Map<String, String> q2 = build(org, "2024-04-01", "2024-06-30");
        assertEquals("2", q2.get("advancepaymode"));
        assertEquals(String.valueOf(id(q1)), q2.get("preperiodsbbid"));
        // the end of the quarter before, not the same day three months back
        assertEquals("2024-03-31", q2.get("lastSeasonEndDate"));
    }
}
