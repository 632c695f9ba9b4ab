/*
 * Tests of MyApp's start-up work. Robolectric runs onCreate when it creates the application. The
 * first test checks what that start left behind: a first start time, a started UpdateService, a
 * first-open flag, and a "first_open" event in each of three recording sinks. It then runs
 * onCreate again a minute later and checks that only the service start repeats. The second test
 * clears LiveJobCreator's static jobManager by reflection so that onCreate schedules its job as in
 * a new process. It then advances the main looper in 15-minute steps to see the job start
 * UpdateService twice, and finally sends BOOT_COMPLETED.
 */
package com.ixrazo.fancywidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.ixrazo.fancywidgets.util.AppPrefs;
import com.renrafen.lib.applive.assist.job.LiveJobCreator;
import com.renrafen.lib.statistical.RecordingEventAble;
import com.renrafen.lib.statistical.facebook.FacebookEvent;
import com.renrafen.lib.statistical.firebase.FirebaseEvent;
import com.renrafen.lib.statistical.umeng.UmengEvent;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MyAppTest {

    /**
     * The three sinks are always returned in the same order, so index i refers to the same sink in
     * both counting loops.
     */
    private static List<RecordingEventAble> sinks(MyApp app) {
        return Arrays.<RecordingEventAble>asList(FacebookEvent.c(), FirebaseEvent.a(app), UmengEvent.c());
    }

    private static void assertUpdateServiceStarted(ShadowApplication shadow) {
        // Each call takes the oldest recorded start off the queue, so repeated asserts check
        // separate starts.
        Intent started = shadow.getNextStartedService();
        assertNotNull("no service started", started);
        assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void startKeepsFirstStartTimeStartsUpdateServiceAndSendsFirstOpenOnce() {
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        long firstStart = AppPrefs.getFirstStartTime(app);
        assertTrue(firstStart > 0);
        assertUpdateServiceStarted(shadowOf(app));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("statical_first_open", false));
        int[] opens = new int[3];
        for (int i = 0; i < 3; i++) {
            // Counts "first_open" among the events each sink recorded; the loop after the second
            // start compares against these counts.
            opens[i] = Collections.frequency(sinks(app).get(i).getEvents(), "first_open");
            assertTrue(opens[i] > 0);
        }

        // the next start: the time stays, the service is started again, first_open is not sent again
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        app.onCreate();
        assertEquals(firstStart, AppPrefs.getFirstStartTime(app));
        assertUpdateServiceStarted(shadowOf(app));
        for (int i = 0; i < 3; i++) {
            assertEquals(opens[i], Collections.frequency(sinks(app).get(i).getEvents(), "first_open"));
        }
    }

    @Test
    public void liveSyncJobAndBootStartUpdateServiceAgain() throws Exception {
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        // a new process: an earlier test's start in this JVM left the job manager set
        Field jobManager = LiveJobCreator.class.getDeclaredField("jobManager");
        jobManager.setAccessible(true);
        // The field is static, so null is passed as the target object.
        jobManager.set(null, null);
        app.onCreate();
        ShadowApplication shadow = shadowOf(app);
        // The start from this onCreate is dropped, so the next start read must come from the job.
        shadow.clearStartedServices();

        ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES);
        assertUpdateServiceStarted(shadow);
        // the job scheduled its next run itself
        ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES);
        assertUpdateServiceStarted(shadow);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // The start after the broadcast comes from boot handling, since the queue was emptied by
        // the previous reads.
        assertUpdateServiceStarted(shadow);
    }
}
