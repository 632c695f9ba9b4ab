/*
 * Shows a full-screen screen saver whose content subclasses supply through buildContent and
 * releaseContent. onCreate sets up a RelativeLayout as the container and finishes at once when the
 * screen saver is disabled or the cached forecast is more than a day old. onResume posts a show
 * task to run immediately and a timeout task to run after the computed interval. Pausing releases
 * the content, and any user interaction finishes the activity.
 */
package com.ixrazo.fancywidgets.core;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixrazo.commons.util.AppSetup;
import com.ixrazo.fancywidgets.data.Settings;
import com.ixrazo.fancywidgets.data.WeatherCache;

public abstract class ScreenSaverActivity extends Activity {

	protected Settings settings = null;
	protected WeatherCache cache = null;
	protected View container = null;
	
	private long refreshIntervalMs = 0;

	protected abstract void buildContent();
	protected abstract void releaseContent();

	/** (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// A Settings instance that a subclass assigned before super.onCreate is kept; one is
		// created only when none is set.
		if (this.settings == null) {
			this.settings = new Settings(this);
		}

		AppSetup.applyLanguage(this, settings.getLanguage());

		// Build the layout
		RelativeLayout layout = new RelativeLayout(this);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		this.setContentView(layout);
		this.container = layout;

		this.cache = new WeatherCache(this);

		if (this.container == null || settings.isScreenSaverEnabled() == false) {
			this.finish();
			return;
		} else {
			// if cache expires, finish the screen saver activity
			long cacheTime = cache.getLong("forecast_time");
			// forecast_time plus 86,400,000 ms (24 hours) must still be in the future; for
			// example, a forecast cached 25 hours ago finishes the activity.
			if ((cacheTime + 86400000L) < System.currentTimeMillis()) {
				Log.d("ScreenSaver", "Weather information has expired.");
				this.finish();
				return;
			}

			// The timeout setting is in seconds, so 30 becomes 30,000 ms; a zero setting falls
			// back to 600,000 ms (10 minutes).
			this.refreshIntervalMs = settings.getScreenSaverTimeout() * 1000L;
			if (this.refreshIntervalMs == 0) {
				this.refreshIntervalMs = 10 * 60 * 1000;
			}
		}
	}

	/** (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
				
		// Clear content
		releaseContent();		
		// Finish the activity
		if (! this.isFinishing())
		{
			this.finish();
		}
	}
	
	/** (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// Both posts use the container and the interval set in onCreate.
		this.container.post(new ScreenSaverShowTask(this));
		this.container.postDelayed(new ScreenSaverTimeoutTask(this), this.refreshIntervalMs);
	}

	/** (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	/** (non-Javadoc)
	 * @see android.app.Activity#onUserInteraction()
	 */
	@Override
	public void onUserInteraction() {
		// Finish the activity
		if (! this.isFinishing())
		{
			this.finish();
		}
	}

}
