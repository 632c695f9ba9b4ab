/*
 * These Robolectric tests cover AppPickerActivity's label cache. Setup installs one launcher app,
 * the activity is opened, and the file AppListInfo.txt in its files directory is checked for that
 * app's label. open waits for the background loader, so the adapter is filled before anything
 * reads it. The test then overwrites the file with a hand-built record, checks that the reopened
 * activity shows that label, and checks that the clear button returns RESULT_OK with no package
 * name.
 */
package com.ixrazo.commons.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import com.ixrazo.commons.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppPickerActivityTest {

    @Before
    public void installLauncherApp() {
        // The package needs both an installed PackageInfo and an activity with a MAIN/LAUNCHER
        // filter before a launcher query can find org.example.clock with the label "Clock".
        PackageInfo pi = new PackageInfo();
        pi.packageName = "org.example.clock";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        pi.applicationInfo.nonLocalizedLabel = "Clock";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
        ComponentName main = new ComponentName(pi.packageName, "org.example.clock.Main");
        ActivityInfo ai = new ActivityInfo();
        ai.packageName = pi.packageName;
        ai.name = main.getClassName();
        ai.applicationInfo = pi.applicationInfo;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(ai);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private ActivityController<AppPickerActivity> controller;

    private AppPickerActivity open() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AppPickerActivity.class)
                .putExtra(AppPickerActivity.extraArgument, "date_app;date_pkg;date_act");
        controller = Robolectric.buildActivity(AppPickerActivity.class, i).setup();
        AppPickerActivity a = controller.get();
        // The first idle runs the setup work that was posted, join waits up to five seconds for
        // the loader thread, and the second idle runs whatever the loader posted back to the main
        // thread.
        shadowOf(Looper.getMainLooper()).idle();
        a.appLoader.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static int indexOf(AppPickerActivity a, String pkg) {
        for (int i = 0; i < a.adapter.getCount(); i++) {
            // Returns -1 when the package is not in the adapter.
            if (((ApplicationInfo) a.adapter.getItem(i)).packageName.equals(pkg)) return i;
        }
        return -1;
    }

    private static String label(AppPickerActivity a, int pos) {
        return ((TextView) a.adapter.getView(pos, null, a.listView).findViewById(R.id.app_name)).getText().toString();
    }

    @Test
    public void labelsAreKeptInTheCacheFileAndReadFromIt() throws Exception {
        AppPickerActivity a = open();
        // The cache file is read only after the first activity has been paused, stopped and
        // destroyed.
        controller.pause().stop().destroy();
        File file = new File(a.getFilesDir(), "AppListInfo.txt");
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("org.example.clock,Clock"));

        // a label read from the file is shown without asking the package manager again
        byte[] rec = "org.example.clock,Cached".getBytes();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The record is one zero byte, one length byte, then the text "package,label". Here
            // rec is 24 bytes long. write(int) keeps only the low eight bits, so a longer record
            // would not fit this layout.
            out.write(0);
            out.write(rec.length);
            out.write(rec);
        }
        AppPickerActivity b = open();
        assertEquals("Cached", label(b, indexOf(b, "org.example.clock")));

        b.findViewById(R.id.btn_clear).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
        // After clearing, the result intent has no package-name extra.
        assertEquals(null, shadowOf(b).getResultIntent().getStringExtra(AppPickerActivity.extraResultPkgName));
    }
}
