/*
 * Tests LicenseCheckService as the head of a handler chain, with each org's "zerodeclare" app
 * parameter saved in the store. A quarterly ("qysdsjb") batch from a zero-declaring org either
 * stops with a message (draft) or goes on to the next handler (declare). The other draft and
 * declare batches shown get a licence refusal, and an unknown batch type passes straight through.
 */
package kd.taxc.tccit.business.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.MemoryStore;
import kd.taxc.bdtaxr.common.taxdeclare.dto.TaxableListDto;
import kd.taxc.tccit.business.pojo.DataResultVo;
import kd.taxc.tccit.business.upgrade.AppParamsUpgradeService;

public class LicenseCheckServiceTest {

    /**
     * The same empty DTO is used for every call.
     */
    private final TaxableListDto dto = new TaxableListDto();

    /** Org 7 declares zero, org 8 does not. */
    @BeforeEach
    void clear() {
        // The store is emptied before each test, so parameters and records from one test cannot
        // reach the next.
        MemoryStore.get().clear();
        AppParamsUpgradeService.saveAppParameter("tccit", 7L, Collections.singletonMap("zerodeclare", (Object) Boolean.TRUE));
        AppParamsUpgradeService.saveAppParameter("tccit", 8L, Collections.singletonMap("zerodeclare", (Object) Boolean.FALSE));
    }

    /** A handler after the licence check: records the orgs handed on to it. */
    private static class Recorder extends AbstractCheckHandler {
        /**
         * Org ids in the order the gate passed them on.
         */
        final List<String> seen = new ArrayList<>();

        @Override
        public DataResultVo handle(String orgid, String category, String batchType, TaxableListDto dto) {
            seen.add(orgid);
            // Passes the call on, so a handler set after this one still runs.
            return next(orgid, category, batchType, dto);
        }
    }

    @Test
    void batchGateStopsZeroDraftsAndOtherwiseMeetsTheLicenceRefusal() {
        LicenseCheckService gate = new LicenseCheckService();
        Recorder after = new Recorder();
        gate.setNext(after);

        // A zero-declaring org's quarterly draft stops at the gate with a message and is not
        // passed on.
        assertEquals("零申报无需生成底稿", gate.handle("7", "qysdsjb", "draft", dto).getMessage());
        DataResultVo draft = gate.handle("8", "qysdsjb", "draft", dto);
        assertFalse(draft.getSuccess());
        assertEquals("未获得许可：tcdrs", draft.getMessage());
        // Only this call reaches the recorder, which has no next handler, so the result is success
        // with no message.
        DataResultVo zeroQuarterly = gate.handle("7", "qysdsjb", "declare", dto);
        assertTrue(zeroQuarterly.getSuccess());
        assertNull(zeroQuarterly.getMessage());
        assertEquals("未获得许可：tccit", gate.handle("8", "qysdsjb", "declare", dto).getMessage());
        // The refusals for org 8 and the stopped draft of org 7 never reached the handler after
        // the gate.
        assertEquals(Collections.singletonList("7"), after.seen);
    }

    @Test
    void onlyQuarterlyZeroReturnsSkipTheCheckAndOtherBatchesPassThrough() {
        LicenseCheckService gate = new LicenseCheckService();
        // a zero-declaring org's annual return still meets the check; an org with no parameter is not zero-declaring
        assertFalse(gate.handle("7", "qysdsnb", "declare", dto).getSuccess());
        // Org 9 has no saved parameter, so it is refused the same way as org 8.
        assertEquals("未获得许可：tcdrs", gate.handle("9", "qysdsjb", "draft", dto).getMessage());
        // an unknown batch type checks nothing: the end of the chain succeeds, or the next handler decides
        assertTrue(gate.handle("8", "qysdsjb", "other", dto).getSuccess());
        // A recorder and then a failing handler follow the gate; the message "third 8" shows the
        // unknown batch type went through both the gate and the recorder.
        gate.setNext(new Recorder()).setNext(new Recorder() {
            @Override
            public DataResultVo handle(String orgid, String category, String batchType, TaxableListDto d) {
                return DataResultVo.fail("third " + orgid);
            }
        });
        assertEquals("third 8", gate.handle("8", "qysdsjb", "other", dto).getMessage());
    }
}
