/*
 * Robolectric tests of CrashReporter over two process starts. newProcess restores a placeholder
 * default handler and clears the static trace cache by reflection; then a widget update broadcast
 * or initRelease installs CrashHandler. An uncaught exception on a new thread is written to a
 * .stacktrace file in the files directory. On the next start that file is posted to
 * StandInWebServer and deleted, unless submitting is off, in which case it stays and nothing is
 * sent.
 */
package com.ixrazo.commons.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixrazo.fancywidgets.Widget11Provider;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.web.CrashEndpoints;
import standin.web.StandInWebServer;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
    private Thread.UncaughtExceptionHandler saved;
    // what the platform has installed before the app's handler wraps it
    private final Thread.UncaughtExceptionHandler platform = (t, e) -> { };

    @Before
    public void setUp() {
        // The default handler is process-wide, so the handler in place before the test is kept
        // here and restored in tearDown.
        saved = Thread.getDefaultUncaughtExceptionHandler();
        StandInWebServer.start();
    }

    @After
    public void tearDown() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(saved);
        // later tests start as new processes too: their own files are listed, not these
        clearTraceList();
    }

    /** A new process: the default handler is the platform's and no trace list is cached. */
    private void newProcess() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(platform);
        clearTraceList();
    }

    private static void clearTraceList() throws Exception {
        // This reflects on the private static field stackTraceFiles, so renaming that field breaks
        // these tests when they run, not when they compile.
        Field cache = CrashReporter.class.getDeclaredField("stackTraceFiles");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    /** The host's widget update: the provider sets up crash reporting as it receives it. */
    private static void widgetUpdate(Context context) {
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, Widget11Provider.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Polls every 20 ms and fails after ten seconds, because the handler install and the
        // upload finish asynchronously.
        for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    private static File[] traces(Context context) {
        return context.getFilesDir().listFiles((dir, name) -> name.endsWith(".stacktrace"));
    }

    @Test
    public void crashIsWrittenThenPostedOnNextStartAndRemoved() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        newProcess();
        widgetUpdate(context);
        await(() -> Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

        // The new thread has no handler of its own, so its exception goes to the default handler;
        // join returns only after that handler has run.
        Thread crashing = new Thread(() -> { throw new IllegalStateException("crash 4711"); });
        crashing.start();
        crashing.join();
        File[] written = traces(context);
        assertEquals(1, written.length);

        // Reports already received are counted first, so the new report is found at index before
        // even if earlier tests sent some.
        int before = CrashEndpoints.reports().size();
        newProcess();
        widgetUpdate(context);
        await(() -> traces(context).length == 0 && CrashEndpoints.reports().size() > before
                && Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        Map<String, String> report = CrashEndpoints.reports().get(before);
        assertTrue(report.get("stacktrace").contains("IllegalStateException: crash 4711"));
        assertEquals(context.getPackageName(), report.get("package_name"));
        // The version in the report must equal the trace file's name up to its first dash.
        assertEquals(written[0].getName().split("-")[0], report.get("package_version"));
    }

    @Test
    public void withSubmitOffTheTraceStaysAndNothingIsSent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        newProcess();
        // false turns submitting off; only the handler install is awaited, because no upload is
        // expected.
        CrashReporter.initRelease(context, false);
        await(() -> Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        Thread crashing = new Thread(() -> { throw new IllegalStateException("kept"); });
        crashing.start();
        crashing.join();

        int before = CrashEndpoints.reports().size();
        newProcess();
        CrashReporter.initRelease(context, false);
        await(() -> Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        // The trace from the first start is still on disk after the second start, and no new
        // report has arrived.
        assertEquals(1, traces(context).length);
        assertEquals(before, CrashEndpoints.reports().size());
    }
}
