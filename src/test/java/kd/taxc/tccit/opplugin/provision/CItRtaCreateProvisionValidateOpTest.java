/*
 * Runs the "newjtd" operation on one draft bill and checks its validation. The operation is
 * refused while the head org or any branch named by a numeric branch cell lacks an accounting org,
 * with one message per missing org. It succeeds once every checked org has one. Each test resets
 * CitrtaFixture and starts from a head org and one draft bill.
 */
package kd.taxc.tccit.opplugin.provision;

import static kd.taxc.tccit.TestData.id;
import static kd.taxc.tccit.TestData.saved;
import static kd.taxc.tccit.formplugin.draft.CitrtaFixture.accountingOrg;
import static kd.taxc.tccit.formplugin.draft.CitrtaFixture.branchCell;
import static kd.taxc.tccit.formplugin.draft.CitrtaFixture.draft;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.tccit.TestData;
import kd.taxc.tccit.formplugin.draft.CitrtaFixture;

class CItRtaCreateProvisionValidateOpTest {

    private DynamicObject head;
    private DynamicObject bill;

    @BeforeEach
    void setUp() {
        CitrtaFixture.reset();
        head = TestData.org("总公司", true);
        bill = draft(head, "2024-04-01", "2024-06-30", "CITRTA-1", "C");
    }

    /**
     * Creates a branch org, registers it as a tax org and adds its id to the bill as a branch
     * cell.
     */
    private DynamicObject branch(String name) {
        DynamicObject org = TestData.org(name, true);
        saved("bastax_taxorg", "id", id(org), "org", org);
        branchCell(bill, id(org));
        return org;
    }

    private OperationResult createProvision() {
        return OperationServiceHelper.executeOperate("newjtd", "tccit_citrta_query", new Object[]{id(bill)});
    }

    private static List<String> messages(OperationResult result) {
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }

    @Test
    void createProvisionIsRefusedNamingTheOrgAndBranchesWithoutAnAccountingOrg() {
        DynamicObject east = branch("华东分公司");
        DynamicObject west = branch("华西分公司");
        // Only the west branch has an accounting org, so the head org and the east branch are
        // named, with the head first.
        accountingOrg(west);

        OperationResult refused = createProvision();
        assertFalse(refused.isSuccess());
        assertEquals(Arrays.asList("“总公司”计提核算组织不能为空。", "“华东分公司”计提核算组织不能为空。"), messages(refused));

        accountingOrg(head);
        accountingOrg(east);
        OperationResult passed = createProvision();
        assertTrue(passed.isSuccess());
        // Once every org has an accounting org, the bill's id is the only successful pk.
        assertEquals(Collections.singletonList(id(bill)), passed.getSuccessPkIds());
    }

    @Test
    void onlyNumericBranchCellsAreCheckedAndOnlyADefaultRelationCounts() {
        accountingOrg(head);
        // A name, "0" and an empty string are ignored as branch cells, so only the head org is
        // checked and the operation passes.
        branchCell(bill, "华南分公司");
        branchCell(bill, "0");
        branchCell(bill, "");
        assertTrue(createProvision().isSuccess());

        DynamicObject north = branch("华北分公司");
        // A relation that is not the default does not count, so the north branch is still named.
        // The numeric cell 424242 matches no org and is reported with an empty name.
        saved("bos_org_orgrelation", "taxorg", id(north), "accountorg", 7L, "isdefault", Boolean.FALSE);
        branchCell(bill, 424242L);
        assertEquals(Arrays.asList("“华北分公司”计提核算组织不能为空。", "“”计提核算组织不能为空。"), messages(createProvision()));
    }
}
