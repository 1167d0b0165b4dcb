// Stand-in for the host platform's database behind its data services: one in-memory store of data entities by entity number.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Keeps every entity's rows in the maps of one static instance, so unlike the platform's database
 * nothing outlives the process, and `snapshot` with `restore` can put the whole store back as it
 * was. New ids come from a counter rather than the database. Saving stores deep copies. Loading
 * gives back fresh copies whose referenced objects are read again from the store, up to three
 * levels down, so later changes to a caller's objects don't reach the stored rows.
 */
public final class MemoryStore {

    private static final MemoryStore INSTANCE = new MemoryStore();
    private static final int REF_DEPTH = 3;

    private Map<String, Map<Object, DynamicObject>> tables = new LinkedHashMap<>();
    private final AtomicLong ids = new AtomicLong(100000L);

    public static MemoryStore get() {
        return INSTANCE;
    }

    public long newId() {
        return ids.incrementAndGet();
    }

    public static Object key(Object pk) {
        pk = DynamicObject.pkOf(pk);
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).trim().matches("-?\\d+")) {
            return Long.parseLong(((String) pk).trim());
        }
        return pk;
    }

    private static boolean isNew(Object pk) {
        Object k = key(pk);
        return k == null || Long.valueOf(0L).equals(k) || "".equals(k);
    }

    /** Gives the new objects and entry rows ids, and stores a copy of each. */
    public synchronized DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            assignIds(obj);
            tables.computeIfAbsent(obj.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                    .put(key(obj.getPkValue()), copy(obj, new IdentityHashMap<>()));
        }
        return objects;
    }

    private void assignIds(DynamicObject obj) {
        if (isNew(obj.getPkValue())) {
            obj.set("id", newId());
        }
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    public synchronized int delete(String entity, Collection<?> pks) {
        Map<Object, DynamicObject> table = tables.get(entity);
        int n = 0;
        if (table != null) {
            for (Object pk : pks) {
                n += table.remove(key(pk)) == null ? 0 : 1;
            }
        }
        return n;
    }

    public synchronized boolean contains(String entity, Object pk) {
        Map<Object, DynamicObject> table = tables.get(entity);
        return table != null && table.containsKey(key(pk));
    }

    /** Detached copies of the stored objects of an entity, references read afresh. */
    public synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        Map<Object, DynamicObject> table = tables.get(entity);
        if (table != null) {
            for (DynamicObject obj : table.values()) {
                list.add(fresh(obj, REF_DEPTH));
            }
        }
        return list;
    }

    public synchronized DynamicObject load(String entity, Object pk) {
        Map<Object, DynamicObject> table = tables.get(entity);
        DynamicObject obj = table == null ? null : table.get(key(pk));
        return obj == null ? null : fresh(obj, REF_DEPTH);
    }

    /** The stored object with this id, from the first entity stored that holds it (a copy that keeps the id comes later). */
    public synchronized DynamicObject findById(Object pk) {
        Object k = key(pk);
        for (Map<Object, DynamicObject> table : tables.values()) {
            DynamicObject obj = table.get(k);
            if (obj != null) {
                return fresh(obj, REF_DEPTH);
            }
        }
        return null;
    }

    public synchronized Object snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new LinkedHashMap<>();
        tables.forEach((name, table) -> copy.put(name, new LinkedHashMap<>(table)));
        return copy;
    }

    @SuppressWarnings("unchecked")
    public synchronized void restore(Object snapshot) {
        tables = (Map<String, Map<Object, DynamicObject>>) snapshot;
    }

    public synchronized void clear() {
        tables = new LinkedHashMap<>();
    }

    private DynamicObject fresh(DynamicObject stored, int depth) {
        DynamicObject obj = copy(stored, new IdentityHashMap<>());
        refresh(obj, depth);
        return obj;
    }

    private void refresh(DynamicObject obj, int depth) {
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    refresh(row, depth);
                }
            } else if (v instanceof DynamicObject && depth > 0) {
                DynamicObject ref = (DynamicObject) v;
                Map<Object, DynamicObject> table = tables.get(ref.getDataEntityType().getName());
                DynamicObject current = table == null || ref.getPkValue() == null ? null : table.get(key(ref.getPkValue()));
                if (current != null) {
                    e.setValue(fresh(current, depth - 1));
                }
            }
        }
    }

    private static DynamicObject copy(DynamicObject source, IdentityHashMap<Object, Object> seen) {
        Object done = seen.get(source);
        if (done != null) {
            return (DynamicObject) done;
        }
        DynamicObject target = new DynamicObject(source.getDataEntityType());
        seen.put(source, target);
        for (Map.Entry<String, Object> e : source.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectType rowType = rows.getDynamicObjectType();
                DynamicObjectCollection copied = new DynamicObjectCollection(rowType);
                for (DynamicObject row : rows) {
                    copied.add(copy(row, seen));
                }
                target.set(e.getKey(), copied);
            } else if (v instanceof DynamicObject) {
                target.set(e.getKey(), copy((DynamicObject) v, seen));
            } else if (v instanceof Date) {
                target.set(e.getKey(), ((Date) v).clone());
            } else {
                target.set(e.getKey(), v);
            }
        }
        return target;
    }
}
