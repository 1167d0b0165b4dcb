// Stand-in for the sibling tax module's number helpers: arithmetic on loosely typed amounts, null counting as zero.
package kd.taxc.bdtaxr.common.util.number;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BigDecimalUtil {

    /** A number or numeric text as a BigDecimal; null and blank text give zero. */
    public static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    public static BigDecimal addObject(Object a, Object b) {
        return toBigDecimal(a).add(toBigDecimal(b));
    }

    public static BigDecimal subtractObject(Object a, Object b) {
        return toBigDecimal(a).subtract(toBigDecimal(b));
    }

    /** The product rounded half up to {@code scale} decimals. */
    public static BigDecimal multiplyObject(Object a, Object b, int scale) {
        return toBigDecimal(a).multiply(toBigDecimal(b)).setScale(scale, RoundingMode.HALF_UP);
    }
}
