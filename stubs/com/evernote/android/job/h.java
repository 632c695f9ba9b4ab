// Stand-in for the job scheduler library's manager (obfuscated names as its callers use them):
// keeps the scheduled requests and runs each one on the main thread once its interval has
// passed, through the job that a registered creator makes for its tag.
package com.evernote.android.job;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class h {

    public static final class Creators {
        public final List<JobCreator> a = new CopyOnWriteArrayList<>();
    }

    private static h instance;

    public final Creators b = new Creators();
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> pending = new HashMap<>();

    private h(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized h a(Context context) {
        if (instance == null) {
            instance = new h(context);
        }
        return instance;
    }

    static synchronized h a() {
        if (instance == null) {
            throw new IllegalStateException("the job manager was not created");
        }
        return instance;
    }

    synchronized void a(final l request) {
        Runnable old = pending.get(request.tag);
        if (old != null) {
            handler.removeCallbacks(old);
        }
        Runnable run = new Runnable() {
            @Override
            public void run() {
                synchronized (h.this) {
                    pending.remove(request.tag);
                }
                for (JobCreator creator : b.a) {
                    c_2 job = creator.a(request.tag);
                    if (job != null) {
                        job.run(context);
                        return;
                    }
                }
            }
        };
        pending.put(request.tag, run);
        handler.postDelayed(run, request.intervalMs);
    }
}
