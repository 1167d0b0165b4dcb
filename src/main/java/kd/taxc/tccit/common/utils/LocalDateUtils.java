package kd.taxc.tccit.common.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * Conversions between java.util.Date and java.time values in the system time zone.
 */
public class LocalDateUtils {

    public static LocalDateTime date2LocalDateTime(Date date) {
        // A null date throws. The result is the wall-clock time in the JVM default zone, so it
        // shifts when that zone changes.
        return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }

    /**
     * The start of the day.
     */
    public static Date localDate2Date(LocalDate localDate) {
        // Midnight in the default zone; if a zone shift skips midnight, the result is the first
        // valid time of that day.
        return Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
