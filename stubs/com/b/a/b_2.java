// Stand-in for the analytics SDK's (Umeng) session agent (obfuscated names as its callers use
// them): a(Context) ends a screen's session, b(Context) starts one; it keeps the screen that is
// in a session.
package com.b.a;

import android.content.Context;

public final class b_2 {

    public enum a_2 {
        E_UM_NORMAL, E_UM_GAME
    }

    private static String resumed;

    public static synchronized void a(Context context) {
        resumed = null;
    }

    public static synchronized void b(Context context) {
        resumed = context.getClass().getName();
    }
}
