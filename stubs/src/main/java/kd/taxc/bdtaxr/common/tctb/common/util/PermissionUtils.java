// Stand-in for the sibling tax module's permission helpers: the current user's grants and default org.
package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionUtils {

    /** The orgs in which the current user holds the permission item on the entity (grants as HasPermOrgResult reads them). */
    public static HasPermOrgResult getAllPermOrgs(String appId, String entityNumber, String permItem) {
        return HasPermOrgResult.of(RequestContext.get().getCurrUserId(), appId, entityNumber, permItem);
    }

    /** The current user's default org: the org of the request. */
    public static Long getDefaultOrgId() {
        return RequestContext.get().getOrgId();
    }
}
