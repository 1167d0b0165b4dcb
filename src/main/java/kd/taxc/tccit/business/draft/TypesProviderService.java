package kd.taxc.tccit.business.draft;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 底稿表样（sheet）提供：底稿模板的各张表，及每张表打开的页面
 */
public class TypesProviderService {

    public static final String ENTITY = "tccit_draft_type";

    /**
     * The sheets of the template type ("dg": the year draft) in the category (any when blank), ordered by the given
     * field, as rows id, number, title, parent (the parent sheet's id, 0 at the top) and formid (the page of the
     * sheet). A sheet whose "policyfield" names a flag that the policy has off is left out.
     */
    public static DynamicObjectCollection getTypes(DynamicObject policy, Object category, String type, String orderBy) {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("type", "=", type));
        // A null or blank category adds no filter, so the sheets of every category of the type
        // come back.
        if (category != null && StringUtils.isNotBlank(category.toString())) {
            filters.add(new QFilter("category", "=", category));
        }
        DynamicObjectCollection types = QueryServiceHelper.query(ENTITY, "id,number,title,parent,formid,policyfield",
                filters.toArray(new QFilter[0]), orderBy);
        // A null policy keeps every sheet. The flag is read by the field name stored in
        // "policyfield", so that name must be a boolean field of the policy.
        types.removeIf(t -> policy != null && StringUtils.isNotBlank(t.getString("policyfield"))
                && !policy.getBoolean(t.getString("policyfield")));
        return types;
    }

    /** The sheet with the number, or null. */
    public static DynamicObject getType(String number) {
        // Looked up by number alone, whatever the sheet's type or category.
        return QueryServiceHelper.queryOne(ENTITY, "id,number,title,formid", new QFilter[]{new QFilter("number", "=", number)});
    }
}
