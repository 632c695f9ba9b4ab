package com.ixrazo.commons.activity;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * Loads the labels and icons of the listed apps off the UI thread. Labels found in the cache are
 * not loaded again; new ones go into the cache. The list is refreshed every few apps and when all
 * are done.
 */
final class AppLoader extends Thread {
  private final AppPickerActivity activity;
  private volatile boolean stopped = false;
  private List apps;

  AppLoader(AppPickerActivity activity) {
    this.activity = activity;
  }

  final void loadApps(List apps) {
    this.apps = apps;
    start();
  }

  final void stopLoading() {
    stopped = true;
  }

  @Override
  public void run() {
    for (int i = 0; i < apps.size(); i++) {
      if (stopped) {
        // An unfinished load leaves the cache incomplete, so it is not saved.
        AppPickerActivity.disableCacheSave(activity);
        return;
      }
      ApplicationInfo app = (ApplicationInfo) apps.get(i);
      if (AppInfoCache.getEntry(activity.cache, app.packageName) == null) {
        String label = app.loadLabel(activity.packageManager).toString();
        activity.cache.putEntry(new AppInfoEntry(app.packageName, i, label));
      }
      Drawable icon = app.loadIcon(activity.packageManager);
      synchronized (activity.adapter.icons) {
        activity.adapter.icons.put(app.packageName, icon);
      }
      if (i % 10 == 9) {
        activity.handler.sendEmptyMessage(7);
      }
    }
    activity.handler.sendEmptyMessage(11);
  }
}
