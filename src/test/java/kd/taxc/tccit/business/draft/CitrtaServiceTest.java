/*
 * Tests two CitrtaService methods. querySbbIdsByCache returns the org's own qysdsjb return for the
 * period. When page data is given, it also returns the returns of branches whose ids sit in fzjgmc
 * cells of the page's dynamic row groups. processJtdMsg turns an OperationResult into a message
 * and writes one operation log that names the failed and succeeded bill numbers.
 */
package kd.taxc.tccit.business.draft;

import static kd.taxc.tccit.TestData.d;
import static kd.taxc.tccit.TestData.id;
import static kd.taxc.tccit.TestData.idsOf;
import static kd.taxc.tccit.formplugin.draft.CitrtaFixture.income;
import static kd.taxc.tccit.formplugin.draft.CitrtaFixture.taxpayer;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.tccit.TestData;
import kd.taxc.tccit.formplugin.draft.CitrtaFixture;

class CitrtaServiceTest {

    private final CitrtaService service = new CitrtaService();
    private DynamicObject org;

    @BeforeEach
    void setUp() {
        CitrtaFixture.reset();
        org = taxpayer("甲", "ajsb", "jmqy", "czzs");
    }

    /** A dynamic row group of the page data, each row given as cell key, value pairs. */
    private static DynamicRowModel group(String dynRowNo, String[]... rows) {
        // Each rows entry lists alternating cell keys and values; LinkedHashMap keeps the cells in
        // the given order.
        DynamicRowModel group = new DynamicRowModel();
        group.setDynRowNo(dynRowNo);
        for (String[] keyValues : rows) {
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < keyValues.length; i += 2) {
                row.put(keyValues[i], keyValues[i + 1]);
            }
            group.getRowList().add(row);
        }
        return group;
    }

    private static String[] cells(Object... keyValues) {
        // Orgs become their id strings, which is how branch cells name a branch here.
        return Arrays.stream(keyValues).map(v -> v instanceof DynamicObject ? String.valueOf(id((DynamicObject) v)) : (String) v).toArray(String[]::new);
    }

    @Test
    void branchesOfThePageDataAreMatchedByTheFirstAndLastKeySegments() {
        DynamicObject own = income(org, "2024-04-01", "2024-06-30", "declared");
        DynamicObject[] branches = new DynamicObject[4];
        DynamicObject[] returns = new DynamicObject[4];
        for (int i = 0; i < 4; i++) {
            branches[i] = TestData.org("分" + i, true);
            returns[i] = income(branches[i], "2024-04-01", "2024-06-30", "declared");
        }
        // Branch 1's Q1 return lies outside the requested period and must not be picked.
        income(branches[1], "2024-01-01", "2024-03-31", "declared");
        DeclareResponseModel page = new DeclareResponseModel();
        // Branches 0 and 1 sit in group fzjgseftbd_1#1 under the keys fzjgseftbd_1#fzjgmc and
        // fzjgseftbd_1#2#fzjgmc. Branch 2 sits under fzjgseftbd_1#9#fzjgmc, in a row whose plain
        // fzjgseftbd_1#fzjgmc cell holds text. Branch 3 is in group fzjgseftbd_2#1. Neither branch
        // 2 nor branch 3 is returned.
        page.setDynRowList(Arrays.asList(
                group("fzjgseftbd_1#1", cells("fzjgseftbd_1#fzjgmc", branches[0], "fzjgseftbd_1#fzjgseftmx_jtse", "5"),
                        cells("fzjgseftbd_1#2#fzjgmc", branches[1]),
                        cells("fzjgseftbd_1#fzjgmc", "分二", "fzjgseftbd_1#9#fzjgmc", branches[2])),
                group("fzjgseftbd_2#1", cells("fzjgseftbd_1#fzjgmc", branches[3]))));

        assertEquals(idsOf(own, returns[0], returns[1]), service.querySbbIdsByCache(id(org), "qysdsjb", d("2024-04-01"), d("2024-06-30"), page));
        // Without page data, only the org's own return is found.
        assertEquals(idsOf(own), service.querySbbIdsByCache(id(org), "qysdsjb", d("2024-04-01"), d("2024-06-30"), null));
    }

    @Test
    void provisionMessagesLogTheFailedAndSucceededBillsAndReportTheOperation() {
        OperationResult result = new OperationResult();
        // Bill 2 has a number but is not among the success ids, so it counts as failed.
        result.getSuccessPkIds().addAll(Arrays.asList(1L, 3L));
        result.getBillNos().put(1L, "CITRTA-1");
        result.getBillNos().put(2L, "CITRTA-2");
        result.getBillNos().put(3L, "CITRTA-3");

        // The returned message only reports the operation; the per-bill detail goes to the log.
        assertEquals("生成计提单成功。", service.processJtdMsg(result, "tccit_citrta_query", "生成计提单"));
        DynamicObject log = QueryServiceHelper.queryOne(OperatorDialogUtils.OPERATE_LOG, "taxtype,bizobj,opdescription", new QFilter[0]);
        // Failed numbers come first, after 编码：, and succeeded ones follow, joined by spaces after
        // 编码: .
        assertEquals(Arrays.asList("CITRTA", "tccit_citrta_query", "编码：CITRTA-2生成计提单失败。编码: CITRTA-1 CITRTA-3生成计提单成功。"),
                Arrays.asList(log.getString("taxtype"), log.getString("bizobj"), log.getString("opdescription")));
    }
}
