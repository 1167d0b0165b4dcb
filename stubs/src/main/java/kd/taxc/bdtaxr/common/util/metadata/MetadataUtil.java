// Stand-in for the sibling tax module's metadata helper: an entity's fields are taken as those its stored rows hold.
package kd.taxc.bdtaxr.common.util.metadata;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;

public class MetadataUtil {

    /** The entity's header fields as a select list ("id,org,..."), entries left out. */
    public static String getAllFieldToQuery(String entityNumber) {
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        for (DynamicObject row : MemoryStore.get().all(entityNumber)) {
            for (Map.Entry<String, Object> field : row.getValues().entrySet()) {
                if (!(field.getValue() instanceof DynamicObjectCollection)) {
                    fields.add(field.getKey());
                }
            }
        }
        return String.join(",", fields);
    }
}
