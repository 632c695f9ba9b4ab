/*
 * Declares the callback interfaces for day-of-use tracking and holds the use-days callback and the
 * context that implementations share.
 */
package com.renrafen.lib.appuser;

import android.content.Context;

/**
 * 用户使用信息
 */
public abstract class AppUseInfo {
    /**
     * Receives the previous and the new use-day counts each time the count rises.
     */
    public interface UseCallback {
        /**
         * @param oldValue 原来的使用天数
         * @param newValue 新的使用天数
         */
        void onUseDays(Context context, long oldValue, long newValue);
    }

    public interface AdCallBack {
    }

    public interface AdHighLtvCallBack {
    }

    protected UseCallback callback;
    protected Context context;
}
