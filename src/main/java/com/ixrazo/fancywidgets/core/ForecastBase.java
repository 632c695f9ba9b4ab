/*
 * Base for forecast screens. onCreate runs the subclass's setupLicense before reading settings,
 * then sets up crash reporting and the app locale. onStart calls StatsTracker.trackDaily with
 * getPublicKey only when usage reporting is enabled, and onStop calls StatsTracker.initFlurry only
 * if that call returned true.
 */
package com.ixrazo.fancywidgets.core;

import android.os.Bundle;

import com.ixrazo.commons.StatsTracker;
import com.ixrazo.commons.crash.CrashReporter;
import com.ixrazo.fancywidgets.settings.WidgetPreferences;

public abstract class ForecastBase extends LVLActivityBase {
    
    protected WidgetPreferences settings = null;
    private StatsTracker licenseChecker = null;
    private boolean licenseChecked = false;

    public abstract void setupLicense();

    public abstract String getPublicKey();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupLicense must leave settings assigned, since the next line reads it.
        setupLicense();
        CrashReporter.initRelease(this, settings.isUsageErrorReportingEnabled());
        WidgetUtils.setAppLocale(this, settings.getAppLocale());
    }
    
    @Override
    public void onStart() {
        super.onStart();
        if (settings.isUsageErrorReportingEnabled()) {
            licenseChecker = StatsTracker.getInstance();
            licenseChecked = licenseChecker.trackDaily(this, getPublicKey());
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        if (licenseChecked) {
            StatsTracker.initFlurry(this);
        }
    }
    
}
