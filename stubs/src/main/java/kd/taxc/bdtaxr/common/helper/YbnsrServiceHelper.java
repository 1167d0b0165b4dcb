// Stand-in for the sibling tax module's declaration lookup service: only what this project calls.
package kd.taxc.bdtaxr.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;

public class YbnsrServiceHelper {

    /**
     * The declaration ("tcvat_nsrxx") of the org and type for the period ("yyyy-MM-dd" dates) whose fields also equal
     * the extra values given (e.g. "declarestatus" "declared"); null when none.
     */
    public static DynamicObject queryYbnsrWithEx(String orgId, String type, String startDate, String endDate,
                                                 Map<String, Object> extendParams) {
        return YbnsrService.queryYbnsr(orgId, type, startDate, endDate, extendParams);
    }
}
