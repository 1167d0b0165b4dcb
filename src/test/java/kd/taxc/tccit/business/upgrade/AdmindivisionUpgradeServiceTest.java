/*
 * Tests two upgrade services that fill the admin division of first-quarter 2024 corporate income
 * tax prepayment returns. The division comes from the tax office of the head org whose scheme
 * holds the branch as a member row. Each test seeds branch P, province 44, city 4403 under it and
 * a district under the city. The district is the head's tax office address. Returns are created on
 * one of two templates. The test runs the service's before-SQL hook, then reloads each main table
 * to see what was saved. The YJ service handles only YJ-template returns, and the zero service
 * handles only ZERO-template returns.
 */
package kd.taxc.tccit.business.upgrade;

import static kd.taxc.tccit.business.taxbook.BranchShareFixture.create;
import static kd.taxc.tccit.business.taxbook.BranchShareFixture.put;
import static kd.taxc.tccit.business.taxbook.BranchShareFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AdmindivisionUpgradeServiceTest {

    /**
     * These two template ids decide which service handles a return. The constants are compared as
     * given.
     */
    private static final String YJ = "1727434002937519104";
    private static final String ZERO = "1727437274972788736";

    private DynamicObject branch;
    private DynamicObject city;
    private DynamicObject province;

    /** Puts the branch in a new head's corporate income tax scheme; the head's card names the tax office. */
    private static void share(DynamicObject branch, DynamicObject taxoffice) {
        // The head is an empty org. It is tied to the branch only through the scheme row's
        // collectorg and to the tax office only through its card.
        DynamicObject head = put("bos_org");
        // This is an audited qysds scheme with status 2, effective from 2020, so it covers the
        // 2024 periods below.
        DynamicObject scheme = create("tctb_org_group_latest", "taxtype", "qysds", "status", "2", "billstatus", "C", "effectdate", "2020-01-01");
        DynamicObject row = scheme.getDynamicObjectCollection("orgrow").addNew();
        row.set("orgid", branch);
        row.set("declaration", "3");
        row.set("shareid", "1");
        row.set("collectorg", head);
        save(scheme);
        // The card is audited (C) and enabled, and it carries the tax office.
        put("tctb_tax_main", "orgid", head, "billstatus", "C", "enable", "1", "taxoffice", taxoffice);
    }

    /** Branch P's head has its tax office in a district of city 4403 (one of the five listed cities). */
    @BeforeEach
    void seed() {
        MemoryStore.get().clear();
        branch = put("bos_org", "name", "P");
        // The province and city carry a simplespell, and the district does not. The second test
        // changes the city's simplespell to move it out of the listed cities.
        province = put("bd_admindivision", "number", "44", "longnumber", "44", "simplespell", "GDS");
        city = put("bd_admindivision", "number", "4403", "longnumber", "44.4403", "simplespell", "SZS");
        // The longnumber chain 44.4403.440305 links the district to its city and province.
        DynamicObject district = put("bd_admindivision", "number", "440305", "longnumber", "44.4403.440305");
        share(branch, put("bastax_taxorgan", "taxorganaddress", district));
    }

    /** A first-quarter 2024 prepayment return of the org on the template, and its main table. */
    private static DynamicObject declaration(DynamicObject org, String template, DynamicObject admindivision, String businesstype) {
        DynamicObject nsrxx = put("tcvat_nsrxx", "type", "qysdsjb", "taxlimit", "season", "templateid", template, "org", org,
                "skssqq", "2024-01-01", "skssqz", "2024-03-31");
        // A return with a business type gets advancepaymode "2". One without a business type has
        // no mode, and that incomplete case is what the zero service fills.
        return put("tccit_qysds_zb", "sbbid", nsrxx.getPkValue(), "admindivision", admindivision, "businesstype", businesstype,
                "advancepaymode", businesstype == null ? null : "2");
    }

    private static DynamicObject reload(DynamicObject zb) {
        // The return is read back from the store, so the asserts see what the service saved, not
        // the local object.
        return BusinessDataServiceHelper.loadSingle(zb.getPkValue(), "tccit_qysds_zb");
    }

    @Test
    void prepaymentReturnsGetTheHeadsAdminDivision() {
        DynamicObject empty = declaration(branch, YJ, null, "1");
        // This return already holds the province. The assert below shows that an existing division
        // is kept, not overwritten.
        DynamicObject filled = declaration(branch, YJ, province, "1");
        DynamicObject zero = declaration(branch, ZERO, null, null);

        UpgradeResult result = new YjAdmindivisionUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "taxc", "x.sql");

        assertTrue(result.isSuccess());
        assertEquals("update yj admindivision success!", result.getLog());
        // The district's city 4403 is one of the listed cities, so an empty division becomes the
        // city.
        assertEquals(city.getLong("id"), reload(empty).getLong("admindivision"));
        assertEquals(province.getLong("id"), reload(filled).getLong("admindivision"));
        // A zero result means the YJ service left the ZERO-template return without a division.
        assertEquals(0L, reload(zero).getLong("admindivision"));
    }

    @Test
    void zeroReturnsGetModeTypeAndDivisionAndRollBackOnFailure() {
        // a district of another city maps to its province
        city.set("simplespell", "GZS");
        // After this save, 4403 no longer counts as a listed city, so a district under it resolves
        // to province 44.
        save(city);
        DynamicObject zero = declaration(branch, ZERO, province, null);
        DynamicObject complete = declaration(branch, ZERO, province, "1");
        DynamicObject yj = declaration(branch, YJ, null, null);

        UpgradeResult result = new ZeroYjAdmindivisionUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "taxc", "x.sql");

        assertEquals("update zero yj admindivision success!", result.getLog());
        DynamicObject updated = reload(zero);
        // The incomplete zero return gets mode "1" and business type "3". Its province division is
        // unchanged.
        assertEquals("1|3", updated.getString("advancepaymode") + "|" + updated.getString("businesstype"));
        assertEquals(province.getLong("id"), updated.getLong("admindivision"));
        // A zero return that already has a business type keeps its mode "2".
        assertEquals("2", reload(complete).getString("advancepaymode"));
        // The zero service does not touch YJ-template returns.
        assertNull(reload(yj).getString("businesstype"));

        // a failure rolls back what the run saved; the run still reports success, with the error as log
        DynamicObject good = declaration(branch, ZERO, null, null);
        DynamicObject other = put("bos_org", "name", "Q");
        share(other, put("bastax_taxorgan", "taxorganaddress", 424242L));
        DynamicObject bad = declaration(other, ZERO, null, null);
        // This run covers both the good return of P and the bad return of Q. The bad return's
        // lookup throws a NullPointerException, and the good return is left unsaved too, so one
        // failure undoes the whole run.
        UpgradeResult failed = new ZeroYjAdmindivisionUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "taxc", "x.sql");
        // Unlike a failed rule migration, this service still reports success and carries the
        // exception text in its log.
        assertTrue(failed.isSuccess());
        assertTrue(failed.getLog().contains("NullPointerException"), failed.getLog());
        assertNull(reload(good).getString("advancepaymode"));
        assertNull(reload(bad).getString("advancepaymode"));
    }
}
