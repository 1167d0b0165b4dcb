package kd.taxc.tccit.formplugin.year.dg.lrqr;

import java.util.Map;

import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.formplugin.account.AbstractEngine;

/**
 * Year draft engine of the sheet A100000-1: the sheet's formula is not in the project, so the engine writes nothing (AbstractEngine.runEngine is empty).
 */
public class A100000_1_DGFormPlugin extends AbstractEngine implements Observer {

    public static final String SHEET_NAME = "A100000-1";

    public static final String SUMMARY_ENTRY_NAME = "tccit_a100000_1_sum";

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        runEngine(new EngineModel((String) customParams.get("orgid"), (String) customParams.get("skssqq"), (String) customParams.get("skssqz")));
    }
}
