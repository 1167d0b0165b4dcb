package kd.taxc.tccit.formplugin.account;

import java.util.Map;

import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.tccit.business.calc.Observer;

/**
 * Year draft engine of the qekcdgyxjz sheet: the sheet's formula is not in the project, so the engine writes nothing (AbstractEngine.runEngine is empty).
 */
public class QekcdgyxjzFormPlugin extends AbstractEngine implements Observer {

    public static final String SUMMARY_ENTRY_NAME = "tccit_qekcdgyxjz_sum";

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        // The params' org and period strings go to the engine unchanged. A missing key passes
        // null, and a non-String value throws ClassCastException.
        runEngine(new EngineModel((String) customParams.get("orgid"), (String) customParams.get("skssqq"), (String) customParams.get("skssqz")));
    }
}
