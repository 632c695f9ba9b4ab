/*
 * Ends the picker with RESULT_OK and an Intent carrying the chosen app. The OK button passes the
 * activity's current selection to returnApp. ClearClickListener calls the same static method with
 * two nulls, so its result holds null name, package and activity.
 */
package com.ixrazo.commons.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * Returns the selected app: its label, package and launcher activity, with the caller's argument.
 */
final class OkClickListener implements View.OnClickListener {
  private final AppPickerActivity activity;

  OkClickListener(AppPickerActivity activity) {
    this.activity = activity;
  }

  /**
   * Used by both OK and Clear. A null packageName skips the package manager lookup, so
   * activityName also stays null.
   */
  static void returnApp(AppPickerActivity activity, String appName, String packageName) {
    String activityName = null;
    if (packageName != null) {
      // The launch intent is null for a package with no launcher entry, and the component check
      // covers an intent that names no class. In either case the activity extra is null.
      Intent launch = activity.packageManager.getLaunchIntentForPackage(packageName);
      if (launch != null && launch.getComponent() != null) {
        activityName = launch.getComponent().getClassName();
      }
    }
    Intent result = new Intent();
    result.putExtra(AppPickerActivity.extraResultAppName, appName);
    result.putExtra(AppPickerActivity.extraResultPkgName, packageName);
    result.putExtra(AppPickerActivity.extraResultActivity, activityName);
    result.putExtra(AppPickerActivity.extraArgument, activity.argument);
    // The result is set before finish so that the caller receives it.
    activity.setResult(Activity.RESULT_OK, result);
    activity.finish();
  }

  @Override
  public void onClick(View v) {
    returnApp(activity, activity.selectedAppName, activity.selectedPackage);
  }
}
