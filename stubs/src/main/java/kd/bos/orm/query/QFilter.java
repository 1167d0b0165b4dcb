// Stand-in for the host platform's query filter: a condition on a field path, joined in place with and/or, read left to right.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class QFilter {

    public static final String equals = QCP.equals;
    public static final String not_equals = QCP.not_equals;
    public static final String large_than_or_equals = QCP.large_equals;
    public static final String less_than_or_equals = QCP.less_equals;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public String getProperty() {
        return property;
    }

    /** The value this filter compares with. */
    public Object getValue() {
        return value;
    }

    /** This filter alone, as the filter array queries take. */
    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{Boolean.TRUE, filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{Boolean.FALSE, filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** The field paths this filter and its joined filters read. */
    public List<String> getProperties() {
        List<String> props = new ArrayList<>();
        props.add(property);
        for (Object[] nest : nests) {
            props.addAll(((QFilter) nest[1]).getProperties());
        }
        return props;
    }

    /** Evaluates the chain left to right with {@code reader} giving a field path's value. */
    public boolean test(Function<String, Object> reader) {
        // This stub judges a filter in memory against the values the reader gives, and an unset
        // field counts as equal to blank, zero or false; on the platform the ORM turns a QFilter
        // into SQL and the database judges it.
        boolean result = testOwn(reader.apply(property));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(reader);
            result = (Boolean) nest[0] ? result && next : result || next;
        }
        return result;
    }

    private boolean testOwn(Object field) {
        field = plain(field);
        switch (cp) {
            case "=":
                return same(field, value);
            case "!=":
            case "<>":
                return !same(field, value);
            case ">":
                return compare(field, value) > 0;
            case ">=":
                return compare(field, value) >= 0;
            case "<":
                return compare(field, value) < 0;
            case "<=":
                return compare(field, value) <= 0;
            case "in":
                return in(field, value);
            case "not in":
                return !in(field, value);
            case "like":
                return field != null && value != null && like(field.toString(), value.toString());
            case "is null":
                return field == null || field.toString().trim().isEmpty();
            case "is not null":
                return !(field == null || field.toString().trim().isEmpty());
            default:
                throw new IllegalArgumentException("operator " + cp);
        }
    }

    private static Object plain(Object v) {
        v = DynamicObject.pkOf(v);
        return v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v;
    }

    private static boolean in(Object field, Object values) {
        if (values instanceof Collection) {
            for (Object v : (Collection<?>) values) {
                if (same(field, v)) {
                    return true;
                }
            }
            return false;
        }
        if (values != null && values.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(values); i++) {
                if (same(field, Array.get(values, i))) {
                    return true;
                }
            }
            return false;
        }
        return same(field, values);
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    /** Equality by meaning: booleans, numbers, dates, then text; an unset field equals the empty value of the other side. */
    static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            return other == null || isEmptyValue(other);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return DynamicObject.toBool(a) == DynamicObject.toBool(b);
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null && (a instanceof Number || b instanceof Number)) {
            return na.compareTo(nb) == 0;
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = DynamicObject.toDate(a);
            Date db = DynamicObject.toDate(b);
            return da != null && db != null && da.getTime() == db.getTime();
        }
        return a.toString().trim().equals(b.toString().trim());
    }

    private static boolean isEmptyValue(Object v) {
        if (v instanceof Boolean) {
            return !(Boolean) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).signum() == 0;
        }
        return !(v instanceof Date) && (v.toString().trim().isEmpty() || "0".equals(v.toString().trim()));
    }

    static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a instanceof Date || b instanceof Date) {
            Date da = DynamicObject.toDate(a);
            Date db = DynamicObject.toDate(b);
            if (da == null || db == null) {
                return da == db ? 0 : da == null ? -1 : 1;
            }
            return da.compareTo(db);
        }
        if (a == null || b == null) {
            a = a == null ? 0 : a;
            b = b == null ? 0 : b;
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** Sorts values as a filter compares them, for order-by. */
    public static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        return compare(a, b);
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            s.append((Boolean) nest[0] ? " and (" : " or (").append(nest[1]).append(')');
        }
        return s.toString();
    }
}
