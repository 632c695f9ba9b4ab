package com.ixrazo.fancywidgets.util.tools;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateFormatter {
    public static String formatDate(long timeInMs, String format) {
        Date localDate = new Date(timeInMs);
        SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat(format);
        return localSimpleDateFormat.format(localDate);
    }
}
