// Stand-in for the host platform's data entity: named values with no schema, read by path.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;

/**
 * Holds an entity's values in an insertion-ordered map keyed by name, with no schema behind it,
 * and reads them back by path: get takes a held key first, then turns "a_id" into the primary key
 * of value "a", then splits "a.b" and walks into a nested object, or looks up a number or text id
 * in MemoryStore. The typed getters all go through get and the static converters, which turn null
 * into null, 0, zero or false and parse text; getDynamicObjectCollection stores a new empty entry
 * list under a plain name on first read.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The values as held, for the stand-in store and views. */
    public Map<String, Object> getValues() {
        return values;
    }

    /** Whether the object holds a value (null too) under the name. */
    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    /** Reads a value: a key held as is, else "a_id" as "a.id", else "a.b" walked through references. */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            if (name.endsWith("_id") && values.containsKey(name.substring(0, name.length() - 3))) {
                return pkOf(values.get(name.substring(0, name.length() - 3)));
            }
            return null;
        }
        String rest = name.substring(dot + 1);
        Object head = get(name.substring(0, dot));
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        if (head instanceof Number || head instanceof String) {
            if ("id".equals(rest)) {
                return head;
            }
            DynamicObject ref = MemoryStore.get().findById(head);
            return ref == null ? null : ref.get(rest);
        }
        return null;
    }

    public static Object pkOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    public String getString(String name) {
        return toStr(get(name));
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return toDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        return toBool(get(name));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(toStr(v));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        return MemoryStore.get().findById(v);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type.getEntryType(name));
        if (name.indexOf('.') < 0) {
            values.put(name, rows);
        }
        return rows;
    }

    public static String toStr(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime()).toString();
        }
        return v.toString();
    }

    public static long toLong(Object v) {
        v = pkOf(v);
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static boolean toBool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof LocalDate) {
            return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        String s = v.toString().trim();
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy-MM"}) {
            if (s.length() >= pattern.length()) {
                try {
                    return new SimpleDateFormat(pattern).parse(s.substring(0, pattern.length()));
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
