/*
 * Calls CitRtaDeclareReportHideImpl.hideSheets with a second-quarter 2024 request for each org.
 * After CitrtaFixture.group links a head and a branch, only the head keeps the 税额分摊比对 sheet, while
 * the branch and an org in no group get it in the hidden list.
 */
package kd.taxc.tccit.business.declare.declarereportextentionpointserviceimpl;

import static kd.taxc.tccit.TestData.id;
import static kd.taxc.tccit.formplugin.draft.CitrtaFixture.group;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.tccit.TestData;
import kd.taxc.tccit.formplugin.draft.CitrtaFixture;

class CitRtaDeclareReportHideImplTest {

    private static List<String> hidden(DynamicObject org) {
        DeclareRequestModel request = new DeclareRequestModel();
        request.setOrgId(id(org));
        request.setSkssqq("2024-04-01");
        request.setSkssqz("2024-06-30");
        return new CitRtaDeclareReportHideImpl().hideSheets(request);
    }

    @Test
    void theAllocationComparisonSheetShowsForHeadOfficesOnly() {
        // Starts from the fixture's reset state, so each org's group membership comes only from
        // the group call below.
        CitrtaFixture.reset();
        DynamicObject head = TestData.org("总", true);
        DynamicObject branch = TestData.org("分", true);
        DynamicObject single = TestData.org("独", true);
        group(head, branch);
        assertEquals(Collections.emptyList(), hidden(head));
        assertEquals(Collections.singletonList("税额分摊比对"), hidden(branch));
        assertEquals(Collections.singletonList("税额分摊比对"), hidden(single));
    }
}
