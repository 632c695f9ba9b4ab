/*
 * Each method packs one named parameter into a fresh HashMap and passes the event name and that
 * map to StatisticalManager.a().a with the context.
 */
package com.ixrazo.fancywidgets.util.tools;

import android.content.Context;

import com.renrafen.lib.statistical.StatisticalManager;

import java.util.HashMap;

public final class StatisticsReporter {
    public static void reportHomepageShow(Context context, String clickedFrom)
    {
        HashMap<String,String> map = new HashMap<>();
        map.put("clicked_from", clickedFrom);
        StatisticalManager.a().a(context, "homepage_show", map);
    }

    /**
     * Unlike reportHomepageShow, this method takes the event name from the caller, and the count
     * is sent as a string.
     */
    public static void reportDownload(Context context, String eventName, String downloadCount)
    {
        HashMap<String,String> map = new HashMap<>();
        map.put("download_count", downloadCount);
        StatisticalManager.a().a(context, eventName, map);
    }
}
