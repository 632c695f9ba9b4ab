/*
 * Other-locations screen on top of OtherLocationsBase: it takes provider keys from LicenseManager,
 * opens ForecastActivity for a chosen category, and starts UpdateWeatherService with update_type 4
 * for a refreshed or newly added location. Without a valid license, configureProvider shows a
 * dialog whose yes button launches UnlockActivity and whose no button cancels; both buttons finish
 * the activity. A time zone change requests a full UPDATE_ALL widget update from UpdateService.
 */
package com.ixrazo.fancywidgets;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.ixrazo.fancywidgets.core.OtherLocationsBase;
import com.ixrazo.fancywidgets.util.tools.StatisticsReporter;
import com.ixrazo.fancywidgets.license.LicenseManager;
import com.ixrazo.fancywidgets.license.UnlockLauncher;
import com.b.a.b_2;

public class OtherLocationsActivity extends OtherLocationsBase
{
    @Override
    public final void initSettings() {
        settings = new WidgetPreferences(this);
    }

    @Override
    public final void showForecast(String category) {
        Intent intent = new Intent(this, ForecastActivity.class);
        intent.putExtra("category", category);
        startActivity(intent);
    }

    @Override
    public final void configureProvider() {
        LicenseManager licenseManager = LicenseManager.getInstance();
        // useFullProviderList and the key fields are set only for a valid license; otherwise they
        // keep the base class's values.
        useFullProviderList = licenseManager.isValid();
        if (useFullProviderList) {
            wxBugCode = licenseManager.deviceSeed;
            weatherComKey = licenseManager.deriveSecretB();
            msnQueryKey = licenseManager.deriveSecretA();
        }

        if (!licenseManager.isValid()) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.sorry_title)
                    .setMessage(R.string.cant_add_location_msg)
                    .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            UnlockLauncher.launch(OtherLocationsActivity.this,
                                    UnlockActivity.class, "google".equals("amazon"));
                            // The activity finishes right after launching the unlock screen, so
                            // returning from that screen does not come back here.
                            OtherLocationsActivity.this.finish();
                        }
                    }
                    ).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    // Cancelling and then finishing closes both the dialog and the screen, since
                    // adding a location goes no further without a license.
                    dialog.cancel();
                    OtherLocationsActivity.this.finish();
                }
            }
            ).show();
        }
    }
    @Override
    public final void refreshLocation(String category) {
        Toast.makeText(this, R.string.updating_weather, Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, UpdateWeatherService.class);
        intent.putExtra("category", category);
        intent.putExtra("update_type", 4);
        startService(intent);
    }
    @Override
    public final void onLocationAdded() {
        Toast.makeText(this, R.string.updating_weather, Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, UpdateWeatherService.class);
        // Unlike refreshLocation, the category comes from the current profile in preferences
        // rather than from a parameter.
        intent.putExtra("category", preferences.getProfile());
        intent.putExtra("update_type", 4);
        startService(intent);
        // The base handler runs only after the toast is shown and the weather update has been
        // requested.
        super.onLocationAdded();
    }

    @Override
    public final void onTimeZoneChanged() {
        Intent intent = new Intent(this, UpdateService.class);
        intent.setAction("com.ixrazo.fancywidgets.UPDATE_ALL");
        startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Homepage event only for launches flagged from_widget; a missing extra counts as false.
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
