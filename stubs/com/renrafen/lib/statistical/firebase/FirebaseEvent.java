// Stand-in for the Firebase event sink (Firebase's analytics can't be had here): it records each
// event it is handed.
package com.renrafen.lib.statistical.firebase;

import android.content.Context;

import com.renrafen.lib.statistical.RecordingEventAble;

public final class FirebaseEvent extends RecordingEventAble {
    private static FirebaseEvent instance;

    private FirebaseEvent() {
    }

    public static synchronized FirebaseEvent a(Context context) {
        if (instance == null) {
            instance = new FirebaseEvent();
        }
        return instance;
    }
}
