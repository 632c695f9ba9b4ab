/*
 * Checks that ShellCommand.execute reads both output streams in full for a command whose output
 * would fill a pipe, and still returns the exit code.
 */
package com.ixrazo.fancywidgets.appLive;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShellCommandTest {

    /**
     * The 30 s timeout turns a stall, with the child blocked on a full pipe nobody reads, into a
     * failure.
     */
    @Test(timeout = 30000)
    public void outputLargerThanThePipeIsReadAndTheCommandEnds() {
        // about 590 kB on each stream, more than a pipe holds
        ShellCommand.CommandResult result = ShellCommand.execute(new String[] {"seq 100000; seq 100000 >&2"});

        assertEquals(0, result.exitCode);
        // The digits of 1 to 100000 total 9·1 + 90·2 + 900·3 + 9000·4 + 90000·5 + 6 = 488895; the
        // 100000 line breaks would make 588895, so the expected length is the text without them.
        assertEquals(488895, result.stdOut.length());
        assertEquals(488895, result.stdErr.length());
    }
}
