/*
 * Keeps app-use data in a named preference store. This covers the first-use time, the keys for the
 * recorded use-day count and the ad show and click counts, and the day count worked out from the
 * first-use time.
 */
package com.renrafen.lib.appuser;

import com.renrafen.lib.storage.impl.AbsConfigSharedPreference;

import java.util.concurrent.TimeUnit;

class AppUseInfoDB extends AbsConfigSharedPreference {
    static final long dayMillis = TimeUnit.DAYS.toMillis(1L);
    // 使用天数，首日为 1
    final long getUseDays() {
        // For 36 hours since first use, integer division gives 36h / 24h = 1, and adding one gives
        // day 2.
        return (System.currentTimeMillis() - firstUseTime) / dayMillis + 1;
    }

    @Override
    protected final String getPreferenceName() {
        return "__toollib_appuse";
    }

    // 首次使用的时间
    long firstUseTime;

    // KEY:统计天数 VALUE: 数字
    static final String AppUseKey_Statistical_Use_Days = "statistical_day_install";
    static final String AppUseKey_Statistical_Cpm_Ad_Show = "ad_show_count";
    static final String AppUseKey_Statistical_Cpm_Ad_Click = "ad_click_count";

    protected AppUseInfoDB() {
        super(null);
    }
}
