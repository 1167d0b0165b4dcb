// Stand-in for the host platform's business data service: whole data entities from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryRows;

public class BusinessDataServiceHelper {

    /** A new data entity of the entity, with an empty collection for each entry its schema declares. */
    public static DynamicObject newDynamicObject(String entityName) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                object.getDynamicObjectCollection(property.getName());
            }
        }
        return object;
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = MemoryStore.get().load(type.getName(), pk);
            if (obj != null) {
                list.add(obj);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    /**
     * This stub ignores selectProperties and returns whole stored objects, unlike the platform,
     * which loads only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return QueryRows.objects(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        DynamicObject[] objects = load(entityName, selectProperties, filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            List<Object> ids = new ArrayList<>();
            QueryRows.rows(entityName, "id", new QFilter[]{new QFilter("id", "in", idsOf(objects))}, orderBy, -1)
                    .forEach(row -> ids.add(MemoryStore.key(row.get("id"))));
            java.util.Arrays.sort(objects, java.util.Comparator.comparingInt(o -> ids.indexOf(MemoryStore.key(o.getPkValue()))));
        }
        return objects;
    }

    /** The first {@code top} of them in that order (all when negative). */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        DynamicObject[] objects = load(entityName, selectProperties, filters, orderBy);
        return top >= 0 && objects.length > top ? java.util.Arrays.copyOf(objects, top) : objects;
    }

    private static List<Object> idsOf(DynamicObject[] objects) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject obj : objects) {
            ids.add(obj.getPkValue());
        }
        return ids;
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return MemoryStore.get().load(entityName, pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> objects = QueryRows.objects(entityName, filters);
        return objects.isEmpty() ? null : objects.get(0);
    }

    /** The first stored object of the entity that passes the filters, or null (the store is the cache). */
    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, "id", filters);
    }
}
