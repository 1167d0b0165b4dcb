/*
 * Dispatches YearCalcTask, as the year draft does, over details seeded for four engines: asset
 * loss, the B105046 and B105046-1 depreciation sheets, and other assets. A subclass records every
 * progress value the task reports. The test checks that sequence, the final progress, the JSON
 * result and the rows each engine writes to its summary entity. The second test shows that
 * removing orglist from the params makes the dispatch throw KDException rather than finish.
 */
package kd.taxc.tccit.business.calc;

import static kd.taxc.tccit.formplugin.account.YearDraftFixture.B105046_1_ITEM;
import static kd.taxc.tccit.formplugin.account.YearDraftFixture.B105046_ITEM;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.taxc.tccit.formplugin.account.YearDraftFixture;

/** The year calculation, as the year draft dispatches it. */
class YearCalcTaskTest {

    private final YearDraftFixture f = new YearDraftFixture();

    /** The year calculation task, keeping the progress it reports. */
    public static class Recording extends YearCalcTask {
        /**
         * Static because dispatch builds the task from its class name, so the test has no instance
         * to read from; it is cleared before the run because it outlives each test.
         */
        static final List<Integer> PROGRESS = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void customfeedbackProgress(int progress, String desc, Map<String, Object> customData) {
            PROGRESS.add(progress);
            // Recording only observes: the value still goes on to the task's own reporting.
            super.customfeedbackProgress(progress, desc, customData);
        }
    }

    /**
     * Both name fields are queried; depreciation summaries label their rows by itemname, the
     * others by name.
     */
    private List<String> names(String entity, QFilter... filters) {
        return f.rows(entity, "name,itemname", filters).stream()
                .map(r -> r.getString(entity.contains("zczjtx") ? "itemname" : "name")).collect(Collectors.toList());
    }

    @Test
    void yearCalculationRunsTheLayersInOrderAndTheEnginesWriteTheirSheets() {
        DynamicObject scrap = f.rule("报废", null, "7010301");
        DynamicObject house = f.rule("房屋", B105046_ITEM, "701020101");
        DynamicObject quick = f.rule("加速", B105046_1_ITEM, "701020601");
        DynamicObject other = f.rule("其他资产", null, "70104");
        f.detail("tccit_assets_loss_detail", scrap, "assetsloss", "600");
        f.detail("tccit_zczjtx_detail", house, "bnzjtxzzje", "100");
        f.detail("tccit_zczjtx_detail", quick, "bnjszjtxje", "120");
        f.detail("tccit_zctz_other_det", other, "zzje", "300");
        Recording.PROGRESS.clear();

        TaskInfo info = AbstractTask.dispatch(Recording.class.getName(), f.params());

        // 100 never passes through customfeedbackProgress, yet the task info ends at 100.
        assertEquals("[73, 75, 90, 93, 95, 98]", Recording.PROGRESS.toString());
        assertEquals(100, info.getProgress());
        Map<?, ?> result = JSON.parseObject(info.getData(), Map.class);
        assertEquals("true " + YearDraftFixture.START, result.get("success") + " " + result.get("skssqq"));
        assertEquals("[报废]", names("tccit_assets_loss_summary").toString());
        // each depreciation engine computes its own sheet though the params name none
        assertEquals("[房屋]", names("tccit_zczjtx_summary", new QFilter("sheetname", "=", "B105046")).toString());
        assertEquals("[加速]", names("tccit_zczjtx_summary", new QFilter("sheetname", "=", "B105046-1")).toString());
        assertEquals("[其他资产, 合计]", names("tccit_zc_other_sum").toString());
        // Only zzje 300 is seeded here, with no ssje, so the 合计 row holds 300, whereas the
        // adjustment test's extra ssje 120 brings it to 180.
        assertEquals("300.00", f.rows("tccit_zc_other_sum", "nstzje").get(1).getBigDecimal("nstzje").setScale(2).toString());
    }

    @Test
    void anEngineFailingFailsTheYearCalculationInsteadOfReportingSuccess() {
        Map<String, Object> params = f.params();
        params.remove("orglist");
        assertThrows(KDException.class, () -> AbstractTask.dispatch(YearCalcTask.class.getName(), params));
    }
}
