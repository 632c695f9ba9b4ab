/*
 * A lazily created, process-wide instance passes every logged event to the registered sinks in the
 * order they were registered. Registration and dispatch share a copy-on-write list, so a sink
 * added while an event is being dispatched is called only from the next event on, and dispatch
 * needs no lock.
 */
package com.renrafen.lib.statistical;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each event to every registered sink.
 */
public final class StatisticalManager {
    private static StatisticalManager instance;
    private final List<AbsEventAble> eventAbles = new CopyOnWriteArrayList<>();

    private StatisticalManager() {
    }

    public static synchronized StatisticalManager a() {
        if (instance == null) {
            instance = new StatisticalManager();
        }
        return instance;
    }

    /**
     * Returns whether the sink is registered; a sink registered before is kept once.
     */
    public final boolean a(AbsEventAble eventAble) {
        if (eventAble == null) {
            return false;
        }
        // Duplicates are found with equals, so a sink that is registered twice is still called
        // only once per event.
        if (!this.eventAbles.contains(eventAble)) {
            this.eventAbles.add(eventAble);
        }
        return true;
    }

    public final void a(Context context, String eventName) {
        a(context, eventName, new HashMap<String, String>());
    }

    public final void a(Context context, String eventName, Map<String, String> params) {
        for (AbsEventAble eventAble : this.eventAbles) {
            eventAble.logEvent(context, eventName, params);
        }
    }
}
