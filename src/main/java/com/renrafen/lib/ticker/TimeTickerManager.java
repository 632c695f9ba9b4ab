package com.renrafen.lib.ticker;

import android.os.Handler;
import android.os.Looper;

/**
 * Timed work of the helper libraries. Its runnables share one handler on the main thread, which
 * callers also use to post work there.
 */
public class TimeTickerManager {

    public static abstract class AbsTimeTickerRunnable implements Runnable {
        public static final Handler mHandler = new Handler(Looper.getMainLooper());
    }
}
