/*
 * Static helpers over the default SharedPreferences: a GDPR flag that the shown code only ever
 * sets to true, and a first-start timestamp. Both writes use apply(), which updates memory at once
 * and writes to disk asynchronously.
 */
package com.ixrazo.fancywidgets.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class AppPrefs {
    public static void setGdprAccepted(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("statical_gdpr", true).apply();
    }

    public static boolean isGdprAccepted(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("statical_gdpr", false);
    }

    /**
     * Overwrites the value on every call, so it must run only once for the value to stay the first
     * start.
     */
    public static void saveFirstStartTime(Context context)
    {
        long firstStartTime = System.currentTimeMillis();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong("first_start_time", firstStartTime).apply();
    }

    public static long getFirstStartTime(Context context)
    {
        // Gives 0 until saveFirstStartTime has run.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("first_start_time", 0L);
    }
}
