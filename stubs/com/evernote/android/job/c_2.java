// Stand-in for the job scheduler library's job (obfuscated names as its callers use them):
// a() does the work and returns its result, b() is told when the job is cancelled.
package com.evernote.android.job;

import android.content.Context;

public abstract class c_2 {

    public enum b_2 {
        SUCCESS
    }

    private Context context;

    protected abstract b_2 a();

    protected void b() {
    }

    protected final Context e() {
        return context;
    }

    final b_2 run(Context context) {
        this.context = context;
        return a();
    }
}
