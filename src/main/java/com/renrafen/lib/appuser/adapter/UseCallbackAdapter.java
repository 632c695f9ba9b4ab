/*
 * Implements the use-days callback with a final, empty onUseDays, so subclasses cannot change it
 * and day changes are ignored.
 */
package com.renrafen.lib.appuser.adapter;

import android.content.Context;

import com.renrafen.lib.appuser.AppUseInfo;

public class UseCallbackAdapter implements AppUseInfo.UseCallback{
    @Override
    public final void onUseDays(Context context, long oldValue, long newValue) {

    }
}
