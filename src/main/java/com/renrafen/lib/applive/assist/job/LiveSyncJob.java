/*
 * Runs an app-live sync as a job and then reschedules itself: a() calls sync on AppLiveManager,
 * then scheduleJob builds and submits a new request under TAG, and a() returns SUCCESS.
 */
package com.renrafen.lib.applive.assist.job;

import com.renrafen.lib.applive.AppLiveManager;
import com.evernote.android.job.a.f;
import com.evernote.android.job.c_2;
import com.evernote.android.job.l;

public class LiveSyncJob extends c_2 {
    public static final String TAG = "live_job_tag";

    @Override
    protected final b_2 a() {
        AppLiveManager.getInstance(e().getApplicationContext()).sync();
        scheduleJob();
        return b_2.SUCCESS;
    }

    @Override
    protected final void b() {
    }

    public static void scheduleJob() {
        l.b_2 builder = new l.b_2(TAG);
        builder.r = true;
        // periodic request: interval and flex are range-checked like the builder does
        builder.g = f.a(l.d_3, l.a(), Long.MAX_VALUE, "intervalMs");
        // The flex value takes the interval just stored in builder.g as its upper argument, so g
        // must be assigned first.
        builder.h_3 = f.a(l.e_3, l.b(), builder.g, "flexMs");
        builder.a().f();
    }
}
