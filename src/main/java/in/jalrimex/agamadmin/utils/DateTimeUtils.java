package in.jalrimex.agamadmin.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The date ranges of the preset durations, and the date text the server is sent.
 */
public class DateTimeUtils {

    /**
     * Duration 2 is this month and 3 this year, each up to today; any other value is today.
     */
    public static Date[] getDateFromDurationType(int durationType) {
        Calendar start = Calendar.getInstance();
        Date end = start.getTime();
        if (durationType == 2) {
            start.set(Calendar.DAY_OF_MONTH, 1);
        } else if (durationType == 3) {
            start.set(Calendar.DAY_OF_YEAR, 1);
        }
        return new Date[]{start.getTime(), end};
    }

    public static String getDateString(Date date) {
        return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(date);
    }
}
