// Stand-in for the sibling tax module's org-group service: reads the latest org groups ("tctb_org_group_latest") from the store.
package kd.taxc.bdtaxr.common.helper.tctb.orggroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcOrgGroupDataServiceHelper {

    private static final String ORG_GROUP = "tctb_org_group_latest";

    /**
     * The groups (id, number, name) of the tax type in the given status in which the org has an org row
     * ("orgrow.orgid") with the given declaration, each group once.
     */
    public static TaxResult<DynamicObjectCollection> queryOrgGroupByDeclaration(Long orgId, String declaration, String taxType, String status) {
        DynamicObject[] groups = BusinessDataServiceHelper.load(ORG_GROUP, "id,number,name",
                new QFilter[]{new QFilter("taxtype", "=", taxType), new QFilter("status", "=", status)}, "id");
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        for (DynamicObject group : groups) {
            for (DynamicObject row : group.getDynamicObjectCollection("orgrow")) {
                if (row.getLong("orgid.id") == orgId && declaration.equals(row.getString("declaration"))) {
                    DynamicObject hit = new DynamicObject(group.getDataEntityType());
                    hit.set("id", group.getPkValue());
                    hit.set("number", group.get("number"));
                    hit.set("name", group.get("name"));
                    found.put(group.getPkValue(), hit);
                }
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        result.addAll(found.values());
        return TaxResult.success(result);
    }

    /** The whole groups (with their org rows) of these ids in the given status. */
    public static TaxResult<List<DynamicObject>> queryOrgGroupByIds(List<Long> ids, String status) {
        DynamicObject[] groups = BusinessDataServiceHelper.load(ORG_GROUP, "id,number,name,orgrow",
                new QFilter[]{new QFilter("id", "in", new ArrayList<Object>(ids)), new QFilter("status", "=", status)});
        return TaxResult.success(new ArrayList<>(Arrays.asList(groups)));
    }
}
