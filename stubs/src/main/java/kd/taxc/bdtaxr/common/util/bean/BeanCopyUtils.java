// Stand-in for the sibling tax module's bean copy helper: copies the plain fields of a data entity.
package kd.taxc.bdtaxr.common.util.bean;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BeanCopyUtils {

    /**
     * Sets on the target every field of the source except its entries (entry rows are not copied). The primary key
     * is copied too: the app relies on the copy keeping the source's id (the rule config row shares the rule's id).
     */
    public static void copyDynamicObjectWithoutEntity(DynamicObject source, DynamicObject target) {
        for (Map.Entry<String, Object> field : source.getValues().entrySet()) {
            if (!(field.getValue() instanceof DynamicObjectCollection)) {
                target.set(field.getKey(), field.getValue());
            }
        }
    }
}
