/*
 * Dispatches YearAdjustCalcTask by class name through AbstractTask.dispatch and checks that the
 * node named by the nodeName param has its sheet recomputed from details seeded through
 * YearDraftFixture. The first test checks the recomputed column and the JSON result carried in the
 * TaskInfo data. It then shows that dispatches failing with a NullPointerException leave the rows
 * of the earlier run in place. The second test runs two depreciation nodes in turn with the same
 * params map and reads the shared summary entity after each run.
 */
package kd.taxc.tccit.business.calc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.taxc.tccit.formplugin.account.YearDraftFixture;

/** The year adjustment recalculation of a node, in one transaction. */
class YearAdjustCalcTaskTest {

    private final YearDraftFixture f = new YearDraftFixture();

    /**
     * Reads the field of every tccit_zc_other_sum row as text; BigDecimal values are stripped of
     * trailing zeros, so a stored 180.00 reads as 180.
     */
    private List<String> column(String field) {
        return f.rows("tccit_zc_other_sum", field).stream()
                .map(r -> r.get(field) instanceof java.math.BigDecimal ? r.getBigDecimal(field).stripTrailingZeros().toPlainString() : r.getString(field))
                .collect(Collectors.toList());
    }

    @Test
    void adjustmentRecalculatesTheNodeInOneTransaction() {
        DynamicObject other = f.rule("其他资产", null, "70104");
        f.detail("tccit_zctz_other_det", other, "zzje", "300");
        // zzje 300 less ssje 120 gives the 180 expected below on both the item row and the 合计 row.
        f.detail("tccit_zctz_other_det", other, "ssje", "120");
        Map<String, Object> params = f.params();
        params.put("nodeName", "ZcOtherTZFormPlugin");

        TaskInfo info = AbstractTask.dispatch(YearAdjustCalcTask.class.getName(), params);

        assertEquals("[180, 180]", column("nstzje").toString());
        Map<?, ?> result = JSON.parseObject(info.getData(), Map.class);
        assertEquals("true ZcOtherTZFormPlugin", result.get("success") + " " + result.get("nodeName"));

        // an engine failing after it cleared its sheet (no orglist) leaves the sheet as it was; so does an unknown node
        params.remove("orglist");
        // params keeps this removal, so the unknown-node dispatch below also runs without orglist.
        assertThrows(NullPointerException.class, () -> AbstractTask.dispatch(YearAdjustCalcTask.class.getName(), params));
        params.put("nodeName", "NoSuchSheet");
        assertThrows(NullPointerException.class, () -> AbstractTask.dispatch(YearAdjustCalcTask.class.getName(), params));
        assertEquals("[其他资产, 合计]", column("name").toString());
    }

    @Test
    void eachSheetOfAnEngineBuiltTwiceIsRecalculatedAsANodeOfItsOwn() {
        f.detail("tccit_zczjtx_detail", f.rule("房屋", YearDraftFixture.B105046_ITEM, "701020101"), "bnzjtxzzje", "100");
        f.detail("tccit_zczjtx_detail", f.rule("加速", YearDraftFixture.B105046_1_ITEM, "701020601"), "bnjszjtxje", "120");
        Map<String, Object> params = f.params();
        List<String> sheets = new ArrayList<>();
        for (String node : new String[]{"B105046-1", "B105046"}) {
            params.put("nodeName", node);
            AbstractTask.dispatch(YearAdjustCalcTask.class.getName(), params);
            sheets.add(f.rows("tccit_zczjtx_summary", "sheetname,itemname").stream()
                    .map(r -> r.getString("sheetname") + " " + r.getString("itemname")).sorted().collect(Collectors.toList()).toString());
        }
        // The B105046-1 row from the first run is still there after the B105046 run, so a dispatch
        // leaves the rows of other sheets alone.
        assertEquals("[[B105046-1 加速], [B105046 房屋, B105046-1 加速]]", sheets.toString());
    }
}
