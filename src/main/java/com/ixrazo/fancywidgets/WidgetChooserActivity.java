/*
 * Lets the user pick a skin for one home-screen widget size. It fills the base chooser's shared
 * fields from parallel tables, chosen by the provider class name held in widgetClass. getSkinIndex
 * both selects those tables and sets the title, so it must run before anything reads skinTypes,
 * previewIcons or lockedFlags. populateSkins creates the license checker that isLicensed reads,
 * and for an unlicensed first setup of most sizes it saves a default choice and closes at once.
 * View building and the style checks are handed to WidgetViewBuilder, and the settings screen is
 * LocationSettingsActivity.
 */
package com.ixrazo.fancywidgets;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RemoteViews;

import com.ixrazo.fancywidgets.core.WidgetChooserBase;
import com.ixrazo.fancywidgets.license.LicenseChecker;
import com.ixrazo.fancywidgets.license.UnlockLauncher;
import com.tracking.analytics.AnalyticsTracker;

public class WidgetChooserActivity extends WidgetChooserBase {
	
	/**
	 * Each widget size has three arrays kept in the same order, so index i gives a skin's name,
	 * its preview drawable and its flag for lockedFlags. Adding a skin means adding an entry to
	 * all three arrays at the same position.
	 */
	private String[] widget11Names = { "Fancy Weather", "Fancy Weather Icon", "Fancy Moon Phase", "Fancy Today", "Fancy Battery" };
	private int[] widget11Icons = { R.drawable.widget11_weather, R.drawable.widget11_weather_icon, R.drawable.widget11_moonphase, R.drawable.widget11_today, R.drawable.widget11_battery };
	private boolean[] widget11Defaults = { true, false, false, false, false };
	private String[] widget12Names = { "Fancy Weather", "Fancy Forecast", "Fancy Forecast Alternative", "Fancy Clock Flip", "Fancy Clock Digital", "Fancy Today" };
	private int[] widget12Icons = { R.drawable.widget12_weather, R.drawable.widget12_forecast, R.drawable.widget12_forecast_alt, R.drawable.widget12_clock_flip, R.drawable.widget12_clock_digital, R.drawable.widget12_today };
	private boolean[] widget12Defaults = { true, false, false, false, false, false };
	private String[] widget14Names = { "Fancy Weather", "Fancy Home 4x1 Flip", "Fancy Home 4x1 Digital", "Fancy Forecast", "Fancy Forecast Alternative", "Fancy Clock Flip", "Fancy Clock Digital" };
	private int[] widget14Icons = { R.drawable.widget14_weather, R.drawable.widget14_home_flip, R.drawable.widget14_home_digital, R.drawable.widget14_forecast, R.drawable.widget14_forecast_alt, R.drawable.widget14_clock_flip, R.drawable.widget14_clock_digital };
	private boolean[] widget14Defaults = { true, false, false, false, false, false, false };
	private String[] widget24Names = { "Fancy Home 4x2 Flip", "Fancy Home 4x2 Classic", "Fancy Home 4x2 New", "Fancy Clock Flip", "Fancy Clock Classic", "Fancy Clock New" };
	private int[] widget24Icons = { R.drawable.widget24_home_flip, R.drawable.widget24_home_classic, R.drawable.widget24_home_new, R.drawable.widget24_clock_flip, R.drawable.widget24_clock_classic, R.drawable.widget24_clock_new };
	private boolean[] widget24Defaults = { true, true, true, false, false, false };
	private String[] widget25Names = { "Fancy Home 4x2 Flip", "Fancy Home 4x2 Classic", "Fancy Home 4x2 New", "Fancy Clock Flip", "Fancy Clock Classic", "Fancy Clock New" };
	/**
	 * The second 4x2 provider offers the same skins and reuses the 4x2 preview drawables.
	 */
	private int[] widget25Icons = { R.drawable.widget24_home_flip, R.drawable.widget24_home_classic, R.drawable.widget24_home_new, R.drawable.widget24_clock_flip, R.drawable.widget24_clock_classic, R.drawable.widget24_clock_new };
	private boolean[] widget25Defaults = { true, true, true, false, false, false };
	private String[] widget44Names = { "Fancy Forecast" };
	private int[] widget44Icons = { R.drawable.widget44_forecast };
	private boolean[] widget44Defaults = { true };
	
	/**
	 * This is the handler given to the license checker; populateSkins creates both of them fresh
	 * on each call.
	 */
	private Handler handler;
	private LicenseChecker licenseChecker;
	
	@Override
	public final int getSkinIndex(String skinType) {
		if (widgetClass.equals(Widget11Provider.class.getName())) {
			setTitle(R.string.fancy_widgets11_name);
			skinTypes = widget11Names;
			previewIcons = widget11Icons;
			lockedFlags = widget11Defaults;
		} else if (widgetClass.equals(Widget12Provider.class.getName())) {
			setTitle(R.string.fancy_widgets12_name);
			skinTypes = widget12Names;
			previewIcons = widget12Icons;
			lockedFlags = widget12Defaults;
		} else if (widgetClass.equals(Widget14Provider.class.getName())) {
			setTitle(R.string.fancy_widgets14_name);
			skinTypes = widget14Names;
			previewIcons = widget14Icons;
			lockedFlags = widget14Defaults;
		} else if (widgetClass.equals(Widget24Provider.class.getName())) {
			setTitle(R.string.fancy_widgets24_name);
			skinTypes = widget24Names;
			previewIcons = widget24Icons;
			lockedFlags = widget24Defaults;
		} else if (widgetClass.equals(Widget25Provider.class.getName())) {
			setTitle(R.string.fancy_widgets25_name);
			skinTypes = widget25Names;
			previewIcons = widget25Icons;
			lockedFlags = widget25Defaults;
		} else if (widgetClass.equals(Widget44Provider.class.getName())) {
			setTitle(R.string.fancy_widgets44_name);
			skinTypes = widget44Names;
			previewIcons = widget44Icons;
			lockedFlags = widget44Defaults;
		}
		// Linear search by exact name; an unknown name falls back to index 0. For example, "Fancy
		// Clock Flip" on the 4x4 size, which lists only "Fancy Forecast", yields 0.
		for (int i = 0; i < skinTypes.length; i++) {
			if (skinTypes[i].equals(skinType)) {
				return i;
			}
		}
		return 0;
	}
	
	@Override
	public final void initSkins() {
		// This is the only place in this class that assigns prefs, which onCreate tests after the
		// base setup has run.
		prefs = new WidgetPreferences(this);
	}
	
	@Override
	public final void populateSkins() {
		handler = new Handler();
		licenseChecker = new LicenseChecker(this, handler);
		// A fresh setup skips the chooser when there is no license: initialized stays false unless
		// a subclass sets it, and the two 4x2 providers are exempt. In that case it stores
		// category "Default" with skin 0, saves and closes.
		if (!initialized && !licenseChecker.licensed
				&& !widgetClass.equals(Widget24Provider.class.getName()) && !widgetClass.equals(Widget25Provider.class.getName())) {
			locationCategory = "Default";
			selectedIndex = 0;
			saveWidgetSettings();
			finish();
		} else {
			// Otherwise the checker is asked to verify the license and the chooser stays open.
			licenseChecker.checkLicense();
		}
	}
	
	@Override
	public final boolean requiresLocation(String skinType) {
		// Every skin needs a location except the battery and moon phase skins, which are matched
		// by their exact names.
		return !skinType.equals("Fancy Battery")
				&& !skinType.equals("Fancy Moon Phase");
	}
	
	@Override
	public final boolean isLicensed() {
		// This is valid only after populateSkins has built the checker; before that, the field is
		// null.
		return licenseChecker.licensed;
	}
	
	@Override
	public final boolean requiresAnalogStyle(String skinType) {
		return WidgetViewBuilder.isFlipWidget(skinType);
	}
	
	@Override
	public final String getWidgetName() {
		return "YOUR_API_KEY";
	}
	
	@Override
	public final boolean requiresDigitalStyle(String skinType) {
		return WidgetViewBuilder.isDigitalClockWidget(skinType);
	}
	
	@Override
	public final RemoteViews buildRemoteViews() {
		return WidgetViewBuilder.buildViews(this, widgetId);
	}
	
	@Override
	public final Class<?> getSettingsActivity() {
		return LocationSettingsActivity.class;
	}
	
	@Override
	public final void showUpgradePrompt() {
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(R.string.sorry_title)
		.setMessage(R.string.cant_select_widget_msg)
		.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int which) {
				// Yes opens the unlock screen, and the last argument always evaluates to false.
				UnlockLauncher.launch(WidgetChooserActivity.this, UnlockActivity.class, "google".equals("amazon"));
			}
		})
		.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int which) {
				// No just dismisses the dialog and leaves the chooser as it was.
				dialog.cancel();
			}
		}).show();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the base setup left no preferences object, the screen closes right after creation.
		if (prefs == null) {
			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The analytics session is paused here and resumed in onResume, in step with the activity
		// lifecycle.
		AnalyticsTracker.pause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsTracker.resume(this);
	}
}
