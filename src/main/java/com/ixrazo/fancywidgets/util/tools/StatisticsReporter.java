package com.ixrazo.fancywidgets.util.tools;

import android.content.Context;

import com.renrafen.lib.statistical.StatisticalManager;

import java.util.HashMap;

public final class StatisticsReporter {
    public static void reportHomepageShow(Context paramContext, String paramString)
    {
        HashMap<String,String> map = new HashMap<>();
        map.put("clicked_from", paramString);
        StatisticalManager.a().a(paramContext, "homepage_show", map);
    }

    public static void reportDownload(Context paramContext, String paramString1, String paramString2)
    {
        HashMap<String,String> map = new HashMap<>();
        map.put("download_count", paramString2);
        StatisticalManager.a().a(paramContext, paramString1, map);
    }
}
