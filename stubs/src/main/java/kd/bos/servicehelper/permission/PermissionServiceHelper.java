// Stand-in for the host platform's permission service: only what this project calls.
package kd.bos.servicehelper.permission;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.model.PermResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PermissionServiceHelper {

    /** Store entity of the permission-item mappings: holders of the source item also hold the target item. */
    public static final String PERM_ITEM_MAPPING = "perm_itemmapping";

    /** 1 when the user holds the permission item on the entity of the app in the org (or in all orgs), else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String entityNumber, String permItemId) {
        HasPermOrgResult result = HasPermOrgResult.of(userId, appId, entityNumber, permItemId);
        return result.hasAllOrgPerm() || result.getHasPermOrgs().contains(orgId) ? 1 : 0;
    }

    /**
     * Keeps each mapping row {source entity, source item, target entity, target item, Long[] or null} in the
     * store once, and grants the target item to every holder of the source item (the grants of
     * {@link HasPermOrgResult#GRANTS}), in the same orgs. A malformed row fails the whole call before anything
     * changes; {@code processInfo} says why.
     */
    public static PermResult appendPermItemAuthUpgrade(List<Object[]> mapList, StringBuilder processInfo) {
        for (int i = 0; i < mapList.size(); i++) {
            Object[] row = mapList.get(i);
            if (row == null || row.length != 5 || !(row[4] == null || row[4] instanceof Long[])) {
                processInfo.append("row ").append(i).append(": expected 4 keys and a Long[] or null\n");
                return new PermResult(false);
            }
            for (int k = 0; k < 4; k++) {
                if (!(row[k] instanceof String) || ((String) row[k]).trim().isEmpty()) {
                    processInfo.append("row ").append(i).append(": key ").append(k).append(" is empty\n");
                    return new PermResult(false);
                }
            }
        }
        for (Object[] row : mapList) {
            QFilter same = new QFilter("srcentity", "=", row[0]).and("srcpermitem", "=", row[1])
                    .and("targetentity", "=", row[2]).and("targetpermitem", "=", row[3]);
            if (!QueryServiceHelper.exists(PERM_ITEM_MAPPING, new QFilter[]{same})) {
                DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject(PERM_ITEM_MAPPING);
                mapping.set("srcentity", row[0]);
                mapping.set("srcpermitem", row[1]);
                mapping.set("targetentity", row[2]);
                mapping.set("targetpermitem", row[3]);
                SaveServiceHelper.save(new DynamicObject[]{mapping});
            }
            int granted = 0;
            for (DynamicObject grant : QueryServiceHelper.query(HasPermOrgResult.GRANTS, "user,org,app",
                    new QFilter[]{new QFilter("entity", "=", row[0]), new QFilter("permitem", "=", row[1])})) {
                QFilter held = new QFilter("user", "=", grant.get("user")).and("org", "=", grant.get("org"))
                        .and("app", "=", grant.get("app")).and("entity", "=", row[2]).and("permitem", "=", row[3]);
                if (!QueryServiceHelper.exists(HasPermOrgResult.GRANTS, new QFilter[]{held})) {
                    DynamicObject target = BusinessDataServiceHelper.newDynamicObject(HasPermOrgResult.GRANTS);
                    target.set("user", grant.get("user"));
                    target.set("org", grant.get("org"));
                    target.set("app", grant.get("app"));
                    target.set("entity", row[2]);
                    target.set("permitem", row[3]);
                    SaveServiceHelper.save(new DynamicObject[]{target});
                    granted++;
                }
            }
            processInfo.append(row[2]).append('/').append(row[3]).append(" from ").append(row[0]).append('/')
                    .append(row[1]).append(": ").append(granted).append(" grants added\n");
        }
        return new PermResult(true);
    }
}
