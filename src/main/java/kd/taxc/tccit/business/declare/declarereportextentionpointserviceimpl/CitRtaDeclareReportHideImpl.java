/*
 * Tells the declaration page which sheets to hide: the localized 税额分摊比对 sheet name is returned for
 * hiding unless OrgGroupService.isZjg holds for the org at the period end.
 */
package kd.taxc.tccit.business.declare.declarereportextentionpointserviceimpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.DeclareReportHideService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.tccit.business.org.OrgGroupService;

/**
 * 申报页面是否隐藏税额分摊比对页签
 * 只有总机构的时候，不隐藏
 */
public class CitRtaDeclareReportHideImpl implements DeclareReportHideService {
    @Override
    public List<String> hideSheets(DeclareRequestModel requestModel) {
        if (!OrgGroupService.isZjg(String.valueOf(requestModel.getOrgId()), requestModel.getSkssqz())){
            String sheetName = ResManager.loadKDString("税额分摊比对", "CitRtaDeclareReportHideImpl_0", "taxc-tccit", new Object[0]);
            return Collections.singletonList(sheetName);
        }
        // When isZjg holds, a new empty list is returned, so no sheet is hidden.
        return new ArrayList<>(0);
    }
}
