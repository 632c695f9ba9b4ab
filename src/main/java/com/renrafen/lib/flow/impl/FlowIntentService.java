/*
 * Handles intents one at a time on the IntentService worker thread named "lib_push".
 */
package com.renrafen.lib.flow.impl;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

public class FlowIntentService extends IntentService {
    public FlowIntentService() {
        super("lib_push");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or one with a missing or empty request_id extra, ends handling at once.
        if (intent != null && !TextUtils.isEmpty(intent.getStringExtra("request_id"))) {
            // the extras are read but no action is taken for either type
            intent.getStringArrayExtra("channelId");
            String action = intent.getStringExtra("type");
            if (!TextUtils.equals(action, "request")) {
                TextUtils.equals(action, "tryShow");
            }
        }
    }
}
