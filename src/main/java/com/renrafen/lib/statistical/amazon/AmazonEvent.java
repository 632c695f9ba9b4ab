/*
 * Singleton event sink that logs events to Log and AutoTestManger and keeps a repeating timer
 * task. The constructor creates the timer only when StatisticalLibPreference reports events
 * enabled; otherwise it marks itself disabled and the timer stays null. resume and the first
 * logged event schedule the task; pause cancels the timer, replaces timer and task and clears
 * scheduled, so a later call can schedule again. eventLock guards recorder access and timerLock
 * guards scheduling.
 */
package com.renrafen.lib.statistical.amazon;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.a.a.a.AnalyticsConfig;
import com.mobile.analytics.client.core.event.EventRecorder;
import com.renrafen.lib.autotestlib.AutoTestManger;
import com.renrafen.lib.statistical.AbsEventAble;
import com.renrafen.lib.statistical.StatisticalLibPreference;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AmazonEvent extends AbsEventAble {
    private Timer timer;
    private TimerTask timerTask;
    private AnalyticsConfig amazonClient;
    /**
     * Period of 70000 ms, 70 seconds; the first run starts with no delay.
     */
    private static final Long timerPeriod = 70000L;
    private final Object eventLock = new Object();
    private final Object timerLock = new Object();
    private boolean scheduled;
    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile AmazonEvent instance;

    private AmazonEvent(Context context) {
        if (!StatisticalLibPreference.isEventDisabled(context)) {
            timer = new Timer();
            timerTask = newTimerTask();
            return;
        }
        this.disabled = true;
    }

    private TimerTask newTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                if (amazonClient != null) {
                    try {
                        synchronized (eventLock) {
                            EventRecorder eventRecorder = amazonClient.eventRecorder;
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * Only the first caller's context decides whether events are disabled; later contexts are
     * ignored.
     */
    public static AmazonEvent getInstance(Context context) {
        if (instance == null) {
            synchronized (AmazonEvent.class) {
                if (instance == null) {
                    instance = new AmazonEvent(context);
                }
            }
        }
        return instance;
    }

    @Override // com.renrafen.lib.statistical.AbsEventAble
    public final void pause() {
        this.disabled = true;
        if (this.timer != null) {
            synchronized (this.timerLock) {
                // A cancelled Timer cannot schedule again and a TimerTask cannot be scheduled
                // twice, so both are replaced.
                this.timer.cancel();
                this.timer = new Timer();
                this.timerTask = newTimerTask();
                this.scheduled = false;
            }
        }
    }

    @Override // com.renrafen.lib.statistical.AbsEventAble
    public final void resume() {
        // disabled stays true when the constructor made no timer, so resume cannot turn on events
        // the preference turned off.
        this.disabled = this.timer == null;
        if (this.timer != null && !this.scheduled) {
            synchronized (this.timerLock) {
                // The check is repeated inside the lock so two threads cannot both schedule;
                // scheduled becomes true even if schedule threw, so there is no retry until pause.
                if (!this.scheduled) {
                    try {
                        this.timer.schedule(this.timerTask, 0L, timerPeriod.longValue());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                this.scheduled = true;
            }
        }
    }

    @Override // com.renrafen.lib.statistical.AbsEventAble
    public final void logEvent(Context context, String eventName, Map<String, String> paramsNew) {
        // Nothing is logged while disabled, without a client, or for an empty event name.
        if (!this.disabled) {
            if (this.amazonClient != null && !TextUtils.isEmpty(eventName)) {
                EventRecorder eventRecorder = this.amazonClient.eventRecorder;
                if (!TextUtils.isEmpty(null)) {
                    paramsNew.put(eventName, null);
                }
                for (Map.Entry<String, String> entry : paramsNew.entrySet()) {
                    entry.getKey();
                    entry.getValue();
                }
                try {
                    synchronized (this.eventLock) {
                        EventRecorder eventRecorder2 = this.amazonClient.eventRecorder;
                        // Logging happens under eventLock, so it does not overlap the timer task's
                        // recorder access.
                        Log.d("lib_statistical_tag", "Amazon=Name:" + eventName + " map:" + paramsNew.toString());
                        AutoTestManger.onEvent(context,"Amazon=Name:" + eventName, paramsNew);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The first logged event schedules the timer the same way resume does.
                if (!this.scheduled) {
                    synchronized (this.timerLock) {
                        if (!this.scheduled) {
                            try {
                                this.timer.schedule(this.timerTask, 0L, timerPeriod.longValue());
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                        this.scheduled = true;
                    }
                }
            }
        }
    }
}
