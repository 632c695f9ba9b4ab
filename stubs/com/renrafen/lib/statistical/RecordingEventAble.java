// Stand-in part shared by the Facebook, Firebase and Umeng event sinks (the analytics services
// behind them can't be had here): each sink records the events it is handed, in order.
package com.renrafen.lib.statistical;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class RecordingEventAble extends AbsEventAble {
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Override
    public final void logEvent(Context context, String eventName, Map<String, String> params) {
        this.events.add(params.isEmpty() ? eventName : eventName + " " + params);
    }

    /**
     * The events recorded so far, as "name" or "name {key=value, ...}".
     */
    public final List<String> getEvents() {
        synchronized (this.events) {
            return new ArrayList<>(this.events);
        }
    }
}
