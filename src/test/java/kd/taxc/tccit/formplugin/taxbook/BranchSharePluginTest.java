/*
 * Tests the branch share workbench: its tree of summary schemes, the ledger list for the selected
 * node and period, and the toolbar actions. These cover share-rate calculation, submit, audit,
 * data collection, viewing a scheme and resynchronising it. open stores the workbench in view and
 * returns its list, and list() re-reads the list from the same view. Tests therefore call list()
 * again after actions that change rows. rows renders each bill as org name, bill status and share
 * rate for compact comparison.
 */
package kd.taxc.tccit.formplugin.taxbook;

import static kd.taxc.tccit.business.taxbook.BranchShareFixture.ledger;
import static kd.taxc.tccit.business.taxbook.BranchShareFixture.row;
import static kd.taxc.tccit.business.taxbook.BranchShareFixture.save;
import static kd.taxc.tccit.formplugin.taxbook.LedgerFixture.grant;
import static kd.taxc.tccit.formplugin.taxbook.LedgerFixture.reload;
import static kd.taxc.tccit.formplugin.taxbook.LedgerFixture.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.tccit.business.taxbook.BranchShareFixture;

public class BranchSharePluginTest {

    private LedgerFixture f;
    /**
     * Set by open and shared with list(), so open must run before list() is used.
     */
    private FormView view;

    @BeforeEach
    void seed() {
        f = new LedgerFixture();
    }

    private ListView open() {
        view = LedgerFixture.workbench("2023-03-01");
        return list();
    }

    private ListView list() {
        return LedgerFixture.list(view);
    }

    private List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (DynamicObject row : list.getListRows()) {
            // A share rate never calculated prints as null.
            names.add(row.getString("org.name") + ":" + row.getString("billstatus") + ":" + row.getString("sharerate"));
        }
        return names;
    }

    @Test
    void workbenchTreeListShareSubmitAndAudit() {
        // Grants on three permission items in org 0, for the calculation, submit and audit below.
        grant("tccit_branch_share", "4BFDR=I7E6Z5", 0L);
        grant("tccit_branch_share", "804f6478000000ac", 0L);
        grant("tccit_branch_share", "47162f66000000ac", 0L);
        ListView list = open();
        TreeNode root = view.<TreeView>getControl("orgtree").getNodes().get(0);
        assertEquals("全部汇总方案 > S1", root.getText() + " > " + root.getChildren().get(0).getText());
        // The first scheme becomes the current node and is kept in the page cache under
        // CURRENT_NODE.
        assertEquals(f.scheme.getString("id"), view.getPageCache().get("CURRENT_NODE"));
        assertEquals("[A:A:null, B:A:null]", rows(list).toString());

        // The search text is padded and lower case, yet it still focuses scheme S1.
        view.<Search>getControl("entitysearchap").enter(" s1 ");
        assertEquals(f.scheme.getString("id"), view.<TreeView>getControl("orgtree").getFocusNode().getId());

        // ratios: A = 600/1000*35% + 300/1000*35% + 200/1000*30% = 0.375, B = 0.625
        view.clickItem("toolbarap", "calcshare");
        // Calculated rates are stored with ten decimals.
        assertEquals("[已重新计算分配比例]", view.getShown("success").toString());
        assertEquals("[A:A:0.3750000000, B:A:0.6250000000]", rows(list()).toString());

        list().selectRows(f.headBill.getPkValue(), f.branchBill.getPkValue());
        view.clickItem("toolbarap", "submit");
        // Submit followed by audit brings both bills to status C.
        view.clickItem("toolbarap", "audit");
        assertEquals("[A:C:0.3750000000, B:C:0.6250000000]", rows(list()).toString());
        assertEquals("tester", reload(f.branchBill).getString("operator"));
    }

    @Test
    void dataCollectViewSchemeResyncAndSchemeChanges() {
        grant("tccit_branch_share", "4BFDNW+KTO6K", 0L);
        ListView list = open();
        // Data collection opens a dialog carrying the pks of both listed bills.
        view.clickItem("toolbarap", "datacollect");
        FormShowParameter dialog = list.getShownForms().get(list.getShownForms().size() - 1);
        assertEquals("tccit_branch_share_dialog", dialog.getFormId());
        assertEquals(2, ((List<?>) dialog.getCustomParam("pkids")).size());

        view.clickItem("toolbarap", "viewsumscheme");
        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("tctb_org_group_latest" + f.scheme.getPkValue(), shown.getFormId() + shown.getPkId());
        // By this point the actions have written three operation-log entries.
        assertEquals(3, QueryServiceHelper.query("bos_operatelog", "opname", new QFilter[0]).size());

        // a branch joins the scheme: the change is reported until the ledger is synchronised
        DynamicObject c = LedgerFixture.org("C");
        row(f.scheme, c, "3", "3");
        save(f.scheme);
        // Clicking the scheme node compares the scheme with the ledger; the mismatch is reported
        // until newdata synchronises it.
        view.<TreeView>getControl("orgtree").treeNodeClick("0", f.scheme.getString("id"));
        assertTrue(view.getShown("error").get(view.getShown("error").size() - 1).contains("两边数据量不一致"));
        view.clickItem("toolbarap", "newdata");
        assertEquals("[完成汇总方案同步。]", view.getShown("success").toString());
        assertEquals("[A:A:null, B:A:null, C:A:null]", rows(list()).toString());
    }

    @Test
    void calcRefusedWithoutPermissionAndListLimitedToPermittedOrgs() {
        ListView list = open();
        // With no grants, calculation shows neither a success nor an error message.
        view.clickItem("toolbarap", "calcshare");
        assertEquals("[][]", view.getShown("success").toString() + view.getShown("error"));

        // user granted only in branch B, logged in there: the list shows B alone, and the head's scheme refuses the calculation
        DeleteServiceHelper.delete(HasPermOrgResult.GRANTS, new QFilter[0]);
        grant("tccit_branch_share", "47150e89000000ac", f.branch.getLong("id"));
        grant("tccit_branch_share", "4BFDR=I7E6Z5", f.branch.getLong("id"));
        // Logging in to the branch restricts the list to bills of the branch.
        RequestContext.get().setOrgId(f.branch.getLong("id"));
        list = open();
        assertEquals("[B:A:null]", rows(list).toString());
        view.clickItem("toolbarap", "calcshare");
        assertEquals("[当前用户无计算分配比例权限，无法完成计算]", view.getShown("error").toString());
        // The refused calculation leaves the branch rate unset, which reloads as 0.
        assertEquals("0", reload(f.branchBill).getBigDecimal("sharerate").toPlainString());
    }

    @Test
    void rootNodeShareRateChecksAndClearedPeriod() {
        grant("tccit_branch_share", "4BFDR=I7E6Z5", 0L);
        grant("tccit_branch_share", "4BFDNW+KTO6K", 0L);
        grant("tccit_branch_share", "804f6478000000ac", 0L);
        open();
        // The root node shows the bills of every scheme, but the scheme-specific actions below
        // each refuse with their own message.
        view.<TreeView>getControl("orgtree").treeNodeClick("", "0");
        assertEquals("[A:A:null, B:A:null]", rows(list()).toString());
        view.clickItem("toolbarap", "viewsumscheme");
        view.clickItem("toolbarap", "calcshare");
        view.clickItem("toolbarap", "datacollect");
        assertEquals("[请选择具体的汇总方案, 请选择需要计算分配比例的具体汇总方案, 请选择需要采集数据的组织]", view.getShown("error").toString());

        set(f.headBill, "sharerate", "1.2");
        // A rate of 1.2 is outside [0,1]; after that, 0.3 plus 0.6 totals 0.9. Both submits fail
        // and the head stays at A.
        list().selectRows(f.headBill.getPkValue());
        view.clickItem("toolbarap", "submit");
        set(f.headBill, "sharerate", "0.3");
        set(f.branchBill, "sharerate", "0.6");
        view.clickItem("toolbarap", "submit");
        List<String> errors = view.getShown("error");
        // The three errors from the root-node actions come first, so the two submit errors sit at
        // positions 3 and 4.
        assertEquals("A（税务组织）当前分配比例超出数值范围[0,1]，请检查并修改分配比例明细数据。", errors.get(3));
        assertEquals("汇总方案<S1>分配比例合计值为0.9，不等于1，请检查并修改分配比例明细数据", errors.get(4));
        assertEquals("A", reload(f.headBill).getString("billstatus"));

        // Once the period is cleared the list is empty.
        view.getModel().setValue("period", null);
        assertEquals("[]", rows(list()).toString());
    }

    @Test
    void calcBlanksTheNonSharingOrgsBillsOfThisSchemeOnly() {
        grant("tccit_branch_share", "4BFDR=I7E6Z5", 0L);
        // The second org row of the scheme, the branch, no longer shares.
        f.scheme.getDynamicObjectCollection("orgrow").get(1).set("shareid", false);
        save(f.scheme);
        // A ledger bill of the branch under a second scheme S2, holding rate 0.5.
        DynamicObject other = ledger(save(BranchShareFixture.scheme("S2", true)), f.branch, "2023-01-01", "3", "0.5");
        open();
        view.clickItem("toolbarap", "calcshare");
        // The head, now the only sharing member, gets 1, the branch is blanked, and the S2 bill
        // keeps 0.5.
        assertEquals("[A:A:1.0000000000, B:A:null]", rows(list()).toString());
        assertEquals("0.5", reload(other).getString("sharerate"));
    }
}
