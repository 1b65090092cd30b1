/*
 * Formats a Date with a SimpleDateFormat pattern in the Chinese locale, using "yyyy-MM-dd HH:mm"
 * when no pattern is given; a new formatter is built on each call.
 */
package com.dorrerel.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date 格式化时使用此类，会方便很多
 */
public class DateFormat {

    public static String format(Date date, String format) {
        if (format == null)
            format = "yyyy-MM-dd HH:mm";

        SimpleDateFormat sf = new SimpleDateFormat(format, Locale.CHINA);

        return sf.format(date);
    }

    public static String format(Date date) {
        return format(date, null);
    }
}
