// Stand-in for the Facebook event sink (Facebook's analytics can't be had here): it records each
// event it is handed.
package com.renrafen.lib.statistical.facebook;

import android.content.Context;

import com.renrafen.lib.statistical.RecordingEventAble;

public final class FacebookEvent extends RecordingEventAble {
    private static FacebookEvent instance;

    private FacebookEvent() {
    }

    public static synchronized FacebookEvent c() {
        if (instance == null) {
            instance = new FacebookEvent();
        }
        return instance;
    }

    public void a(Context context, String appId) {
    }
}
