package com.CynoFen;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast; duration 1 is Toast.LENGTH_LONG.
 */
final class Audioplayer_1597041013_e95756fcfd_ItemInfoErrorTask implements Runnable {
  final Audioplayer_1597041013_e95756fcfd activity;
  
  Audioplayer_1597041013_e95756fcfd_ItemInfoErrorTask(Audioplayer_1597041013_e95756fcfd activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
