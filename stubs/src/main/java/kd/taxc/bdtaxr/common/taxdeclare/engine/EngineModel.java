// Stand-in for the sibling tax module's draft engine model: the org, the period as text, and custom values.
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.HashMap;
import java.util.Map;

public class EngineModel {

    private final String orgId;
    private final String startDate;
    private final String endDate;
    private final Map<String, Object> custom = new HashMap<>();

    public EngineModel(String orgId, String startDate, String endDate) {
        this.orgId = orgId;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public String getOrgId() {
        return orgId;
    }

    /** The period start as "yyyy-MM-dd". */
    public String getStartDate() {
        return startDate;
    }

    /** The period end as "yyyy-MM-dd". */
    public String getEndDate() {
        return endDate;
    }

    /** The live map of custom values, which callers read and fill. */
    public Map<String, Object> getCustom() {
        return custom;
    }

    public void addCustom(String key, Object value) {
        custom.put(key, value);
    }
}
