package jp.co.calbenia.android.ilunascape.util;

import java.util.Calendar;
import java.util.Date;

public final class DateUtils {
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private DateUtils() {}

    /**
     * Calendar days (in the default time zone) from older to newer; negative if older is later.
     */
    public static int howManyDaysBetween(Date newer, Date older) {
        return (int) (dayNumber(newer) - dayNumber(older));
    }

    private static long dayNumber(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        long offset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
        return Math.floorDiv(date.getTime() + offset, DAY_MILLIS);
    }
}
