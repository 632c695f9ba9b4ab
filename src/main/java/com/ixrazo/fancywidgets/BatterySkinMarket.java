/*
 * Battery skin tab of the skin browser: it fixes the skin type, logs a show event plus a homepage
 * event for widget launches, and on destroy reports how many files sit in the battery skin folder
 * on external storage.
 */
package com.ixrazo.fancywidgets;

import android.os.Bundle;
import android.os.Environment;

import com.renrafen.lib.statistical.StatisticalManager;
import com.ixrazo.fancywidgets.util.tools.StatisticsReporter;

import java.io.File;

public class BatterySkinMarket extends TabbedSkinBrowser
{
    private String batterySkinDir = "batteryskins";

    @Override
    public final void readSkinType()
    {
        skinType = "skin_battery";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        boolean fromWidget = getIntent().getBooleanExtra("from_widget",false);
        if (fromWidget) {
            StatisticsReporter.reportHomepageShow(this, "1");
        }
        StatisticalManager.a().a(this, "power_skin_show");
    }

    @Override
    protected void onDestroy() {
        File batterySkinFileDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/fancywidgets/" + batterySkinDir);
        File[] skinFiles = batterySkinFileDir.listFiles();
        // listFiles gives null when the path is missing or not a directory, so a count is reported
        // only when a list came back; an empty folder reports 0.
        if (batterySkinFileDir.exists() && skinFiles != null) {
            StatisticsReporter.reportDownload(this, "power_skin_back", "" + skinFiles.length);
        }
        super.onDestroy();
    }
}
