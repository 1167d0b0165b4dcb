// Stand-in for the sibling tax module's licence check: no licence is held here, so every check is refused.
package kd.taxc.bdtaxr.common.tctb.helper;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseCheckServiceHelper {

    /** Refuses: no licence group is held. */
    public static LicenseCheckResult checkTxftPerformGroup(String groupNumber) {
        return new LicenseCheckResult(Boolean.FALSE, "未获得许可：" + groupNumber);
    }
}
