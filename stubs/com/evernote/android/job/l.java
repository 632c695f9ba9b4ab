// Stand-in for the job scheduler library's request (obfuscated names as its callers use them):
// a periodic request for a tag, built by l.b_2 and scheduled with f().
package com.evernote.android.job;

import java.util.concurrent.TimeUnit;

public final class l {
    public static final long d_3 = TimeUnit.MINUTES.toMillis(15);
    public static final long e_3 = TimeUnit.MINUTES.toMillis(5);

    final String tag;
    final long intervalMs;

    private l(b_2 builder) {
        tag = builder.tag;
        intervalMs = builder.g;
    }

    public static long a() {
        return d_3;
    }

    public static long b() {
        return e_3;
    }

    public void f() {
        h.a().a(this);
    }

    public static final class b_2 {
        final String tag;
        public boolean r;
        public long g;
        public long h_3;

        public b_2(String tag) {
            this.tag = tag;
        }

        public l a() {
            if (g <= 0) {
                throw new IllegalArgumentException("no interval");
            }
            return new l(this);
        }
    }
}
