/*
 * Checks that opening ForecastActivity with no unlocker app installed and an unreadable licence
 * cache leaves the app unlicensed without showing a dialog. The check runs on a
 * LicenseCheckThread, so the test joins every such thread and drains the main looper before
 * reading the checker's flags and the cached key.
 */
package com.ixrazo.fancywidgets.license;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.ixrazo.fancywidgets.ForecastActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {

    @Test
    public void reportsUnlicensedWithoutUnlockerAppOrReadableCache() throws Exception {
        // a cache file that does not decrypt to a licence counts as none
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // External storage is marked mounted so this file can be written and read; File joins the
        // child path, leading slash included, under the storage directory.
        File cache = new File(Environment.getExternalStorageDirectory(), "/Android/data/fancywidgets/cache/cache.db");
        cache.getParentFile().mkdirs();
        Files.write(cache.toPath(), "bm90IGEgbGljZW5jZQ==\n".getBytes());
        // the forecast screen checks the licence as it opens
        ForecastActivity host = Robolectric.buildActivity(ForecastActivity.class).setup().get();
        // licenseChecker2 is private to the activity and is read by reflection.
        LicenseChecker checker = ReflectionHelpers.getField(host, "licenseChecker2");
        // Threads are matched by class name; join waits for each to end and returns at once for
        // one already finished.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getClass().getName().endsWith("LicenseChecker$LicenseCheckThread"))
                t.join();
        // Idling runs any result the check posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(LicenseManager.readCachedKey(host));
        assertFalse(checker.licensed);
        assertFalse(checker.foundLicense);
        // No dialog of any kind was shown during the test.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
