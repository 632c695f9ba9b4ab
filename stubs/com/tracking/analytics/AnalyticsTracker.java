// Stand-in for an outside analytics tracker: the screens tell it of page and activity resume and
// pause; the service can't be had here, so each call does nothing.
package com.tracking.analytics;

import android.content.Context;

public final class AnalyticsTracker {

    public static void resume(Context context) {
    }

    public static void pause(Context context) {
    }

    public static void onPageResume(Context context) {
    }

    public static void onPagePause(Context context) {
    }
}
