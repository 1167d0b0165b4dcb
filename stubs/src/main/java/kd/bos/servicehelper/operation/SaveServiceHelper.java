// Stand-in for the host platform's save service: stores data entities in the in-memory store.
package kd.bos.servicehelper.operation;


import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        return MemoryStore.get().save(dataEntities);
    }

    public static void update(DynamicObject[] dataEntities) {
        MemoryStore.get().save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        update(new DynamicObject[]{dataEntity});
    }
}
