/*
 * A base settings screen for the widgets. Subclasses supply the preference hierarchy and the
 * update service class through abstract hooks, and they must have assigned settings by the end of
 * addPreferences. onPreferenceChange checks a value before Android stores it: it shows warnings,
 * validates the website and starts the app picker. applyPreferenceChange reacts after the value is
 * stored: it keeps summaries and enabled states in step, reschedules refreshes, starts background
 * cache tasks or sets needsUpdate. Picker results come back through onActivityResult into
 * settings. onPause turns the shared needsUpdate flag into one update-all request, and isBusy
 * suspends change handling while a settings import runs.
 */
package com.ixrazo.fancywidgets.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixrazo.commons.StatsTracker;
import com.ixrazo.commons.activity.AppPickerActivity;
import com.ixrazo.commons.activity.ColorPickerActivity;
import com.ixrazo.commons.crash.CrashReporter;
import com.ixrazo.fancywidgets.settings.SettingsBackup;
import com.ixrazo.fancywidgets.settings.WeatherPreferences;
import com.ixrazo.fancywidgets.settings.WidgetPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Acts as the change listener for every preference attached through bindChangeListener.
 */
public abstract class PreferencesBase extends PreferenceActivity implements OnPreferenceChangeListener {
    /**
     * Request codes for startActivityForResult, matched in onActivityResult; WidgetTextColorClick
     * uses GET_COLOR_FOR_WIDGET from outside this class.
     */
    protected static final int GET_COLOR_FOR_NOTIFY = 1;
    protected static final int GET_COLOR_FOR_WIDGET = 2;
    protected static final int GET_APP_PICKER = 3;

    /**
     * The stored widget settings; onCreate reads it right after addPreferences returns, so it must
     * be assigned by then.
     */
    protected WidgetPreferences settings = null;
    /**
     * Read by the reset, restore and backup tasks for importSettings and exportSettings; this
     * class never assigns it.
     */
    protected SettingsBackup backup = null;
    /**
     * Holds the last refresh and forecast timestamps; it is created in onCreate, so
     * updateRefreshStatus and the refresh branches of applyPreferenceChange cannot run before
     * that.
     */
    private WeatherPreferences timestamps = null;
    /**
     * Set in onStart only when error reporting is enabled; adBound keeps the result of trackDaily
     * so that onStop calls back into the tracker only after a successful bind.
     */
    private StatsTracker adManager;
    private boolean adBound = false;
    protected boolean updateChecked = false;

    /**
     * Set by changes that alter widget output; onPause turns it into one update-all service
     * request and clears it, so several changes in one visit cause a single update.
     */
    boolean needsUpdate = false;
    /**
     * True while ResetSettingsTask or RestoreSettingsTask imports settings; both change handlers
     * do nothing while it is set, and onPreferenceChange then accepts the value unchecked.
     */
    private boolean isBusy = false;
    /**
     * Installed version from the package manager; if the lookup in onCreate fails, these stay 0
     * and empty. UpdateCheckTask compares versionCode with the feed.
     */
    protected int versionCode = 0;
    private String versionName = "";

    protected abstract void initSettings();
    protected abstract void addPreferences();
    protected abstract void refreshWidgets();

    protected abstract void startNotifyTest();
    protected abstract void stopNotifyTest();

    protected abstract String getDisplayVersion();
    protected abstract String getAdUnitId();
    protected abstract Class<?> getUpdateServiceClass();
    protected abstract String getUpdateCheckUrl();
    protected abstract String getUpdateDownloadUrl();
    protected abstract String getAppTitle();

    /**
     * Looks the preference up by the string resource id and attaches this activity as its change
     * listener; a key absent from the current hierarchy is skipped silently.
     */
    protected final void bindChangeListener(PreferenceManager pm, int id) {
        Preference pref = pm.findPreference(getString(id));
        if (pref != null)
            pref.setOnPreferenceChangeListener(this);
    }

    /**
     * Shows a list preference's selected entry text as its summary. A missing key yields null and
     * a non-list preference fails the cast; either exception is swallowed, so callers can pass
     * keys that only some screens contain.
     */
    private static void refreshListSummary(PreferenceManager pm, String key) {
        Preference pref = pm.findPreference(key);
        try {
            ListPreference lpref = (ListPreference) pref;
            lpref.setSummary(lpref.getEntry());
        } catch (Exception ignored) {
        }
    }

    /**
     * Parses a stored HH:mm string and passes the resulting millis, whose date part is the epoch
     * day, to WidgetUtils.formatTime with the 12/24-hour setting; for example "13:05" is
     * reformatted by that helper. Input that does not parse is returned unchanged.
     */
    private String formatTime(String time) {
        new Date();
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        try {
            Date d2 = df.parse(time);
            time = WidgetUtils.formatTime(d2.getTime(), settings.is24HourFormat());
        } catch (ParseException ignored) {
        }
        return time;
    }

    private void startAppPicker(String keyApp, String keyPkg, String keyAct) {
        // The three settings keys travel to the picker joined by ';' and are split again in
        // onActivityResult, so no key may contain ';'. For the date target the argument is
        // date_app;date_pkg;date_act.
        Intent appPicker = new Intent(this, AppPickerActivity.class);
        String t = keyApp + ";" + keyPkg + ";" + keyAct;
        appPicker.putExtra(AppPickerActivity.extraArgument, t);

        // The stored app name and package, or null when nothing is stored yet, are passed to the
        // picker as its initial values.
        String app = settings.getString(keyApp, null);
        String pkg = settings.getString(keyPkg, null);
        appPicker.putExtra(AppPickerActivity.extraInitAppName, app);
        appPicker.putExtra(AppPickerActivity.extraInitPkgName, pkg);
        startActivityForResult(appPicker, GET_APP_PICKER);
    }

    /**
     * Sets the about entry's title from the app title and versionName, which is empty if the
     * package lookup failed. Its summary gets the current year: Date.getYear counts from 1900, so
     * adding 1900 gives the calendar year.
     */
    public final void setupAboutAndHelp(PreferenceManager pm) {
        Preference about = pm.findPreference(getString(R.string.pref_about_key));
        if (about != null) {
            about.setTitle(getString(R.string.about_title, getAppTitle(), versionName));
            about.setSummary(getString(R.string.about_summary, new Date().getYear() + 1900));
        }
        Preference help = pm.findPreference(getString(R.string.pref_help_key));
        if (help != null) {
            help.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override public boolean onPreferenceClick(Preference preference) {
                    // Opens the help page as a new task; if no activity can handle the view
                    // intent, a short error toast appears instead, and the click is always
                    // reported as handled.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.example/faq/"));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(PreferencesBase.this, R.string.action_error_msg, Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Builds the refresh status summary: a last-refresh line, then a next-refresh line only when
     * background refresh is allowed and the next time is still ahead. Example: a last refresh at
     * 10:00 with a one-hour interval shows next at 11:00 until the clock passes 11:00, after which
     * only the first line remains.
     */
    private void updateRefreshStatus(PreferenceManager pm) {
        Preference refreshStatusPref = pm.findPreference(getString(R.string.pref_refresh_status_key));
        if (refreshStatusPref != null) {
            StringBuilder sb = new StringBuilder();
            long lastUpdateTime = timestamps.getLong("last_refresh");
            String format_24 = getString(settings.is24HourFormat() ? R.string.date_time_24hour_format : R.string.date_time_12hour_format);
            Locale locale = WidgetUtils.toLocale(settings.getAppLocale());
            // Zero or below means no refresh has been recorded; next time is then just the
            // interval after the epoch and is never shown.
            if (lastUpdateTime <= 0) {
                sb.append(getString(R.string.last_refresh, getString(R.string.never_refresh)));
            } else {
                sb.append(getString(R.string.last_refresh, WidgetUtils.formatDate(lastUpdateTime, format_24, locale)));
            }
            if (settings.isBackgroundRefreshAllowed()) {
                long refreshInterval = settings.getRefreshIntervalMillis();
                long nextUpdateTime = lastUpdateTime + refreshInterval;
                long currentTimeMillis = System.currentTimeMillis();
                if (currentTimeMillis < nextUpdateTime) {
                    sb.append("\n").append(getString(R.string.next_refresh, WidgetUtils.formatDate(nextUpdateTime, format_24, locale)));
                }
            }
            refreshStatusPref.setSummary(sb.toString());
        }
    }

    /**
     * Reacts to a preference whose new value is already stored, because each branch reads the
     * value back from settings rather than from the preference. Keys are tested group by group;
     * the first group that matches sets processed, and later groups are skipped. A key that
     * matches no group only gets its list summary refreshed.
     */
    public final void applyPreferenceChange(Preference preference) {
        if (!isBusy) {
            final PreferenceManager pm = preference.getPreferenceManager();
            final String key = preference.getKey();
            // List summaries are refreshed before any branch, so every list preference shows its
            // new entry even when no branch handles its key.
            if (preference instanceof ListPreference) {
                refreshListSummary(pm, key);
            }
            boolean processed = false;
            // These keys only change how the widgets are drawn, so marking needsUpdate leaves the
            // redraw to onPause.
            if (key.equals(getString(R.string.pref_use_24hr_key)) ||
                    key.equals(getString(R.string.pref_extended_hour_key)) ||
                    key.equals(getString(R.string.pref_date_format_key)) ||
                    key.equals(getString(R.string.pref_show_feel_temp_key)) ||
                    key.equals(getString(R.string.pref_show_live_range_key)) ||
                    key.equals(getString(R.string.pref_wind_unit_key)) ||
                    key.equals(getString(R.string.pref_hide_battery_background_key)) ||
                    key.equals(getString(R.string.pref_hide_tabs_key)) ||
                    key.equals(getString(R.string.pref_hide_ampm_key)) ||
                    key.equals(getString(R.string.pref_hide_date_key)) ||
                    key.equals(getString(R.string.pref_hide_location_key)) ||
                    key.equals(getString(R.string.pref_hide_condition_key)) ||
                    key.equals(getString(R.string.pref_hide_icon_key)) ||
                    key.equals(getString(R.string.pref_hide_temperature_key)) ||
                    key.equals(getString(R.string.pref_hide_range_key)) ||
                    key.equals(getString(R.string.pref_hide_humidity_key)) ||
                    key.equals(getString(R.string.pref_hide_wind_key)) ||
                    key.equals(getString(R.string.pref_hide_today_key)) ||
                    key.equals(getString(R.string.pref_hide_percentage_key)) ||
                    key.equals(getString(R.string.pref_show_moon_phase_when_clear_key)) ||
                    key.equals(getString(R.string.pref_widget_layout_size_key)) ||
                    key.equals(getString(R.string.pref_clock_hour_tap_key)) ||
                    key.equals(getString(R.string.pref_clock_minute_tap_key)) ||
                    key.equals(getString(R.string.pref_date_tap_key)) ||
                    key.equals(getString(R.string.pref_location_tap_key)) ||
                    key.equals(getString(R.string.pref_condition_tap_key)) ||
                    key.equals(getString(R.string.pref_temperature_tap_key)) ||
                    key.equals(getString(R.string.pref_weather_tap_key)) ||
                    key.equals(getString(R.string.pref_forecast_tap_key)) ||
                    key.equals(getString(R.string.pref_sunrise_time_key)) ||
                    key.equals(getString(R.string.pref_sunset_time_key)) ||
                    key.equals(getString(R.string.pref_english_location_key)) ||
                    key.equals(getString(R.string.pref_english_weather_key))
                    ) {
                needsUpdate = true;
                processed = true;
            }
            if (!processed) {
                // Adjust offset is enabled only for extra-info values 1 and 2;
                // updateDatePreferences applies the same rule when the screen is set up.
                if (key.equals(getString(R.string.pref_extra_info_key))) {
                    Preference forecastPref = pm.findPreference(getString(R.string.pref_adjust_offset_key));
                    if (forecastPref != null) {
                        int val = settings.getExtraInfo();
                        forecastPref.setEnabled(val == 1 || val == 2);
                    }
                    needsUpdate = true;
                    processed = true;
                } else if (key.equals(getString(R.string.pref_adjust_offset_key))) {
                    // Unlike updateDatePreferences, the summary here is the bare number, without
                    // the current-value label.
                    preference.setSummary(String.valueOf(settings.getAdjustOffset()));
                    needsUpdate = true;
                    processed = true;
                }
            }
            if (!processed) {
                // Temperature unit and format redraw the widgets at once and also mark needsUpdate
                // for the update-all request on pause.
                if (key.equals(getString(R.string.pref_use_celsius_key)) ||
                        key.equals(getString(R.string.pref_temp_format_key))) {
                    refreshWidgets();
                    needsUpdate = true;
                    processed = true;
                }
            }
            if (!processed) {
                // The notification text color stays enabled while either temperature notification
                // or weather alerts is on; updateColorPreferences uses the same rule.
                if (key.equals(getString(R.string.pref_temp_notify_key)) ||
                        key.equals(getString(R.string.pref_weather_alerts_key))) {
                    Preference color = pm.findPreference(getString(R.string.pref_notify_text_color_key));
                    if (color != null) {
                        color.setEnabled(settings.isTempNotifyEnabled() || settings.isWeatherAlertsEnabled());
                    }
                    refreshWidgets();
                    processed = true;
                }
            }
            if (!processed) {
                if (key.equals(getString(R.string.pref_temp_icon_color_key)) ||
                        key.equals(getString(R.string.pref_notify_text_color_key))) {
                    refreshWidgets();
                    processed = true;
                }
            }
            if (!processed) {
                // The summary becomes the chosen ringtone's title; a bad URI or any failure while
                // resolving it leaves the previous summary in place.
                if (key.equals(getString(R.string.pref_alert_ringtone_key))) {
                    try {
                        String ringtone = settings.getAlertRingtone();
                        Ringtone newRingtone = RingtoneManager.getRingtone(this, Uri.parse(ringtone));
                        preference.setSummary(newRingtone.getTitle(this));
                    } catch (Exception ex) {
                    }
                    processed = true;
                } else if (key.equals(getString(R.string.pref_auto_refresh_key))) {
                    int val = settings.getAutoRefreshValue();
                    ListPreference refresth = (ListPreference) pm.findPreference(getString(R.string.pref_refresh_interval_key));
                    if (refresth != null)
                        refresth.setEnabled(val != 3);
                    Preference smart = pm.findPreference(getString(R.string.pref_power_saver_mode_key));
                    if (smart != null)
                        smart.setEnabled(settings.getAutoRefreshValue() != 3);
                    Preference utw = pm.findPreference(getString(R.string.pref_refresh_wakeup_key));
                    if (utw != null)
                        utw.setEnabled(val != 3);
                    if (settings.isBackgroundRefreshAllowed()) {
                        long last = timestamps.getLong("last_refresh");
                        // The next run is counted from the last refresh, not from now: a last
                        // refresh at 10:00 with a 30-minute interval schedules 10:30, even when
                        // the change is made at 10:20.
                        UpdateBase.scheduleUpdate(this, last + settings.getRefreshIntervalMillis(), settings.isWakeupRefreshEnabled(), getUpdateServiceClass());
                    } else {
                        UpdateBase.cancelScheduledUpdates(this, getUpdateServiceClass());
                    }
                    updateRefreshStatus(pm);
                    processed = true;
                } else if (key.equals(getString(R.string.pref_refresh_interval_key))) {
                    if (settings.isBackgroundRefreshAllowed()) {
                        long last = timestamps.getLong("last_refresh");
                        UpdateBase.scheduleUpdate(this, last + settings.getRefreshIntervalMillis(), settings.isWakeupRefreshEnabled(), getUpdateServiceClass());
                    }
                    updateRefreshStatus(pm);
                    processed = true;
                } else if (key.equals(getString(R.string.pref_refresh_wakeup_key))) {
                    // The wake-up flag is an argument to scheduleUpdate, so toggling it
                    // reschedules the same time with the new flag.
                    if (settings.isBackgroundRefreshAllowed()) {
                        long last = timestamps.getLong("last_refresh");
                        UpdateBase.scheduleUpdate(this, last + settings.getRefreshIntervalMillis(), settings.isWakeupRefreshEnabled(), getUpdateServiceClass());
                    }
                    processed = true;
                } else if (key.equals(getString(R.string.pref_power_saver_start_key))) {
                    // Power-saver start and end show the stored HH:mm value through formatTime.
                    preference.setSummary(formatTime(settings.getPowerSaverStart()));
                    processed = true;
                } else if (key.equals(getString(R.string.pref_power_saver_end_key))) {
                    preference.setSummary(formatTime(settings.getPowerSaverEnd()));
                    processed = true;
                } else if (key.equals(getString(R.string.pref_refresh_unlock_key))) {
                    Preference refreshIntervalPreference = pm.findPreference(getString(R.string.pref_refresh_unlock_interval_key));
                    if (refreshIntervalPreference != null) {
                        refreshIntervalPreference.setEnabled(settings.getRefreshUnlockMode() != 0);
                    }
                    Preference refreshDelayPreference = pm.findPreference(getString(R.string.pref_refresh_unlock_delay_key));
                    if (refreshDelayPreference != null) {
                        refreshDelayPreference.setEnabled(settings.getRefreshUnlockMode() != 0);
                    }
                    processed = true;
                } else if (key.equals(getString(R.string.pref_refresh_unlock_interval_key))) {
                    preference.setSummary(String.valueOf(settings.getRefreshUnlockInterval()));
                    processed = true;
                } else if (key.equals(getString(R.string.pref_refresh_unlock_delay_key))) {
                    preference.setSummary(String.valueOf(settings.getRefreshUnlockDelay()));
                    processed = true;
                } else if (key.equals(getString(R.string.pref_hide_background_key))) {
                    Preference batteryPercentagePreference = pm.findPreference(getString(R.string.pref_hide_battery_background_key));
                    if (batteryPercentagePreference != null) {
                        batteryPercentagePreference.setEnabled(!settings.isBackgroundHidden());
                    }
                    Preference alphaPreference = pm.findPreference(getString(R.string.pref_widget_alpha_key));
                    if (alphaPreference != null) {
                        alphaPreference.setEnabled(!settings.isBackgroundHidden());
                    }
                    needsUpdate = true;
                    processed = true;
                } else if (key.equals(getString(R.string.pref_widget_alpha_key))) {
                    // When external storage is not mounted and the skin cache is off, only a toast
                    // is shown and needsUpdate is left as it is. Otherwise ClearCacheTask clears
                    // the background caches and reapplies the skin off the UI thread.
                    if (!WidgetUtils.isExternalStorageMounted() && !settings.isSkinCacheEnabled()) {
                        Toast.makeText(this, R.string.sd_card_error, Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            ClearCacheTask ccTask = new ClearCacheTask();
                            // A failure to start the task turns into an error toast; needsUpdate
                            // is still set afterwards.
                            ccTask.execute();
                        } catch (Exception e) {
                            Toast.makeText(this, R.string.action_error_msg, Toast.LENGTH_SHORT).show();
                        }
                        needsUpdate = true;
                    }
                    processed = true;
                } else if (key.equals(getString(R.string.pref_forecast_animation_key)) ||
                        key.equals(getString(R.string.pref_unlock_animation_key))) {
                    Preference wiperAnim = pm.findPreference(getString(R.string.pref_wiper_animation_key));
                    if (wiperAnim != null)
                        wiperAnim.setEnabled(settings.isForecastAnimated() || settings.isUnlockAnimated());
                    processed = true;
                } else if (key.equals(getString(R.string.pref_forecast_website_key))) {
                    preference.setSummary(settings.getForecastWebsite());
                    processed = true;
                } else if (key.equals(getString(R.string.pref_auto_suntime_key))) {
                    Preference sunriseTime = pm.findPreference(getString(R.string.pref_sunrise_time_key));
                    if (sunriseTime != null)
                        sunriseTime.setEnabled(!settings.isAutoSunTime());
                    Preference sunsetTime = pm.findPreference(getString(R.string.pref_sunset_time_key));
                    if (sunsetTime != null)
                        sunsetTime.setEnabled(!settings.isAutoSunTime());
                    needsUpdate = true;
                    processed = true;
                } else if (key.equals(getString(R.string.pref_app_locale_key))) {
                    needsUpdate = true;
                    processed = true;
                    finish();
                } else if (key.equals(getString(R.string.pref_skin_cache_key))) {
                    // Turning the skin cache on requires mounted external storage, or only a toast
                    // is shown; otherwise WidgetRefreshTask receives the new flag and clears files
                    // to match it.
                    boolean isSkinCacheEnabled = settings.isSkinCacheEnabled();
                    if (isSkinCacheEnabled && !WidgetUtils.isExternalStorageMounted()) {
                        Toast.makeText(this, R.string.sd_card_error, Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            WidgetRefreshTask wrTask = new WidgetRefreshTask();
                            wrTask.execute(isSkinCacheEnabled);
                        } catch (Exception e) {
                            Toast.makeText(this, R.string.action_error_msg, Toast.LENGTH_SHORT).show();
                        }
                        needsUpdate = true;
                    }
                    processed = true;
                } else if (key.equals(getString(R.string.pref_check_update_key))) {
                    // Turning the update check on runs it at once instead of waiting for the daily
                    // check in onStart; turning it off starts nothing.
                    if (settings.isUpdateCheckEnabled()) {
                        try {
                            UpdateCheckTask uTask = new UpdateCheckTask();
                            uTask.execute();
                        } catch (Exception ex) {
                        }
                    }
                    processed = true;
                }
            }
        }
    }

    /**
     * Sets up the color and notification section with the same rules as the matching
     * applyPreferenceChange branches: list summaries, the notification color's enabled state and
     * the ringtone title.
     */
    public final void updateColorPreferences(PreferenceManager pm) {
        refreshListSummary(pm, getString(R.string.pref_temp_format_key));
        refreshListSummary(pm, getString(R.string.pref_wind_unit_key));
        refreshListSummary(pm, getString(R.string.pref_temp_icon_color_key));
        Preference color = pm.findPreference(getString(R.string.pref_notify_text_color_key));
        if (color != null)
            color.setEnabled(settings.isTempNotifyEnabled() || settings.isWeatherAlertsEnabled());
        // Any failure while resolving the ringtone leaves the summary as defined in the layout.
        Preference ringtone = pm.findPreference(getString(R.string.pref_alert_ringtone_key));
        if (ringtone != null) {
            try {
                String uri = settings.getAlertRingtone();
                Ringtone ringtoneObj = RingtoneManager.getRingtone(this, Uri.parse(uri));
                ringtone.setSummary(ringtoneObj.getTitle(this));
            } catch (Exception ex) {
            }
        }
        refreshListSummary(pm, getString(R.string.pref_led_color_key));
    }

    /**
     * Sets up the date section; here the offset summary carries the current-value label in front
     * of the number.
     */
    public final void updateDatePreferences(PreferenceManager pm) {
        refreshListSummary(pm, getString(R.string.pref_date_format_key));
        refreshListSummary(pm, getString(R.string.pref_extra_info_key));
        Preference forecastPref = pm.findPreference(getString(R.string.pref_adjust_offset_key));
        if (forecastPref != null) {
            int val = settings.getExtraInfo();
            forecastPref.setEnabled(val == 1 || val == 2);
            forecastPref.setSummary(getString(R.string.current_title) + ": " + String.valueOf(settings.getAdjustOffset()));
        }
    }

    /**
     * Sets up the refresh section with the enable rules of applyPreferenceChange: auto-refresh
     * value 3 disables interval, wake-up and power saver, and unlock mode 0 disables unlock
     * interval and delay. It ends with updateRefreshStatus, so timestamps must already exist.
     */
    public final void updateRefreshPreferences(PreferenceManager pm) {
        refreshListSummary(pm, getString(R.string.pref_auto_refresh_key));
        ListPreference refresth = (ListPreference) pm.findPreference(getString(R.string.pref_refresh_interval_key));
        if (refresth != null) {
            refresth.setEnabled(settings.getAutoRefreshValue() != 3);
            refresth.setSummary(refresth.getEntry());
        }
        Preference utw = pm.findPreference(getString(R.string.pref_refresh_wakeup_key));
        if (utw != null)
            utw.setEnabled(settings.getAutoRefreshValue() != 3);
        Preference smart = pm.findPreference(getString(R.string.pref_power_saver_mode_key));
        if (smart != null)
            smart.setEnabled(settings.getAutoRefreshValue() != 3);
        Preference starttime = pm.findPreference(getString(R.string.pref_power_saver_start_key));
        if (starttime != null) {
            String start = settings.getPowerSaverStart();
            starttime.setSummary(formatTime(start));
        }
        Preference endtime = pm.findPreference(getString(R.string.pref_power_saver_end_key));
        if (endtime != null) {
            String end = settings.getPowerSaverEnd();
            endtime.setSummary(formatTime(end));
        }
        refreshListSummary(pm, getString(R.string.pref_refresh_unlock_key));
        int mode = settings.getRefreshUnlockMode();
        Preference refresth1 = pm.findPreference(getString(R.string.pref_refresh_unlock_interval_key));
        if (refresth1 != null) {
            refresth1.setEnabled(mode != 0);
            refresth1.setSummary(getString(R.string.current_title) + ": " + String.valueOf(settings.getRefreshUnlockInterval()));
        }
        Preference refresth2 = pm.findPreference(getString(R.string.pref_refresh_unlock_delay_key));
        if (refresth2 != null) {
            refresth2.setEnabled(mode != 0);
            refresth2.setSummary(getString(R.string.current_title) + ": " + String.valueOf(settings.getRefreshUnlockDelay()));
        }
        updateRefreshStatus(pm);
    }

    public final void updateAnimationPreferences(PreferenceManager pm) {
        // Animation section: duration and transition list summaries, and the wiper option enabled
        // only while an animation is on.
        refreshListSummary(pm, getString(R.string.pref_forecast_animation_duration_key));
        refreshListSummary(pm, getString(R.string.pref_unlock_animation_duration_key));
        Preference wiperAnim = pm.findPreference(getString(R.string.pref_wiper_animation_key));
        if (wiperAnim != null)
            wiperAnim.setEnabled(settings.isForecastAnimated() || settings.isUnlockAnimated());
        refreshListSummary(pm, getString(R.string.pref_forecast_transition_key));
    }

    /**
     * Hide section: battery background and alpha are disabled while the background is hidden, and
     * the layout size list shows its entry.
     */
    public final void updateHidePreferences(PreferenceManager pm) {
        Preference batteryPercentagePreference = pm.findPreference(getString(R.string.pref_hide_battery_background_key));
        if (batteryPercentagePreference != null) {
            batteryPercentagePreference.setEnabled(!settings.isBackgroundHidden());
        }
        Preference alphaPreference = pm.findPreference(getString(R.string.pref_widget_alpha_key));
        if (alphaPreference != null) {
            alphaPreference.setEnabled(!settings.isBackgroundHidden());
        }
        refreshListSummary(pm, getString(R.string.pref_widget_layout_size_key));
    }

    /**
     * Writes a summary for each tap target from its stored action 0 to 4; any other value leaves
     * the summary untouched. For action 4 it shows the app name that onActivityResult stored under
     * the target's _app key. With no stored name it falls back to a text that differs by target:
     * for example change_location for location and condition, launch_app_settings for clock and
     * date.
     */
    public final void updateTapActionPreferences(PreferenceManager pm) {
        ListPreference clockHourTap = (ListPreference) pm.findPreference(getString(R.string.pref_clock_hour_tap_key));
        if (clockHourTap != null) {
            int action = settings.getClockHourTapAction();
            if (action == 0) {
                clockHourTap.setSummary(getString(R.string.do_nothing));
            } else if (action == 1) {
                clockHourTap.setSummary(getString(R.string.launch_alarm_app));
            } else if (action == 2) {
                clockHourTap.setSummary(getString(R.string.launch_app_settings));
            } else if (action == 3) {
                clockHourTap.setSummary(getString(R.string.launch_widget_settings));
            } else if (action == 4) {
                // Same key that startAppPicker passes for the clock hour target, so the picked app
                // name shows up here.
                String app = settings.getString("clock_hour_app", null);
                clockHourTap.setSummary(TextUtils.isEmpty(app) ? getString(R.string.launch_app_settings) : getString(R.string.launch_app, app));
            }
        }
        ListPreference clockMinuteTap = (ListPreference) pm.findPreference(getString(R.string.pref_clock_minute_tap_key));
        if (clockMinuteTap != null) {
            int action = settings.getClockMinuteTapAction();
            if (action == 0) {
                clockMinuteTap.setSummary(getString(R.string.do_nothing));
            } else if (action == 1) {
                clockMinuteTap.setSummary(getString(R.string.launch_alarm_app));
            } else if (action == 2) {
                clockMinuteTap.setSummary(getString(R.string.launch_app_settings));
            } else if (action == 3) {
                clockMinuteTap.setSummary(getString(R.string.launch_widget_settings));
            } else if (action == 4) {
                String app = settings.getString("clock_minute_app", null);
                clockMinuteTap.setSummary(TextUtils.isEmpty(app) ? getString(R.string.launch_app_settings) : getString(R.string.launch_app, app));
            }
        }
        ListPreference dateTap = (ListPreference) pm.findPreference(getString(R.string.pref_date_tap_key));
        if (dateTap != null) {
            int action = settings.getDateTapAction();
            if (action == 0) {
                dateTap.setSummary(getString(R.string.do_nothing));
            } else if (action == 1) {
                dateTap.setSummary(getString(R.string.launch_calendar_app));
            } else if (action == 2) {
                dateTap.setSummary(getString(R.string.launch_app_settings));
            } else if (action == 3) {
                dateTap.setSummary(getString(R.string.launch_widget_settings));
            } else if (action == 4) {
                String app = settings.getString("date_app", null);
                dateTap.setSummary(TextUtils.isEmpty(app) ? getString(R.string.launch_app_settings) : getString(R.string.launch_app, app));
            }
        }
        ListPreference locationTap = (ListPreference) pm.findPreference(getString(R.string.pref_location_tap_key));
        if (locationTap != null) {
            int action = settings.getLocationTapAction();
            if (action == 0) {
                locationTap.setSummary(getString(R.string.do_nothing));
            } else if (action == 1) {
                locationTap.setSummary(getString(R.string.change_location));
            } else if (action == 2) {
                locationTap.setSummary(getString(R.string.launch_app_settings));
            } else if (action == 3) {
                locationTap.setSummary(getString(R.string.launch_widget_settings));
            } else if (action == 4) {
                // Location falls back to change_location, not to the app settings text the clock
                // and date targets use.
                String app = settings.getString("location_app", null);
                locationTap.setSummary(TextUtils.isEmpty(app) ? getString(R.string.change_location) : getString(R.string.launch_app, app));
            }
        }
        ListPreference conditionTap = (ListPreference) pm.findPreference(getString(R.string.pref_condition_tap_key));
        if (conditionTap != null) {
            int action = settings.getConditionTapAction();
            if (action == 0) {
                conditionTap.setSummary(getString(R.string.do_nothing));
            } else if (action == 1) {
                conditionTap.setSummary(getString(R.string.change_location));
            } else if (action == 2) {
                conditionTap.setSummary(getString(R.string.launch_weather_forecast));
            } else if (action == 3) {
                conditionTap.setSummary(getString(R.string.launch_widget_settings));
            } else if (action == 4) {
                String app = settings.getString("condition_app", null);
                conditionTap.setSummary(TextUtils.isEmpty(app) ? getString(R.string.change_location) : getString(R.string.launch_app, app));
            }
        }
        ListPreference temperatureTap = (ListPreference) pm.findPreference(getString(R.string.pref_temperature_tap_key));
        if (temperatureTap != null) {
            int action = settings.getTemperatureTapAction();
            if (action == 0) {
                temperatureTap.setSummary(getString(R.string.do_nothing));
            } else if (action == 1) {
                temperatureTap.setSummary(getString(R.string.launch_weather_forecast));
            } else if (action == 2) {
                temperatureTap.setSummary(getString(R.string.launch_app_settings));
            } else if (action == 3) {
                temperatureTap.setSummary(getString(R.string.launch_widget_settings));
            } else if (action == 4) {
                String app = settings.getString("temperature_app", null);
                // Temperature falls back to the widget settings text, and weather and forecast to
                // their forecast texts.
                temperatureTap.setSummary(TextUtils.isEmpty(app) ? getString(R.string.launch_widget_settings) : getString(R.string.launch_app, app));
            }
        }
        ListPreference weatherTap = (ListPreference) pm.findPreference(getString(R.string.pref_weather_tap_key));
        if (weatherTap != null) {
            int action = settings.getWeatherTapAction();
            if (action == 0) {
                weatherTap.setSummary(getString(R.string.do_nothing));
            } else if (action == 1) {
                weatherTap.setSummary(getString(R.string.update_weather));
            } else if (action == 2) {
                weatherTap.setSummary(getString(R.string.launch_weather_forecast));
            } else if (action == 3) {
                weatherTap.setSummary(getString(R.string.launch_widget_settings));
            } else if (action == 4) {
                String app = settings.getString("weather_app", null);
                weatherTap.setSummary(TextUtils.isEmpty(app) ? getString(R.string.launch_weather_forecast) : getString(R.string.launch_app, app));
            }
        }
        ListPreference forecastTap = (ListPreference) pm.findPreference(getString(R.string.pref_forecast_tap_key));
        if (forecastTap != null) {
            int action = settings.getForecastTapAction();
            if (action == 0) {
                forecastTap.setSummary(getString(R.string.do_nothing));
            } else if (action == 1) {
                forecastTap.setSummary(getString(R.string.launch_default_forecast_website));
            } else if (action == 2) {
                forecastTap.setSummary(getString(R.string.launch_custom_forecast_website));
            } else if (action == 3) {
                forecastTap.setSummary(getString(R.string.quit_forecast_screen));
            } else if (action == 4) {
                String app = settings.getString("forecast_app", null);
                forecastTap.setSummary(TextUtils.isEmpty(app) ? getString(R.string.launch_default_forecast_website) : getString(R.string.launch_app, app));
            }
        }
        // The custom website is editable only for forecast tap action 2; onPreferenceChange
        // applies the same rule to the list position of a newly chosen value.
        Preference forecastWebsite = pm.findPreference(getString(R.string.pref_forecast_website_key));
        if (forecastWebsite != null) {
            forecastWebsite.setSummary(settings.getForecastWebsite());
            forecastWebsite.setEnabled(settings.getForecastTapAction() == 2);
        }
        // Sunrise and sunset show their selected entry and are editable only while automatic sun
        // times are off.
        ListPreference sunriseTime = (ListPreference) pm.findPreference(getString(R.string.pref_sunrise_time_key));
        if (sunriseTime != null) {
            sunriseTime.setSummary(sunriseTime.getEntry());
            sunriseTime.setEnabled(!settings.isAutoSunTime());
        }
        ListPreference sunsetTime = (ListPreference) pm.findPreference(getString(R.string.pref_sunset_time_key));
        if (sunsetTime != null) {
            sunsetTime.setSummary(sunsetTime.getEntry());
            sunsetTime.setEnabled(!settings.isAutoSunTime());
        }
        refreshListSummary(pm, getString(R.string.pref_app_locale_key));
    }

    /**
     * Ids of the managed dialogs used with showDialog and dismissDialog; onCreateDialog builds
     * them.
     */
    private static final int DIALOG_REFRESH_INTERVAL_WARN = 1;
    private static final int DIALOG_PROGRESS = 2;

    /**
     * Builds a managed dialog the first time showDialog asks for its id. The progress spinner
     * cannot be cancelled, so it stays until a task's onPostExecute dismisses it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_REFRESH_INTERVAL_WARN:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.attention))
                        .setMessage(getString(R.string.refresh_interval_msg))
                        .setPositiveButton(R.string.btn_ok, null)
                        .create();
                break;
            case DIALOG_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progress.setTitle(R.string.please_wait);
                progress.setMessage(getString(R.string.processing));
                progress.setIndeterminate(true);
                progress.setCancelable(false);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (isBusy)
            return true;
        final PreferenceManager pm = preference.getPreferenceManager();
        // For list preferences the new value is mapped to its entry position; findIndexOfValue
        // gives -1 for an unknown value, and non-list preferences keep 0.
        int entryIdx = 0;
        if (preference instanceof ListPreference) {
            ListPreference list = (ListPreference) preference;
            entryIdx = list.findIndexOfValue((String) newValue);
        }
        String key = preference.getKey();
        boolean processed = true;
        if (key.equals(getString(R.string.pref_refresh_interval_key))) {
            // Positions 0 to 2, and -1, show a warning dialog, but the value is still accepted;
            // position 3, for example, shows nothing.
            if (entryIdx < 3) {
                showDialog(DIALOG_REFRESH_INTERVAL_WARN);
            }
            processed = true;
        } else if (key.equals(getString(R.string.pref_clock_hour_tap_key))) {
            // Position 4 opens the app picker for this target; the list value is stored now, and
            // the picked app is saved later in onActivityResult.
            if (entryIdx == 4) {
                startAppPicker("clock_hour_app", "clock_hour_pkg", "clock_hour_act");
            }
            processed = true;
        } else if (key.equals(getString(R.string.pref_clock_minute_tap_key))) {
            if (entryIdx == 4) {
                startAppPicker("clock_minute_app", "clock_minute_pkg", "clock_minute_act");
            }
            processed = true;
        } else if (key.equals(getString(R.string.pref_date_tap_key))) {
            if (entryIdx == 4) {
                startAppPicker("date_app", "date_pkg", "date_act");
            }
            processed = true;
        } else if (key.equals(getString(R.string.pref_location_tap_key))) {
            if (entryIdx == 4) {
                startAppPicker("location_app", "location_pkg", "location_act");
            }
            processed = true;
        } else if (key.equals(getString(R.string.pref_condition_tap_key))) {
            if (entryIdx == 4) {
                startAppPicker("condition_app", "condition_pkg", "condition_act");
            }
            processed = true;
        } else if (key.equals(getString(R.string.pref_temperature_tap_key))) {
            if (entryIdx == 4) {
                startAppPicker("temperature_app", "temperature_pkg", "temperature_act");
            }
            processed = true;
        } else if (key.equals(getString(R.string.pref_weather_tap_key))) {
            if (entryIdx == 4) {
                startAppPicker("weather_app", "weather_pkg", "weather_act");
            }
            processed = true;
        } else if (key.equals(getString(R.string.pref_forecast_tap_key))) {
            // The website field is enabled only for position 2, matching
            // updateTapActionPreferences.
            Preference forecastWebsite = pm.findPreference(getString(R.string.pref_forecast_website_key));
            if (forecastWebsite != null) {
                forecastWebsite.setEnabled(entryIdx == 2);
            }
            if (entryIdx == 4) {
                startAppPicker("forecast_app", "forecast_pkg", "forecast_act");
            }
            processed = true;
        } else if (key.equals(getString(R.string.pref_forecast_website_key))) {
            String val = (String) newValue;
            if (!TextUtils.isEmpty(val)) {
                boolean valid = false;
                if (val != null && val.trim().length() >= 8) {
                    Pattern p = Pattern.compile("^(https?)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]");
                    Matcher m = p.matcher(val);
                    valid = m.matches();
                }
                if (!valid) {
                    new AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.error_title)
                            .setMessage(R.string.forecast_website_error)
                            .setNeutralButton(R.string.btn_ok, null)
                            .show();
                    // Returning false keeps the old value, and the alert dialog tells the user
                    // why.
                    processed = false;
                }
            }
        } else {
            processed = false;
        }
        return processed;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Update-all request, sent for the widget color and for app picker results; the
            // notification color redraws through refreshWidgets instead.
            final Intent ui = new Intent(PreferencesBase.this, getUpdateServiceClass());
            ui.setAction("com.ixrazo.fancywidgets.UPDATE_ALL");
            try {
                if (requestCode == GET_COLOR_FOR_NOTIFY) {
                    // The resource default is used when the result lacks the color extra.
                    int defColor = getResources().getInteger(R.integer.pref_notify_text_color_default);
                    int newColor = data.getIntExtra(ColorPickerActivity.EXTRA_RESULT_COLOR, defColor);
                    settings.setNotifyTextColor(newColor);
                    refreshWidgets();
                } else if (requestCode == GET_COLOR_FOR_WIDGET) {
                    int defColor = getResources().getInteger(R.integer.pref_widget_text_color_default);
                    int newColor = data.getIntExtra(ColorPickerActivity.EXTRA_RESULT_COLOR, defColor);
                    settings.setWidgetTextColor(newColor);
                    startService(ui);
                } else if (requestCode == GET_APP_PICKER) {
                    // The result carries back the joined keys from startAppPicker. With three or
                    // more parts, the app name, package and activity are stored under them, for
                    // example clock_hour_app, clock_hour_pkg and clock_hour_act. An empty argument
                    // or fewer parts stores nothing and sends no update.
                    String t = data.getStringExtra(AppPickerActivity.extraArgument);
                    String app = data.getStringExtra(AppPickerActivity.extraResultAppName);
                    String pkg = data.getStringExtra(AppPickerActivity.extraResultPkgName);
                    String act = data.getStringExtra(AppPickerActivity.extraResultActivity);
                    if (!TextUtils.isEmpty(t)) {
                        String[] keys = t.split(";");
                        if (keys.length > 2) {
                            settings.setString(keys[0], app);
                            settings.setString(keys[1], pkg);
                            settings.setString(keys[2], act);
                            startService(ui);
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferences();
        // Crash reporting follows the stored error-reporting choice, and the stored app locale is
        // applied to this activity.
        CrashReporter.initRelease(this, settings.isUsageErrorReportingEnabled());
        WidgetUtils.setAppLocale(this, settings.getAppLocale());
        try {
            // If this lookup fails, versionName stays empty and versionCode stays 0.
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pi.versionName;
            versionCode = pi.versionCode;
        } catch (Exception ignored) {
        }
        timestamps = new WeatherPreferences(this);
        long last = timestamps.getLong("forecast_time");
        // forecast older than three days: refresh location and weather
        if (last + 259200000L < System.currentTimeMillis()) {
            // update_type 3 with the location action is the same request RefreshNowClick sends.
            Intent ux = new Intent();
            ux.setClass(this, getUpdateServiceClass());
            ux.setAction("com.ixrazo.fancywidgets.UPDATE_LOCATION");
            ux.putExtra("update_type", 3);
            startService(ux);
        }
        initSettings();
    }

    /**
     * Calls importSettings with no input stream on a worker thread, with isBusy blocking change
     * handling meanwhile. Afterwards the widgets are refreshed and skin files are rebuilt
     * according to the skin-cache flag now stored. On success a non-cancelable dialog waits for
     * OK, which closes the screen so onPause sends the update-all request.
     */
    final class ResetSettingsTask extends AsyncTask<Void, Integer, Void> {
        boolean succeeded = true;

        /**
         * Runs on the UI thread before doInBackground, so change handling is already blocked when
         * the import starts.
         */
        @Override protected void onPreExecute() {
            isBusy = true;
            showDialog(DIALOG_PROGRESS);
        }

        /**
         * Runs off the UI thread; an exception only clears succeeded, and onPostExecute reports
         * the outcome.
         */
        @Override protected Void doInBackground(Void... args) {
            try {
                backup.importSettings(null);
            } catch (Exception ex) {
                succeeded = false;
            }
            return null;
        }

        @Override protected void onPostExecute(final Void unused) {
            isBusy = false;
            needsUpdate = true;
            try {
                // dismissDialog throws IllegalArgumentException when no dialog with this id was
                // shown through showDialog; ignoring it lets the rest of the cleanup run.
                dismissDialog(DIALOG_PROGRESS);
            } catch (IllegalArgumentException ignored) {
            }
            refreshWidgets();
            boolean skinCacheEnabled = settings.isSkinCacheEnabled();
            try {
                WidgetRefreshTask wrTask = new WidgetRefreshTask();
                wrTask.execute(skinCacheEnabled);
            } catch (Exception ex) {
            }
            if (succeeded) {
                new AlertDialog.Builder(PreferencesBase.this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(R.string.success_title)
                        .setMessage(R.string.reset_success_msg)
                        .setCancelable(false)
                        .setNeutralButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int id) {
                                needsUpdate = true;
                                finish();
                            }
                        })
                        .show();
            } else {
                Toast.makeText(PreferencesBase.this, R.string.action_error_msg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Same flow as ResetSettingsTask, but the settings are imported from the backup file under the
     * external storage directory.
     */
    final class RestoreSettingsTask extends AsyncTask<Void, Integer, Void> {
        boolean succeeded = true;

        @Override protected void onPreExecute() {
            isBusy = true;
            showDialog(DIALOG_PROGRESS);
        }

        @Override protected Void doInBackground(Void... args) {
            try {
                FileInputStream fis = null;
                // Any open or import error is rethrown wrapped, so the outer catch marks the task
                // failed; the finally block closes the stream first on both paths.
                try {
                    File sd = Environment.getExternalStorageDirectory();
                    File appDir = new File(sd, SettingsBackup.storageDir + SettingsBackup.backupFileName);
                    fis = new FileInputStream(appDir);
                    backup.importSettings(fis);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (Exception ex) {
                        }
                    }
                }
            } catch (Exception ex) {
                succeeded = false;
            }
            return null;
        }

        @Override protected void onPostExecute(final Void unused) {
            isBusy = false;
            needsUpdate = true;
            try {
                dismissDialog(DIALOG_PROGRESS);
            } catch (IllegalArgumentException ignored) {
            }
            refreshWidgets();
            boolean skinCacheEnabled = settings.isSkinCacheEnabled();
            try {
                WidgetRefreshTask wrTask = new WidgetRefreshTask();
                wrTask.execute(skinCacheEnabled);
            } catch (Exception ex) {
            }
            if (succeeded) {
                new AlertDialog.Builder(PreferencesBase.this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(R.string.success_title)
                        .setMessage(R.string.restore_success_msg)
                        .setCancelable(false)
                        .setNeutralButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int id) {
                                needsUpdate = true;
                                finish();
                            }
                        })
                        .show();
            } else {
                Toast.makeText(PreferencesBase.this, R.string.action_error_msg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Exports settings on a worker thread and shows the backup path on success; it does not set
     * isBusy, so change handling stays active meanwhile.
     */
    final class BackupSettingsTask extends AsyncTask<Void, Integer, Void> {
        boolean succeeded = true;

        @Override protected void onPreExecute() {
            showDialog(DIALOG_PROGRESS);
        }

        @Override protected Void doInBackground(Void... args) {
            try {
                backup.exportSettings();
            } catch (Exception ex) {
                succeeded = false;
            }
            return null;
        }

        @Override protected void onPostExecute(final Void unused) {
            try {
                dismissDialog(DIALOG_PROGRESS);
            } catch (IllegalArgumentException ignored) {
            }
            if (succeeded) {
                new AlertDialog.Builder(PreferencesBase.this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(R.string.success_title)
                        .setMessage(getString(R.string.backup_success_msg, SettingsBackup.storageDir + SettingsBackup.backupFileName))
                        .setNeutralButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            } else {
                Toast.makeText(PreferencesBase.this, R.string.action_error_msg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Clears the cached backgrounds in the skin manager and in settings, then reapplies the skin;
     * failures are swallowed, and afterwards only the progress dialog is dismissed.
     */
    private final class ClearCacheTask extends AsyncTask<Void, Integer, Void> {
        @Override protected void onPreExecute() {
            showDialog(DIALOG_PROGRESS);
        }

        @Override protected Void doInBackground(Void... args) {
            try {
                // A fresh SkinManager over the shared settings object is created on the worker
                // thread for each run.
                SkinManager skinManager = new SkinManager(PreferencesBase.this, settings);
                skinManager.clearBackgroundCache();
                settings.clearBackgroundCache();
                skinManager.applySkin();
            } catch (Exception e) {
            }
            return null;
        }

        @Override protected void onPostExecute(final Void unused) {
            try {
                dismissDialog(DIALOG_PROGRESS);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Rebuilds skin files for the skin-cache flag passed as the single argument. With the flag on,
     * clock skin files, the clock cache and both sets of weather files are cleared. With it off,
     * clock skin files and weather files are cleared, and the background caches are cleared as
     * well when external storage is not mounted.
     */
    private final class WidgetRefreshTask extends AsyncTask<Boolean, Integer, Void> {
        @Override protected void onPreExecute() {
            showDialog(DIALOG_PROGRESS);
        }

        @Override protected Void doInBackground(Boolean... args) {
            SkinManager skinManager = new SkinManager(PreferencesBase.this, settings);
            if (args[0]) {
                skinManager.clearClockSkinFiles(false);
                skinManager.clearClockCache();
                skinManager.deleteWeatherFiles();
                skinManager.deleteWeatherSkinFiles();
            } else {
                // The mount state is read when the task runs and is passed on to
                // clearClockSkinFiles.
                boolean externalMounted = WidgetUtils.isExternalStorageMounted();
                skinManager.clearClockSkinFiles(externalMounted);
                skinManager.deleteWeatherFiles();
                if (!externalMounted) {
                    skinManager.clearBackgroundCache();
                    settings.clearBackgroundCache();
                }
            }
            return null;
        }

        @Override protected void onPostExecute(final Void unused) {
            try {
                dismissDialog(DIALOG_PROGRESS);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Fetches the update feed, reads the version from its app element and offers the download when
     * the feed's code is higher than the installed versionCode. latestVersionCode and
     * latestVersionName are written by the SAX handler on the worker thread and read in
     * onPostExecute.
     */
    private final class UpdateCheckTask extends AsyncTask<Void, Integer, Void> {
        private int latestVersionCode = 0;
        private String latestVersionName = "";

        @Override protected void onPreExecute() {
        }

        @Override protected Void doInBackground(Void... result) {
            HttpURLConnection connection = null;
            InputStream stream = null;
            try {
                connection = (HttpURLConnection) new URL(getUpdateCheckUrl()).openConnection();
                // The connect waits up to 10 s and each read up to 30 s, so a stalled server ends
                // the check as a failure.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(30000);
                connection.addRequestProperty("User-Agent", "Dalvik (Linux; U; Android; FancyWidget)");
                connection.connect();
                stream = connection.getInputStream();
                // Namespace awareness makes the handler receive the bare element name in
                // localName, which it compares with app.
                SAXParserFactory spf = SAXParserFactory.newInstance();
                spf.setNamespaceAware(true);
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                // external entities are not resolved where the parser allows turning them off
                try {
                    xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                } catch (Exception ignored) {
                }
                // Each feature is set in its own try, so a parser that rejects one still applies
                // the other.
                try {
                    xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception ignored) {
                }
                UpdateXmlHandler xmlHandler = new UpdateXmlHandler();
                xr.setContentHandler(xmlHandler);
                // The body is decoded as UTF-8 whatever charset the server declares.
                InputSource is = new InputSource(new InputStreamReader(stream, "UTF-8"));
                xr.parse(is);
            } catch (final Exception ex) {
                // Any network or parse failure counts as no newer version.
                latestVersionCode = 0;
            } finally {
                try {
                    if (stream != null)
                        stream.close();
                } catch (final Exception ex) {
                    // swallow
                }
                try {
                    if (connection != null)
                        connection.disconnect();
                } catch (final Exception ex) {
                    // swallow
                }
            }
            return null;
        }

        @Override protected void onPostExecute(final Void unused) {
            // The check time is recorded even after a failure, so onStart tries again a day later
            // at the earliest.
            settings.setLong("last_check_update", System.currentTimeMillis());
            // Prompts only while the screen is open and the feed has both a higher code and a
            // name. Example: installed 41 and feed 42 named 2.1 shows the dialog; feed 41, or 42
            // without a name, does not.
            if (!isFinishing() && versionCode < latestVersionCode && !TextUtils.isEmpty(latestVersionName)) {
                new AlertDialog.Builder(PreferencesBase.this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(R.string.new_version_title)
                        .setMessage(getString(R.string.new_version_msg, latestVersionName, getDisplayVersion()))
                        .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int id) {
                                try {
                                    // Opens the download page; if no activity handles it, an error
                                    // toast appears.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getUpdateDownloadUrl())));
                                } catch (final Exception ex) {
                                    Toast.makeText(PreferencesBase.this, R.string.action_error_msg, Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .show();
            }
        }

        /**
         * Reads versionCode and versionName from each app element; if several appear, the last one
         * wins.
         */
        final class UpdateXmlHandler extends DefaultHandler {
            @Override public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
                if (localName.equals("app")) {
                    String versionCode = attrs.getValue("versionCode");
                    // A missing code becomes -1 and a non-numeric one 0; neither exceeds an
                    // installed code of 0 or more, so no prompt follows.
                    if (null == versionCode) {
                        versionCode = "-1";
                    } else {
                        versionCode = versionCode.trim();
                    }
                    try {
                        latestVersionCode = Integer.parseInt(versionCode);
                    } catch (NumberFormatException nfe) {
                        latestVersionCode = 0;
                    }
                    String versionName = attrs.getValue("versionName");
                    if (null == versionName) {
                        versionName = "";
                    } else {
                        versionName = versionName.trim();
                    }
                    latestVersionName = versionName;
                }
            }

            @Override public void endElement(final String uri, final String localName, final String name) throws SAXException {
            }

            @Override public void characters(final char ch[], final int start, final int length) {
            }

            @Override public void startDocument() throws SAXException {
            }

            @Override public void endDocument() throws SAXException {
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (needsUpdate) {
            needsUpdate = false;
            final Intent ui = new Intent(PreferencesBase.this, getUpdateServiceClass());
            ui.setAction("com.ixrazo.fancywidgets.UPDATE_ALL");
            startService(ui);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts daily tracking only when error reporting is enabled, and records whether it bound
        // for onStop.
        if (settings.isUsageErrorReportingEnabled()) {
            adManager = StatsTracker.getInstance();
            adBound = adManager.trackDaily(this, getAdUnitId());
        }
        if (settings.isUpdateCheckEnabled()) {
            if (!updateChecked) {
                long lastCheckTime = settings.getLong("last_check_update");
                // check for updates at most once a day
                long nextCheckTime = lastCheckTime + 86400000L;
                long now = System.currentTimeMillis();
                // Example: with the last check at 09:00 the day before, nextCheckTime is 09:00
                // today, so at 10:00 today the check runs.
                if (nextCheckTime < now) {
                    try {
                        UpdateCheckTask uTask = new UpdateCheckTask();
                        uTask.execute();
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Calls back into StatsTracker only when onStart bound it.
        if (adBound) {
            StatsTracker.initFlurry(this);
        }
    }
}
