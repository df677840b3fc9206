// Stand-in for the private helper library com.lyx.frame (not served by any registry): date-time
// text <-> epoch milliseconds in the local time zone. Written from how the app calls it.
package com.lyx.frame.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    public static final String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * "2019-05-01 08:30:00" -> epoch milliseconds; 0 when the text does not parse.
     */
    public static long datetimeToLong(String datetime) {
        if (datetime == null) {
            return 0;
        }
        try {
            return new SimpleDateFormat(DATETIME_PATTERN, Locale.CHINA).parse(datetime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Epoch milliseconds -> "2019-05-01 08:30:00".
     */
    public static String longToDatetime(long time) {
        return new SimpleDateFormat(DATETIME_PATTERN, Locale.CHINA).format(new Date(time));
    }
}
