// Stand-in for the host platform's query engine: filters stored entities and flattens them into rows.
package kd.bos.orm.query;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;

public final class QueryRows {

    private static final DynamicObject NO_ROW = new DynamicObject(new DynamicObjectType("none"));

    private QueryRows() {
    }

    /** An entry met on a path with no row chosen for it yet. */
    private static final class Unbound extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final String prefix;
        private final DynamicObjectCollection rows;

        Unbound(String prefix, DynamicObjectCollection rows) {
            super(prefix, null, false, false);
            this.prefix = prefix;
            this.rows = rows;
        }
    }

    /** The stored objects of an entity that some choice of entry rows lets pass all filters. */
    public static List<DynamicObject> objects(String entity, QFilter[] filters) {
        List<DynamicObject> list = new ArrayList<>();
        // Entities are read from the in-memory store here, whereas the platform queries its
        // database.
        for (DynamicObject obj : MemoryStore.get().all(entity)) {
            if (passes(obj, filters, new HashMap<>())) {
                list.add(obj);
            }
        }
        return list;
    }

    /** Flat rows of the selected fields, one per chosen entry row of the selected entries. */
    public static DynamicObjectCollection rows(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        List<String[]> columns = columns(entity, fields);
        List<String[]> order = order(orderBy);
        List<String> outPaths = new ArrayList<>();
        columns.forEach(c -> outPaths.add(c[0]));
        order.forEach(o -> outPaths.add(o[0]));
        List<Object[]> found = new ArrayList<>();
        for (DynamicObject obj : MemoryStore.get().all(entity)) {
            List<Map<String, DynamicObject>> combos = new ArrayList<>();
            expand(obj, outPaths, new HashMap<>(), combos);
            for (Map<String, DynamicObject> combo : combos) {
                if (passes(obj, filters, combo)) {
                    found.add(new Object[]{obj, combo});
                }
            }
        }
        if (!order.isEmpty()) {
            found.sort(comparator(order));
        }
        DynamicObjectType type = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(type);
        for (Object[] f : found) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(type);
            for (String[] c : columns) {
                row.set(c[1], flat(value(f, c[0])));
            }
            result.add(row);
        }
        return result;
    }

    public static boolean passes(DynamicObject obj, QFilter[] filters, Map<String, DynamicObject> binds) {
        if (filters == null || filters.length == 0) {
            return true;
        }
        List<String> paths = new ArrayList<>();
        for (QFilter f : filters) {
            if (f != null) {
                paths.addAll(f.getProperties());
            }
        }
        List<Map<String, DynamicObject>> combos = new ArrayList<>();
        expand(obj, paths, binds, combos);
        for (Map<String, DynamicObject> combo : combos) {
            boolean all = true;
            for (QFilter f : filters) {
                if (f != null && !f.test(p -> resolve(obj, combo, p))) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static Object value(Object[] found, String path) {
        @SuppressWarnings("unchecked")
        Map<String, DynamicObject> binds = (Map<String, DynamicObject>) found[1];
        return resolve((DynamicObject) found[0], binds, path);
    }

    private static Object flat(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Date && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        return v instanceof DynamicObjectCollection ? null : v;
    }

    private static List<String[]> columns(String entity, String fields) {
        List<String[]> columns = new ArrayList<>();
        if (fields == null || fields.trim().isEmpty() || "*".equals(fields.trim())) {
            for (DynamicObject obj : MemoryStore.get().all(entity)) {
                for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
                    if (!(e.getValue() instanceof DynamicObjectCollection) && columns.stream().noneMatch(c -> c[0].equals(e.getKey()))) {
                        columns.add(new String[]{e.getKey(), e.getKey()});
                    }
                }
            }
            return columns;
        }
        for (String item : fields.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            if (words.length == 3 && "as".equalsIgnoreCase(words[1])) {
                columns.add(new String[]{words[0], words[2]});
            } else if (words.length == 2) {
                columns.add(new String[]{words[0], words[1]});
            } else {
                columns.add(new String[]{words[0], words[0]});
            }
        }
        return columns;
    }

    private static List<String[]> order(String orderBy) {
        List<String[]> order = new ArrayList<>();
        if (orderBy != null) {
            for (String item : orderBy.split(",")) {
                String[] words = item.trim().split("\\s+");
                if (!words[0].isEmpty()) {
                    order.add(new String[]{words[0], words.length > 1 ? words[1].toLowerCase() : "asc"});
                }
            }
        }
        return order;
    }

    private static Comparator<Object[]> comparator(List<String[]> order) {
        return (a, b) -> {
            for (String[] o : order) {
                int c = QFilter.compareValues(flat(value(a, o[0])), flat(value(b, o[0])));
                if (c != 0) {
                    return "desc".equals(o[1]) ? -c : c;
                }
            }
            return 0;
        };
    }

    /** Every choice of entry rows for the entries that the paths cross, added to {@code out}. */
    private static void expand(DynamicObject root, Collection<String> paths, Map<String, DynamicObject> binds,
                               List<Map<String, DynamicObject>> out) {
        for (String path : paths) {
            try {
                resolve(root, binds, path);
            } catch (Unbound u) {
                List<DynamicObject> rows = u.rows.isEmpty() ? Collections.singletonList(NO_ROW) : u.rows;
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> next = new HashMap<>(binds);
                    next.put(u.prefix, row);
                    expand(root, paths, next, out);
                }
                return;
            }
        }
        out.add(binds);
    }

    /** Reads a path on a root object, taking the chosen row of each entry it crosses. */
    public static Object resolve(DynamicObject root, Map<String, DynamicObject> binds, String path) {
        DynamicObject cur = root;
        String[] segs = path.split("\\.");
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < segs.length; i++) {
            String rest = String.join(".", java.util.Arrays.copyOfRange(segs, i, segs.length));
            if (cur.getValues().containsKey(rest)) {
                return cur.getValues().get(rest);
            }
            Object v = cur.get(segs[i]);
            prefix.append(i == 0 ? "" : ".").append(segs[i]);
            if (i == segs.length - 1) {
                return v;
            }
            if (v instanceof DynamicObjectCollection) {
                if (!binds.containsKey(prefix.toString())) {
                    throw new Unbound(prefix.toString(), (DynamicObjectCollection) v);
                }
                v = binds.get(prefix.toString());
                if (v == NO_ROW) {
                    return null;
                }
            }
            if (v == null) {
                return null;
            }
            if (!(v instanceof DynamicObject)) {
                if (i + 1 == segs.length - 1 && "id".equals(segs[i + 1])) {
                    return v;
                }
                v = MemoryStore.get().findById(v);
                if (v == null) {
                    return null;
                }
            }
            cur = (DynamicObject) v;
        }
        return null;
    }
}
