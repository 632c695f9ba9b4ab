package com.ixrazo.fancywidgets.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class AppPrefs {
    public static void setGdprAccepted(Context paramContext) {
        PreferenceManager.getDefaultSharedPreferences(paramContext).edit().putBoolean("statical_gdpr", true).apply();
    }

    public static boolean isGdprAccepted(Context paramContext) {
        return PreferenceManager.getDefaultSharedPreferences(paramContext).getBoolean("statical_gdpr", false);
    }

    public static void saveFirstStartTime(Context paramContext)
    {
        long firstStartTime = System.currentTimeMillis();
        SharedPreferences.Editor localEditor = PreferenceManager.getDefaultSharedPreferences(paramContext).edit();
        localEditor.putLong("first_start_time", firstStartTime).apply();
    }

    public static long getFirstStartTime(Context paramContext)
    {
        return PreferenceManager.getDefaultSharedPreferences(paramContext).getLong("first_start_time", 0L);
    }
}
