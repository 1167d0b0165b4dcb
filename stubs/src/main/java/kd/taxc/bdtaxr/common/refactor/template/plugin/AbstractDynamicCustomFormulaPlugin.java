// Stand-in for the sibling tax module's base of the plug-ins that give a return template's formulas over its dynamic rows.
package kd.taxc.bdtaxr.common.refactor.template.plugin;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

/** The return's engine hands the plug-in the dynamic row groups the return has and takes its formulas, by cell. */
public abstract class AbstractDynamicCustomFormulaPlugin {

    public abstract Map<String, FormulaVo> query(List<DynamicRowModel> dynList);
}
