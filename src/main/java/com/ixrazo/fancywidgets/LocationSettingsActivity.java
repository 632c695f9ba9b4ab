/*
 * Location settings screen that fills LocationSettingsBase's preferences and provider fields from
 * LicenseManager and names the alias and other-location screens. On save it starts UpdateService
 * with the UPDATE_LOCATION action and update_type 3. onCreate reads useFullProviderList after
 * super.onCreate and hides the button bar when it is false.
 */
package com.ixrazo.fancywidgets;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixrazo.fancywidgets.core.LocationSettingsBase;
import com.ixrazo.fancywidgets.util.tools.StatisticsReporter;
import com.ixrazo.fancywidgets.license.LicenseManager;
import com.b.a.b_2;

public class LocationSettingsActivity extends LocationSettingsBase
{
    /**
     * Obtained once per activity instance and reused by configureProvider.
     */
    private LicenseManager licenseManager = LicenseManager.getInstance();

    @Override
    public final void initSettings()
    {
        settings = new WidgetPreferences(this);
    }

    @Override
    public final void configureProvider()
    {
        // Without a valid license the three key fields are left untouched, keeping whatever values
        // the base class holds.
        useFullProviderList = licenseManager.isValid();
        if (useFullProviderList) {
            wxBugCode = licenseManager.deviceSeed;
            weatherComKey = licenseManager.deriveSecretB();
            msnQueryKey = licenseManager.deriveSecretA();
        }
    }

    @Override
	public final void saveSettings()
	{
        Intent intent = new Intent(this, UpdateService.class);
        intent.setAction("com.ixrazo.fancywidgets.UPDATE_LOCATION");
        intent.putExtra("update_type", 3);
        startService(intent);
	}

    @Override
    public final Class<?> getLocationsActivityClass()
    {
        return OtherLocationsActivity.class;
    }

    @Override
    public final Class<?> getAliasActivityClass()
    {
        return AliasListActivity.class;
    }

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        boolean fromWidget = getIntent().getBooleanExtra("from_widget",false);
        if (fromWidget) {
            StatisticsReporter.reportHomepageShow(this, "1");
        }
        if (!useFullProviderList)
        {
            View v = findViewById(R.id.button_bar);
            // findViewById returns null when the current layout has no button bar, hence the check
            // before hiding it.
            if (v != null) v.setVisibility(View.GONE);
        }
	}

    @Override
    public void onPause() {
        super.onPause();
        b_2.a(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        b_2.b(this);
    }
}
