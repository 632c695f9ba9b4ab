/*
 * Location list screen that plugs this app's preferences, LocationSettingsActivity as the editor
 * and WidgetViewBuilder's views for widgetId into LocationListBase. It logs a homepage event when
 * opened from a widget and calls b_2.a on pause and b_2.b on resume.
 */
package com.ixrazo.fancywidgets;

import android.os.Bundle;
import android.widget.RemoteViews;

import com.ixrazo.fancywidgets.core.LocationListBase;
import com.ixrazo.fancywidgets.util.tools.StatisticsReporter;
import com.b.a.b_2;

public class LocationListActivity extends LocationListBase
{
	@Override
	public final void initActivity()
	{
		settings = new WidgetPreferences(this);
	}
	
	@Override
	public final Class<?> getLocationClass()
	{
		return LocationSettingsActivity.class;
	}
	
	@Override
	public final RemoteViews buildWidgetViews()
	{
		return WidgetViewBuilder.buildViews(this, widgetId);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The from_widget extra defaults to false, so launches without it log nothing.
        boolean fromWidget = getIntent().getBooleanExtra("from_widget",false);
        if (fromWidget) {
            StatisticsReporter.reportHomepageShow(this, "1");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        b_2.a(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        b_2.b(this);
    }
}
