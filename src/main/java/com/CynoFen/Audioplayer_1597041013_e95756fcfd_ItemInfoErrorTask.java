/*
 * onItemLoadSuccess posts this to the main thread when reading track info throws. Unlike the info
 * callback, it leaves the stream, the fields and the wake lock as they were, and dialog 2 is not
 * shown.
 */
package com.CynoFen;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast.
 */
final class Audioplayer_1597041013_e95756fcfd_ItemInfoErrorTask implements Runnable {
  final Audioplayer_1597041013_e95756fcfd activity;
  
  Audioplayer_1597041013_e95756fcfd_ItemInfoErrorTask(Audioplayer_1597041013_e95756fcfd activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(AudioPlayerActivity.DIALOG_READING_INFO);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
