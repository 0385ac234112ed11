/*
 * Static helpers that turn epoch milliseconds into date text and back using the device's default
 * time zone and locale, plus a check for whether a timestamp falls within the last day. Each call
 * builds its own Calendar and formatter, so no state is shared between calls.
 */
package com.solredex.phone.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    /**
     * A stamp 23 hours old passes and one 25 hours old fails. A future stamp gives a negative
     * difference and also passes, and a null argument throws NullPointerException on unboxing.
     */
    public static boolean isTheSameDay(Long spaceTime) {
        // One day in milliseconds, the unit of the difference: a time less than a day ago counts as
        // the same day.
        long timeLong = 60 * 60 * 24 * 1000;
        long differ = System.currentTimeMillis() - spaceTime;
        return differ < timeLong;
    }

    public static String getLocalTime(long timeMills) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMills);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return sdf.format(calendar.getTime());
    }

    public static String formatMillisTime(long timeMills, String formatstr) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMills);
        SimpleDateFormat sdf = new SimpleDateFormat(formatstr, Locale.getDefault());
        return sdf.format(calendar.getTime());
    }

    public static String formatData(Long timeMills, int addMo) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMills);
        if (addMo != 0) {
            // Calendar clamps the day to the length of the target month, so January 31 plus one
            // month gives the last day of February.
            calendar.add(Calendar.MONTH, addMo);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return sdf.format(calendar.getTime());
    }

    public static long getDateMillis(String dateStr, String dateFormat) {
        DateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
        try {
            Date date = sdf.parse(dateStr);
            return date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // This is reached only after parsing fails, so callers get 0.
        return 0;
    }

}
