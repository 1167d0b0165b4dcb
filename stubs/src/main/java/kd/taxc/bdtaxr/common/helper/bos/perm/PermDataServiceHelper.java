// Stand-in for the sibling tax module's permission data service: the orgs a user holds grants in.
package kd.taxc.bdtaxr.common.helper.bos.perm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/** Reads the same grants as the host's permission stand-in ({@link HasPermOrgResult}); a grant for all orgs stands for every "bos_org". */
public class PermDataServiceHelper {

    /** The orgs in which the user holds the permission item on the entity of the app. */
    public static TaxResult<List<Long>> getAllPermOrgs(long userId, String appId, String entityId, String permItemId) {
        HasPermOrgResult result = HasPermOrgResult.of(userId, appId, entityId, permItemId);
        return TaxResult.success(result.hasAllOrgPerm() ? allOrgs() : result.getHasPermOrgs());
    }

    /**
     * The orgs in which the user holds any grant at all. The org view number ({@code "40"} from the app) selects
     * nothing here: the stand-in has the one org view.
     */
    public static TaxResult<List<Long>> getUserHasPermOrgs(long userId, String viewNumber) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject grant : QueryServiceHelper.query(HasPermOrgResult.GRANTS, "org",
                new QFilter[]{new QFilter("user", "=", userId)})) {
            long org = grant.getLong("org");
            if (org == 0L) {
                return TaxResult.success(allOrgs());
            }
            if (!orgs.contains(org)) {
                orgs.add(org);
            }
        }
        return TaxResult.success(orgs);
    }

    private static List<Long> allOrgs() {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[0], "id")) {
            orgs.add(org.getLong("id"));
        }
        return orgs;
    }
}
