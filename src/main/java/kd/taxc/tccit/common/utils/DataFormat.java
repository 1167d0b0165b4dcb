package kd.taxc.tccit.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * 金额格式化
 */
public class DataFormat {

    /**
     * A number with thousands separators and two decimals, rounded half up: "1234567.5" gives "1,234,567.50". Text that
     * is not a number (blank, "null") gives "".
     */
    public static String formatMicrometer(String text) {
        if (text == null) {
            return "";
        }
        BigDecimal value;
        try {
            // Trimming lets " 12.5 " parse; the rest must be a plain or exponent number, or "" is
            // returned.
            value = new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            return "";
        }
        DecimalFormat format = new DecimalFormat("#,##0.00");
        // With HALF_UP, 0.005 shows as "0.01"; DecimalFormat's default HALF_EVEN would show
        // "0.00".
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }
}
