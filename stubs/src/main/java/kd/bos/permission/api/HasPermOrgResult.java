// Stand-in for the host platform's answer to "in which orgs does the user hold this permission": all orgs, or a list.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The grants are rows of the stand-in entity {@value #GRANTS} in the store, put there by a test or the example (none
 * by default): "user" (user id), "entity" (entity number), "permitem" (permission item id), "org" (org id, 0 or unset
 * for all orgs) and, optionally, "app" (app number; unset for any app).
 */
public class HasPermOrgResult {

    public static final String GRANTS = "perm_grant";

    private final boolean allOrgPerm;
    private final List<Long> hasPermOrgs;

    public HasPermOrgResult(boolean allOrgPerm, List<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = hasPermOrgs;
    }

    /** The orgs in which the user was granted the permission item on the entity (of the app). */
    public static HasPermOrgResult of(long userId, String appId, String entityNumber, String permItem) {
        QFilter[] filters = {new QFilter("user", "=", userId), new QFilter("entity", "=", entityNumber),
                new QFilter("permitem", "=", permItem)};
        boolean all = false;
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject grant : QueryServiceHelper.query(GRANTS, "org,app", filters)) {
            String app = grant.getString("app");
            if (app != null && !app.isEmpty() && appId != null && !app.equals(appId)) {
                continue;
            }
            long org = grant.getLong("org");
            if (org == 0L) {
                all = true;
            } else if (!orgs.contains(org)) {
                orgs.add(org);
            }
        }
        return new HasPermOrgResult(all, orgs);
    }

    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
