/*
 * Numeric checks for amounts: an upper-bound test and a format test for number strings.
 */
package kd.taxc.tccit.common.utils;

import java.math.BigDecimal;

public class BigDecimalUtils {
    public static final BigDecimal MAX_VALUE = new BigDecimal("9999999999999.9999999999");

    /**
     * Null counts as in range; only values strictly above MAX_VALUE return true.
     */
    public static boolean largeMaxValue(BigDecimal amount){
        if(amount==null){
            return false;
        }
        return amount.compareTo(MAX_VALUE) > 0;
    }

    /**
     * Null passes as numeric. Commas are stripped first, so "1,234.5" is accepted while "1.2.3" is
     * not.
     */
    public static boolean checkNumeric(String str) {
        if (null==str) {
            return true;
        }
        str = str.replaceAll(",", "");
        if (!str.matches("^[+-]?\\d+[\\.\\d]?\\d*+$")) {
            return false;
        }
        return true;
    }
}
