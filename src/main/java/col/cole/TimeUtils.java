/*
 * now() and parse() share one pattern, which format() builds fresh each time.
 */
package col.cole;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Times as "yyyy-MM-dd HH:mm:ss" in UTC, so that stored strings sort and compare as times.
 */
public final class TimeUtils {
    private TimeUtils() { }

    /**
     * A new formatter per call, since one SimpleDateFormat must not be shared between threads.
     */
    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String now() {
        return format().format(new Date());
    }

    /**
     * Returns null for null or unparsable input; text after a valid time is ignored, as
     * DateFormat.parse reads only from the start.
     */
    public static Date parse(String s) {
        if (s == null) {
            return null;
        }
        try {
            return format().parse(s);
        } catch (ParseException e) {
            return null;
        }
    }
}
