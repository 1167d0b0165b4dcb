package kd.taxc.tccit.formplugin.year.dg.lrqr;

import java.util.Map;

import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.formplugin.account.AbstractEngine;

/**
 * Year draft engine of the sheet A102020: the sheet's formula is not in the project, so the engine writes nothing (AbstractEngine.runEngine is empty).
 */
public class A102020_DGFormPlugin extends AbstractEngine implements Observer {

    public static final String SHEET_NAME = "A102020";

    public static final String SUMMARY_ENTRY_NAME = "tccit_a102020_sum";

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        runEngine(new EngineModel((String) customParams.get("orgid"), (String) customParams.get("skssqq"), (String) customParams.get("skssqz")));
    }
}
