/*
 * Provides the weather-skin tab of the skin browser. readSkinType fixes the type to
 * "skin_weather", and onCreate reports the show events. Before the base teardown, onDestroy
 * reports how many entries sit in the weather skin folder on external storage.
 */
package com.ixrazo.fancywidgets;

import android.os.Bundle;
import android.os.Environment;

import com.renrafen.lib.statistical.StatisticalManager;
import com.ixrazo.fancywidgets.util.tools.StatisticsReporter;

import java.io.File;

public class WeatherSkinMarket extends TabbedSkinBrowser {
	
	@Override
	public final void readSkinType() {
		skinType = "skin_weather"; 
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean fromWidget = getIntent().getBooleanExtra("from_widget", false);
		if (fromWidget) {
			StatisticsReporter.reportHomepageShow(this, "1");
		}

		StatisticalManager.a().a(this, "weather_skin_show");
	}

	private String skinFolder = "weatherskins";

	@Override
	protected void onDestroy() {
		File file = new File(Environment.getExternalStorageDirectory(), "/Android/data/fancywidgets/" + skinFolder);
		// listFiles returns null when the folder is missing or can't be read, so the count is sent
		// only when both checks pass, and an empty folder reports "0".
		File[] files = file.listFiles();
		if (file.exists() && files != null){
			int fileCount = files.length;
			StatisticsReporter.reportDownload(this, "weather_skin_back", fileCount + "");
		}

		super.onDestroy();
	}
}
