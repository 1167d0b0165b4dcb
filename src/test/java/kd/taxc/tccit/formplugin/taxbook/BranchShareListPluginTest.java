/*
 * Drives the branch share ledger list inside the workbench: which bills are listed, how cells are
 * masked or lose their links, income drill-down, share-rate editing, and the data collection and
 * submit actions. The list is always obtained from a workbench opened on a date. drill clicks a
 * row's income link, closes the detail dialog with "true" and reloads the bill to read its
 * recomputed income. unitOverNonTaxpayer builds a head-office unit bill whose scheme also holds a
 * non-taxpayer org, with detail amounts under both orgs.
 */
package kd.taxc.tccit.formplugin.taxbook;

import static kd.taxc.tccit.business.taxbook.BranchShareFixture.ledger;
import static kd.taxc.tccit.business.taxbook.BranchShareFixture.put;
import static kd.taxc.tccit.business.taxbook.BranchShareFixture.row;
import static kd.taxc.tccit.business.taxbook.BranchShareFixture.save;
import static kd.taxc.tccit.business.taxbook.BranchShareFixture.setTaxpayer;
import static kd.taxc.tccit.formplugin.taxbook.LedgerFixture.grant;
import static kd.taxc.tccit.formplugin.taxbook.LedgerFixture.list;
import static kd.taxc.tccit.formplugin.taxbook.LedgerFixture.reload;
import static kd.taxc.tccit.formplugin.taxbook.LedgerFixture.set;
import static kd.taxc.tccit.formplugin.taxbook.LedgerFixture.workbench;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.taxc.tccit.business.taxbook.BranchShareFixture;

public class BranchShareListPluginTest {

    /**
     * Income item number used for the details the drill-down sums and for the dialog's itemnumber
     * parameter.
     */
    private static final String INCOME_ITEM = "2021-SWTZ-ZFJGSYS-0002";
    private LedgerFixture f;

    @BeforeEach
    void seed() {
        f = new LedgerFixture();
    }

    private static FormShowParameter lastShown(FormView view) {
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }

    /** A detail row of 2022 (the year before the ledger's) of the ledger row's org, collected from {@code taxorg}. */
    private static void detail(DynamicObject org, Object taxorg, String item, String amount) {
        // Details cover the whole of 2022 with entrytype income, which is the range the dialog
        // asks for.
        put("tccit_branch_share_detail", "org", org, "taxorg", taxorg, "skssqq", "2022-01-01", "skssqz", "2022-12-31",
                "entrytype", "income", "itemnumber", item, "amount", new BigDecimal(amount));
    }

    /** Clicks the row's income, the detail dialog returns, and the recomputed income of the row. */
    private static String drill(ListView list, DynamicObject bill) {
        list.clickHyperLink(bill.getPkValue(), "incomestr");
        // Closing with "true" is what makes the plugin recompute and save the row's income.
        list.closeShownForm(lastShown(list), "true");
        return reload(bill).getBigDecimal("income").toPlainString();
    }

    @Test
    void listFilteredMaskedDrilledDownAndShareRateEdited() {
        // This bill in period 2022, and the branch's ledger bill under the second scheme S2, must
        // both stay out of the list asserted below.
        put("tccit_branch_share_bill", "org", f.branch, "sumscheme", f.scheme, "period", "2022-01-01", "hbfnszt", "1",
                "shareid", true, "usable", "1");
        DynamicObject other = BranchShareFixture.scheme("S2", true);
        row(other, f.branch, "3", "3");
        ledger(save(other), f.branch, "2023-01-01", "3", null);
        set(f.headBill, "participation", false);
        set(f.branchBill, "datasource", "3");

        ListView list = list(workbench("2023-03-01"));
        List<Object> ids = new ArrayList<>();
        list.getListRows().forEach(r -> ids.add(r.getPkValue()));
        // Only the head and branch bills of S1 for 2023 are listed, head first.
        assertEquals("[" + f.headBill.getPkValue() + ", " + f.branchBill.getPkValue() + "]", ids.toString());

        BillList bills = list.getControl("billlistap");
        // The head row's income cell and the branch row's datasource cell are formatted the way
        // the grid would format them.
        PackageDataEvent income = bills.packageData(new PackageDataEvent(new ColumnDesc("income"), list.getListRows().get(0)));
        PackageDataEvent source = bills.packageData(new PackageDataEvent(new ColumnDesc("datasource"), list.getListRows().get(1)));
        // The non-participating head is masked with "*" and loses all four links. The branch with
        // datasource 3 keeps its share-rate link only.
        assertEquals("*[income, salary, asset, sharerate]", income.getFormatValue() + "" + income.getNoLinkKey());
        assertEquals("null[income, salary, asset]", source.getFormatValue() + "" + source.getNoLinkKey());

        list.clickHyperLink(f.branchBill.getPkValue(), "incomestr");
        FormShowParameter dialog = lastShown(list);
        // The dialog for a 2023 bill asks for the whole of 2022, the year before, in edit status.
        assertEquals("tccit_detail_tz_dialog " + INCOME_ITEM + " 2022-01-01 2022-12-31 EDIT", dialog.getFormId() + " "
                + dialog.getCustomParam("itemnumber") + " " + dialog.getCustomParam("skssqq") + " "
                + dialog.getCustomParam("skssqz") + " " + dialog.getStatus());
        // The two details are 100.005 and 50, which total 150.005 and are saved as 150.01 once the
        // dialog closes.
        detail(f.branch, f.branch, INCOME_ITEM, "100.005");
        detail(f.branch, f.branch, INCOME_ITEM + "_", "50");
        list.closeShownForm(dialog, "true");
        assertEquals("150.01 tester", reload(f.branchBill).getBigDecimal("income").toPlainString() + " "
                + reload(f.branchBill).getString("operator"));

        list.clickHyperLink(f.branchBill.getPkValue(), "sharerate");
        FormShowParameter adjust = lastShown(list);
        assertEquals("tccit_sharerate_adjust", adjust.getFormId());
        // The adjust dialog returns the new rate total: 0.9 produces the error, and 1 produces the
        // success message.
        list.closeShownForm(adjust, new BigDecimal("0.9"));
        list.closeShownForm(adjust, BigDecimal.ONE);
        assertEquals("[当前分配比例合计值为0.9，不等于1，请检查并修改分配比例明细数据]", list.getShown("error").toString());
        assertEquals("[当前分配比例合计值等于1，满足税法要求]", list.getShown("success").toString());
    }

    @Test
    void headAndIndependentUnitRowsDrillIntoTheirOwnTaxOrgs() {
        DynamicObject n = LedgerFixture.org("N");
        DynamicObject unit = unitOverNonTaxpayer(n, "3");
        detail(f.head, 0L, INCOME_ITEM, "5");
        ListView list = list(workbench("2023-03-01"));

        // The unit's dialog lists the non-taxpayer N and tax org 0, while the head's lists only
        // the head itself.
        list.clickHyperLink(unit.getPkValue(), "incomestr");
        assertEquals("[" + n.getPkValue() + ", 0]", lastShown(list).getCustomParam("orgList").toString());
        list.clickHyperLink(f.headBill.getPkValue(), "incomestr");
        assertEquals("[" + f.head.getPkValue() + "]", lastShown(list).getCustomParam("orgList").toString());

        // without adjustments the unit sums the details its dialog shows: its non-taxpayer orgs' and those under tax org 0
        assertEquals("15.00 7.00", drill(list, unit) + " " + drill(list, f.headBill));
        // an adjustment record, when there is one, gives the total instead
        put("tccit_adjust_detail", "org", f.head, "taxorg", 0L, "skssqq", "2022-01-01", "skssqz", "2022-12-31",
                "entrytype", "income", "itemnumber", INCOME_ITEM, "totalamount", new BigDecimal("30"));
        // The unit now takes 30.00 rather than N's 10 plus the 5 under tax org 0, and the head row
        // still takes its own 7.
        assertEquals("30.00 7.00", drill(list, unit) + " " + drill(list, f.headBill));
    }

    @Test
    void aUnitRowDeclaredAsHeadSavesTheSumOverTheOrgsOfItsDialog() {
        // With declaration 2 the unit bill saves only the head's own detail of 7, and its dialog
        // lists only the head.
        DynamicObject unit = unitOverNonTaxpayer(LedgerFixture.org("N"), "2");
        ListView list = list(workbench("2023-03-01"));
        assertEquals("7.00", drill(list, unit));
        assertEquals("[" + f.head.getPkValue() + "]", lastShown(list).getCustomParam("orgList").toString());
    }

    @Test
    void dataCollectionAndWorkflowSkipRowsThatCannotTakePart() {
        // Grants on two permission items in org 0 allow the toolbar actions below.
        grant("tccit_branch_share", "4BFDNW+KTO6K", 0L);
        grant("tccit_branch_share", "804f6478000000ac", 0L);
        set(f.headBill, "participation", false);
        FormView workbench = workbench("2023-03-01");
        ListView list = list(workbench);
        // The branch is first audited (C) and then submitted (B); both times the non-participating
        // head is skipped without a message.
        for (String status : new String[]{"C", "B"}) {
            set(f.branchBill, "billstatus", status);
            list.selectRows(f.headBill.getPkValue(), f.branchBill.getPkValue());
            workbench.clickItem("toolbarap", "datacollect");
        }
        // Selecting only the non-participating head leaves nothing to collect, which raises the
        // error.
        list.selectRows(f.headBill.getPkValue());
        workbench.clickItem("toolbarap", "datacollect");
        assertEquals("[B:当前组织数据已审核，不支持数据采集, B:当前组织数据已提交，不支持数据采集]",
                workbench.getShown("operationResult").toString());
        assertEquals("[请选择需要采集数据的组织]", workbench.getShown("error").toString());

        // with the rates adding up to 1, submit passes the branch on but leaves the non-participating head alone
        set(f.headBill, "sharerate", "0");
        set(f.branchBill, "sharerate", "1");
        set(f.branchBill, "billstatus", "A");
        // With the rates at 0 and 1, submit moves the branch to B while the head stays at A.
        list.selectRows(f.headBill.getPkValue(), f.branchBill.getPkValue());
        workbench.clickItem("toolbarap", "submit");
        assertEquals("A B", reload(f.headBill).getString("billstatus") + " " + reload(f.branchBill).getString("billstatus"));
    }

    /** A unit row (hbfnszt 0) of the head office whose scheme holds the non-taxpayer n; details 10 under n, 7 under the head. */
    private DynamicObject unitOverNonTaxpayer(DynamicObject n, String declaration) {
        // N is marked as a non-taxpayer before it joins the scheme and the scheme is saved.
        setTaxpayer(n, false);
        row(f.scheme, n, "3", "3");
        save(f.scheme);
        // hbfnszt 0 with the independent-unit org name marks this bill as the unit row; it is
        // saved in status A for the 2023 period.
        DynamicObject unit = put("tccit_branch_share_bill", "org", f.head, "sumscheme", f.scheme, "period", "2023-01-01",
                "hbfnszt", "0", "declaration", declaration, "shareid", true, "usable", "1", "billstatus", "A", "orgname", "A（独立生产经营部门）");
        detail(f.head, n, INCOME_ITEM, "10");
        detail(f.head, f.head, INCOME_ITEM, "7");
        return unit;
    }
}
