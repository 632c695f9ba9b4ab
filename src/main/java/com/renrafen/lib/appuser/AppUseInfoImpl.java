/*
 * Tracks how many days the app has been in use and reacts each time that count grows. run compares
 * the day count stored in AppUseInfoDB with the one worked out from the first-use time. When the
 * count has grown, run saves it and reports it through onUseDays, then uses the handler to
 * schedule itself again just after the next day boundary. onUseDays calls the registered
 * UseCallback and then checks each HighLtv threshold against the current day, ad show and ad click
 * counts. It removes each entry that records itself as sent.
 */
package com.renrafen.lib.appuser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class AppUseInfoImpl extends AppUseInfo implements AppUseInfo.AdCallBack, AppUseInfo.UseCallback, Runnable {
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AppUseInfoImpl.this.run();
        }
    };

    private AppUseInfoDB db;
    private final int msgWhat = 1001;

    AppUseInfoImpl() {

    }

    private synchronized long getDayCount() {
        return db.getUseDays();
    }

    private synchronized long getAdShowCount() {
        return db.getLong(AppUseInfoDB.AppUseKey_Statistical_Cpm_Ad_Show);
    }

    private synchronized long getAdClickCount() {
        return db.getLong(AppUseInfoDB.AppUseKey_Statistical_Cpm_Ad_Click);
    }

    @Override
    public synchronized void run() {
        // Clearing any pending message first keeps at most one scheduled recheck, whether run was
        // called by the handler, the receiver or directly.
        handler.removeMessages(msgWhat);

        long oldDay = db.getLong(AppUseInfoDB.AppUseKey_Statistical_Use_Days);
        long newDay = db.getUseDays();
        // Because a report is sent only when the computed day is above the stored one, repeated
        // runs within the same day report nothing.
        if (newDay > oldDay) {
            db.setLong(AppUseInfoDB.AppUseKey_Statistical_Use_Days,newDay);
            onUseDays(context, oldDay, newDay);
        }

        // 在下一个使用日开始后 30 秒再次检查
        long ms = System.currentTimeMillis() - db.firstUseTime;
        // With dayMillis at 86,400,000 and 1.5 days since first use, ms % dayMillis is 43,200,000.
        // The delay is then 43,200,000 + 30,000 ms, which lands 30 seconds into day 3.
        long delay = AppUseInfoDB.dayMillis - ms % AppUseInfoDB.dayMillis + 30 * 1000;
        handler.sendEmptyMessageDelayed(msgWhat, delay);
    }

    @Override
    public final void onUseDays(final Context context, final long oldValue, final long newValue) {
        if (callback != null) {
            callback.onUseDays(context, oldValue, newValue);
        }

        // The list stays locked while it is walked, so entries can be removed safely through the
        // iterator.
        synchronized (highLtvs) {
            long dayCount = getDayCount();
            long adShowCount = getAdShowCount();
            long adClickCount = getAdClickCount();
            Iterator<HighLtv> it = highLtvs.iterator();
            while (it.hasNext()) {
                HighLtv highLtv = it.next();
                // A true result means the entry's condition was met and newly recorded, so the
                // entry is dropped and never checked again.
                boolean isRemove = highLtv.trySend(dayCount, adShowCount, adClickCount);
                if (isRemove) {
                    it.remove();
                }
            }
        }
    }

    private final List<HighLtv> highLtvs = new ArrayList<>();

    private static class HighLtv {
        long maxUseDays;
        long minAdShowCount;
        long minAdClickCount;

        private static SharedPreferences prefs;

        /**
         * Returns true only when all of these hold: use days are at most maxUseDays, both ad
         * counts reach their minimums, the key built from the three thresholds is not yet marked,
         * and committing the mark succeeds. A key that is already marked returns false.
         */
        private boolean trySend(long useDays, long adShowCount, long adClickCount) {
            boolean result = false;
            Log.d("HighLtv",useDays + "<?" + maxUseDays + " & " + adShowCount + ">=?" + minAdShowCount + " & " + adClickCount + ">=?" + minAdClickCount);
            if (useDays <= maxUseDays && adShowCount >= minAdShowCount && adClickCount >= minAdClickCount) {
                Log.d("HighLtv","result:true");
                // For thresholds 3, 10 and 2 the key is key_3_10_2, so entries with the same
                // thresholds share one sent flag.
                String key = "key_" + maxUseDays + "_" + minAdShowCount + "_" + minAdClickCount;
                boolean isSent = prefs.getBoolean(key, false);
                Log.d("HighLtv","isSend:" + isSent);
                if (!isSent) {
                    result = prefs.edit().putBoolean(key, true).commit();
                }
            }else {
                Log.d("HighLtv","result:false");
            }
            return result;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof HighLtv) {
                HighLtv that = (HighLtv) o;
                // Two entries with equal thresholds count as equal, which matches how they share a
                // preference key.
                return maxUseDays == that.maxUseDays && minAdShowCount == that.minAdShowCount && minAdClickCount == that.minAdClickCount;
            }
            return super.equals(o);
        }
    }

}
