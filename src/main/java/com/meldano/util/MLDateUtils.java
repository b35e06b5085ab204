package com.meldano.util;

import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting for display.
 */
public class MLDateUtils
{
    /**
     * Formats the date with a SimpleDateFormat pattern in the default locale; null gives "".
     */
    public static String format(Date date, String pattern)
    {
        return date == null ? "" : new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
    /**
     * The date relative to now, such as "5 minutes ago" or "2 days ago"; null gives "".
     */
    public static String getPresentableDate(Date date)
    {
        if (date == null)
        {
            return "";
        }
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
