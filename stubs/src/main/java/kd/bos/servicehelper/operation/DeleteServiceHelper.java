// Stand-in for the host platform's delete service: removes data entities from the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryRows;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : QueryRows.objects(entityName, filters)) {
            pks.add(obj.getPkValue());
        }
        return MemoryStore.get().delete(entityName, pks);
    }

    public static void delete(String entityName, Object[] pks) {
        MemoryStore.get().delete(entityName, Arrays.asList(pks));
    }
}
