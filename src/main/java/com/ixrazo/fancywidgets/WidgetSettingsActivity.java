package com.ixrazo.fancywidgets;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.ixrazo.fancywidgets.util.tools.StatisticsReporter;
import com.tracking.analytics.AnalyticsTracker;

/**
 * A chooser created with initialized already set, plus an options menu for the two skin markets
 * and the preferences screen.
 */
public class WidgetSettingsActivity extends WidgetChooserActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so any base setup it triggers already sees it. With it set,
		// populateSkins never takes its save-and-finish shortcut.
		initialized = true;
		super.onCreate(savedInstanceState);
		if (getIntent().getBooleanExtra("from_widget", false)) {
			StatisticsReporter.reportHomepageShow(this, "1");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0 to 2 must match the cases in onOptionsItemSelected. The order values put
		// Config last.
		menu.add(0, 1, 1, R.string.clock_skin_title).setIcon(android.R.drawable.ic_menu_gallery);
		menu.add(0, 2, 2, R.string.weather_skin_title).setIcon(android.R.drawable.ic_menu_gallery);
		menu.add(0, 0, 3, R.string.config).setIcon(android.R.drawable.ic_menu_preferences);
		return true;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			// The screen starts over with the new intent, so it shows and saves the types of the
			// widget that intent names; a missing extra finishes the new screen, as onCreate does.
			finish();
			startActivity(intent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent();
		switch (item.getItemId()) {
		case 0: // Config
			intent.setClass(this, PreferencesActivity.class);
			startActivity(intent);
			break;
		case 1: // Clock Skin Market
			intent.setClass(this, ClockSkinMarket.class);
			startActivity(intent);
			break;
		case 2: // Weather Skin Market
			intent.setClass(this, WeatherSkinMarket.class);
			startActivity(intent);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		AnalyticsTracker.pause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsTracker.resume(this);
	}
}
