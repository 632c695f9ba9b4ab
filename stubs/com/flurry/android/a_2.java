// Stand-in for the Flurry analytics agent (obfuscated name as its caller uses it): the analytics
// service can't be had here, so its calls do nothing.
package com.flurry.android;

import android.content.Context;
import android.location.Criteria;

public final class a_2 {

    public static void a(Context ctx) {
    }

    public static void a(boolean enabled) {
    }

    public static void a(Criteria criteria) {
    }

    public static void a(Context ctx, String apiKey) {
    }
}
