// Stand-in for the sibling tax module's permission helpers: the current user's grants and default org.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionUtils {

    /** Per temporary file URL, the permission that lets a user download it: "app/entity/permission item". */
    private static final Map<String, String> TEMP_FILE_PERMISSIONS = new ConcurrentHashMap<>();

    /** A temporary file (an export) is downloaded under the permission item of the entity in the app. */
    public static void putTempFilePermissionCache(String url, String appId, String entityNumber, String permItem) {
        TEMP_FILE_PERMISSIONS.put(url, appId + "/" + entityNumber + "/" + permItem);
    }

    /** The orgs in which the current user holds the permission item on the entity (grants as HasPermOrgResult reads them). */
    public static HasPermOrgResult getAllPermOrgs(String appId, String entityNumber, String permItem) {
        return HasPermOrgResult.of(RequestContext.get().getCurrUserId(), appId, entityNumber, permItem);
    }

    /** The orgs in which the current user may view the form's entity (the query item), within the form's app. */
    public static HasPermOrgResult getAllPermOrgs(IFormView view) {
        return HasPermOrgResult.of(RequestContext.get().getCurrUserId(), view.getFormShowParameter().getAppId(),
                view.getEntityId(), "47150e89000000ac");
    }

    /** The current user's default org: the org of the request. */
    public static Long getDefaultOrgId() {
        return RequestContext.get().getOrgId();
    }
}
