/*
 * Starts the AppLiveManager singleton on every broadcast it receives; onReceive never checks the
 * intent's action, so any delivered action triggers the start.
 */
package com.renrafen.lib.applive.assist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renrafen.lib.applive.AppLiveManager;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLiveManager.getInstance(context).start();
    }
}
