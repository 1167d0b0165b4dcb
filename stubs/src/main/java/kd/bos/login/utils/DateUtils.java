// Stand-in for the host platform's login date helper: only what this project calls.
package kd.bos.login.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    /** The date as "yyyy-MM-dd"; null gives null. */
    public static String formatDate(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
