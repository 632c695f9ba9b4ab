// Stand-in for the job scheduler library's argument checks (obfuscated names as its callers use
// them): returns the value when it lies in [lower, upper], else throws.
package com.evernote.android.job.a;

public final class f {
    private f() {
    }

    public static long a(long value, long lower, long upper, String name) {
        if (value < lower || value > upper) {
            throw new IllegalArgumentException(name + " " + value + " is out of [" + lower + ", " + upper + "]");
        }
        return value;
    }
}
