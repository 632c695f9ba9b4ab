/*
 * Hosts the widget settings screen. onCreate runs the privacy consent flow when consent is not yet
 * recorded, reports how the screen was opened, starts a background license check, inflates the
 * preference XML, and attaches click, change and intent handlers to whatever preferences it finds.
 * Depending on the licensed flag, it strips either the purchase entries or the premium settings
 * from their groups. Once consent is recorded, it requests a native ad dialog on the first visit
 * after the stored end-of-day time, and otherwise inserts an ad row into the settings group.
 * LicenseCheckThread posts confirmation dialogs through uiHandler, and LicenseCheckTask validates
 * a cached key and closes dialog id 2.
 */
package com.ixrazo.fancywidgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.renrafen.lib.statistical.StatisticalLibPreference;
import com.renrafen.lib.statistical.StatisticalManager;
import com.renrafen.lib.statistical.privacy.PrivacyManager;
import com.dorroto.sdk.amberadsdk.manager.AmberNativeManager;
import com.dorroto.sdk.amberadsdk.natived.base.AmberNativeEventListener;
import com.dorroto.sdk.amberadsdk.natived.helper.AmberViewBinder;
import com.ixrazo.fancywidgets.ad.AdLinearLayout;
import com.ixrazo.fancywidgets.ad.ExploreDialog;
import com.ixrazo.fancywidgets.dialog.MoreToExploreDialog;
import com.ixrazo.fancywidgets.core.PreferencesBase;
import com.ixrazo.fancywidgets.core.NotifyTextColorClick;
import com.ixrazo.fancywidgets.core.AlertTestClick;
import com.ixrazo.fancywidgets.core.RefreshNowClick;
import com.ixrazo.fancywidgets.core.WidgetTextColorClick;
import com.ixrazo.fancywidgets.core.BackupSettingsClick;
import com.ixrazo.fancywidgets.core.RestoreSettingsClick;
import com.ixrazo.fancywidgets.core.ResetSettingsClick;
import com.ixrazo.fancywidgets.core.WidgetUtils;
import com.ixrazo.fancywidgets.util.AppPrefs;
import com.ixrazo.fancywidgets.util.tools.StatisticsReporter;
import com.ixrazo.fancywidgets.license.LicenseManager;
import com.ixrazo.fancywidgets.license.UnlockLauncher;
import com.ixrazo.fancywidgets.settings.LicensePreferences;
import com.tracking.analytics.AnalyticsTracker;

import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

/**
 * Widget settings configuration
 */
public class PreferencesActivity extends PreferencesBase implements OnSharedPreferenceChangeListener, OnPreferenceChangeListener {

    /**
     * Inflated once in onCreate with no parent. Its only use is as the parent argument when the
     * loaded native ad builds its view.
     */
    LinearLayout adContainer;

    /**
     * Starts false and is written by LicenseCheckThread. onCreate reads it to decide which
     * preferences to remove.
     */
    private boolean licensed = false;

    /**
     * Read for the license type and the last check time. The license data and signature are
     * blanked when a type-1 license has no unlocker signature.
     */
    private LicensePreferences licenseStore = null;
    /**
     * Created in onCreate on the main thread, so Runnables posted from LicenseCheckThread run
     * where dialogs may be built.
     */
    private Handler uiHandler;
    private LicenseManager licenseManager = null;
    private PreferenceManager preferenceManager;
    /**
     * The "settings" group looked up in onCreate. It receives the ad row on visits where the daily
     * dialog is not due, and stays null if the XML has no such group.
     */
    private PreferenceGroup settingsGroup;

    /**
     * Finds the key anywhere on the screen through findPreference, then asks the given group to
     * drop it. A null group or a key that is not found leaves the screen unchanged.
     */
    private void removePreference(PreferenceGroup group, final String preferenceKey) {
        if (group != null) {
            Preference preference = findPreference(preferenceKey);
            if (preference != null) {
                group.removePreference(preference);
            }
        }
    }

    @Override
    protected final String getAppTitle() {
        return getString(R.string.app_name);
    }

    @Override
    protected final String getDisplayVersion() {
        // The condition compares two different string literals, so it is false and the
        // android_market string is returned.
        return getString("google".equals("amazon") ? R.string.amazon_appstore : R.string.android_market);
    }

    @Override
    protected final void addPreferences() {
        settings = new WidgetPreferences(this);
    }

    @Override
    protected final void initSettings() {
        backup = new ConfiguredWidgetProvider(this, versionCode);
    }

    @Override
    protected final String getAdUnitId() {
        return "YOUR_APP_KEY";
    }

    @Override
    protected final Class<?> getUpdateServiceClass() {
        return UpdateService.class;
    }

    @Override
    protected final void refreshWidgets() {
        // This base-class refresh hook delegates to sendWeatherNotifications.
        WeatherNotifier.sendWeatherNotifications(this);
    }

    @Override
    protected final void startNotifyTest() {
        // Builds an alert from the weather_alert text, the notify_test_title summary and a fixed
        // "Default" location id, then shows it under id 666. stopNotifyTest cancels that same id,
        // so the two numbers must match.
        WeatherNotifier weatherNotifier = new WeatherNotifier(this);
        String notifications = getString(R.string.weather_alert);
        String summary = getString(R.string.notify_test_title);
        String locationId = "Default";
        weatherNotifier.buildAlertNotification(notifications, summary, locationId);
        weatherNotifier.showNotification(666);
    }

    @Override
    protected final void stopNotifyTest() {
        WeatherNotifier weatherNotifier = new WeatherNotifier(this);
        weatherNotifier.cancelNotification(666);
    }

    @Override
    protected final String getUpdateDownloadUrl() {
        // The same literal comparison is false, so the second URL is returned.
        return "google".equals("amazon") ? "http://www.amazon.com/gp/mas/dl/android?p=com.ixrazo.fancywidgets"
                : "http://market.android.com/details?id=com.ixrazo.fancywidgets";
    }

    @Override
    protected final String getUpdateCheckUrl() {
        // The vendor literal is non-empty, so the URL that carries the vendor query parameter is
        // chosen.
        return !TextUtils.isEmpty("google")
                ? "http://updates.example/apps/checkupdate.php?package=com.ixrazo.fancywidgets" + "&vendor=google"
                : "http://updates.example/apps/checkupdate.php?package=com.ixrazo.fancywidgets";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflating with a null parent leaves the layout detached. onNativeAdLoaded later passes
        // it to createAdView as the parent.
        adContainer = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.ad_parent, null);

        // The consent flow runs only while the flag is unset. Each branch of the listener ends
        // with setGdprAccepted, either directly or from the nested callback.
        if (!AppPrefs.isGdprAccepted(PreferencesActivity.this)) {
            final PrivacyManager privacyManager = PrivacyManager.a();
            // For state 1, the listener makes a second PrivacyManager call whose own callback
            // records consent. Any other state records consent at once.
            PrivacyManager.IPrivacyDialogListener listener = new PrivacyManager.IPrivacyDialogListener() {
                @Override
                public final void a(int state) {
                    if (state == 1) {
                        PrivacyManager.a().a(PreferencesActivity.this, new PrivacyManager.IPrivacyDialogListener() {
                            @Override
                            public final void a(int state) {
                                AppPrefs.setGdprAccepted(PreferencesActivity.this);
                            }
                        });
                    } else {
                        AppPrefs.setGdprAccepted(PreferencesActivity.this);
                    }
                }
            };

            // When StatisticalLibPreference.e is true, the code goes straight to listener.a(1).
            // Otherwise the value from f decides: 0 is resolved from the locale and persisted
            // through a(this, 1 or 2), 1 sets isAgree, and anything else falls through to
            // listener.a(1).
            if (!StatisticalLibPreference.e(PreferencesActivity.this)) {
                int state = StatisticalLibPreference.f(PreferencesActivity.this);
                boolean isAgree = false;
                if (state == 0) {
                    // countries that require explicit consent
                    if ("AT,BE,BG,CY,HR,CZ,DK,EE,FI,FR,DE,GR,HU,IE,IT,LV,LT,LU,MT,NL,PL,PT,RO,SK,SI,ES,SE,CH,GB,IS,LI,NO"
                            .contains(Locale.getDefault().getCountry())) {
                        // Example: a default country of "DE" is found in the comma-joined list, so
                        // isAgree becomes true and 1 is stored. A country of "US" is not found, so
                        // 2 is stored and the listener is invoked directly.
                        isAgree = true;
                        StatisticalLibPreference.a(this, 1);
                    } else {
                        StatisticalLibPreference.a(this, 2);
                    }
                } else if (state == 1) {
                    isAgree = true;
                }
                // With isAgree set, the listener is handed to privacyManager.a, which reports back
                // through it. Otherwise the listener is called with 1, the same state the nested
                // consent path expects.
                if (isAgree) {
                    privacyManager.a(PreferencesActivity.this, listener, true);
                } else {
                    listener.a(1);
                }
            } else {
                listener.a(1);
            }
        }

        Intent intent = getIntent();
        // When the extra is absent, the default false reports "0".
        boolean fromWidget = intent.getBooleanExtra("from_widget", false);
        if (fromWidget) {
            StatisticsReporter.reportHomepageShow(PreferencesActivity.this, "1");
        } else {
            StatisticsReporter.reportHomepageShow(PreferencesActivity.this, "0");
        }

        preferenceManager = getPreferenceManager();
        // These three fields must be assigned before the thread starts two lines below, because
        // its run method reads licenseManager, licenseStore and uiHandler.
        uiHandler = new Handler();
        licenseStore = new LicensePreferences(this);
        licenseManager = LicenseManager.getInstance();
        new LicenseCheckThread().start();

        // Must come before every findPreference below. Without it each lookup returns null and
        // every handler is silently skipped.
        addPreferencesFromResource(R.xml.preferences);

        // FancyWidget customization
        Preference pref = preferenceManager.findPreference(getString(R.string.pref_location_settings_key));
        if (pref != null) {
            // Returning true marks the click handled, so the framework does not also start an
            // intent attached to the preference.
            pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent();
                    intent.setClass(PreferencesActivity.this, LocationSettingsActivity.class);
                    startActivity(intent);
                    return true;
                }
            });
        }

        pref = preferenceManager.findPreference(getString(R.string.pref_appearance_settings_key));
        if (pref != null) {
            pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // This handler only logs an event. Returning true consumes the click.
                    StatisticalManager.a().a(PreferencesActivity.this, "appearance_setting_show");
                    return true;
                }
            });
        }

        pref = preferenceManager.findPreference("gdpr");
        if (pref != null) {
            pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Passes a null listener together with the privacy policy description string.
                    PrivacyManager.a().a(PreferencesActivity.this, null, R.string.privacy_policy_desc);
                    return true;
                }
            });
        }

        pref = preferenceManager.findPreference("more_to_explore");
        if (pref != null) {
            pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new MoreToExploreDialog(PreferencesActivity.this).show();
                    StatisticalManager.a().a(PreferencesActivity.this, "dialog_show");
                    return true;
                }
            });
        }

        // This local variable shadows the field but holds the same manager object.
        PreferenceManager preferenceManager = this.preferenceManager;
        // notification
        Preference pref1 = preferenceManager.findPreference(getString(com.ixrazo.fancywidgets.core.R.string.pref_notify_text_color_key));
        if (pref1 != null) {
            pref1.setOnPreferenceClickListener(new NotifyTextColorClick(this));
        }
        pref1 = preferenceManager.findPreference(getString(com.ixrazo.fancywidgets.core.R.string.pref_alert_test_key));
        if (pref1 != null) {
            pref1.setOnPreferenceClickListener(new AlertTestClick(this));
        }

        // refresh
        preferenceManager = this.preferenceManager;
        pref1 = preferenceManager.findPreference(getString(com.ixrazo.fancywidgets.core.R.string.pref_refresh_interval_key));
        if (pref1 != null) {
            // Value changes to the refresh interval go to this activity as its
            // OnPreferenceChangeListener. Returning false from that listener rejects the new
            // value.
            pref1.setOnPreferenceChangeListener(PreferencesActivity.this);
        }
        pref1 = preferenceManager.findPreference(getString(com.ixrazo.fancywidgets.core.R.string.pref_refresh_now_key));
        if (pref1 != null) {
            pref1.setOnPreferenceClickListener(new RefreshNowClick(this));
        }

        // widget customization
        pref1 = this.preferenceManager.findPreference(getString(com.ixrazo.fancywidgets.core.R.string.pref_widget_text_color_key));
        if (pref1 != null) {
            pref1.setOnPreferenceClickListener(new WidgetTextColorClick(this));
        }

        // Tap customizations
        PreferenceManager preferenceManager1 = this.preferenceManager;
        // The base-class helper takes string resource ids, nine in total, covering the tap-action
        // keys and the forecast website key.
        super.bindChangeListener(preferenceManager1, com.ixrazo.fancywidgets.core.R.string.pref_clock_hour_tap_key);
        super.bindChangeListener(preferenceManager1, com.ixrazo.fancywidgets.core.R.string.pref_clock_minute_tap_key);
        super.bindChangeListener(preferenceManager1, com.ixrazo.fancywidgets.core.R.string.pref_date_tap_key);
        super.bindChangeListener(preferenceManager1, com.ixrazo.fancywidgets.core.R.string.pref_location_tap_key);
        super.bindChangeListener(preferenceManager1, com.ixrazo.fancywidgets.core.R.string.pref_condition_tap_key);
        super.bindChangeListener(preferenceManager1, com.ixrazo.fancywidgets.core.R.string.pref_temperature_tap_key);
        super.bindChangeListener(preferenceManager1, com.ixrazo.fancywidgets.core.R.string.pref_weather_tap_key);
        super.bindChangeListener(preferenceManager1, com.ixrazo.fancywidgets.core.R.string.pref_forecast_tap_key);
        super.bindChangeListener(preferenceManager1, com.ixrazo.fancywidgets.core.R.string.pref_forecast_website_key);

        // Skin changers
        pref = this.preferenceManager.findPreference(getString(R.string.pref_clock_skin_key));
        if (pref != null) {
            // Skin entries get an intent and no click listener, so the default click handling
            // starts the matching market activity.
            pref.setIntent(new Intent(this, ClockSkinMarket.class));
        }
        pref = this.preferenceManager.findPreference(getString(R.string.pref_weather_skin_key));
        if (pref != null) {
            pref.setIntent(new Intent(this, WeatherSkinMarket.class));
        }
        pref = this.preferenceManager.findPreference(getString(R.string.pref_battery_skin_key));
        if (pref != null) {
            pref.setIntent(new Intent(this, BatterySkinMarket.class));
        }

        // backup restore
        preferenceManager1 = this.preferenceManager;
        pref1 = preferenceManager1.findPreference(getString(com.ixrazo.fancywidgets.core.R.string.pref_backup_settings_key));
        if (pref1 != null)
            pref1.setOnPreferenceClickListener(new BackupSettingsClick(this));
        pref1 = preferenceManager1.findPreference(getString(com.ixrazo.fancywidgets.core.R.string.pref_restore_settings_key));
        if (pref1 != null)
            pref1.setOnPreferenceClickListener(new RestoreSettingsClick(this));
        pref1 = preferenceManager1.findPreference(getString(com.ixrazo.fancywidgets.core.R.string.pref_reset_settings_key));
        if (pref1 != null)
            pref1.setOnPreferenceClickListener(new ResetSettingsClick(this));

        this.setupAboutAndHelp(preferenceManager);

        Preference purchase = findPreference(getString(R.string.pref_purchase_unlocker_key));
        if (purchase != null) {
            purchase.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // The purchase entry launches with false and the enter-license entry with
                    // true. That flag is the only difference between the two handlers.
                    UnlockLauncher.launch(PreferencesActivity.this, UnlockActivity.class, false);
                    return true;
                }
            });
        }

        Preference enterLicense = findPreference(getString(R.string.pref_enter_license_key));
        if (enterLicense != null) {
            enterLicense.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    UnlockLauncher.launch(PreferencesActivity.this, UnlockActivity.class, true);
                    return true;
                }
            });
        }

        settingsGroup = (PreferenceGroup) findPreference("settings");
        PreferenceGroup group = (PreferenceGroup) findPreference(getString(R.string.pref_information_key));
        // When licensed, only the purchase and enter-license entries leave the information group.
        // Otherwise premium entries are removed from their groups one by one, and any group
        // missing from the XML is skipped by removePreference.
        if (licensed) {
            removePreference(group, getString(R.string.pref_purchase_unlocker_key));
            removePreference(group, getString(R.string.pref_enter_license_key));
        } else {
            PreferenceGroup weatherSettings = (PreferenceGroup) findPreference(getString(R.string.pref_weather_settings_key));
            removePreference(weatherSettings, getString(R.string.pref_show_feel_temp_key));
            removePreference(weatherSettings, getString(R.string.pref_show_live_range_key));
            removePreference(weatherSettings, getString(R.string.pref_notify_settings_key));
            PreferenceGroup refreshOtherSettings = (PreferenceGroup) findPreference(getString(R.string.pref_refresh_other_settings_key));
            removePreference(refreshOtherSettings, getString(R.string.pref_refresh_all_locations_key));

            PreferenceGroup elementSettings = (PreferenceGroup) findPreference(getString(R.string.pref_element_settings_key));
            removePreference(elementSettings, getString(R.string.pref_hide_battery_background_key));
            removePreference(elementSettings, getString(R.string.pref_hide_today_key));
            removePreference(elementSettings, getString(R.string.pref_hide_percentage_key));

            PreferenceGroup skinsSettings = (PreferenceGroup) findPreference(getString(R.string.pref_skins_key));
            removePreference(skinsSettings, getString(R.string.pref_battery_skin_key));

            PreferenceGroup settingsSettings = (PreferenceGroup) findPreference(getString(R.string.pref_settings_key));
            removePreference(settingsSettings, getString(R.string.pref_animation_settings_key));

            PreferenceGroup otherSettings = (PreferenceGroup) findPreference(getString(R.string.pref_other_settings_key));
            removePreference(otherSettings, getString(R.string.pref_skin_cache_key));

            PreferenceGroup rootSettings = (PreferenceGroup) findPreference(getString(R.string.pref_root_key));
            removePreference(rootSettings, getString(R.string.pref_tools_key));

            if ("google".equals("amazon")) {
                removePreference(group, getString(R.string.pref_purchase_unlocker_key));
            }
        }

        // Time updates are scheduled only when at least one widget is placed.
        if (BaseWidgetProvider.hasAnyWidget(this)) {
            UpdateService.scheduleTimeUpdate(this, UpdateService.class);
        }

        // Ads are considered only if the consent flag is set at this point in onCreate.
        if (AppPrefs.isGdprAccepted(PreferencesActivity.this)) {
            SharedPreferences sharedPreferences = getSharedPreferences("fancy_statical", Context.MODE_PRIVATE);

            boolean showTodayDialog = false;
            // Example: on the first open at 10:00 the stored value is 0, so the gate opens and
            // today 23:59:59 is saved. A second open at 15:00 finds the current time below that
            // value, so it takes the else branch.
            long maxMill = sharedPreferences.getLong("today_max_mill", 0);
            if (System.currentTimeMillis() > maxMill) {
                Calendar today = Calendar.getInstance();
                today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
                maxMill = today.getTimeInMillis();
                // The end-of-day time is saved before the ad is requested, so a failed load still
                // closes the gate until the next day.
                getSharedPreferences("fancy_statical", Context.MODE_PRIVATE).edit().putLong("today_max_mill", maxMill).apply();

                showTodayDialog = true;
            }
            if (showTodayDialog) {
                // Maps the ad_dialog layout's view ids onto the native ad's image, title, text,
                // call-to-action, icon and privacy icon.
                AmberViewBinder binder1 = new AmberViewBinder.Builder(R.layout.ad_dialog)
                        .mainImageId(R.id.iv_ad_facebook_big_img)
                        .titleId(R.id.tv_ad_facebook_title)
                        .textId(R.id.tv_ad_facebook_desc)
                        .callToActionId(R.id.tv_ad_facebook_todo)
                        .iconImageId(R.id.iv_ad_facebook_icon)
                        .privacyInformationIconImageId(R.id.iv_ad_facebook_adchoice).build();

                Activity activity = PreferencesActivity.this;
                // Builds the manager from the app id and placement strings in resources. Only the
                // loaded callback does any work.
                AmberNativeManager amberNativeManager = new AmberNativeManager(
                        activity,
                        activity.getResources().getString(R.string.amber_ad_app_id),
                        activity.getResources().getString(R.string.main_page_dialog_native),
                        binder1, new AmberNativeEventListener() {
                    public final void onNativeAdLoaded(final com.dorroto.sdk.amberadsdk.natived.base.AmberNativeAd ad) {
                        // adContainer serves only as the inflation parent. The rendered view is
                        // then shown inside ExploreDialog.
                        View adView = ad.createAdView(adContainer);
                        ad.renderAdView(adView);


                        View btInstallView = adView.findViewById(R.id.tv_ad_facebook_todo);
                        adView.findViewById(R.id.iv_ad_facebook_big_img);
                        // Only the call-to-action view is registered as the clickable target.
                        ad.prepare(adView, Collections.singletonList(btInstallView));

                        ExploreDialog homeExploreDialog = new ExploreDialog(PreferencesActivity.this, adView);

                        // The load can complete after the user has left. The isFinishing check
                        // keeps the dialog from being shown on an activity that is going away.
                        if (!PreferencesActivity.this.isFinishing()) {
                            homeExploreDialog.show();
                        }
                    }

                    @Override
                    public void onNativeAdRequest(com.dorroto.sdk.amberadsdk.natived.base.AmberNativeAd ad) {
                    }

                    @Override
                    public void onNativeAdClick(com.dorroto.sdk.amberadsdk.natived.base.AmberNativeAd ad) {
                    }

                    @Override
                    public void onNativeAdImpression(com.dorroto.sdk.amberadsdk.natived.base.AmberNativeAd ad) {
                    }

                    @Override
                    public void onNativeAdFailed(String s) {
                    }

                });
                amberNativeManager.requestAd();
            } else {
                // On visits where the dialog is not due, a row using the fead_ad_parent layout is
                // added at order 4 in the settings group. Nothing is added if the group is
                // missing.
                if (settingsGroup != null) {
                    Preference showPreference = new Preference(PreferencesActivity.this);
                    Log.e("PreferencesActivity", "showPreference: " + showPreference.getLayoutResource());
                    showPreference.setLayoutResource(R.layout.fead_ad_parent);
                    showPreference.setOrder(4);
                    settingsGroup.addPreference(showPreference);
                }
            }
        }
    }

    public void onDestroy() {
        // Clears the static ad view held by AdLinearLayout before the base class tears down.
        AdLinearLayout.clearAdView();
        super.onDestroy();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsTracker.onPagePause(this);
        // Pairs with the registration in onResume, so no change callbacks arrive while the screen
        // is paused.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        getIntent().getAction();
        getIntent().getDataString();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.onPageResume(this);
        // These base-class updates run before the listener is registered, so any preference writes
        // they make are not echoed back through onSharedPreferenceChanged.
        updateDatePreferences(preferenceManager);
        updateColorPreferences(preferenceManager);
        updateRefreshPreferences(preferenceManager);
        updateHidePreferences(preferenceManager);
        updateAnimationPreferences(preferenceManager);
        updateTapActionPreferences(preferenceManager);
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences, java.lang.String)
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // Keys with no preference on screen, such as entries removed by the license filter, return
        // null and are ignored. Otherwise the base class applies the change to that preference.
        Preference pref = findPreference(key);
        if (pref != null) {
            applyPreferenceChange(pref);
        }
    }

    /**
     * Decides the license state off the UI thread. It sets licensed, may post a confirmation
     * dialog, and on the licensed path either re-validates a type-1 license's unlocker signature
     * or writes the license cache.
     */
    private final class LicenseCheckThread extends Thread {

        public final void run() {
            licensed = licenseManager.isValid();
            if (!licensed) {
                // On the unlocker path the key is fixed at null, so the dialog shows
                // unlocker_detected_msg and Yes only opens dialog 2 without starting a task.
                if (LicenseManager.hasUnlockerSignature(PreferencesActivity.this)) {
                    updateChecked = true;
                    final String key = null;
                    // isFinishing is checked on this thread before posting. The dialog itself is
                    // built inside the posted Runnable on the UI thread.
                    if (!isFinishing()) {
                        uiHandler.post(new Runnable() {
                            public final void run() {
                                new AlertDialog.Builder(PreferencesActivity.this)
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .setTitle(R.string.confirm_title)
                                        .setMessage((key == null) ? R.string.unlocker_detected_msg : R.string.license_detected_msg)
                                        .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                                            public final void onClick(DialogInterface dialog, int id) {
                                                showDialog(2);
                                                if (key != null) {
                                                    new PreferencesActivity.LicenseCheckTask()
                                                            .execute(new String[]{key});
                                                }
                                            }
                                        })
                                        .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                                            public final void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        })
                                        .show();
                            }
                        });
                    }
                } else {
                    // TextUtils.isEmpty is true for null as well as for an empty string, so no
                    // dialog appears when no key is cached.
                    final String key = LicenseManager.readCachedKey(PreferencesActivity.this);
                    if (!TextUtils.isEmpty(key)) {
                        updateChecked = true;
                        if (!isFinishing()) {
                            uiHandler.post(new Runnable() {
                                public final void run() {
                                    new AlertDialog.Builder(PreferencesActivity.this)
                                            .setIcon(android.R.drawable.ic_dialog_info)
                                            .setTitle(R.string.confirm_title)
                                            .setMessage((key == null) ? R.string.unlocker_detected_msg : R.string.license_detected_msg)
                                            .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                                                public final void onClick(DialogInterface dialog, int id) {
                                                    // Shows dialog 2 first. LicenseCheckTask dismisses
                                                    // it in onPostExecute once the key is validated.
                                                    showDialog(2);
                                                    if (key != null) {
                                                        new PreferencesActivity.LicenseCheckTask()
                                                                .execute(new String[]{key});
                                                    }
                                                }
                                            })
                                            .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                                                public final void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            })
                                            .show();
                                }
                            });
                        }
                    }
                }
            } else {
                // A type-1 license stays valid only while the unlocker signature is present.
                // Without it, the manager is cleared, the stored data and signature are blanked,
                // and licensed is reset. Any other type writes the cache when none exists.
                if (licenseStore.getLicenseType() == 1) {
                    if (LicenseManager.hasUnlockerSignature(PreferencesActivity.this)) {
                        long lastLvlCheck = licenseStore.getLong("last_lvl_check");
                        // recheck after ten days; the result is not used
                        if (lastLvlCheck + 864000000L < System.currentTimeMillis()) {
                            WidgetUtils.isNetworkConnected(PreferencesActivity.this, false);
                        }
                    } else {
                        licenseManager.clear();
                        licenseStore.setLicenseData("");
                        licenseStore.setLicenseSignature("");
                        licensed = false;
                    }
                } else if (!LicenseManager.cacheExists())
                    licenseManager.writeCache(PreferencesActivity.this);
            }
        }

        private LicenseCheckThread() {
        }
    }

    /**
     * Validates one license key in the background. It is started with a single-element String
     * array, and its result is reported when it finishes.
     */
    final class LicenseCheckTask extends AsyncTask {
        /**
         * Shadows the outer licensed field and holds only this task's result.
         */
        private boolean licensed = false;
        private UnlockLauncher licenseChecker;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The cast succeeds because execute receives a String[] as its varargs array.
            String[] asString = (String[]) params;
            licensed = licenseChecker.validate(asString[0]);
            return null;
        }

        @Override
        protected final void onPostExecute(Object result) {
            try {
                // dismissDialog throws IllegalArgumentException when dialog 2 was never shown
                // through showDialog. The exception is swallowed so the result is still reported.
                dismissDialog(2);
            } catch (IllegalArgumentException ignored) {
            }
            UnlockLauncher.showResult(PreferencesActivity.this, licensed, licenseChecker.errorCode);
        }

        @Override
        protected final void onPreExecute() {
            // Runs on the UI thread before doInBackground, so licenseChecker is set before
            // validate is called.
            licenseChecker = new UnlockLauncher(PreferencesActivity.this);
        }

        private LicenseCheckTask() {
        }
    }

}
