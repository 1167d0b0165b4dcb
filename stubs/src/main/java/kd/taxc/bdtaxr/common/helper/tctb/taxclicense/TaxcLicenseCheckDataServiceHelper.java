// Stand-in for the sibling tax module's per-org licence check: no licence is held here, so every org is blocked.
package kd.taxc.bdtaxr.common.helper.tctb.taxclicense;

import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcLicenseCheckDataServiceHelper {

    /** Blocked (data TRUE) for every org and app, with the reason as message. */
    public static TaxResult<Boolean> check(Long orgId, String appId) {
        return new TaxResult<>(true, Boolean.TRUE, "未获得许可：" + appId);
    }
}
