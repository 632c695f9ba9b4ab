/*
 * Clock skin tab of the skin browser: readSkinType pins skin_clock, onCreate logs clock_skin_show
 * plus a homepage event for widget launches, and onDestroy reports the number of entries in the
 * clockSkins folder on external storage before the base teardown.
 */
package com.ixrazo.fancywidgets;

import android.os.Bundle;
import android.os.Environment;

import com.renrafen.lib.statistical.StatisticalManager;
import com.ixrazo.fancywidgets.util.tools.StatisticsReporter;

import java.io.File;

public class ClockSkinMarket extends TabbedSkinBrowser
{
    private String clockSkinDir = "clockSkins";

    @Override
    public final void readSkinType()
    {
        skinType = "skin_clock";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        boolean fromWidget = getIntent().getBooleanExtra("from_widget",false);
        if (fromWidget) {
            StatisticsReporter.reportHomepageShow(this, "1");
        }
        StatisticalManager.a().a(this, "clock_skin_show");
    }

    @Override
    protected void onDestroy() {
        File clockSkinFileDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/fancywidgets/" + clockSkinDir);
        File[] clockSkinFiles = clockSkinFileDir.listFiles();
        // Both checks are needed: a missing folder yields null and no report, while an empty one
        // reports 0.
        if (clockSkinFileDir.exists() && clockSkinFiles != null) {
            StatisticsReporter.reportDownload(this, "clock_skin_back", "" + clockSkinFiles.length);
        }
        super.onDestroy();
    }
}
