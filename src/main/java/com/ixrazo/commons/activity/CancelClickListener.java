package com.ixrazo.commons.activity;

import android.view.View;

/**
 * Leaves the picker with the result it started with, RESULT_CANCELED.
 */
final class CancelClickListener implements View.OnClickListener {
  private final AppPickerActivity activity;

  CancelClickListener(AppPickerActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    activity.finish();
  }
}
