// Stand-in for the sibling tax module's base of the plug-ins that fetch the dynamic rows of a return template.
package kd.taxc.bdtaxr.common.refactor.template.plugin;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/** The return's engine asks the plug-in of a dynamic row group for its rows: one map of cell key to value per row. */
public abstract class AbstractDynamicListBasePlugin {

    public abstract List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo);
}
