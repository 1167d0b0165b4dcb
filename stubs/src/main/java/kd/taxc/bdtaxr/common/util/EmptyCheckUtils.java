// Stand-in for the sibling tax module's emptiness checks: only what this project calls.
package kd.taxc.bdtaxr.common.util;

import kd.bos.dataentity.utils.ObjectUtils;

public class EmptyCheckUtils {

    /** Null, blank text, an empty collection, map or array; any other object (a data entity, a number) is not empty. */
    public static boolean isEmpty(Object value) {
        return ObjectUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }
}
