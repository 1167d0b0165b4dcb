// Stand-in for the sibling tax module's extension point that hides sheets of a return page.
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service;

import java.util.List;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public interface DeclareReportHideService {

    /** The names of the sheets to hide on the return page of the request. */
    List<String> hideSheets(DeclareRequestModel requestModel);
}
