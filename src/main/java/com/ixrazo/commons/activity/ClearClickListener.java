package com.ixrazo.commons.activity;

import android.view.View;

/**
 * Clears the selection and returns no app, so the caller drops the app it had stored.
 */
final class ClearClickListener implements View.OnClickListener {
  private final AppPickerActivity activity;

  ClearClickListener(AppPickerActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    activity.clearSelection();
    OkClickListener.returnApp(activity, null, null);
  }
}
