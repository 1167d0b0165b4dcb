package kd.taxc.tccit.business.calc;

import java.util.Map;

/**
 * An engine of the year draft: computes its sheet from the draft's parameters (orgid, skssqq, skssqz, orglist,
 * policy...), which every engine of a run shares.
 */
public interface Observer {

    /**
     * The year task puts the period's "policy" in the map before any engine runs.
     */
    void calcSummery(Map<String, Object> customParams);
}
