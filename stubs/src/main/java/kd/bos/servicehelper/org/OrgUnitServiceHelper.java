// Stand-in for the host platform's org structure service: the orgs under others, along the "parent" reference of the "bos_org" rows.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    /**
     * The orgs under the given ones at any depth (and the given ones too when {@code includeSelf}). The stand-in keeps
     * one org view, so the view id selects nothing.
     */
    public static List<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds, boolean includeSelf) {
        Map<Long, List<Long>> children = new HashMap<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,parent", new QFilter[0], "id")) {
            children.computeIfAbsent(org.getLong("parent"), k -> new ArrayList<>()).add(org.getLong("id"));
        }
        Set<Long> found = new LinkedHashSet<>();
        List<Long> pending = new ArrayList<>();
        for (Long orgId : orgIds) {
            if (includeSelf) {
                found.add(orgId);
            }
            pending.addAll(children.getOrDefault(orgId, new ArrayList<>()));
        }
        while (!pending.isEmpty()) {
            Long orgId = pending.remove(0);
            if (found.add(orgId)) {
                pending.addAll(children.getOrDefault(orgId, new ArrayList<>()));
            }
        }
        return new ArrayList<>(found);
    }
}
