/*
 * Drives ClockSkinMarket, and the screens its tabs open, under Robolectric. Skins are written as
 * folders under external storage. Each tab screen is built from the intent the market put in its
 * TabHost. List rows are acted on through the quick action popup that a row click opens. Async
 * tasks run inline and the main looper is idled after each step, so loads and posted results are
 * done before the asserts. The online tests need StandInWebServer running.
 */
package com.ixrazo.fancywidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import com.ixrazo.fancywidgets.core.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

import standin.web.StandInWebServer;

/**
 * Registers PlainTabActivity as the TabActivity shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SkinMarketTest.PlainTabActivity.class)
public class SkinMarketTest {

    /**
     * Robolectric's TabActivity shadow hands out a TabHost of its own that is not set up; with
     * this one the activity's own getTabHost runs. Robolectric's TabHost keeps each tab's intent.
     */
    @Implements(TabActivity.class)
    public static class PlainTabActivity extends ShadowActivityGroup {
    }

    /**
     * Folder of installed clock skins on the emulated external storage. Each skin is a subfolder
     * named by its id.
     */
    private File clockSkins;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask work runs on the thread that executes it, so list loads finish inside the
        // looper idles that follow.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        clockSkins = new File(Environment.getExternalStorageDirectory(), "Android/data/fancywidgets/clockskins");
    }

    /**
     * Writes a skin folder the way the market reads one: <id>.txt with title and developer lines,
     * and a base.png whose bytes are just the id text. For example, installSkin("neon", "Neon")
     * writes clockskins/neon/neon.txt containing "title=Neon" and "developer=Tester".
     */
    private void installSkin(String id, String title) throws Exception {
        File dir = new File(clockSkins, id);
        dir.mkdirs();
        try (FileWriter w = new FileWriter(new File(dir, id + ".txt"))) {
            w.write("title=" + title + "\ndeveloper=Tester\n");
        }
        try (FileWriter w = new FileWriter(new File(dir, "base.png"))) {
            w.write(id);
        }
    }

    private static Intent tabIntent(ClockSkinMarket market, String tag) {
        TabHost.TabSpec spec = shadowOf(market.getTabHost()).getSpecByTag(tag);
        // Returns null when the market added no tab with that tag, which the Featured check relies
        // on.
        return spec == null ? null : shadowOf(spec).getContentAsIntent();
    }

    /** Starts the screen of a tab with the intent the market gave that tab. */
    private static Activity tab(ClockSkinMarket market, String tag) throws Exception {
        Intent intent = tabIntent(market, tag);
        // The screen class is loaded from the tab intent's component, so one helper opens either
        // SkinListActivity or SkinBrowserActivity.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create through resume. The idle that follows lets the list load post its
        // result to the adapter.
        Activity a = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.list_view);
    }

    /**
     * Returns the first row whose item equals name, or -1 when no row does.
     */
    private static int position(ListView list, String name) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (name.equals(adapter.getItem(i))) return i;
        return -1;
    }

    /** Clicks a row, then the n-th action of the quick action popup it opens. */
    private static void choose(ListView list, String name, int action) {
        int pos = position(list, name);
        // The item click opens a popup window, which Robolectric records as the latest one.
        list.performItemClick(list, pos, list.getAdapter().getItemId(pos));
        // The popup's action buttons are the children of the tracks view, in order. As used here,
        // action 1 applies an installed skin or installs an online one, and action 2 deletes.
        ViewGroup tracks = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(com.ixrazo.commons.R.id.tracks);
        tracks.getChildAt(action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tabsHoldInstalledListAndOnlineBrowserWithoutFeaturedTab() {
        ClockSkinMarket market = Robolectric.buildActivity(ClockSkinMarket.class).setup().get();
        assertEquals(SkinListActivity.class.getName(), tabIntent(market, "Installed").getComponent().getClassName());
        assertEquals(SkinBrowserActivity.class.getName(), tabIntent(market, "All").getComponent().getClassName());
        assertEquals("skin_clock", tabIntent(market, "All").getStringExtra("skin_type"));
        // The Featured tab is not added, so no intent can be found for its tag.
        assertEquals(null, tabIntent(market, "Featured"));
    }

    @Test
    public void installedSkinIsListedAppliedAndSendsUpdateAll() throws Exception {
        installSkin("neon", "Neon");
        installSkin("marble", "Marble");
        ClockSkinMarket market = Robolectric.buildActivity(ClockSkinMarket.class).setup().get();
        ListView list = list(tab(market, "Installed"));
        // The two installed skins plus the built-in "default" make 3 rows, and "default" always
        // comes first.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("default", list.getAdapter().getItem(0));

        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices(); // the app's start (MyApp) started UpdateService
        choose(list, "neon", 1);
        WidgetPreferences settings = new WidgetPreferences(market);
        assertEquals("neon", settings.getClockSkin());
        // Applying the skin copies its base.png into the app's files folder under the name
        // neon_base.png.
        assertTrue(new File(market.getFilesDir(), "neon_base.png").exists());
        // Started services were cleared just before, so the next one recorded is the one that
        // applying the skin asked for.
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.ixrazo.fancywidgets.UPDATE_ALL", update.getAction());
        assertEquals(UpdateService.class.getName(), update.getComponent().getClassName());
        assertEquals(market.getString(R.string.skin_applied, "Neon"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteRemovesSkinFolderButNeverTheCurrentSkin() throws Exception {
        installSkin("neon", "Neon");
        installSkin("marble", "Marble");
        // The current skin is set before the market opens, so the list screen reads it.
        new WidgetPreferences(RuntimeEnvironment.getApplication()).setClockSkin("neon");
        ClockSkinMarket market = Robolectric.buildActivity(ClockSkinMarket.class).setup().get();
        ListView list = list(tab(market, "Installed"));

        choose(list, "neon", 2);
        // The folder of the current skin stays, and a toast says why.
        assertTrue(new File(clockSkins, "neon").exists());
        assertEquals(market.getString(R.string.cant_delete_current_skin_msg), ShadowToast.getTextOfLatestToast());

        choose(list, "marble", 2);
        assertFalse(new File(clockSkins, "marble").exists());
        // After marble is removed the list holds default and neon, so the adapter is refreshed
        // without reopening the tab.
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void withoutLicenceOnlyTenInstalledSkinsAreOffered() throws Exception {
        for (int i = 0; i < 12; i++) installSkin("skin" + i, "Skin " + i);
        ClockSkinMarket market = Robolectric.buildActivity(ClockSkinMarket.class).setup().get();
        // Twelve skins are installed, but only ten are offered, plus "default", which makes 11.
        // The toast names the limit of 10.
        assertEquals(11, list(tab(market, "Installed")).getAdapter().getCount());
        assertEquals(market.getString(R.string.skin_list_warning_msg, 10), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlineFreeSkinIsDownloadedAndUnzippedIntoSkinsFolder() throws Exception {
        StandInWebServer.start();
        ClockSkinMarket market = Robolectric.buildActivity(ClockSkinMarket.class).setup().get();
        ListView list = list(tab(market, "All"));
        // The server lists two skins, neon.zip and marble.zip.
        assertEquals(2, list.getAdapter().getCount());
        // Without a licence the free skin sorts first.
        assertEquals("neon.zip", list.getAdapter().getItem(0));
        File thumbnail = new File(clockSkins.getParentFile(), "cache/clockskins/neon.png");
        // The thumbnail appears asynchronously, so it is polled for up to 5 s (100 tries of 50
        // ms).
        for (int i = 0; i < 100 && !thumbnail.exists(); i++) Thread.sleep(50);
        assertTrue(thumbnail.exists());

        choose(list, "neon.zip", 1);
        assertTrue(new File(clockSkins, "neon/neon.txt").exists());
        assertTrue(new File(clockSkins, "neon/base.png").exists());
        // The zip downloaded into the cache folder is deleted once it has been unzipped into the
        // skins folder.
        assertFalse(new File(clockSkins.getParentFile(), "cache/neon.zip").exists());
        assertEquals(market.getString(R.string.install_skin_success), ShadowToast.getTextOfLatestToast());
        // The installed tab lists the new skin.
        assertTrue(position(list(tab(market, "Installed")), "neon") >= 0);
    }

    @Test
    public void skinListIsServedFromCacheWhileFresh() throws Exception {
        StandInWebServer.start();
        ClockSkinMarket market = Robolectric.buildActivity(ClockSkinMarket.class).setup().get();
        assertEquals(2, list(tab(market, "All")).getAdapter().getCount());
        // The skin list is cached as cache/clockskins.xml, so while that file is fresh the server
        // is not needed.
        StandInWebServer.stop();
        try {
            assertEquals(2, list(tab(market, "All")).getAdapter().getCount());
            // Backdating the cache file by 6 minutes makes it stale. The next load then goes to
            // the stopped server, which gives an empty list and the error toast.
            new File(clockSkins.getParentFile(), "cache/clockskins.xml").setLastModified(System.currentTimeMillis() - 6 * 60 * 1000);
            assertEquals(0, list(tab(market, "All")).getAdapter().getCount());
            assertEquals(market.getString(R.string.load_skin_list_error), ShadowToast.getTextOfLatestToast());
        } finally {
            // The server is restarted in finally, so a failed assertion does not leave it down for
            // later tests.
            StandInWebServer.start();
        }
    }

    @Test
    public void lockedOnlineSkinLeadsToUnlockDialog() throws Exception {
        StandInWebServer.start();
        ClockSkinMarket market = Robolectric.buildActivity(ClockSkinMarket.class).setup().get();
        ListView list = list(tab(market, "All"));
        int pos = position(list, "marble.zip");
        // A plain click is used here instead of choose(), because a locked skin opens an alert
        // dialog rather than the action popup.
        list.performItemClick(list, pos, list.getAdapter().getItemId(pos));
        assertEquals(market.getString(R.string.cant_download_skin_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Nothing is downloaded or unzipped for the locked skin.
        assertFalse(new File(clockSkins, "marble").exists());
    }
}
