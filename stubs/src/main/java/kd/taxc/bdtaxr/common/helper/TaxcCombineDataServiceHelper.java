// Stand-in for the sibling tax module's combined taxpayer queries: only what this project calls.
package kd.taxc.bdtaxr.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

public class TaxcCombineDataServiceHelper {

    /**
     * The orgs that have a usable tax main card, whose tax org is flagged as a taxpayer, and in which the user holds
     * the permission item on the entity of the app (in card order).
     */
    public static TaxResult<List<Long>> queryTaxcMainOrgIdByIsTaxpayerWithPerm(long userId, String appId, String entityId, String permItem) {
        HasPermOrgResult perm = HasPermOrgResult.of(userId, appId, entityId, permItem);
        List<Long> orgIds = new ArrayList<>();
        for (Long orgId : TaxcMainDataServiceHelper.queryTaxcMainOrgIds().getData()) {
            boolean permitted = perm.hasAllOrgPerm() || perm.getHasPermOrgs().contains(orgId);
            if (permitted && !orgIds.contains(orgId)
                    && Boolean.TRUE.equals(TaxcMainDataServiceHelper.isTaxcMainByOrgIdAndIsTaxpayer(orgId).getData())) {
                orgIds.add(orgId);
            }
        }
        return TaxResult.success(orgIds);
    }
}
