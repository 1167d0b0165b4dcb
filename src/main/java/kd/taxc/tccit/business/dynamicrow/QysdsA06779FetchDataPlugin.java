/*
 * Implements the dynamic-list query with no lookup at all: every call returns null instead of a
 * list of row maps.
 */
package kd.taxc.tccit.business.dynamicrow;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

public class QysdsA06779FetchDataPlugin extends AbstractDynamicListBasePlugin {
    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        return null;
    }
}
