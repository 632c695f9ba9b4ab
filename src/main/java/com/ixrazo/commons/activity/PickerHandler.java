package com.ixrazo.commons.activity;

import android.os.Handler;
import android.os.Message;

/**
 * Runs the picker's list work on the UI thread: 1 loads the app list (dropping apps that are gone,
 * adding new ones) and starts the loader, 7 shows what the loader has so far, 11 ends loading.
 */
final class PickerHandler extends Handler {
  private final AppPickerActivity activity;

  PickerHandler(AppPickerActivity activity) {
    this.activity = activity;
  }

  @Override
  public void handleMessage(Message msg) {
    switch (msg.what) {
      case 1:
        if (!activity.loading) {
          AppPickerActivity.markLoading(activity);
          java.util.List apps = activity.getLaunchableApps();
          AppPickerActivity.hasAppListChanged(activity, apps);
          AppPickerActivity.addApps(activity, apps);
          AppPickerActivity.refreshList(activity);
          AppPickerActivity.startAppLoader(activity);
        }
        break;
      case 7:
        AppPickerActivity.refreshList(activity);
        break;
      case 11:
        AppPickerActivity.hideProgress(activity);
        AppPickerActivity.refreshList(activity);
        break;
    }
  }
}
