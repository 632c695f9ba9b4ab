/*
 * Shows a full-screen weather panel, or a moon-phase panel, for one weather category at a time.
 * ForecastLayout holds the looked-up child views and the state of the current category. Its
 * setCategory reads that category's stored values from WeatherPreferences and binds them. refresh
 * then restarts the icon bounce and weather effects. onResume reloads the display settings and
 * runs setCategory followed by refresh; the broadcast receiver, the menu, the back key, new
 * intents and horizontal flings do the same. Three timers run on one main-thread Handler: a
 * per-minute clock tick, a ten-minute auto-finish and an optional auto-refresh posted on the root
 * view.
 */
package com.ixrazo.fancywidgets;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.ixrazo.commons.view.MyImageSwitcher;
import com.ixrazo.commons.view.MyTextSwitcher;
import com.ixrazo.fancywidgets.sun.GeoLocation;
import com.ixrazo.fancywidgets.sun.SunTimes;
import com.ixrazo.fancywidgets.core.ForecastBase;
import com.ixrazo.fancywidgets.core.MoonPhase;
import com.ixrazo.fancywidgets.core.SkinManager;
import com.ixrazo.fancywidgets.core.ThumbnailRef;
import com.ixrazo.fancywidgets.core.WidgetUtils;
import com.ixrazo.fancywidgets.license.LicenseChecker;
import com.ixrazo.fancywidgets.settings.LocationAliasPreferences;
import com.ixrazo.fancywidgets.settings.ProviderList;
import com.ixrazo.fancywidgets.settings.WeatherPreferences;
import com.ixrazo.fancywidgets.weather.WeatherAlert;
import com.ixrazo.fancywidgets.weather.WeatherUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The settings object used throughout is inherited from ForecastBase and is created in
 * setupLicense. onCreate asks the activity to finish when settings is still null after
 * super.onCreate.
 */
public class ForecastActivity extends ForecastBase
{
    /**
     * Built in onCreate around a FlingListener; onTouchEvent hands every touch event to it, so
     * swipes anywhere on the activity can change the category.
     */
    protected GestureDetector gestureDetector;
    /**
     * Main-thread handler created in onCreate and shared by clockTicker, finishRunnable and the
     * license checker. Timers are restarted by removing the same Runnable instance before posting
     * it again, so each chain stays single.
     */
    protected Handler refreshHandler;
    /**
     * Position of the current category inside categories. Flings and category extras in intents
     * keep it in step with the category field, and setCategory shows it one-based in the page
     * label.
     */
    private int categoryIndex = 0;
    /**
     * Category names loaded once in onCreate. Their count decides whether the page label and the
     * fling tip appear, and where fling navigation wraps.
     */
    private List<String> categories;

    /**
     * Fills the inherited settings field with a WidgetPreferences instance. onCreate relies on it
     * being non-null after super.onCreate.
     */
    @Override
    public final void setupLicense() {
        settings = new WidgetPreferences(this);
    }

    @Override
    public final String getPublicKey() {
        return "YOUR_APP_KEY";
    }

    /**
     * Per-category weather store created in onCreate with the initial "Default" value. Later
     * category changes go through setProfile in setCategory rather than through a new instance.
     */
    private WeatherPreferences prefs = null;
    /**
     * Its licensed flag gates two features: weather alerts in setCategory and autoFinish in
     * onResume.
     */
    private LicenseChecker licenseChecker2;
    /**
     * Maps a condition plus icon code, or a moon-phase index, to a ThumbnailRef. The ref carries
     * either an iconUri or a resourceId, and the callers always prefer the uri.
     */
    private SkinManager iconProvider = null;
    /**
     * Passed to WidgetUtils.resolveStringValue to turn the stored location value into the text
     * shown and shared.
     */
    private LocationAliasPreferences formatter = null;
    /**
     * This flag and the three below are re-read from settings in every onResume, so a change made
     * in the preferences screen shows once the activity resumes.
     */
    private boolean use24Hour;
    /**
     * Filled from settings.isCelsius() and passed as the second argument of every
     * formatTemperature call in this class.
     */
    private boolean roundTemps;
    private boolean showDetails;
    /**
     * Every range string joins two values with "/": a high of 20 and a low of 12 gives "20/12"
     * when this is 0, and "12/20" for any other value.
     */
    private int tempOrder;  // 0=high/low, 1=low/high
    /**
     * Set in onResume when the transition mode is 1 or 2. It therefore stays true whenever
     * slideAnimation is true, and it drives the condition, temperature, humidity, wind, location
     * and clock switchers.
     */
    private boolean animated = false;
    /**
     * True only for transition mode 2. Drives the logo, the day columns, the page number, the feel
     * line and the sunrise/sunset rows.
     */
    private boolean slideAnimation = false;

    /**
     * Name of the category on screen. "Default" has special handling: the device time zone is used
     * instead of the stored one, and a menu refresh asks for a location update instead of a plain
     * weather update.
     */
    private String category = "Default";
    /**
     * Recomputed in onResume. When false, scheduleFinish posts nothing and refresh skips both the
     * bounce and the weather effects.
     */
    private boolean autoFinish = true;

    /**
     * Ids for the menu items. onCreateOptionsMenu adds items with these ids, onPrepareOptionsMenu
     * looks two of them up to swap visibility, and onOptionsItemSelected switches on them.
     */
    private static final int ACTION_CONFIG = 0;
    private static final int ACTION_REFRESH = 1;
    private static final int ACTION_LOCATION = 2;
    private static final int ACTION_CLOCK_SKIN = 3;
    private static final int ACTION_WEATHER_SKIN = 4;
    private static final int ACTION_MOONPHASE = 5;
    private static final int ACTION_FORECAST = 6;
    private static final int ACTION_SHARE = 7;

    /**
     * Raw transition setting. onResume turns it into the two animation flags; any value other than
     * 1 or 2 leaves both flags false.
     */
    private int displayMode;

    /**
     * Wraps the root forecast view for one category at a time. It holds every child view found in
     * its constructor, plus the current category's condition, daytime flag, fetch time and effects
     * object. The clock ticker and the share menu read that state from outside. onCreate creates
     * one instance and reuses it for every category switch.
     */
    final class ForecastLayout
    {
        /**
         * Written by setCategory. The clock ticker reads it to decide whether the stored time zone
         * applies.
         */
        public String category;
        /**
         * condition, conditionDetail and daytime are a snapshot of the current weather taken in
         * setCategory. updateCurrentWeather, the day-0 tap and the share text read these fields
         * instead of reloading them.
         */
        public String condition = null;
        public String conditionDetail = "";
        public boolean daytime = true;
        public View root = null;
        /**
         * Provider index read from prefs in setCategory. 0 shows its logo without a link and hides
         * both the fifth day and the feel line; 2 switches the feel label; values outside 0..4
         * hide the logo entirely.
         */
        public int logoProvider;
        public String location = "";
        /**
         * True only when forecastTime is less than three days old; set by setCategory and read by
         * refresh and the share menu.
         */
        public boolean hasForecast = false;
        /**
         * Time the forecast was fetched. It is the base for the date of each forecast day, at one
         * day per index.
         */
        public long forecastTime;
        /**
         * Replaced by a new WeatherEffects on every setCategory and null before the first call.
         * startAnimator and refresh both check it for null.
         */
        public WeatherEffects animator;
        /**
         * The two fades are loaded on first use and then shared by every text and image switcher
         * in the layout.
         */
        private Animation fadeInAnimation = null;
        private Animation fadeOutAnimation = null;
        private TextView lastUpdateView = null;
        /**
         * Package-visible because clockTicker writes the time through setTextSwitcher on this
         * view.
         */
        MyTextSwitcher clockView;

        /**
         * Looks up every child of the forecast root once. Any id missing from the layout stays
         * null. The helper methods null-check their view, but the direct setVisibility calls in
         * setCategory and updateCurrentWeather expect their views to exist.
         */
        public ForecastLayout(View forecast) {
            root = forecast;
            lastUpdateView = (TextView)root.findViewById(R.id.last_update);
            pageNumberView = (MyTextSwitcher)root.findViewById(R.id.pagenumber);
            locationView = (MyTextSwitcher)root.findViewById(R.id.location);
            clockView = (MyTextSwitcher)root.findViewById(R.id.clock);
            conditionView = (MyTextSwitcher)root.findViewById(R.id.condition);
            dowDay0View = (MyTextSwitcher)root.findViewById(R.id.dow_day0);
            tempDay0View = (MyTextSwitcher)root.findViewById(R.id.temp_day0);
            dowDay1View = (MyTextSwitcher)root.findViewById(R.id.dow_day1);
            tempDay1View = (MyTextSwitcher)root.findViewById(R.id.temp_day1);
            dowDay2View = (MyTextSwitcher)root.findViewById(R.id.dow_day2);
            tempDay2View = (MyTextSwitcher)root.findViewById(R.id.temp_day2);
            dowDay3View = (MyTextSwitcher)root.findViewById(R.id.dow_day3);
            tempDay3View = (MyTextSwitcher)root.findViewById(R.id.temp_day3);
            dowDay4View = (MyTextSwitcher)root.findViewById(R.id.dow_day4);
            tempDay4View = (MyTextSwitcher)root.findViewById(R.id.temp_day4);
            humidityView = (MyTextSwitcher)root.findViewById(R.id.humidity);
            windView = (MyTextSwitcher)root.findViewById(R.id.wind);
            sunriseView = (MyTextSwitcher)root.findViewById(R.id.sunrise);
            sunsetView = (MyTextSwitcher)root.findViewById(R.id.sunset);
            tempView = (MyTextSwitcher)root.findViewById(R.id.temp);
            feelView = (MyTextSwitcher)root.findViewById(R.id.feel);
            rangeView = (MyTextSwitcher)root.findViewById(R.id.range);
            logoView = (MyImageSwitcher)root.findViewById(R.id.logo);
            iconView = (MyImageSwitcher)root.findViewById(R.id.icon);
            iconDay0View = (MyImageSwitcher)root.findViewById(R.id.icon_day0);
            iconDay1View = (MyImageSwitcher)root.findViewById(R.id.icon_day1);
            iconDay2View = (MyImageSwitcher)root.findViewById(R.id.icon_day2);
            iconDay3View = (MyImageSwitcher)root.findViewById(R.id.icon_day3);
            iconDay4View = (MyImageSwitcher)root.findViewById(R.id.icon_day4);
            separatorView = root.findViewById(R.id.separator);
            dividerView = root.findViewById(R.id.divider);
            emptyForecastView = root.findViewById(R.id.empty_forecast);
            alertView = root.findViewById(R.id.alert);
            fcDay0View = root.findViewById(R.id.fc_day0);
            fcDay1View = root.findViewById(R.id.fc_day1);
            fcDay2View = root.findViewById(R.id.fc_day2);
            fcDay3View = root.findViewById(R.id.fc_day3);
            fcDay4View = root.findViewById(R.id.fc_day4);
            dynamicTip1View = (TextView)root.findViewById(R.id.dynamic_tip1);
            dynamicTip2View = (TextView)root.findViewById(R.id.dynamic_tip2);
            separatorView2 = root.findViewById(R.id.separator);
            forecastDayView = (MyTextSwitcher)root.findViewById(R.id.forecastday);
        }

        private MyTextSwitcher pageNumberView;
        private MyTextSwitcher locationView;
        MyTextSwitcher conditionView;
        private MyTextSwitcher dowDay0View;
        private MyTextSwitcher tempDay0View;
        private MyTextSwitcher dowDay1View;
        private MyTextSwitcher tempDay1View;
        private MyTextSwitcher dowDay2View;
        private MyTextSwitcher tempDay2View;
        private MyTextSwitcher dowDay3View;
        private MyTextSwitcher tempDay3View;
        private MyTextSwitcher dowDay4View;
        private MyTextSwitcher tempDay4View;
        MyTextSwitcher humidityView;
        MyTextSwitcher windView;
        private MyTextSwitcher sunriseView;
        private MyTextSwitcher sunsetView;
        MyTextSwitcher tempView;
        MyTextSwitcher feelView;
        MyTextSwitcher rangeView;
        private MyImageSwitcher logoView;
        MyImageSwitcher iconView;
        private MyImageSwitcher iconDay0View;
        private MyImageSwitcher iconDay1View;
        private MyImageSwitcher iconDay2View;
        private MyImageSwitcher iconDay3View;
        private MyImageSwitcher iconDay4View;
        private View separatorView;
        private View dividerView;
        private View emptyForecastView;
        private View alertView;
        private View fcDay0View;
        private View fcDay1View;
        private View fcDay2View;
        private View fcDay3View;
        private View fcDay4View;
        private TextView dynamicTip1View;
        private TextView dynamicTip2View;
        View separatorView2;
        MyTextSwitcher forecastDayView;

        /**
         * Resolves the id through the activity's findViewById, because ForecastLayout is not a
         * View itself. A missing view is skipped silently, and a non-null iconUri wins over
         * resourceId.
         */
        private void setIcon2(int resId, ThumbnailRef value) {
            ImageView iv = (ImageView)findViewById(resId);
            if (iv != null) {
                if (value.iconUri != null) {
                    iv.setImageURI(value.iconUri);
                } else {
                    iv.setImageResource(value.resourceId);
                }
            }
        }

        /**
         * Same lookup as setIcon2: it sets the text when the TextView exists and does nothing
         * otherwise.
         */
        private void setTextById(int resId, String value) {
            TextView tv = (TextView)findViewById(resId);
            if (tv != null) {
                tv.setText(value);
            }
        }

        /**
         * This array and the next two run in parallel: slot i of each holds the date, icon and
         * name of the i-th upcoming phase. updateMoonPhase fills at most these eight slots.
         */
        private int[] moonPhaseDowIds = {
                R.id.mp_dow_day0,
                R.id.mp_dow_day1,
                R.id.mp_dow_day2,
                R.id.mp_dow_day3,
                R.id.mp_dow_day4,
                R.id.mp_dow_day5,
                R.id.mp_dow_day6,
                R.id.mp_dow_day7
        };
        private int[] moonPhaseIconIds = {
                R.id.mp_icon_day0,
                R.id.mp_icon_day1,
                R.id.mp_icon_day2,
                R.id.mp_icon_day3,
                R.id.mp_icon_day4,
                R.id.mp_icon_day5,
                R.id.mp_icon_day6,
                R.id.mp_icon_day7
        };
        private int[] moonPhaseNameIds = {
                R.id.mp_name_day0,
                R.id.mp_name_day1,
                R.id.mp_name_day2,
                R.id.mp_name_day3,
                R.id.mp_name_day4,
                R.id.mp_name_day5,
                R.id.mp_name_day6,
                R.id.mp_name_day7
        };
        /**
         * Chooses which panel setCategory shows. The menu and the back key toggle it, the
         * moon-phase launch action sets it, and a category extra in onNewIntent clears it.
         */
        public boolean moonPhaseMode = false;

        /**
         * Sets a small day icon with fade animation and makes it clickable. A tap turns the large
         * current-weather area into a detail view of that day, and a tap on day 0 restores the
         * current conditions. The listener reads prefs at tap time, so it shows the values stored
         * then, not the ones passed in here.
         */
        private void bindDayForecast(View view, final String condition, final String conditionDetail, final int dayIndex) {
            if (view != null) {
                setIconWithAnimation(view, condition, conditionDetail, true, true);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Day 0 follows the real daytime flag; every other day gets effects as if
                        // in daytime.
                        boolean effectsEnabled;
                        // Old effects are cleared and the big icon hidden before rebinding.
                        // refresh at the end makes the icon visible again and reapplies the
                        // effects.
                        startAnimator();
                        iconView.setVisibility(View.INVISIBLE);
                        String condition2 = prefs.getDayCondition(dayIndex);
                        String conditionDetail2 = prefs.getDayIcon(dayIndex);
                        String iconUrl = null;
                        // Day 0 reloads the current condition and redraws everything with
                        // updateCurrentWeather. That call also brings back the temperature and
                        // separator views that a previous day tap hid.
                        if (dayIndex == 0) {
                            condition2 = prefs.getString("current_condition", null);
                            conditionDetail2 = prefs.getWeatherIcon();
                            effectsEnabled = daytime;
                            updateCurrentWeather();
                        } else {
                            effectsEnabled = true;
                            String currentTz = prefs.getTimeZone();
                            String profile = prefs.getProfile();
                            // The "Default" profile passes an empty zone so the formatter uses the
                            // device time zone. The same rule recurs in the sun calculation, the
                            // clock and sharing.
                            if (profile.equals("Default")) {
                                currentTz = "";
                            }

                            // date of the selected day
                            Date d = new Date(forecastTime + (dayIndex * 24L * 3600L * 1000L));
                            // For dayIndex 2 the date is forecastTime plus 172,800,000 ms. The
                            // long literals keep that product in long arithmetic.
                            String formattedDate = WidgetUtils.formatDateStyled(getActivity(), d, settings.getAppLocale(), currentTz, settings.getDateFormat());
                            String resolvedCondition = WeatherUtils.localizeCondition(getResources(), condition2, conditionDetail2,
                                    daytime, settings.getAppLocale(), showDetails);

                            setTextSwitcher(conditionView, resolvedCondition, animated);
                            // Picks the stored link for the tapped day. An index above 4 gives
                            // null, which leaves the big icon without a click action.
                            switch (dayIndex) {
                                case 0:
                                    iconUrl = prefs.getString("day0_url", null);
                                    break;
                                case 1:
                                    iconUrl = prefs.getString("day1_url", null);
                                    break;
                                case 2:
                                    iconUrl = prefs.getString("day2_url", null);
                                    break;
                                case 3:
                                    iconUrl = prefs.getString("day3_url", null);
                                    break;
                                case 4:
                                    iconUrl = prefs.getString("day4_url", null);
                                    break;
                                default:
                                    iconUrl = null;
                                    break;
                            }
                            // Forecast days always take the daytime icon, and no fade is used
                            // because the switcher changes at once.
                            bindClickableIcon(iconView, condition2, conditionDetail2, true, iconUrl);
                            forecastDayView.setVisibility(View.VISIBLE);
                            setTextSwitcher(forecastDayView, formattedDate, animated);
                            String high = WidgetUtils.formatTemperature(prefs.getDayHigh(dayIndex), roundTemps);
                            String low = WidgetUtils.formatTemperature(prefs.getDayLow(dayIndex), roundTemps);
                            // Day high and low come from the same per-day store used to fill the
                            // small columns.
                            setTextSwitcher(rangeView, (tempOrder == 0) ? high + "/" + low : low + "/" + high, animated);

                            long sunrise = prefs.getDaySunrise(dayIndex);
                            long sunset = prefs.getDaySunset(dayIndex);

                            // With automatic sun times on and a missing value (zero or negative),
                            // the times are computed from the stored coordinates. They are then
                            // written back to prefs, so a later tap on the same day reads them
                            // directly.
                            if (settings.isAutoSunTime() && (sunrise <= 0 || sunset <= 0)) {
                                float lat = prefs.getFloat("latitude");
                                float lon = prefs.getFloat("longitude");
                                // No calculation runs unless both coordinates are real numbers.
                                // Otherwise the stored values are kept.
                                if (!Float.isNaN(lat) && !Float.isNaN(lon)) {
                                    String tz = prefs.getTimeZone();
                                    String profile2 = prefs.getProfile();
                                    if (profile2.equals("Default")) {
                                        tz = "";
                                    }
                                    try {
                                        Calendar calendar = Calendar.getInstance();
                                        // An empty zone leaves the calendar in the device zone.
                                        // Any failure setting the zone is ignored the same way.
                                        if (!TextUtils.isEmpty(tz)) {
                                            try {
                                                calendar.setTimeZone(TimeZone.getTimeZone(tz));
                                            } catch (Exception ex) {
                                                // ignore
                                            }
                                        }
                                        // Moves the calendar to the same clock time dayIndex days
                                        // from now. For example, dayIndex 1 at 14:00 today gives
                                        // 14:00 tomorrow, and the sunrise and sunset of that date
                                        // are used.
                                        calendar.setTimeInMillis(System.currentTimeMillis() + dayIndex * 24L * 3600L * 1000L);
                                        GeoLocation geoLoc = new GeoLocation(lat, lon);
                                        SunTimes calc = new SunTimes(geoLoc, calendar.getTimeZone());
                                        sunrise = calc.getSunrise(calendar);
                                        sunset = calc.getSunset(calendar);
                                        prefs.setDaySunrise(dayIndex, sunrise);
                                        prefs.setDaySunset(dayIndex, sunset);
                                    } catch (Exception ex) {
                                        // ignore
                                    }
                                }
                                // Re-reads prefs after the attempt, so a failed calculation falls
                                // back to what was stored. updateSunTimes then hides both rows if
                                // either is still not positive.
                                sunrise = prefs.getDaySunrise(dayIndex);
                                sunset = prefs.getDaySunset(dayIndex);
                            }

                            updateSunTimes(sunrise, sunset);
                            // Current-only fields are hidden for forecast days.
                            // updateCurrentWeather shows temperature and separator again, and
                            // shows humidity and wind only if their data exist.
                            tempView.setVisibility(View.GONE);
                            feelView.setVisibility(View.GONE);
                            separatorView2.setVisibility(View.GONE);
                            humidityView.setVisibility(View.GONE);
                            windView.setVisibility(View.GONE);
                        }

                        // Points the effects at the tapped day's condition before refresh, so the
                        // rain or snow drawn by applyEffects matches the day shown.
                        if (animator != null) {
                            animator.condition = condition2;
                            animator.conditionDetail = conditionDetail2;
                            animator.effectsEnabled = effectsEnabled;
                            refresh();
                        }
                    }
                });
            }
        }

        /**
         * Looks up the icon in the active skin; a clear night may use a moon-phase icon when that
         * setting is on. The view must be a MyImageSwitcher. With animate false, null animations
         * are passed, while animateChanges still follows the animated flag.
         */
        private void setIconWithAnimation(View view, String condition, String conditionDetail, boolean daytime, boolean animate) {
            ThumbnailRef ref = iconProvider.getWeatherIcon(condition, conditionDetail, daytime, settings.isMoonPhaseWhenClear());
            MyImageSwitcher ms = (MyImageSwitcher)view;
            if ((ref.iconUri == null)) {
                ms.animateChanges = animated;
                ms.setImageResource(ref.resourceId,
                        animate ? getFadeInAnimation() : null,
                        animate ? getFadeOutAnimation() : null);
            } else {
                ms.animateChanges = animated;
                ms.setImageUri(ref.iconUri,
                        animate ? getFadeInAnimation() : null,
                        animate ? getFadeOutAnimation() : null);
            }
        }

        /**
         * Binds the big current or day icon and its tap action. A null url removes any earlier
         * listener, so a stale link from another day or category cannot fire.
         */
        final void bindClickableIcon(final View view, String condition, String conditionDetail, boolean daytime, final String url) {
            if (view != null) {
                setIconWithAnimation(view, condition, conditionDetail, daytime, false);
                if (url != null) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent launchIntent = new Intent();
                            // The action is read at tap time, so a preference change applies
                            // without rebinding. Action 0 and any value outside 0..4 do nothing.
                            switch (settings.getForecastTapAction()) {
                                case 0: { // none
                                    return;
                                }
                                case 1: { // weather site
                                    launchIntent.setAction(Intent.ACTION_VIEW);
                                    launchIntent.setData(Uri.parse(url));
                                } break;
                                // A blank or missing custom address falls back to the condition's
                                // own link.
                                case 2: { // custom website
                                    launchIntent.setAction(Intent.ACTION_VIEW);
                                    String website = settings.getForecastWebsite();
                                    if (website != null && website.trim().length() > 0) {
                                        launchIntent.setData(Uri.parse(website.trim()));
                                    } else {
                                        launchIntent.setData(Uri.parse(url));
                                    }
                                } break;
                                // This action only closes the activity and launches nothing.
                                case 3: { // exit
                                    finish();
                                    return;
                                }
                                // Both the package and the activity class must be non-empty to
                                // launch the chosen app. Otherwise it behaves like the
                                // weather-site action.
                                case 4: { // custom application
                                    String component = settings.getString("forecast_pkg", null);
                                    String className = settings.getString("forecast_act", null);
                                    if (component == null || className == null || (component.length() <= 0 || className.length() <= 0)) {
                                        launchIntent.setAction(Intent.ACTION_VIEW);
                                        launchIntent.setData(Uri.parse(url));
                                    } else {
                                        launchIntent.setClassName(component, className);
                                    }
                                } break;
                                default:
                                    return;
                            }
                            // NEW_TASK lets the target open in its own task, apart from this
                            // activity.
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            try {
                                startActivity(launchIntent);
                            } catch (Exception e) {
                                Toast.makeText(ForecastActivity.this, R.string.action_error_msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    view.setOnClickListener(null);
                }
            }
        }

        /**
         * Sets the provider logo with a fade whose use follows slideAnimation. A url makes the
         * logo open that site when tapped, and null clears any older click action.
         */
        private void setLogo(MyImageSwitcher view, int resourceId, final String url) {
            if (view != null) {
                view.animateChanges = slideAnimation;
                view.setImageResource(resourceId, getFadeInAnimation(), getFadeOutAnimation());
                if (url != null) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            try {
                                startActivity(launchIntent);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(ForecastActivity.this, R.string.action_error_msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    view.setOnClickListener(null);
                }
            }
        }

        /**
         * Fills the moon panel. The phase index for now drives the large icon and name.
         * collectUpcomingPhases then fills two parallel lists with the following phases and their
         * dates. The loop stops at the eight slots or the end of the lists, whichever comes first;
         * slots beyond the list keep their earlier contents.
         */
        private void updateMoonPhase() {
            String currentTz = prefs.getTimeZone();
            String location = prefs.getLocation();
            setTextSwitcher(locationView, WidgetUtils.resolveStringValue(location, formatter), animated);
            Date now = new Date();
            int idx = MoonPhase.getPhaseIndex(now);
            setIcon2(R.id.mpicon, iconProvider.getMoonIcon(idx));
            setTextById(R.id.mpname, MoonPhase.getPhaseName(idx, ForecastActivity.this));
            List<Integer> phaseIndexes = new ArrayList<Integer>();
            List<Date> phaseDates = new ArrayList<Date>();
            MoonPhase.collectUpcomingPhases(phaseIndexes, phaseDates, idx, now);
            // If, for example, only six phases come back, slots 0..5 are rewritten and slots 6 and
            // 7 are left as they were.
            for (int i = 0; i < 8 && i < phaseDates.size(); i++) {
                setTextById(moonPhaseDowIds[i], WidgetUtils.formatMonthDay(ForecastActivity.this, settings.getAppLocale(), currentTz, phaseDates.get(i)));
                setIcon2(moonPhaseIconIds[i], iconProvider.getMoonIcon(phaseIndexes.get(i)));
                setTextById(moonPhaseNameIds[i], MoonPhase.getPhaseName(phaseIndexes.get(i), ForecastActivity.this));
            }
        }

        /**
         * Must run after setCategory, since it uses the animator and hasForecast set there.
         * Posting to the root delays the bounce and effects until the view has been laid out, so
         * they start on a measured view.
         */
        public final void refresh() {
            startAnimator();
            // This local shadows the outer animated field. It is true only when a bounce is
            // queued, which requires an effects object, autoFinish and a current forecast.
            boolean animated = false;
            if (animator != null && autoFinish) {
                animated = hasForecast;
                if (animated) {
                    root.post(new Runnable() {
                        @Override
                        public void run() {
                            iconView.clearAnimation();
                            iconView.setVisibility(View.VISIBLE);
                            WeatherEffects effects = animator;
                            View icon = iconView;
                            if (icon != null) {
                                // The bounce animation is loaded once per WeatherEffects instance
                                // and cached on it. A new instance from setCategory loads it
                                // again.
                                if (effects.bounceAnimation == null) {
                                    effects.bounceAnimation = AnimationUtils.loadAnimation(effects.activity, R.anim.boing);
                                }
                                Animation bounce = effects.bounceAnimation;
                                if (bounce != null) {
                                    icon.startAnimation(bounce);
                                }
                            }
                        }
                    });
                }

                // Effects are drawn only in forecast mode with a current forecast, so the moon
                // panel never shows rain or snow.
                if (!moonPhaseMode && hasForecast) {
                    root.post(new Runnable() {
                        @Override
                        public void run() {
                            animator.applyEffects();
                        }
                    });
                }
            }
            // setCategory leaves the big icon INVISIBLE, so it must be shown here when no bounce
            // will reveal it.
            if (!animated && hasForecast) {
                iconView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Loaded on first use; the same Animation objects are then passed to every switcher in
         * this layout.
         */
        private Animation getFadeInAnimation() {
            if (fadeInAnimation == null) {
                fadeInAnimation = AnimationUtils.loadAnimation(ForecastActivity.this, R.anim.fade_in);
            }
            return fadeInAnimation;
        }

        private Animation getFadeOutAnimation() {
            if (fadeOutAnimation == null) {
                fadeOutAnimation = AnimationUtils.loadAnimation(ForecastActivity.this, R.anim.fade_out);
            }
            return fadeOutAnimation;
        }

        /**
         * Null-safe text update. The animate flag is stored in the switcher's animateChanges
         * before the change, and the shared fade pair is always passed.
         */
        final void setTextSwitcher(MyTextSwitcher textView, String value, boolean animate) {
            if (textView != null) {
                textView.animateChanges = animate;
                textView.setTextAnimated(value, getFadeInAnimation(), getFadeOutAnimation());
            }
        }

        /**
         * Rebinds the whole panel for a category. It resets the effects, the last-update line, the
         * page label and the tips, then fills either the moon panel or the forecast. Callers run
         * refresh afterwards to start the bounce and the effects. The outer category field is not
         * changed here.
         */
        public final void setCategory(String category) {
            this.category = category;
            prefs.setProfile(this.category);
            // Drops any auto-refresh queued by an earlier call. It is posted again near the end
            // only when a forecast is shown and the delay is positive.
            root.removeCallbacks(forecastRefresher);

            // The old effects are cleared before the animator field is replaced, since nothing can
            // reach that instance afterwards.
            startAnimator();
            location = prefs.getLocation();
            location = WidgetUtils.resolveStringValue(location, formatter);

            condition = prefs.getString("current_condition", null);
            conditionDetail = prefs.getWeatherIcon();
            // Daytime comes from the sunrise and sunset hours in settings, or from automatic sun
            // times when that option is on.
            daytime = WidgetUtils.isInTimeRange(ForecastActivity.this, category, settings.isAutoSunTime(), settings.getSunriseHour(), settings.getSunsetHour());

            animator = new WeatherEffects(ForecastActivity.this, (ViewGroup)root, settings, condition, conditionDetail, daytime, false);

            long lastRefresh = prefs.getLong("last_refresh");
            String format = getString(use24Hour ? R.string.date_time_24hour_format : R.string.date_time_12hour_format);
            Locale locale = WidgetUtils.toLocale(settings.getAppLocale());
            // A stored value of zero or less means the category was never refreshed, and the
            // "never" text is shown instead of a date.
            if (lastRefresh <= 0) {
                lastUpdateView.setText(getString(R.string.last_refresh, getString(R.string.never_refresh)));
            } else {
                lastUpdateView.setText(getString(R.string.last_refresh, WidgetUtils.formatDate(lastRefresh, format, locale)));
            }

            int totalCategories = categories.size();
            // With three categories and categoryIndex 1 the label reads "2 / 3". With a single
            // category the label is hidden, and the tip offers a mode switch instead of a fling.
            if (totalCategories > 1) {
                String pageNumber = String.valueOf(categoryIndex + 1) + " / " + totalCategories;
                setTextSwitcher(pageNumberView, pageNumber, slideAnimation);
                dynamicTip2View.setText(R.string.tip_fling);
                pageNumberView.setVisibility(View.VISIBLE);
            } else {
                if (moonPhaseMode) {
                    dynamicTip2View.setText(R.string.tip_switch_to_forecast);
                } else {
                    dynamicTip2View.setText(R.string.tip_switch_to_moonphase);
                }
                pageNumberView.setVisibility(View.GONE);
            }
            // Moon mode swaps the two panels and fills moon data only. No forecast binding runs
            // and no auto-refresh is posted in this branch.
            if (moonPhaseMode) {
                dynamicTip1View.setText(R.string.tip_refresh);

                findViewById(R.id.moonphaseinfo).setVisibility(View.VISIBLE);
                findViewById(R.id.forecastinfo).setVisibility(View.GONE);
                updateMoonPhase();
            } else {
                dynamicTip1View.setText(R.string.tip_weather_forecast);

                findViewById(R.id.moonphaseinfo).setVisibility(View.GONE);
                findViewById(R.id.forecastinfo).setVisibility(View.VISIBLE);

                // Removing the tick first keeps one clock chain running, however many times
                // setCategory is called.
                refreshHandler.removeCallbacks(clockTicker);
                if (!settings.isForecastClockHidden()) {
                    // Restarts the clock tick each time this runs in forecast mode.
                    refreshHandler.post(clockTicker);
                    clockView.setVisibility(View.VISIBLE);
                } else {
                    clockView.setVisibility(View.INVISIBLE);
                }

                hasForecast = false;
                forecastTime = prefs.getLong("forecast_time");
                // a forecast is shown for three days after it was fetched
                long expiration = forecastTime + 259200000L;
                long now = System.currentTimeMillis();
                if (expiration > now) {
                    hasForecast = true;
                }

                // hide optional weather views
                feelView.setVisibility(View.GONE);
                sunriseView.setVisibility(View.GONE);
                sunsetView.setVisibility(View.GONE);
                alertView.setVisibility(View.GONE);
                // The fifth day column starts hidden and is shown again below only when the
                // provider index is not 0.
                fcDay4View.setVisibility(View.GONE);
                // The big icon stays hidden until refresh shows it, with or without a bounce.
                iconView.setVisibility(View.INVISIBLE);

                // Without a fresh forecast only the location remains. Every data view is hidden
                // and the empty-forecast placeholder takes their place.
                if (!hasForecast) {
                    setTextSwitcher(locationView, location, animated);
                    logoView.setVisibility(View.INVISIBLE);
                    separatorView.setVisibility(View.INVISIBLE);
                    dividerView.setVisibility(View.INVISIBLE);
                    conditionView.setVisibility(View.INVISIBLE);
                    humidityView.setVisibility(View.INVISIBLE);
                    windView.setVisibility(View.INVISIBLE);
                    tempView.setVisibility(View.INVISIBLE);
                    rangeView.setVisibility(View.INVISIBLE);
                    fcDay0View.setVisibility(View.INVISIBLE);
                    fcDay1View.setVisibility(View.INVISIBLE);
                    fcDay2View.setVisibility(View.INVISIBLE);
                    fcDay3View.setVisibility(View.INVISIBLE);
                    emptyForecastView.setVisibility(View.VISIBLE);
                } else {
                    logoView.setVisibility(View.VISIBLE);
                    separatorView.setVisibility(View.VISIBLE);
                    dividerView.setVisibility(View.VISIBLE);
                    conditionView.setVisibility(View.VISIBLE);
                    humidityView.setVisibility(View.VISIBLE);
                    windView.setVisibility(View.VISIBLE);
                    tempView.setVisibility(View.VISIBLE);
                    rangeView.setVisibility(View.VISIBLE);
                    fcDay0View.setVisibility(View.VISIBLE);
                    fcDay1View.setVisibility(View.VISIBLE);
                    fcDay2View.setVisibility(View.VISIBLE);
                    fcDay3View.setVisibility(View.VISIBLE);
                    emptyForecastView.setVisibility(View.GONE);
                    logoProvider = prefs.getProvider();
                    // Each known provider index gets its logo, and only indices 1 to 4 make it
                    // clickable. Any other index hides the logo.
                    if (logoProvider == 0) {
                        setLogo(logoView, R.drawable.google_logo, null);
                    } else if (logoProvider == 1) {
                        setLogo(logoView, R.drawable.weatherbug_logo, "http://www.weatherbug.com/");
                    } else if (logoProvider == 2) {
                        setLogo(logoView, R.drawable.accuweather_logo, "http://www.accuweather.com/");
                    } else if (logoProvider == 3) {
                        setLogo(logoView, R.drawable.msn_logo, "http://weather.msn.com/");
                    } else if (logoProvider == 4) {
                        setLogo(logoView, R.drawable.twc_logo, "http://mw.weather.com/");
                    } else {
                        logoView.setVisibility(View.GONE);
                    }

                    setTextSwitcher(locationView, location, animated);
                    updateCurrentWeather();
                    // Alerts are shown only when licensed, and only the first parsed alert's link
                    // is used; a null link opens an empty Uri. When licensed with no alerts, the
                    // view stays hidden from the reset above.
                    if (licenseChecker2.licensed) {
                        List<WeatherAlert> alerts;
                        alerts = WeatherAlert.parseAlerts(prefs.getString("weather_alert", null));
                        if (alerts != null && alerts.size() > 0) {
                            final String url = alerts.get(0).url;
                            alertView.setVisibility(View.VISIBLE);
                            alertView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url == null ? "" : url));
                                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    try {
                                        startActivity(launchIntent);
                                    } catch (ActivityNotFoundException e) {
                                        Toast.makeText(ForecastActivity.this, R.string.action_error_msg, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    } else {
                        alertView.setVisibility(View.GONE);
                    }


                    // Columns 0 to 3 are always filled with weekday, range and a clickable icon.
                    // Each icon switches the big area to that day.
                    String dayDay0 = prefs.getDayOfWeek(0);
                    String condDay0 = prefs.getDayCondition(0);
                    String highDay0 = WidgetUtils.formatTemperature(prefs.getDayHigh(0), roundTemps);
                    String lowDay0 = WidgetUtils.formatTemperature(prefs.getDayLow(0), roundTemps);
                    setTextSwitcher(dowDay0View, dayDay0, slideAnimation);
                    setTextSwitcher(tempDay0View, (tempOrder == 0) ? highDay0 + "/" + lowDay0 : lowDay0 + "/" + highDay0, slideAnimation);
                    bindDayForecast(iconDay0View, condDay0, prefs.getDayIcon(0), 0);
                    String dayDay1 = prefs.getDayOfWeek(1);
                    String condDay1 = prefs.getDayCondition(1);
                    String highDay1 = WidgetUtils.formatTemperature(prefs.getDayHigh(1), roundTemps);
                    String lowDay1 = WidgetUtils.formatTemperature(prefs.getDayLow(1), roundTemps);
                    setTextSwitcher(dowDay1View, dayDay1, slideAnimation);
                    setTextSwitcher(tempDay1View, (tempOrder == 0) ? highDay1 + "/" + lowDay1 : lowDay1 + "/" + highDay1, slideAnimation);
                    bindDayForecast(iconDay1View, condDay1, prefs.getDayIcon(1), 1);
                    String dayDay2 = prefs.getDayOfWeek(2);
                    String condDay2 = prefs.getDayCondition(2);
                    String highDay2 = WidgetUtils.formatTemperature(prefs.getDayHigh(2), roundTemps);
                    String lowDay2 = WidgetUtils.formatTemperature(prefs.getDayLow(2), roundTemps);
                    setTextSwitcher(dowDay2View, dayDay2, slideAnimation);
                    setTextSwitcher(tempDay2View, (tempOrder == 0) ? highDay2 + "/" + lowDay2 : lowDay2 + "/" + highDay2, slideAnimation);
                    bindDayForecast(iconDay2View, condDay2, prefs.getDayIcon(2), 2);
                    String dayDay3 = prefs.getDayOfWeek(3);
                    String condDay3 = prefs.getDayCondition(3);
                    String highDay3 = WidgetUtils.formatTemperature(prefs.getDayHigh(3), roundTemps);
                    String lowDay3 = WidgetUtils.formatTemperature(prefs.getDayLow(3), roundTemps);
                    setTextSwitcher(dowDay3View, dayDay3, slideAnimation);
                    setTextSwitcher(tempDay3View, (tempOrder == 0) ? highDay3 + "/" + lowDay3 : lowDay3 + "/" + highDay3, slideAnimation);
                    bindDayForecast(iconDay3View, condDay3, prefs.getDayIcon(3), 3);
                    // The fifth column exists only for providers other than index 0, matching the
                    // earlier reset that hid it.
                    if (logoProvider != 0) {
                        String dayDay4 = prefs.getDayOfWeek(4);
                        String condDay4 = prefs.getDayCondition(4);
                        String highDay4 = WidgetUtils.formatTemperature(prefs.getDayHigh(4), roundTemps);
                        String lowDay4 = WidgetUtils.formatTemperature(prefs.getDayLow(4), roundTemps);
                        setTextSwitcher(dowDay4View, dayDay4, slideAnimation);
                        setTextSwitcher(tempDay4View, (tempOrder == 0) ? highDay4 + "/" + lowDay4 : lowDay4 + "/" + highDay4, slideAnimation);
                        bindDayForecast(iconDay4View, condDay4, prefs.getDayIcon(4), 4);
                        fcDay4View.setVisibility(View.VISIBLE);
                    }
                    // The setting is in seconds, so 300 gives a 300,000 ms delay. Zero or a
                    // negative value means no auto-refresh is posted.
                    long delay = settings.getAutoRefreshValue() * 1000L;
                    if (delay > 0) {
                        root.postDelayed(forecastRefresher, delay);
                    }

                    System.gc();
                }
            }
        }

        /**
         * Only clears the current effects; refresh starts them again. onPause, forecastRefresher
         * and tap handlers use it to stop the drawing.
         */
        public final void startAnimator() {
            if (animator != null) {
                animator.clearEffects();
            }
        }

        /**
         * Restores the big area to current conditions: it hides the forecast-day label and shows
         * the separator and temperature. Condition, icon, temperature, feel, range, sun times,
         * humidity and wind then come from the category's current values.
         */
        final void updateCurrentWeather() {
            forecastDayView.setVisibility(View.GONE);
            separatorView2.setVisibility(View.VISIBLE);
            tempView.setVisibility(View.VISIBLE);

            String resolvedCondition = WeatherUtils.localizeCondition(getResources(), condition, conditionDetail,
                    daytime, settings.getAppLocale(), showDetails);

            setTextSwitcher(conditionView, resolvedCondition, animated);
            String current_url = prefs.getString("current_url", null);
            // The current icon's link is stored under its own key, separate from the per-day links
            // used by bindDayForecast.
            bindClickableIcon(iconView, condition, conditionDetail, daytime, current_url);
            setTextSwitcher(tempView, WidgetUtils.formatTemperature(prefs.getCurrentTemp(), roundTemps), animated);
            // The feel line is shown only for providers other than index 0. Index 2 labels it with
            // the real-feel string, and the others use the feel-like string.
            if (logoProvider != 0) {
                String feelText = getString(R.string.feel_like);
                if (logoProvider == 2) {
                    feelText = getString(R.string.real_feel);
                }
                setTextSwitcher(feelView, feelText + ": " + WidgetUtils.formatTemperature(prefs.getCurrentFeel(), roundTemps), slideAnimation);
                feelView.setVisibility(View.VISIBLE);
            }
            String high = WidgetUtils.formatTemperature(prefs.getCurrentHigh(), roundTemps);
            String low = WidgetUtils.formatTemperature(prefs.getCurrentLow(), roundTemps);
            setTextSwitcher(rangeView, tempOrder == 0 ? high + "/" + low : low + "/" + high, animated);
            // Today's stored sun times. updateSunTimes hides the rows when either is not positive
            // and automatic sun times are on.
            long sunrise = prefs.getLong("sunrise_time");
            long sunset = prefs.getLong("sunset_time");
            updateSunTimes(sunrise, sunset);
            String humidity = prefs.getString("current_humidity", null);
            // An empty or null humidity string hides the row instead of showing a bare label.
            if (!TextUtils.isEmpty(humidity)) {
                humidityView.setVisibility(View.VISIBLE);
                setTextSwitcher(humidityView, getString(R.string.humidity) + ": " + humidity, animated);
            } else {
                humidityView.setVisibility(View.GONE);
            }
            int windSpeed = prefs.getCurrentWindSpeed();
            // Integer.MIN_VALUE marks a missing wind speed. In that case the row is hidden, and
            // the share text also skips it.
            if (windSpeed != Integer.MIN_VALUE) {
                windView.setVisibility(View.VISIBLE);
                setTextSwitcher(windView, getString(R.string.wind) + ": " + WidgetUtils.getSpeedUnit(getResources(), windSpeed,
                        settings.getWindUnit(), prefs.getString("current_wind_direction", null)), animated);
            } else {
                windView.setVisibility(View.GONE);
            }
        }

        /**
         * Without automatic sun times, the configured hours index two string arrays. The sunrise
         * array is offset by 5 and the sunset array by 17, so sunriseHour 6 asks for item 1 and
         * sunsetHour 19 for item 2. With automatic times, both values must be positive to be shown
         * as clock times.
         */
        final void updateSunTimes(long sunrise, long sunset) {
            if (!settings.isAutoSunTime()) {
                String[] sunriseValues = getResources().getStringArray(R.array.sunrise_entries);
                String time = WidgetUtils.getClampedItem(sunriseValues, settings.getSunriseHour() - 5);
                setTextSwitcher(sunriseView, getString(R.string.sunrise) + ": " + time, slideAnimation);
                sunriseView.setVisibility(View.VISIBLE);
                String[] sunsetValues = getResources().getStringArray(R.array.sunset_entries);
                time = WidgetUtils.getClampedItem(sunsetValues, settings.getSunsetHour() - 17);
                setTextSwitcher(sunsetView, getString(R.string.sunset) + ": " + time, slideAnimation);
                sunsetView.setVisibility(View.VISIBLE);
            } else if (sunrise > 0 && sunset > 0) {
                setTextSwitcher(sunriseView, getString(R.string.sunrise) + ": " + WidgetUtils.formatTime(sunrise, use24Hour), slideAnimation);
                sunriseView.setVisibility(View.VISIBLE);
                setTextSwitcher(sunsetView, getString(R.string.sunset) + ": " + WidgetUtils.formatTime(sunset, use24Hour), slideAnimation);
                sunsetView.setVisibility(View.VISIBLE);
            } else {
                sunriseView.setVisibility(View.GONE);
                sunsetView.setVisibility(View.GONE);
            }
        }

        /**
         * Gives the anonymous listeners in this layout a reference to the outer activity.
         */
        final ForecastActivity getActivity() {
            return ForecastActivity.this;
        }
    }

    /**
     * Writes the current hour and minute to the clock, in the category's time zone, then re-posts
     * itself for the next whole minute. setCategory starts it in forecast mode and onPause removes
     * it.
     */
    private final Runnable clockTicker = new Runnable() {
        @Override
        public void run() {
            String category = forecastView.category;
            String tz = prefs.getTimeZone();
            if (category.equals("Default")) {
                tz = "";
            }
            Date date = new Date();
            // The hour and minute are formatted in the chosen zone and parsed back to numbers. If
            // parsing fails, the device-zone values read before each step are kept.
            SimpleDateFormat timeFormatter = new SimpleDateFormat("HH");

            if (!TextUtils.isEmpty(tz)) {
                try {
                    timeFormatter.setTimeZone(TimeZone.getTimeZone(tz));
                } catch (Exception ex) {
                    // invalid timezone - keep default
                }
            }
            int hours = date.getHours();
            try {
                hours = Integer.parseInt(timeFormatter.format(date));
            } catch (Exception ex) {
                // ignore
            }
            // Reuses the same formatter with the same zone to get the minutes.
            timeFormatter.applyPattern("mm");
            int min = date.getMinutes();
            try {
                min = Integer.parseInt(timeFormatter.format(date));
            } catch (Exception ex) {
                // ignore
            }

            boolean use24 = settings.is24HourFormat();
            StringBuilder builder = new StringBuilder();
            if (use24) {
                builder.append(String.format("%02d", hours)).append(":").append(String.format("%02d", min));
            } else {
                // In 12-hour mode, 13:05 becomes "01:05 PM". Hour 12 stays 12 and is marked PM,
                // since only hours below 12 count as AM.
                boolean am = hours < 12;
                if (hours > 12) {
                    hours = hours - 12;
                }
                builder.append(String.format("%02d", hours)).append(":").append(String.format("%02d", min)).append(" ").append(am ? "AM" : "PM");
            }

            forecastView.setTextSwitcher(forecastView.clockView, builder.toString(), animated);

            // Aims at the start of the next minute. At 10:15:42 the target becomes 10:16:42,
            // seconds are zeroed to 10:16:00, and the delay is about 18 seconds.
            Time time = new Time();
            time.set(System.currentTimeMillis() + 60000L);
            time.second = 0;
            long timeInMillis = time.toMillis(false);
            refreshHandler.postDelayed(this, timeInMillis - System.currentTimeMillis());
        }
    };

    /**
     * The single layout instance, created in onCreate and used by every lifecycle callback, timer
     * and listener.
     */
    private ForecastLayout forecastView;
    /**
     * Posted by setCategory after the auto-refresh delay and removed at the start of the next
     * setCategory. Its run clears the layout's current effects.
     */
    private final Runnable forecastRefresher = new Runnable() {
        @Override
        public void run() {
            forecastView.startAnimator();
        }
    };

    /**
     * Started in onResume and stopped in onPause. Its in and out animations are set once in
     * onCreate.
     */
    private ViewFlipper flipper = null;

    /**
     * Builds the helpers, starts the license check, inflates the layout, tints its background, and
     * reads the categories and the launch intent. Binding data is left to onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (settings == null) {
            finish();
        }

        // These helpers must exist before onResume, which binds the layout through setCategory.
        formatter = new LocationAliasPreferences(this);
        refreshHandler = new Handler();
        licenseChecker2 = new LicenseChecker(this, refreshHandler);
        licenseChecker2.checkLicense();

        prefs = new WeatherPreferences(this, category);
        iconProvider = new SkinManager(this, settings);

        setContentView(R.layout.forecast);
        View view = findViewById(R.id.forecast);
        // The setting is a percentage turned into an 8-bit alpha: 50 gives 127.5, rounded to 128.
        // Values outside 0..255 are clamped, so 120 percent gives 255.
        int alpha = Math.round(settings.getForecastAlpha() / 100.0f * 255.0f);
        if (alpha < 0) {
            alpha = 0;
        }
        if (alpha > 255) {
            alpha = 255;
        }
        view.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
        forecastView = new ForecastLayout(view);

        flipper = (ViewFlipper)findViewById(R.id.flipper);
        flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));

        // The category list must be loaded before indexOfCategory runs on the intent's category
        // below.
        categories = ProviderList.loadProviders(this);
        Intent intent = getIntent();
        if (intent != null) {
            // The moon-phase launch action opens the moon panel first. launchMoonPhase records
            // this for the back-key rule in onKeyDown.
            if ("com.ixrazo.fancywidgets.LAUNCH_MOON_PHASE".equals(intent.getAction())) {
                forecastView.moonPhaseMode = true;
                launchMoonPhase = true;
            }

            String category = intent.getStringExtra("category");
            // An empty extra or "Default" keeps the initial category and index 0.
            if (!TextUtils.isEmpty(category) && !"Default".equals(category)) {
                this.category = category;
                categoryIndex = indexOfCategory(category);
            }
        }

        gestureDetector = new GestureDetector(new FlingListener());
    }

    /**
     * Linear search over categories. For ["Default", "Home", "Work"] and "Work" it returns 2. When
     * no entry matches, it returns the list size.
     */
    private int indexOfCategory(String category) {
        int index = 0;
        Iterator<String> iterator = categories.iterator();
        while (iterator.hasNext()) {
            String cat = iterator.next();
            if (category.equals(cat)) {
                break;
            }
            index++;
        }
        return index;
    }

    /**
     * Only ever set to true, by the moon-phase launch action in onCreate or onNewIntent.
     */
    private boolean launchMoonPhase = false;

    /**
     * Handles a new launch of the running activity. A category extra switches to that category and
     * back to forecast mode, overriding a moon-phase action in the same intent. Every non-null
     * intent rebinds the panel, and the finish timer restarts either way.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            if ("com.ixrazo.fancywidgets.LAUNCH_MOON_PHASE".equals(intent.getAction())) {
                forecastView.moonPhaseMode = true;
                launchMoonPhase = true;
            }
            String category = intent.getStringExtra("category");
            if (!TextUtils.isEmpty(category) && !"Default".equals(category)) {
                this.category = category;
                categoryIndex = indexOfCategory(category);
                forecastView.moonPhaseMode = false;
            }
            forecastView.setCategory(this.category);
        }
        scheduleFinish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Restarts the auto-close countdown of 10 × 60 × 1000 = 600,000 ms. It is called on resume,
     * new intents, menu choices and flings, so any of these keeps the activity open. Without
     * autoFinish, nothing is posted.
     */
    private void scheduleFinish() {
        if (autoFinish) {
            refreshHandler.removeCallbacks(finishRunnable);
            refreshHandler.postDelayed(finishRunnable, 10 * 60 * 1000L);
        }
    }

    /**
     * Closes the activity when the countdown started by scheduleFinish runs out.
     */
    private final Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    /**
     * The XOR is true when the current mode differs from the launch mode. If the activity was
     * launched in moon mode and now shows the forecast, back returns to the moon panel; if it was
     * launched normally and now shows the moon, back returns to the forecast. Repeated key events
     * and the matching mode fall through to normal back handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (forecastView.moonPhaseMode ^ launchMoonPhase) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                forecastView.moonPhaseMode = !forecastView.moonPhaseMode;
                forecastView.setCategory(category);
                forecastView.refresh();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The moon-phase and forecast items share order 3. onPrepareOptionsMenu shows only the one
     * that switches away from the current mode.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, ACTION_CLOCK_SKIN, 1, R.string.clock_skin_title).setIcon(android.R.drawable.ic_menu_gallery);
        menu.add(0, ACTION_WEATHER_SKIN, 2, R.string.weather_skin_title).setIcon(android.R.drawable.ic_menu_gallery);
        menu.add(0, ACTION_MOONPHASE, 3, R.string.moonphase).setIcon(R.drawable.ic_menu_moonphase);
        menu.add(0, ACTION_FORECAST, 3, R.string.forecast).setIcon(R.drawable.ic_menu_forecast);
        menu.add(0, ACTION_SHARE, 4, R.string.share).setIcon(android.R.drawable.ic_menu_share);
        menu.add(0, ACTION_REFRESH, 5, R.string.refresh).setIcon(R.drawable.ic_menu_refresh);
        menu.add(0, ACTION_CONFIG, 6, R.string.config).setIcon(android.R.drawable.ic_menu_preferences);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (forecastView.moonPhaseMode) {
            menu.findItem(ACTION_FORECAST).setVisible(true);
            menu.findItem(ACTION_MOONPHASE).setVisible(false);
        } else {
            menu.findItem(ACTION_FORECAST).setVisible(false);
            menu.findItem(ACTION_MOONPHASE).setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Any menu choice restarts the auto-close countdown, even one that falls through to the
        // superclass.
        scheduleFinish();

        switch (item.getItemId()) {
            case ACTION_REFRESH:
                // "Default" asks UpdateService for a location update with type 3. Other categories
                // ask UpdateWeatherService for the profile in prefs with type 4.
                if ("Default".equals(category)) {
                    intent = new Intent(this, UpdateService.class);
                    intent.setAction("com.ixrazo.fancywidgets.UPDATE_LOCATION");
                    intent.putExtra("update_type", 3);
                } else {
                    intent = new Intent(this, UpdateWeatherService.class);
                    intent.putExtra("category", prefs.getProfile());
                    intent.putExtra("update_type", 4);
                }
                startService(intent);
                Toast.makeText(this, R.string.updating_location_weather, Toast.LENGTH_SHORT).show();
                break;

            case ACTION_CONFIG:
                intent = new Intent();
                intent.setClass(this, PreferencesActivity.class);
                startActivity(intent);
                break;

            case ACTION_LOCATION:
                intent = new Intent();
                intent.setClass(this, LocationSettingsActivity.class);
                startActivity(intent);
                break;

            case ACTION_CLOCK_SKIN:
                intent = new Intent(this, ClockSkinMarket.class);
                startActivity(intent);
                break;

            case ACTION_WEATHER_SKIN:
                intent = new Intent(this, WeatherSkinMarket.class);
                startActivity(intent);
                break;

            case ACTION_MOONPHASE:
            // Both items toggle the mode and redraw the current category, since only one of them
            // is visible at a time.
            case ACTION_FORECAST:
                forecastView.moonPhaseMode = !forecastView.moonPhaseMode;
                forecastView.setCategory(category);
                forecastView.refresh();
                break;

            // Builds a plain-text summary. It holds the location, then today's block when a
            // current condition exists, then tomorrow's block when day 1 has a condition, and
            // finally the signature. Without a fresh forecast, only the no-forecast message
            // follows the location. The text is sent through the system chooser.
            case ACTION_SHARE:
                String title = getString(R.string.share_weather_title, forecastView.location);
                StringBuilder builder = new StringBuilder(forecastView.location);
                if (forecastView.hasForecast) {
                    String currentTz = prefs.getTimeZone();
                    int dateFormat = settings.getDateFormat();
                    String locale = settings.getAppLocale();
                    if (prefs.getProfile().equals("Default")) {
                        currentTz = "";
                    }
                    String condCurrent = forecastView.condition;
                    String detailCurrent = forecastView.conditionDetail;
                    if (!TextUtils.isEmpty(condCurrent)) {
                        // Today is dated at forecastTime and tomorrow at forecastTime plus
                        // 86,400,000 ms. Both dates use the same zone rule, with the device zone
                        // for "Default".
                        String date = WidgetUtils.formatDateStyled(this, new Date(forecastView.forecastTime), locale, currentTz, dateFormat);
                        builder.append("\n\n").append(date);
                        builder.append("\n").append(WeatherUtils.localizeCondition(getResources(), condCurrent, detailCurrent, forecastView.daytime,
                                settings.getAppLocale(), showDetails));
                        String high = WidgetUtils.formatTemperature(prefs.getCurrentHigh(), roundTemps);
                        String low = WidgetUtils.formatTemperature(prefs.getCurrentLow(), roundTemps);
                        builder.append(", ").append((tempOrder == 0) ? high + "/" + low : low + "/" + high);
                        int windSpeed = prefs.getCurrentWindSpeed();
                        // Missing wind (Integer.MIN_VALUE) and empty humidity are left out, as on
                        // screen.
                        if (windSpeed != Integer.MIN_VALUE) {
                            builder.append("\n" + getString(R.string.wind) + ": " + WidgetUtils.getSpeedUnit(getResources(), windSpeed,
                                    settings.getWindUnit(), prefs.getString("current_wind_direction", null)));
                        }
                        String humidity = prefs.getString("current_humidity", null);
                        if (!TextUtils.isEmpty(humidity)) {
                            builder.append("\n" + getString(R.string.humidity) + ": " + humidity);
                        }
                    }
                    String condDay1 = prefs.getDayCondition(1);
                    String iconDay1 = prefs.getDayIcon(1);
                    if (!TextUtils.isEmpty(condDay1)) {
                        String date = WidgetUtils.formatDateStyled(this, new Date(forecastView.forecastTime + (24L * 3600L * 1000L)),
                                locale, currentTz, dateFormat);
                        builder.append("\n\n").append(date);
                        builder.append("\n").append(WeatherUtils.localizeCondition(getResources(), condDay1, iconDay1, true, settings.getAppLocale(), showDetails));
                        String high = WidgetUtils.formatTemperature(prefs.getDayHigh(1), roundTemps);
                        String low = WidgetUtils.formatTemperature(prefs.getDayLow(1), roundTemps);
                        builder.append(", ").append((tempOrder == 0) ? high + "/" + low : low + "/" + high);
                    }
                } else {
                    builder.append("\n\n" + getString(R.string.no_forecast_msg));
                }
                String signature = settings.getSharingSignature();
                if (!TextUtils.isEmpty(signature)) {
                    builder.append("\n\n" + signature);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TITLE, title);
                intent.putExtra(Intent.EXTRA_SUBJECT, title);
                intent.putExtra(Intent.EXTRA_TEXT, builder.toString());
                // The flag drops the share target from this task when the task is reset from the
                // launcher.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                try {
                    startActivity(Intent.createChooser(intent, title));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, R.string.action_error_msg, Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Stops the flipper, the weather effects and the clock. The finish countdown and any queued
     * auto-refresh keep running.
     */
    @Override
    public void onPause() {
        super.onPause();
        com.b.a.b_2.a(this);
        if (flipper != null) {
            flipper.stopFlipping();
        }
        forecastView.startAnimator();
        refreshHandler.removeCallbacks(clockTicker);
    }

    /**
     * Re-reads the display settings before binding, since setCategory and refresh use them. Then
     * it redraws the current category and restarts the finish countdown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        com.b.a.b_2.b(this);

        use24Hour = settings.is24HourFormat();
        roundTemps = settings.isCelsius();
        showDetails = settings.isEnglishWeather();
        tempOrder = settings.getTempFormat();
        // Auto-finish, the bounce and the weather effects need both the animated-forecast setting
        // and a licensed result.
        autoFinish = settings.isForecastAnimated() && licenseChecker2.licensed;
        displayMode = settings.getForecastTransition();
        // Mode 1 gives animated only. Mode 2 gives slideAnimation, and the next assignment makes
        // animated true too. Any other mode leaves both false.
        animated = (displayMode == 1);
        slideAnimation = (displayMode == 2);
        animated = animated || slideAnimation;
        if (flipper != null) {
            flipper.startFlipping();
        }

        forecastView.setCategory(category);
        forecastView.refresh();
        scheduleFinish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so updates are received only while the
        // activity is visible.
        registerReceiver(weatherChangedReceiver, new IntentFilter("com.ixrazo.fancywidgets.WEATHER_CHANGED"));
    }

    @Override
    public void onStop() {
        super.onStop();
        // After unregistering, a time update is scheduled, but only when at least one home-screen
        // widget of this app exists.
        unregisterReceiver(weatherChangedReceiver);
        // schedule the next update.
        if (BaseWidgetProvider.hasAnyWidget(this)) {
            UpdateService.scheduleTimeUpdate(this, UpdateService.class);
        }
    }

    /**
     * Any non-null weather-changed broadcast redraws the current category and restarts its
     * effects.
     */
    private final BroadcastReceiver weatherChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                forecastView.setCategory(category);
                forecastView.refresh();
            }
        }
    };

    /**
     * Every touch reaching the activity goes to the gesture detector, and its result is returned
     * as handled or not.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Turns horizontal flings into category changes with wrap-around. Right-to-left moves to the
     * next category and left-to-right to the previous one.
     */
    final class FlingListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                // A vertical drift of more than 250 pixels between the start and end of the
                // gesture cancels it as a swipe.
                if (Math.abs(e1.getY() - e2.getY()) > 250) {
                    // ignore mostly vertical flings
                    return false;
                }

                // A swipe must cover more than 120 pixels horizontally at a speed above 200 pixels
                // per second.
                if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {
                    // right to left swipe
                    int old = categoryIndex;
                    categoryIndex++;
                    // With three categories, index 2 becomes 3, which is past the last index 2, so
                    // it wraps to 0.
                    if (categoryIndex > categories.size() - 1) {
                        // reset
                        categoryIndex = 0;
                    }
                    // With a single category the index wraps back to the same value. Nothing is
                    // rebound, but the fling still counts as handled and restarts the countdown.
                    if (old != categoryIndex) {
                        category = categories.get(categoryIndex);
                        forecastView.setCategory(category);
                        forecastView.refresh();
                    }
                    scheduleFinish();

                    result = true;
                } else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {
                    // left to right swipe
                    int old = categoryIndex;
                    categoryIndex--;
                    // Moving back from index 0 wraps to the last category, for example index 2 of
                    // three.
                    if (categoryIndex < 0) {
                        // reset
                        categoryIndex = categories.size() - 1;
                    }
                    if (old != categoryIndex) {
                        category = categories.get(categoryIndex);
                        forecastView.setCategory(category);
                        forecastView.refresh();
                    }
                    scheduleFinish();

                    result = true;
                }
            } catch (Exception e) {
            }
            // Any exception inside the handler is swallowed. The flag keeps whatever it held when
            // the exception was thrown.
            return result;
        }
    }
}
