package com.renrafen.lib.statistical;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The privacy choices of the statistical library, kept in its own preferences file.
 */
public final class StatisticalLibPreference {
    private static final String PREFS_NAME = "lib_statistical";
    private static final String KEY_GDPR_AGREED = "gdpr_agreed";
    private static final String KEY_GDPR_STATE = "gdpr_state";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Whether the consent dialog was answered with yes.
     */
    public static boolean e(Context context) {
        return prefs(context).getBoolean(KEY_GDPR_AGREED, false);
    }

    /**
     * The consent state: 0 not decided yet, 1 consent is asked (the country needs it), 2 it is not.
     */
    public static int f(Context context) {
        return prefs(context).getInt(KEY_GDPR_STATE, 0);
    }

    /**
     * Keeps the answer to the consent dialog.
     */
    public static void a(Context context, boolean agreed) {
        prefs(context).edit().putBoolean(KEY_GDPR_AGREED, agreed).apply();
    }

    public static void a(Context context, int state) {
        prefs(context).edit().putInt(KEY_GDPR_STATE, state).apply();
    }
}
