/*
 * Runs the tccit upgrade services against in-memory SQL tables and the in-memory entity store,
 * then checks their results and logs. The services covered are setting the yjprofitslogic app
 * parameter, appending permission item mappings and copying grants, migrating share plans to new
 * tables, and migrating rule configs. Before every test both stores are emptied. Each test builds
 * old-format rows with DB.execute, runs the service's before-SQL or after-SQL hook, reads the new
 * tables back with byFid and then runs the service again to check it is idempotent. The last test
 * checks that a failing step reports failure and leaves nothing behind.
 */
package kd.taxc.tccit.business.upgrade;

import static kd.taxc.tccit.business.taxbook.BranchShareFixture.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;

public class UpgradeServicesTest {

    /**
     * Tax main and category rows live on the taxc route, and tax org rows on the sys route, so the
     * app-parameter test writes to both.
     */
    private static final DBRoute TAXC = DBRoute.of("taxc");
    private static final DBRoute SYS = DBRoute.of("sys");

    @BeforeEach
    void clear() {
        MemoryStore.get().clear();
        // Both the entity store and the SQL tables are cleared, so each test starts from empty
        // tables.
        DB.dropAll();
    }

    private static UpgradeResult before(IUpgradeService service) {
        return service.beforeExecuteSqlWithResult("1.0", "1", "taxc", "x.sql");
    }

    /** The rows of a query by their first column. */
    private static Map<Long, Row> byFid(String sql) {
        Map<Long, Row> rows = new HashMap<>();
        DataSet ds = DB.queryDataSet("test", TAXC, sql);
        while (ds.hasNext()) {
            Row row = ds.next();
            rows.put(row.getLong(sql.substring(7, sql.indexOf(','))), row);
        }
        return rows;
    }

    @Test
    void appParamYjprofitslogicIsSetForAuditedQysdsTaxpayers() {
        // org 1: audited qysds card and active taxpayer; 2: card only; 3: taxpayer only; 4: card not audited
        for (Object[] m : new Object[][]{{10L, 1L, "C"}, {20L, 2L, "C"}, {40L, 4L, "A"}}) {
            // Each card id also serves as the id of its category row. Orgs 1 and 2 have audited
            // (C) cards, and org 4 has a card with status A.
            DB.execute(TAXC, "insert into t_tctb_tax_main (fid, forgid, fbillstatus) values (?, ?, ?)", m);
            DB.execute(TAXC, "insert into t_tctb_categoryinfo (fid, ftaxtype, fenable) values (?, 'qysds', '1')", m[0]);
        }
        for (long org : new long[]{1L, 3L, 4L}) {
            // The tax org id is the org times 100, so org 3 gets tax org 300. Each of these orgs
            // is marked as an active taxpayer.
            DB.execute(SYS, "insert into t_bastax_taxorg (fid, forgid) values (?, ?)", org * 100, org);
            DB.execute(SYS, "insert into t_bastax_taxorg_entity (fid, fistaxpayer, fstatus) values (?, '1', '1')", org * 100);
        }

        UpgradeResult result = before(new AppParamsUpgradeService());

        assertTrue(result.isSuccess());
        // The counts fit this trace: two orgs, 1 and 2, have audited qysds cards. Keeping only the
        // taxpayers 1, 3 and 4 leaves org 1.
        assertTrue(result.getLog().contains("fetch tax org count:2"), result.getLog());
        assertTrue(result.getLog().contains("retainAll org count:1"), result.getLog());
        for (long org = 1L; org <= 4L; org++) {
            // Only org 1 gets "bqfse". Every other org has no parameter set.
            assertEquals(org == 1L ? "bqfse" : null, SystemParamUtil.getAppParameter("tccit", "yjprofitslogic", org));
        }
    }

    @Test
    void permItemMappingsAreAppendedOnceAndCarryTheGrants() {
        // This is the one grant before the upgrade: user 5 holds this item on the branch share
        // entity in org 9.
        put(HasPermOrgResult.GRANTS, "user", 5L, "org", 9L, "entity", "tccit_branch_share", "permitem", "47150e89000000ac");

        for (IUpgradeService service : new IUpgradeService[]{new TccitBranchSharePermItemUpgradeService(),
                new TccitBranchSharePermItemUpgradeService2(), new TccitPermItemUpgradeService(), new TccitRulePermItemUpgradeService()}) {
            UpgradeResult r = service.afterExecuteSqlWithResult("1.0", "1", "taxc", "x.sql");
            assertTrue(r.isSuccess());
            // Each service succeeds but reports "warning" in getEl.
            assertEquals("warning", r.getEl());
        }
        // The four services together add 25 mappings, the total that the rerun check below expects
        // to stay the same.
        assertEquals(2 + 1 + 19 + 3, QueryServiceHelper.query("perm_itemmapping", "id", new QFilter[0]).size());
        // the holder of the ledger's query item now holds the three new items in the same org
        for (String item : new String[]{"4BFDNW+KTO6K", "4BFDR=I7E6Z5", "4730fc9f000003ae"}) {
            assertEquals(Collections.singletonList(9L), HasPermOrgResult.of(5L, "tccit", "tccit_branch_share", item).getHasPermOrgs());
        }
        // a second run keeps the mappings and grants as they are
        new TccitBranchSharePermItemUpgradeService().afterExecuteSqlWithResult("1.0", "1", "taxc", "x.sql");
        assertEquals(25, QueryServiceHelper.query("perm_itemmapping", "id", new QFilter[0]).size());
        // Four grants means the original plus one for each of the three new items. The rerun added
        // no duplicates.
        assertEquals(4, QueryServiceHelper.query(HasPermOrgResult.GRANTS, "id", new QFilter[0]).size());
    }

    @Test
    void sharePlansMigrateWithTypesRulesOrgsAndNumbers() {
        // Each plan gives its fid, entry id, old share type and old rule type. Entry ids 11 to 13
        // become the ids of the new plans and rules.
        for (Object[] p : new Object[][]{{1L, 11L, "yj", "remincome"}, {2L, 12L, "hj", "remajust"}, {3L, 13L, null, "tax"}}) {
            DB.execute(TAXC, "insert into t_tccit_sharing_edit (fid, fplanname, forgid, fsharetype) values (?, 'plan', 500, ?)", p[0], p[2]);
            DB.execute(TAXC, "insert into t_tccit_sharing (fid, fentryid, fautoshar) values (?, ?, '1')", p[0], p[1]);
            DB.execute(TAXC, "insert into t_tccit_sharing_l (fpkid, fentryid, flocaleid, fname) values ('l', ?, 'zh_CN', 'plan')", p[1]);
            DB.execute(TAXC, "insert into t_tccit_sharing_rules (fentryid, fruleid, fdetailid, fseq, ftype) values (?, 700, 900, 1, ?)", p[1], p[3]);
        }
        // Only plan entry 11 has an org row to migrate.
        DB.execute(TAXC, "insert into t_tccit_sharing_orgs (fentryid, forgid, fdetailid, fseq) values (11, 600, 901, 1)");

        assertTrue(before(new TccitSharePlanSynUpgradeService()).isSuccess());

        Map<Long, Row> plans = byFid("select fid, fcoderuletype, fnumber, fstatus, fcreateorgid from t_tccit_sbx_shareplan");
        Map<Long, Row> rules = byFid("select fid, ftype from t_tccit_shareplan_rule");
        // Share type yj maps to GXYJ, hj to GXNB and a missing type to GXTZ. A rule type loses its
        // "rem" prefix, so remincome becomes income and tax stays tax.
        String[][] expected = {{"11", "GXYJ", "income"}, {"12", "GXNB", "ajust"}, {"13", "GXTZ", "tax"}};
        TreeSet<String> numbers = new TreeSet<>();
        for (String[] e : expected) {
            Row plan = plans.get(Long.parseLong(e[0]));
            assertEquals(e[1], plan.getString("fcoderuletype"));
            assertEquals(e[2], rules.get(Long.parseLong(e[0])).getString("ftype"));
            String number = plan.getString("fnumber");
            // The number is "CIT-OLD-", the code type, one separator character and a six-digit
            // sequence, so dropping the last seven characters leaves the prefix.
            assertEquals("CIT-OLD-" + e[1], number.substring(0, number.length() - 7));
            numbers.add(number.substring(number.length() - 6));
            // Every migrated plan is audited (C), and its create org is the old plan's org, 500.
            assertEquals("C|500", plan.getString("fstatus") + "|" + plan.getLong("fcreateorgid"));
        }
        // Each code type has one plan, yet the sequences are 1, 2 and 3. The counter is therefore
        // shared across types, not kept per type.
        assertEquals("[000001, 000002, 000003]", numbers.toString());
        assertEquals(3, byFid("select fid, fname from t_tccit_sbx_shareplan_l").size());
        // The org row of entry 11 is migrated with org 600.
        assertEquals(600L, byFid("select fid, forg from t_tccit_shareplan_org").get(11L).getLong("forg"));

        // once migrated, a rerun leaves the new tables alone
        assertTrue(before(new TccitSharePlanSynUpgradeService()).getLog().contains("plan is updated"));
        assertEquals(3, byFid("select fid, ftype from t_tccit_shareplan_rule").size());
    }

    @Test
    void ruleConfigsMigrateFromTheOldTables() {
        String cols = " (fid, fnumber, forgid, ";
        DB.execute(TAXC, "insert into t_tccit_profits_items" + cols + "fname, fitemid) values (1, 'P1', 500, 'profit', 81)");
        DB.execute(TAXC, "insert into t_tccit_preferential_item" + cols + "fitemid) values (2, 'Y1', 500, 82)");
        // Two year rules differ only in type. The one with type "none" is expected not to be
        // migrated.
        DB.execute(TAXC, "insert into t_tccit_year_rule" + cols + "fitemid, fitemtype, ftype) values (5, 'Y5', 500, 85, 'tpo_x', 'income')");
        DB.execute(TAXC, "insert into t_tccit_year_rule" + cols + "fitemid, fitemtype, ftype) values (6, 'Y6', 500, 86, 'tpo_x', 'none')");
        // The preferential item's name comes from its localized rows, here zh_CN and en_US. The
        // profit item carries its own fname.
        Object[][] names = {{"t_tccit_preferential_item_l", 2L, "zh_CN", "优惠"}, {"t_tccit_preferential_item_l", 2L, "en_US", "pref"},
                {"t_tccit_year_rule_l", 5L, "zh_CN", "收入"}};
        for (Object[] n : names) {
            DB.execute(TAXC, "insert into " + n[0] + " (fpkid, fid, flocaleid, fname) values ('l', ?, ?, ?)", n[1], n[2], n[3]);
        }

        UpgradeResult result = before(new TccitRuleConfigSynUpgradeService());

        assertTrue(result.getLog().contains("synYearRuleToSbxConfig update sucess"), result.getLog());
        Map<Long, Row> rules = byFid("select fid, fname, fgroupid, fitemid, fitemtype from t_tccit_all_rule_config");
        assertEquals("[1, 2, 5]", new TreeSet<>(rules.keySet()).toString());
        // The group id and the item type are fixed by the source table. Profit items become
        // tpo_yearitems_tree and preferential items tpo_discount_tree. A year rule keeps its own
        // item type, and the zh_CN name is used where the name comes from a localized row.
        String[][] expected = {{"1", "profit", "1928968801094093824", "81", "tpo_yearitems_tree"},
                {"2", "优惠", "1928969244809516032", "82", "tpo_discount_tree"},
                {"5", "收入", "1928961577395311616", "85", "tpo_x"}};
        for (String[] e : expected) {
            Row row = rules.get(Long.parseLong(e[0]));
            assertEquals(String.join("|", e), String.join("|", e[0], row.getString("fname"), row.getString("fgroupid"),
                    row.getString("fitemid"), row.getString("fitemtype")));
        }
        // The migration writes three localized name rows in all.
        assertEquals(3, DB.queryDataSet("test", TAXC, "select fpkid from t_tccit_all_rule_config_l").count("FPKID", false));

        // already migrated: the rerun copies nothing again
        assertTrue(before(new TccitRuleConfigSynUpgradeService()).getLog().contains("plan is updated"));
        assertEquals(3, byFid("select fid, fname from t_tccit_all_rule_config").size());
    }

    @Test
    void failedUpgradesAreReportedAsFailures() {
        // Without the category table, the app-parameter service reports failure. It does not
        // report success as the zero-return upgrade does.
        DB.execute(TAXC, "drop table t_tctb_categoryinfo");
        assertFalse(before(new AppParamsUpgradeService()).isSuccess());

        // the year rules fail after the profit rule was copied: nothing stays, so a rerun migrates again
        DB.execute(TAXC, "insert into t_tccit_profits_items (fid, fnumber, forgid, fname, fitemid) values (1, 'P1', 500, 'profit', 81)");
        // Dropping fspap makes the year-rule step fail after the profit rule has already been
        // copied.
        DB.execute(TAXC, "alter table t_tccit_year_rule drop column fspap");
        assertFalse(before(new TccitRuleConfigSynUpgradeService()).isSuccess());
        // The copied profit rule is gone too, so a later run still sees nothing migrated and
        // starts over.
        assertTrue(byFid("select fid, fname from t_tccit_all_rule_config").isEmpty());
    }
}
