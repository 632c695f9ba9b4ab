/*
 * Runs a short-lived full-screen activity whose content is an empty RelativeLayout that subclasses
 * fill through prepare, refresh and stopUpdates. onCreate calls prepare first, then sets up the
 * container and checks the settings and forecast age, closing at once if either rules the screen
 * out. onResume posts refresh and also schedules finish after refreshDelay. Any user interaction
 * or pause also closes it, so the screen never outlives the moment it is shown.
 */
package com.ixrazo.fancywidgets.core;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixrazo.commons.crash.CrashReporter;
import com.ixrazo.fancywidgets.settings.WeatherPreferences;
import com.ixrazo.fancywidgets.settings.WidgetPreferences;

public abstract class ScreenSaverBase extends Activity {

	/** Customizations */
	protected WidgetPreferences settings = null;
	/**
	 * Built in onCreate after prepare; only the forecast timestamp is read from it here.
	 */
	protected WeatherPreferences prefs = null;

	protected View rootView = null;

	/**
	 * Milliseconds before onResume's delayed finish fires; set at the end of onCreate.
	 */
	protected long refreshDelay = 0;

	public ScreenSaverBase() {
		super();
	}

	/**
	 * Some codes to be executed in <code>onCreate</code>.
	 */
	public abstract void prepare();

	/**
	 * Refresh the layout on resume.
	 */
	public abstract void refresh();

	/**
	 * Additional operations for <code>onPause</code>.
	 */
	public abstract void stopUpdates();

	/**
	 * Perform necessary preparations, e.g. initialize customized fields in
	 * <code>onCreate</code>.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// prepare must assign settings here, because the crash reporter, locale and animation
		// checks that follow read it.
		super.onCreate(savedInstanceState);

		/** Customization; To be overrided */
		prepare();

		/** Error logging for release */
		CrashReporter.initRelease(this, settings.isUsageErrorReportingEnabled());

		WidgetUtils.setAppLocale(this, settings.getAppLocale());

		RelativeLayout rlContainer = new RelativeLayout(this);
		rlContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		setContentView(rlContainer);
		rootView = rlContainer;

		prefs = new WeatherPreferences(this);

		// When the unlock animation setting is off, the screen closes before anything is shown.
		if (rootView == null || !settings.isUnlockAnimated()) {
			finish();
			return;
		}

		/** Obsolete weather information */
		long timestamp = prefs.getLong("forecast_time");
		// A forecast older than one day (86400000 ms) closes the screen instead of showing stale
		// weather.
		if (timestamp + 86400000L < System.currentTimeMillis()) {
			Log.d("ScreenSaver", "Weather information has expired.");
			finish();
			return;
		}

		// The setting is in seconds: 30 becomes 30000 ms, and zero falls back to 600000 ms, which
		// is ten minutes.
		refreshDelay = settings.getUnlockAnimationDuration();
		refreshDelay *= 1000;
		if (refreshDelay == 0)
			refreshDelay = 600000L;
	}

	@Override
	public void onUserInteraction() {
		// The isFinishing check keeps repeated touches from calling finish again.
		if (!isFinishing())
			finish();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();

		/** Customization; To be overrided */
		stopUpdates();

		if (!isFinishing()) {
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Posting refresh to the root view runs it after the container is attached; the second
		// post closes the screen once refreshDelay has passed.
		rootView.post(new Runnable() {
			@Override
			public void run() {
				/** Customization; To be overrided */
				refresh();
			}
		});

		rootView.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, refreshDelay);
	}
}
