// Stand-in for the sibling tax module's draft wizard steps: the page forms of each draft kind.
package kd.taxc.bdtaxr.common.taxdeclare;

import java.util.LinkedHashMap;
import java.util.Map;

public class TaxStepsConstant {

    /** The quarterly income tax draft: "1" the seasonal policy, "2" the calculation, "3" the declaration. */
    public static Map<String, String> getTccitSeasonal() {
        Map<String, String> pages = new LinkedHashMap<>();
        pages.put("1", "tccit_seasonal_policy");
        pages.put("2", "tccit_seasonal_calc");
        pages.put("3", "tccit_seasonal_declare_report");
        return pages;
    }
}
