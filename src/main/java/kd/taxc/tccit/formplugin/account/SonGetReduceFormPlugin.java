package kd.taxc.tccit.formplugin.account;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.tccit.business.calc.Observer;

/**
 * Year draft engine of the son get reduce sheet: the sheet's formula is not in the project, so the engine writes nothing (AbstractEngine.runEngine is empty).
 */
public class SonGetReduceFormPlugin extends AbstractEngine implements Observer {

    /** The sheet the engine computes (B105050, B105051). */
    private final String sheetname;

    public static final String SUMMARY_ENTRY_NAME = "tccit_son_get_reduce_sum";

    /**
     * One engine per sheet. The name becomes this engine's key in getNodeDependentOn.
     */
    public SonGetReduceFormPlugin(String sheetname) {
        this.sheetname = sheetname;
    }

    public String getSheetname() {
        return sheetname;
    }

    /** The engine is its sheet's node in the year adjustment. */
    @Override
    public Map<String, List<String>> getNodeDependentOn() {
        Map<String, List<String>> nodes = super.getNodeDependentOn();
        // Adds the sheet with no dependencies and replaces any list the base map held under that
        // name. The put fails if the base map is unmodifiable.
        nodes.put(sheetname, new ArrayList<>());
        return nodes;
    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        // The params' org and period strings go to the engine unchanged. A missing key passes
        // null, and a non-String value throws ClassCastException.
        runEngine(new EngineModel((String) customParams.get("orgid"), (String) customParams.get("skssqq"), (String) customParams.get("skssqz")));
    }
}
