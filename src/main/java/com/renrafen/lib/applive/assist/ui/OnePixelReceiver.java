/*
 * Broadcast receiver whose onReceive is empty, so every broadcast delivered to it is ignored.
 */
package com.renrafen.lib.applive.assist.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnePixelReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
