// Stand-in for the Flurry analytics agent (obfuscated name as its caller uses it): keeps its
// settings and counts the sessions it is asked to start.
package com.flurry.android;

import android.content.Context;
import android.location.Criteria;

public final class a_2 {
    private static Context context;
    private static boolean logEnabled = true;
    private static Criteria locationCriteria;
    private static int sessions;

    public static synchronized void a(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static synchronized void a(boolean enabled) {
        logEnabled = enabled;
    }

    public static synchronized void a(Criteria criteria) {
        locationCriteria = criteria;
    }

    public static synchronized void a(Context ctx, String apiKey) {
        context = ctx.getApplicationContext();
        sessions++;
    }
}
