/*
 * Tests of PreferencesActivity, the launcher screen. setUp saves the default locale, which
 * tearDown restores because the privacy tests switch to Germany, and marks the daily update check
 * as done. open builds the screen and idles the main looper so posted work such as dialogs has
 * run. waitFor polls background results. pref and click find preferences by string resource key,
 * and click calls the click listener directly. lastServiceAction empties the started-service
 * queue. Most tests first call AppPrefs.setGdprAccepted; the privacy tests leave it unset and get
 * the consent dialog.
 */
package com.ixrazo.fancywidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.View;
import android.widget.TextView;

import com.ixrazo.commons.activity.AppPickerActivity;
import com.ixrazo.commons.activity.ColorPickerActivity;
import com.ixrazo.fancywidgets.util.AppPrefs;
import com.renrafen.lib.statistical.StatisticalLibPreference;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.web.StandInWebServer;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by each call to open; tests then drive it through pause and resume.
     */
    private ActivityController<PreferencesActivity> controller;
    private Locale locale;

    @Before
    public void setUp() {
        locale = Locale.getDefault();
        // the update check is tried once a day; most tests do not need it
        new WidgetPreferences(app).setLong("last_check_update", System.currentTimeMillis());
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    private PreferencesActivity open() {
        controller = Robolectric.buildActivity(PreferencesActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep plus a looper idle, about five seconds, before the
        // last check fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static Preference pref(PreferencesActivity a, int key) {
        // The key is a string resource id. findPreference returns null when the preference isn't
        // in the tree, which the licence checks rely on.
        return a.findPreference(a.getString(key));
    }

    private static void click(PreferencesActivity a, int key) {
        Preference p = pref(a, key);
        // Calls the listener without a real click; a preference with no listener set would throw
        // here.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
    }

    private static AlertDialog latestAlert() {
        // The cast assumes the latest dialog is an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String lastServiceAction() {
        String action = null;
        // Reads the queue until it is empty and returns only the last action, or null when nothing
        // was started. Calling it before an action clears older starts.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) action = i.getAction();
        return action;
    }

    @Test
    public void launcherOpensTheTreeWithSummaries() {
        AppPrefs.setGdprAccepted(app);
        // The launcher intent for the package must resolve to this screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(PreferencesActivity.class.getName(), launch.getComponent().getClassName());
        PreferencesActivity a = Robolectric.buildActivity(PreferencesActivity.class, launch).setup().get();
        ListPreference interval = (ListPreference) pref(a, R.string.pref_refresh_interval_key);
        // A list preference's summary shows the label of its chosen entry.
        assertEquals(interval.getEntry(), interval.getSummary());
        assertEquals(a.getString(R.string.launch_alarm_app), pref(a, R.string.pref_clock_hour_tap_key).getSummary());
        assertTrue(pref(a, R.string.pref_about_key).getTitle().toString().contains("1.0"));
        // behind the licence: notification settings, tools and the animation screen are not offered
        assertNull(pref(a, R.string.pref_notify_settings_key));
        assertNull(pref(a, R.string.pref_tools_key));
        assertNull(pref(a, R.string.pref_animation_settings_key));
    }

    @Test
    public void changedValueUpdatesItsSummaryAndOneUpdateAllGoesOutOnPause() {
        AppPrefs.setGdprAccepted(app);
        PreferencesActivity a = open();
        ListPreference auto = (ListPreference) pref(a, R.string.pref_auto_refresh_key);
        // After auto refresh is set to "3", the refresh interval setting is disabled.
        auto.setValue("3");
        assertEquals(auto.getEntry(), auto.getSummary());
        assertFalse(pref(a, R.string.pref_refresh_interval_key).isEnabled());
        ((CheckBoxPreference) pref(a, R.string.pref_use_24hr_key)).setChecked(true);
        ((CheckBoxPreference) pref(a, R.string.pref_hide_date_key)).setChecked(true);
        lastServiceAction();
        // Pausing after several changes sends an UPDATE_ALL; only the last action is compared.
        controller.pause();
        assertEquals("com.ixrazo.fancywidgets.UPDATE_ALL", lastServiceAction());
        // A pause with no changes since the last one sends nothing.
        controller.resume().pause();
        assertNull(lastServiceAction());
    }

    @Test
    public void widgetTextColourComesBackFromThePickerAndIsStored() {
        AppPrefs.setGdprAccepted(app);
        PreferencesActivity a = open();
        click(a, R.string.pref_widget_text_color_key);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // The picker opens with the color currently stored.
        assertEquals(new WidgetPreferences(app).getWidgetTextColor(), pick.getIntExtra(ColorPickerActivity.EXTRA_INIT_COLOR, 0));
        ColorPickerActivity picker = Robolectric.buildActivity(ColorPickerActivity.class, pick).setup().get();
        // The hex button opens an alert whose view is the text field the color is typed into.
        picker.findViewById(com.ixrazo.commons.R.id.btn_hex).performClick();
        ((android.widget.EditText) shadowOf(latestAlert()).getView()).setText("#10a020");
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        picker.findViewById(com.ixrazo.commons.R.id.btn_ok).performClick();
        lastServiceAction();
        // The picker's result intent is handed back as if the picker had returned it.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // #10a020 comes back with full alpha added: 0xff10a020.
        assertEquals(0xff10a020, new WidgetPreferences(app).getWidgetTextColor());
        assertEquals("com.ixrazo.fancywidgets.UPDATE_ALL", lastServiceAction());
    }

    @Test
    public void appChosenForATapIsStoredAndNamedInTheSummary() throws Exception {
        PackageInfo pi = new PackageInfo();
        pi.packageName = "org.example.clock";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        pi.applicationInfo.nonLocalizedLabel = "Clock";
        // A package with a launcher activity is installed so that the app picker lists it; its
        // label "Clock" shows up in the summary.
        shadowOf(app.getPackageManager()).installPackage(pi);
        ActivityInfo ai = new ActivityInfo();
        ai.packageName = pi.packageName;
        ai.name = "org.example.clock.Main";
        ai.applicationInfo = pi.applicationInfo;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(ai);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(pi.packageName, ai.name), filter);

        AppPrefs.setGdprAccepted(app);
        PreferencesActivity a = open();
        ListPreference tap = (ListPreference) pref(a, R.string.pref_clock_hour_tap_key);
        // The change listener is called directly and must accept the value.
        assertTrue(tap.getOnPreferenceChangeListener().onPreferenceChange(tap, "4")); // "launch an app"
        tap.setValue("4");
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        AppPickerActivity picker = Robolectric.buildActivity(AppPickerActivity.class, pick).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.ListView list = picker.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ApplicationInfo) list.getAdapter().getItem(i)).packageName.equals(pi.packageName)) {
                // onItemClick is called directly for the matching entry, with the position also
                // passed as the id.
                picker.onItemClick(list, list.getAdapter().getView(i, null, list), i, i);
            }
        }
        picker.findViewById(com.ixrazo.commons.R.id.btn_ok).performClick();
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        WidgetPreferences settings = new WidgetPreferences(app);
        assertEquals(pi.packageName, settings.getString("clock_hour_pkg", null));
        assertEquals("org.example.clock.Main", settings.getString("clock_hour_act", null));
        // Pause and resume let the screen rebuild the summary from the stored app.
        controller.pause().resume();
        assertEquals(a.getString(R.string.launch_app, "Clock"), tap.getSummary());
    }

    @Test
    public void refreshNowAsksForLocationAndWeather() {
        AppPrefs.setGdprAccepted(app);
        PreferencesActivity a = open();
        lastServiceAction();
        click(a, R.string.pref_refresh_now_key);
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals("com.ixrazo.fancywidgets.UPDATE_LOCATION", i.getAction());
        assertEquals(3, i.getIntExtra("update_type", 0));
        // Refresh now also closes the screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void backupThenRestoreBringsAValueBackAndResetClearsIt() throws Exception {
        // External storage must report mounted for the backup file to be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppPrefs.setGdprAccepted(app);
        final PreferencesActivity a = open();
        final CheckBoxPreference use24 = (CheckBoxPreference) pref(a, R.string.pref_use_24hr_key);
        use24.setChecked(true);
        click(a, R.string.pref_backup_settings_key);
        // String.valueOf turns a missing message into "null", so the wait keeps polling instead of
        // throwing.
        waitFor(() -> String.valueOf(shadowOf(latestAlert()).getMessage()).contains("fwsettings.bak"));

        // The value is changed back so the restore's effect can be seen.
        use24.setChecked(false);
        click(a, R.string.pref_restore_settings_key);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> String.valueOf(shadowOf(latestAlert()).getMessage()).equals(a.getString(R.string.restore_success_msg)));
        assertTrue(new WidgetPreferences(app).is24HourFormat());

        // A new screen is opened for the reset.
        PreferencesActivity b = open();
        click(b, R.string.pref_reset_settings_key);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> String.valueOf(shadowOf(latestAlert()).getMessage()).equals(a.getString(R.string.reset_success_msg)));
        assertFalse(new WidgetPreferences(app).is24HourFormat());
    }

    @Test
    public void updateCheckReadsTheServersAnswer() throws Exception {
        StandInWebServer.start();
        AppPrefs.setGdprAccepted(app);
        // A zero timestamp makes the daily update check due at once.
        new WidgetPreferences(app).setLong("last_check_update", 0);
        open();
        // The check runs in the background; the test waits for an alert that holds "1.1" from the
        // server's answer.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && shadowOf(latestAlert()).getMessage().toString().contains("1.1"));
        assertTrue(new WidgetPreferences(app).getLong("last_check_update") > 0);
    }

    @Test
    public void privacyChoiceIsKept() {
        // Under the German locale the consent dialog is shown at start.
        Locale.setDefault(Locale.GERMANY);
        open();
        ShadowDialog.getLatestDialog().findViewById(com.renrafen.lib.statistical.R.id.bg_privacy_dialog_btn).performClick();
        assertTrue(StatisticalLibPreference.e(app));
        assertEquals(1, StatisticalLibPreference.f(app));
        // Agreeing to the first dialog alone does not mark consent as done.
        assertFalse(AppPrefs.isGdprAccepted(app));
        // the privacy notice follows, with no refusal; acknowledging it ends the consent flow for good
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, notice.findViewById(com.renrafen.lib.statistical.R.id.privacy_dialog_action_no).getVisibility());
        notice.findViewById(com.renrafen.lib.statistical.R.id.bg_privacy_dialog_btn).performClick();
        assertTrue(AppPrefs.isGdprAccepted(app));
    }

    @Test
    public void privacyRefusalIsKeptAndEndsTheConsentFlow() {
        Locale.setDefault(Locale.GERMANY);
        open();
        Dialog consent = ShadowDialog.getLatestDialog();
        consent.findViewById(com.renrafen.lib.statistical.R.id.privacy_dialog_action_no).performClick();
        assertFalse(StatisticalLibPreference.e(app));
        assertTrue(AppPrefs.isGdprAccepted(app));
        // No further dialog follows a refusal: the consent dialog is still the latest one, and it
        // is closed.
        assertTrue(ShadowDialog.getLatestDialog() == consent && !consent.isShowing());
    }

    @Test
    public void moreToExploreOffersTheStoreAndCloses() {
        AppPrefs.setGdprAccepted(app);
        PreferencesActivity a = open();
        Preference more = a.findPreference("more_to_explore");
        more.getOnPreferenceClickListener().onPreferenceClick(more);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.tv_locker_push_title)).getText().length() > 0);
        dialog.findViewById(R.id.tv_locker_push_todo).performClick();
        // The explore action opens a "market" URI.
        assertEquals("market", shadowOf(a).getNextStartedActivity().getData().getScheme());
        dialog.findViewById(R.id.iv_locker_push_close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void exploreDialogDayWithNoAdThenTheInlineAdRow() {
        AppPrefs.setGdprAccepted(app);
        open();
        // first open of the day: the explore dialog waits for an ad, and none comes
        assertTrue(app.getSharedPreferences("fancy_statical", 0).getLong("today_max_mill", 0) > System.currentTimeMillis());
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // a second open the same day shows the ad row in the settings group instead
        PreferencesActivity b = open();
        PreferenceGroup group = (PreferenceGroup) b.findPreference("settings");
        boolean row = false;
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            // The inline ad row is recognised by its fead_ad_parent layout.
            row |= group.getPreference(i).getLayoutResource() == R.layout.fead_ad_parent;
        }
        assertTrue(row);
    }
}
