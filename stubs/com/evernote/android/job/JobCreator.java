// Stand-in for the job scheduler library (obfuscated names as its callers use them): makes the
// job for a tag, or null when the tag is not its own.
package com.evernote.android.job;

public interface JobCreator {
    c_2 a(String tag);
}
