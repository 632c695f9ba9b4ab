// Stand-in for the ad SDK's paid ad-free check (a billing service, not rebuilt): answers unpaid.
// Only a test's own call sets the paid state.
package com.dorroto.sdk.amberadsdk.utils;

import android.content.Context;

public final class AmberAdBlocker {
    private static boolean paid = false;

    public static boolean hasPayForBlockerAd(Context context) {
        return paid;
    }

    /** For tests only. */
    public static void setPayForBlockerAd(boolean paidForTest) {
        paid = paidForTest;
    }
}
