// Stand-in for the sibling tax module's extension point that describes extra fields of a return's entity.
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportentityfields.service;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public interface DeclareReportEntityService {

    /** The fields, by field id, that the return of the request adds to its entity, given its dynamic rows. */
    Map<String, EntityField> getBusinessEntityFields(DeclareRequestModel requestModel, List<DynamicRowModel> dynList);
}
