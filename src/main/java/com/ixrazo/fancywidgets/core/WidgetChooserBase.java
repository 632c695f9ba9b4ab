/*
 * Provides the configuration activity shown when a widget is placed: a pager of skin preview
 * images the user swipes or steps through and then selects. A selection passes through a licence
 * and lock check, a clash check against a non-default clock skin's style, and, for skins that need
 * a location, a choice of location category plus a warning when no location is set. It ends in
 * saveWidgetSettings, which stores the choices under the widget id, reports success to the host
 * and pushes the first views. Subclasses supply the skin arrays, prefs, the licence and
 * requirement tests, and the views.
 */
package com.ixrazo.fancywidgets.core;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RemoteViews;

import com.ixrazo.commons.StatsTracker;
import com.ixrazo.commons.crash.CrashReporter;
import com.ixrazo.commons.view.FlingView;
import com.ixrazo.commons.view.MyTextSwitcher;
import com.ixrazo.commons.view.PagedView;
import com.ixrazo.fancywidgets.settings.LocationAliasPreferences;
import com.ixrazo.fancywidgets.settings.ProviderList;
import com.ixrazo.fancywidgets.settings.WeatherPreferences;
import com.ixrazo.fancywidgets.settings.WidgetPreferences;
import com.ixrazo.fancywidgets.settings.WidgetPreferences2;

import java.util.ArrayList;
import java.util.List;

public abstract class WidgetChooserBase extends LVLActivityBase
        implements OnClickListener, FlingView.ChangeListener {
    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent supplies one, and in that case
     * onCreate finishes the activity at once.
     */
    protected int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    protected String widgetClass;
    /**
     * skinTypes, previewIcons and lockedFlags are parallel arrays indexed by selectedIndex, which
     * is also the pager's page index. previewIcons must be set before setupPreviews runs in
     * onCreate.
     */
    protected String[] skinTypes;
    protected int[] previewIcons;
    protected boolean[] lockedFlags;
    protected int selectedIndex = 0;
    protected LocationAliasPreferences locationResolver = null;

    private List<View> previewViews;
    private List<String> locationCategories;
    private String[] locationNames;
    /**
     * Stays "Default" unless the location dialog in confirmSelection picks another category; it is
     * saved with the widget settings.
     */
    protected String locationCategory = "Default";
    protected boolean initialized = false;
    /**
     * Read in onCreate right after initSkins and again in onStart and onClick, so it must be
     * non-null once initSkins returns.
     */
    protected WidgetPreferences prefs;

    private ImageView lockView;
    private MyTextSwitcher pageNumberView;
    private Button selectButton;
    private ImageButton previousButton;
    private ImageButton nextButton;
    private PagedView widgetTypeSelector;
    private StatsTracker adHelper;
    private boolean adLoaded = false;

    public abstract void initSkins();
    public abstract int getSkinIndex(String widgetType);
    public abstract boolean requiresLocation(String widgetType);
    public abstract boolean isLicensed();
    public abstract boolean requiresAnalogStyle(String widgetType);
    public abstract boolean requiresDigitalStyle(String widgetType);

    public abstract Class<?> getSettingsActivity();

    public abstract String getWidgetName();
    public abstract RemoteViews buildRemoteViews();
    public abstract void populateSkins();

    /** Shown when a locked skin is selected in an unlicensed copy. */
    public abstract void showUpgradePrompt();

    /**
     * Sets up the preview images
     */
    protected final void setupPreviews() {
        // Restores the skin previously saved for this widget id; when none was saved, getSkinIndex
        // receives an empty string.
        selectedIndex = getSkinIndex(new WidgetPreferences2(this, widgetId).getString("widget_type", ""));

        LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        params.gravity = Gravity.CENTER;

        // Adds one clickable preview per icon, all sharing one LayoutParams. Their order fixes the
        // page-to-index mapping, and clicking a preview confirms the selection just as the select
        // button does.
        for (int previewIcon : previewIcons) {
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(previewIcon);
            imageView.setLayoutParams(params);
            imageView.setScaleType(ScaleType.CENTER_INSIDE);
            imageView.setClickable(true);
            imageView.setOnClickListener(this);
            previewViews.add(imageView);

            widgetTypeSelector.addView(imageView);
        }

        // Populate list of location names
        locationCategories = ProviderList.loadProviders(this);
        if (locationCategories == null) {
            locationCategories = new ArrayList<>();
        }
        // Names are built only when there is more than one category. locationNames[i] is the
        // display name for locationCategories[i], which lets the dialog position in
        // confirmSelection map back to a category.
        if (locationCategories.size() > 1) {
            WeatherPreferences prefs = new WeatherPreferences(this);
            locationNames = new String[locationCategories.size()];
            for (int i = 0; i < locationCategories.size(); i++) {
                // A single WeatherPreferences is switched to each profile in turn before its
                // location is read.
                prefs.setProfile(locationCategories.get(i));
                String location = WidgetUtils.resolveStringValue(prefs.getLocation(), locationResolver);
                if ("Default".equals(locationCategories.get(i)) && TextUtils.isEmpty(location)) {
                    location = getString(R.string.current_location);
                }
                locationNames[i] = location;
            }
        }
    }

    /**
     * Returns RESULT_OK with the widget id, as the widget configuration contract expects. The
     * first views are pushed here directly because Android sends no initial update broadcast to a
     * widget that has a configuration activity.
     */
    protected final void saveWidgetSettings() {
        WidgetPreferences2 appPrefs = new WidgetPreferences2(this, widgetId);
        appPrefs.setString("widget_id", String.valueOf(widgetId));
        appPrefs.setString("widget_class", widgetClass);
        appPrefs.setString("widget_type", skinTypes[selectedIndex]);
        appPrefs.setString("widget_location_category", locationCategory);

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

        setResult(RESULT_OK, resultValue);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        if (appWidgetManager != null) {
            RemoteViews views = buildRemoteViews();
            if (views != null) {
                appWidgetManager.updateAppWidget(widgetId, views);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Previous and next only change the page; the listener set in onCreate then updates
        // selectedIndex through onPageChanged. Any other click, from the select button or a
        // preview image, goes on to confirm the selection.
        if (v == previousButton) {
            widgetTypeSelector.setCurrentPage(selectedIndex - 1);
        } else if (v == nextButton) {
            widgetTypeSelector.setCurrentPage(selectedIndex + 1);
        } else {
            // This is the same test that shows the lock icon in onPageChanged.
            if (!isLicensed() && !lockedFlags[selectedIndex]) {
                showUpgradePrompt();
            } else {
                // Wrap the index into the range of skin types
                if (selectedIndex >= skinTypes.length) {
                    // Example: index 5 with 4 skin types becomes 1.
                    selectedIndex = selectedIndex % skinTypes.length;
                }
                final String selectedSkinStyle = skinTypes[selectedIndex];

                final String clockSkinId = prefs.getClockSkin();
                final int applicableClockStyle = prefs.getInt("clock_skin_style", 0);
                // If a non-default clock skin's style (1 = analog, 2 = digital) clashes with the
                // selected skin, ask the user before continuing
                if (!SkinManager.isDefaultSkin(clockSkinId)
                        && ((applicableClockStyle == 1 && requiresAnalogStyle(selectedSkinStyle)) || (applicableClockStyle == 2 && requiresDigitalStyle(selectedSkinStyle)))) {
                    // Yes continues to confirmSelection. No only closes the dialog, leaving the
                    // chooser open for another pick.
                    new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.warning_title).setMessage(R.string.widget_style_warning)
                            .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    confirmSelection();
                                }
                            }).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).show();
                } else {
                    confirmSelection();
                }
            }
        }
    }

    @Override
    public final void onPageChanged(int index, int total) {
        // Clamp the page index to the available pages
        selectedIndex = index;
        // selectedIndex is clamped into 0 to total-1, but the page label below uses the unclamped
        // index; for example, index 2 of 4 shows "(3 / 4)".
        if (index < 0) {
            selectedIndex = 0;
        }
        if (index >= total - 1) {
            selectedIndex = total - 1;
        }

        // The lock icon appears under the same licence and flag test that makes onClick show the
        // upgrade prompt.
        if (!isLicensed() && !lockedFlags[selectedIndex]) {
            lockView.setVisibility(View.VISIBLE);
        } else {
            lockView.setVisibility(View.GONE);
        }

        String pages = "(" + String.valueOf(index + 1) + " / " + total + ")";
        pageNumberView.setText(pages);
    }

    /**
     * Asks for a location category when the selected skin needs a location,
     * otherwise saves and finishes.
     */
    private void confirmSelection() {
        // Only licensed copies whose category count is not exactly one get a choice; otherwise the
        // current locationCategory is kept.
        if (requiresLocation(skinTypes[selectedIndex])) {
            if (isLicensed() && locationCategories.size() != 1) {
                new Builder(this).setTitle(R.string.select_location_title)
                        .setItems(locationNames, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is a position in locationNames, and the same position in
                                // locationCategories holds the matching category.
                                locationCategory = locationCategories.get(which);
                                checkLocationAndFinish();
                            }
                        }).show();
            } else {
                checkLocationAndFinish();
            }
        } else {
            saveWidgetSettings();
            finish();
        }
    }

    /**
     * Checking location and finishing activity
     */
    private void checkLocationAndFinish() {
        // update guards the direct save below. When the warning dialog is shown, saving and
        // finishing move into its buttons, so the activity stays open until the user answers.
        boolean update = true;
        // Show a warning if the location was not set on a location-aware widget
        if (locationCategory.equals("Default")
                && TextUtils.isEmpty(new WeatherPreferences(this).getLocation())) {
            update = false;

            new Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.warning_title).setMessage(R.string.location_null_warning_msg)
                    .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Open settings
                            startActivity(new Intent(WidgetChooserBase.this, getSettingsActivity()));
                            // Yes first starts the settings activity so a location can be entered;
                            // the widget is still saved with the Default category.
                            saveWidgetSettings();

                            finish();
                        }
                    }).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveWidgetSettings();

                    finish();
                }
            }).show();
        }

        if (update) {
            saveWidgetSettings();
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs first because prefs is read on the next lines.
        initSkins();

        CrashReporter.initRelease(this, prefs.isUsageErrorReportingEnabled());
        WidgetUtils.setAppLocale(this, prefs.getAppLocale());

        // Set before any early finish, so leaving without a selection cancels placing the widget.
        setResult(RESULT_CANCELED);

        locationResolver = new LocationAliasPreferences(this);

        Intent intent = getIntent();
        if (intent != null) {
            widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        AppWidgetProviderInfo appWidgetProviderInfo = null;
        if (manager != null) {
            appWidgetProviderInfo = manager.getAppWidgetInfo(widgetId);
            if (appWidgetProviderInfo != null) {
                // The provider's class name is saved as widget_class. If the manager or the
                // provider info is missing, it stays null and the activity finishes below.
                widgetClass = appWidgetProviderInfo.provider.getClassName();
            }
        }

        if (TextUtils.isEmpty(widgetClass)) {
            finish();
            return;
        }

        // show the activity

        setContentView(R.layout.widget_config);

        previousButton = (ImageButton) findViewById(R.id.previous);
        previousButton.setOnClickListener(this);

        nextButton = (ImageButton) findViewById(R.id.next);
        nextButton.setOnClickListener(this);

        selectButton = (Button) findViewById(R.id.select);
        selectButton.setOnClickListener(this);

        lockView = (ImageView) findViewById(R.id.lock);
        pageNumberView = (MyTextSwitcher) findViewById(R.id.pagenumber);

        widgetTypeSelector = (PagedView) findViewById(R.id.widget_type_selector);

        // Must exist before setupPreviews adds the preview images to it.
        previewViews = new ArrayList<View>();
        setupPreviews(); // setup the preview images
        populateSkins();
        // Page changes from swipes or from the previous and next buttons reach onPageChanged, with
        // the preview count as the page total.
        widgetTypeSelector.setOnPageChangeListener(new PagedView.NoOpPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                onPageChanged(page, previewViews.size());
            }
        });
        // Opens on the skin restored in setupPreviews.
        widgetTypeSelector.setCurrentPage(selectedIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Tracking runs only when usage and error reporting is enabled. adLoaded records whether
        // trackDaily returned true, so the StatsTracker call in onStop happens only then.
        if (prefs.isUsageErrorReportingEnabled()) {
            adHelper = StatsTracker.getInstance();
            adLoaded = adHelper.trackDaily(this, getWidgetName());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (adLoaded) {
            StatsTracker.initFlurry(this);
        }
    }
}
