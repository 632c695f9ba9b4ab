// Stand-in for the Umeng event sink (Umeng's analytics can't be had here): it records each event
// it is handed.
package com.renrafen.lib.statistical.umeng;

import android.content.Context;

import com.renrafen.lib.statistical.RecordingEventAble;

public final class UmengEvent extends RecordingEventAble {
    private static UmengEvent instance;

    private UmengEvent() {
    }

    public static synchronized UmengEvent c() {
        if (instance == null) {
            instance = new UmengEvent();
        }
        return instance;
    }

    public void a(Context context, String packageName, String appKey) {
    }
}
