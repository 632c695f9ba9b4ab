package com.renrafen.lib.statistical;

import android.content.Context;

import java.util.Map;

/**
 * One analytics sink. StatisticalManager hands each event to every registered sink.
 */
public abstract class AbsEventAble {
    public abstract void logEvent(Context context, String eventName, Map<String, String> params);
}
