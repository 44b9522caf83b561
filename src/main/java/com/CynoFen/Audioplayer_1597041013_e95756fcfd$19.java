package com.CynoFen;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast; duration 1 is Toast.LENGTH_LONG.
 */
final class Audioplayer_1597041013_e95756fcfd$19 implements Runnable {
  final Audioplayer_1597041013_e95756fcfd this$0;
  
  Audioplayer_1597041013_e95756fcfd$19(Audioplayer_1597041013_e95756fcfd activity) {
    this$0 = activity;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
