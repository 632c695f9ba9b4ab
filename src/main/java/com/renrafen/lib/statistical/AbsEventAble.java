package com.renrafen.lib.statistical;

import android.content.Context;

import java.util.Map;

/**
 * One analytics sink. StatisticalManager hands events only to sinks that are not disabled.
 */
public abstract class AbsEventAble {
    protected boolean disabled;

    public abstract void pause();

    public abstract void resume();

    public abstract void logEvent(Context context, String eventName, Map<String, String> params);
}
