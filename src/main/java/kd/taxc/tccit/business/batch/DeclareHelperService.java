/*
 * Maps a tax org to its default accounting org id through the org relation helper.
 */
package kd.taxc.tccit.business.batch;

import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;

/**
 * 申报辅助服务
 */
public class DeclareHelperService {

    /**
     * 税务组织的默认核算组织id，没有时为0
     */
    public Long getDefaultAccountOrg(Long taxOrgId) {
        Long accountOrg = OrgRelationDataServiceHelper.getDefaultAccountingOrgIdByTaxcOrgId(taxOrgId).getData();
        // 0 stands for no accounting org, so callers never get null from here.
        return accountOrg == null ? 0L : accountOrg;
    }
}
