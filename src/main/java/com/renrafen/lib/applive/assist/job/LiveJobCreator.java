/*
 * Creates jobs by tag for the job library's JobCreator interface. The first init call stores the
 * result of h.a(context) in jobManager, adds the single creator instance to jobManager.b.a and
 * schedules LiveSyncJob. Later init calls do nothing because jobManager is already set.
 */
package com.renrafen.lib.applive.assist.job;

import android.content.Context;

import com.evernote.android.job.JobCreator;
import com.evernote.android.job.c_2;
import com.evernote.android.job.h;

public class LiveJobCreator implements JobCreator {

    private static h jobManager;

    public static void init(Context context) {
        if (jobManager == null) {
            jobManager = h.a(context);
            jobManager.b.a.add(LiveJobCreatorHolder.instance);
            LiveSyncJob.scheduleJob();
        }
    }

    /**
     * This holder class is initialised by the JVM on first use, so the single instance is created
     * lazily and only once.
     */
    private static class LiveJobCreatorHolder {
        private static final LiveJobCreator instance = new LiveJobCreator();
    }

    private LiveJobCreator() {
    }

    @Override
    public final c_2 a(String tag) {
        c_2 job;
        // Only LiveSyncJob.TAG yields a job and any other tag gets null; a null tag throws
        // NullPointerException from the string switch.
        switch (tag) {
            case LiveSyncJob.TAG:
                job = new LiveSyncJob();
                break;
            default:
                job = null;
                break;
        }
        return job;
    }
}
