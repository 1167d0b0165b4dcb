// Stand-in for the host platform's data entity serializer: data entities as JSON text.
package kd.bos.servicehelper.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectSerializeUtil {

    /** A JSON array of the data entities: their values, a reference as its key, entry rows as arrays, texts as text. */
    public static String serialize(Object[] dataEntities, DynamicObjectType type) {
        List<Object> list = new ArrayList<>();
        for (Object dataEntity : dataEntities) {
            list.add(plain(dataEntity, true));
        }
        return JSON.toJSONString(list);
    }

    private static Object plain(Object value, boolean whole) {
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            if (!whole) {
                return plain(object.getPkValue(), false);
            }
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : object.getValues().entrySet()) {
                map.put(e.getKey(), plain(e.getValue(), false));
            }
            return map;
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(plain(row, true));
            }
            return rows;
        }
        if (value instanceof LocaleString) {
            return value.toString();
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return value;
    }
}
