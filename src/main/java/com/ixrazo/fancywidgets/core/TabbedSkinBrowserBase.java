/*
 * Hosts a tabbed skin browser with Installed, All and optionally Featured tabs, each a child
 * activity started with the current skin_type extra. In onCreate, the subclass hooks must run in
 * order: prepareWindow supplies settings, and readSkinType sets skinType before the title and tab
 * intents use it. Other code can record work while a tab is hidden, through pendingRefresh and
 * addPendingSkin. onTabChanged applies that work to the activity of the newly selected tab, so
 * lists catch up only when they are shown.
 */
package com.ixrazo.fancywidgets.core;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.ixrazo.commons.crash.CrashReporter;
import com.ixrazo.fancywidgets.settings.WidgetPreferences;
import com.ixrazo.fancywidgets.weather.WeatherUtils;

import java.util.HashSet;

public abstract class TabbedSkinBrowserBase extends TabActivity implements TabHost.OnTabChangeListener {

	/**
	 * Defaults to the clock skins until readSkinType overrides it.
	 */
	protected String skinType = "skin_clock";
	/**
	 * Package-visible flag set elsewhere; the first SkinListBase tab that gets selected reloads
	 * and clears it.
	 */
	boolean pendingRefresh = false;
	/**
	 * Stays null until the first addPendingSkin call, so onTabChanged skips skin refreshes until
	 * then.
	 */
	private HashSet<String> pendingSkins = null;

	private boolean showFeatured = true;
	protected WidgetPreferences settings = null;

	/** To be overrided */
	public abstract void readSkinType();

	/** To be overrided */
	public abstract void prepareWindow();

	/** To be overrided */
	public abstract boolean isFeaturedAllowed();

	/** To be overrided */
	public abstract Class<?> getInstalledListClass();

	/** To be overrided */
	public abstract Class<?> getSkinListClass();

	public TabbedSkinBrowserBase() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// prepareWindow must assign settings, which the next two lines read.
		prepareWindow();
		CrashReporter.initRelease(this, settings.isUsageErrorReportingEnabled());

		WidgetUtils.setAppLocale(this, settings.getAppLocale());

		showFeatured = isFeaturedAllowed();

		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_RIGHT_ICON);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		// Devices below SDK 8 get the legacy layout.
		setContentView(WidgetUtils.isSdkBelow8() ? R.layout.tabbed_skin_browser_legacy : R.layout.tabbed_skin_browser);
		TabHost tabHost = getTabHost();
		tabHost.clearAllTabs();

		readSkinType();

		// The skin type chooses the header title; an unknown type calls finish, but the rest of
		// onCreate still runs and builds the tabs.
		if ("skin_clock".equals(skinType)) {
			((TextView) findViewById(R.id.skin_text)).setText(getString(R.string.clock_skins_title));
		} else if ("skin_weather".equals(skinType)) {
			((TextView) findViewById(R.id.skin_text)).setText(getString(R.string.weather_skins_title));
		} else if ("skin_battery".equals(skinType)) {
			((TextView) findViewById(R.id.skin_text)).setText(getString(R.string.battery_skins_title));
		} else {
			finish();
		}

		findViewById(R.id.skin_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Every tab intent carries skin_type so each child list knows which kind of skin to show.
		Intent installedIntent = new Intent(this, getInstalledListClass());
		installedIntent.putExtra("skin_type", skinType);
		addTab(installedIntent, R.string.tab_installed, R.drawable.ic_tab_download, "Installed");

		Intent allIntent = new Intent(this, getSkinListClass());
		allIntent.putExtra("skin_type", skinType);
		addTab(allIntent, R.string.tab_all, R.drawable.ic_tab_all, "All");

		// Featured reuses the All list class and adds the skin_featured flag.
		if (showFeatured) {
			Intent featureIntent = new Intent(this, getSkinListClass());
			featureIntent.putExtra("skin_featured", true);
			featureIntent.putExtra("skin_type", skinType);
			addTab(featureIntent, R.string.tab_featured, R.drawable.ic_tab_feature, "Featured");
		}

		// The listener is attached only after the initial selection, so choosing Installed here
		// does not trigger onTabChanged.
		tabHost.setCurrentTabByTag("Installed");
		tabHost.setOnTabChangedListener(this);

		TabWidget tw = getTabWidget();
		// Each tab indicator's child at index 1 is treated as its label and is null-checked before
		// coloring.
		for (int i = 0; i < tw.getChildCount(); i++) {
			ViewGroup group = (ViewGroup) tw.getChildAt(i);
			group.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_strip));

			TextView tv = (TextView) group.getChildAt(1);
			if (tv != null)
				tv.setTextColor(getResources().getColor(R.color.white));
		}
	}

	private void addTab(Intent intent, int labelId, int iconId, String tag) {
		Resources r = getResources();
		TabHost.TabSpec spec;
		TabHost tabHost = getTabHost();
		tabHost.setBackgroundColor(Color.BLACK);

		// The tag doubles as the child activity id that onTabChanged looks up in the
		// LocalActivityManager.
		spec = tabHost.newTabSpec(tag).setIndicator(r.getText(labelId), r.getDrawable(iconId)).setContent(intent);
		tabHost.addTab(spec);
	}

	public void onTabChanged(String tabId) {
		LocalActivityManager lam = getLocalActivityManager();
		// Null when the tab's activity has not been created yet; the pending work then waits for a
		// later switch.
		Activity activity = lam.getActivity(tabId);
		if (activity != null) {
			if (pendingRefresh && activity instanceof SkinListBase) {
				SkinListBase skinActivity = (SkinListBase) activity;
				skinActivity.reloadSkins();
				pendingRefresh = false;
			}
			// pendingSkins is not cleared here, so every later switch to a browser tab recomputes
			// the same skins again.
			if (pendingSkins != null && activity instanceof SkinBrowserBase) {
				SkinBrowserBase browser = (SkinBrowserBase) activity;
				// Refresh the state of every skin that changed meanwhile
				for (String skinFile : pendingSkins) {
					// Cache keys end in .zip: "retro" becomes "retro.zip", while "Retro.ZIP" is
					// kept as is because the check ignores case.
					if (!WeatherUtils.endsWithIgnoreCase(skinFile, ".zip"))
						skinFile = skinFile + ".zip";
					SkinBrowserBase.SkinItem skin = browser.skinCache.getSkin(skinFile);
					if (skin != null)
						skin.state = SkinBrowserBase.SkinItem.computeState(skin.code, skin.type, skin.date);
				}
				browser.adapter.notifyDataSetChanged();
			}
			// Tells the child activity it has focus, so it can react to being shown.
			activity.onWindowFocusChanged(true);
		}

		// Labels are recolored white after every switch, as in onCreate.
		TabWidget tw = getTabWidget();
		for (int i = 0; i < tw.getChildCount(); i++) {
			ViewGroup group = (ViewGroup) tw.getChildAt(i);
			TextView tv = (TextView) group.getChildAt(1);
			if (tv != null)
				tv.setTextColor(getResources().getColor(R.color.white));
		}
	}

	/**
	 * Null names are ignored, and the set collapses duplicates.
	 */
	public final void addPendingSkin(String name) {
		if (name != null) {
			if (pendingSkins == null)
				pendingSkins = new HashSet<String>();
			pendingSkins.add(name);
		}
	}
}
