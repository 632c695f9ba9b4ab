/*
 * Formats an epoch-millisecond time with a SimpleDateFormat pattern in the default locale and time
 * zone; for example, "HH:mm" gives "07:05".
 */
package com.ixrazo.fancywidgets.util.tools;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateFormatter {
    public static String formatDate(long timeInMs, String format) {
        Date date = new Date(timeInMs);
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        return dateFormat.format(date);
    }
}
