// Stand-in for an outside analytics tracker: keeps the screen that is shown, from the page and
// activity resume and pause calls the screens make.
package com.tracking.analytics;

import android.content.Context;

public final class AnalyticsTracker {
    private static String resumed;

    public static synchronized void resume(Context context) {
        resumed = context.getClass().getName();
    }

    public static synchronized void pause(Context context) {
        resumed = null;
    }

    public static void onPageResume(Context context) {
        resume(context);
    }

    public static void onPagePause(Context context) {
        pause(context);
    }
}
