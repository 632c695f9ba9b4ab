// Stand-in for the analytics SDK's (Umeng) session agent (obfuscated names as its callers use
// them): a(Context) ends a screen's session, b(Context) starts one; the analytics service can't
// be had here, so both do nothing.
package com.b.a;

import android.content.Context;

public final class b_2 {

    public enum a_2 {
        E_UM_NORMAL
    }

    public static void a(Context context) {
    }

    public static void b(Context context) {
    }
}
