/*
 * Runs the use-day check on the attached AppUseInfoImpl whenever a broadcast arrives.
 */
package com.renrafen.lib.appuser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class UseDayReceiver extends BroadcastReceiver {
    AppUseInfoImpl impl;
    @Override
    public void onReceive(Context context, Intent intent) {
        impl.run();
    }
}
