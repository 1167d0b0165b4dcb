// Stand-in for the sibling tax module's default init params of a return: the request's basics as a mutable map.
package kd.taxc.bdtaxr.common.declare.initparam;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public class DefaultInitParams {

    /** The business params of the return: "orgid", "skssqq", "skssqz" and "templatetype" of the request, in a map the caller may add to. */
    public Map<String, String> buildBizParam(DeclareRequestModel requestModel) {
        Map<String, String> param = new HashMap<>(16);
        param.put("orgid", requestModel.getOrgId() == null ? "" : String.valueOf(requestModel.getOrgId()));
        param.put("skssqq", requestModel.getSkssqq());
        param.put("skssqz", requestModel.getSkssqz());
        param.put("templatetype", requestModel.getTemplateType());
        return param;
    }
}
