package com.ixrazo.fancywidgets.license;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.ixrazo.fancywidgets.core.LVLActivityBase;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {

    public static class Host extends LVLActivityBase {
    }

    @Test
    public void reportsUnlicensedWithoutUnlockerAppOrReadableCache() throws Exception {
        // a cache file that does not decrypt to a licence counts as none
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File cache = new File(Environment.getExternalStorageDirectory(), "/Android/data/fancywidgets/cache/cache.db");
        cache.getParentFile().mkdirs();
        Files.write(cache.toPath(), "bm90IGEgbGljZW5jZQ==\n".getBytes());
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        LicenseChecker checker = new LicenseChecker(host, new Handler(Looper.getMainLooper()));
        checker.checkLicense();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getClass().getName().endsWith("LicenseChecker$LicenseCheckThread"))
                t.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(LicenseManager.readCachedKey(host));
        assertFalse(checker.licensed);
        assertFalse(checker.foundLicense);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
