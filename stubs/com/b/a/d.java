// Stand-in for the analytics SDK's (Umeng) configuration (obfuscated names as its callers use
// them): the analytics service can't be had here, so setting the scenario type does nothing.
package com.b.a;

import android.content.Context;

public final class d {

    public static final class a_2 {
        private static a_2 instance;

        public static synchronized a_2 a() {
            if (instance == null) {
                instance = new a_2();
            }
            return instance;
        }

        public void a(Context context, b_2.a_2 scenarioType) {
        }
    }
}
