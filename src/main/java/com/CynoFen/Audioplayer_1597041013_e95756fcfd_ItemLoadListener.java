/*
 * Passes one audio item's load callbacks to the activity that owns it, pairing each successful
 * result with the item it was made for.
 */
package com.CynoFen;

final class Audioplayer_1597041013_e95756fcfd_ItemLoadListener implements TrackLoader.LoadListener {
  final Audioplayer_1597041013_e95756fcfd activity;
  final AudioItem item;
  
  Audioplayer_1597041013_e95756fcfd_ItemLoadListener(Audioplayer_1597041013_e95756fcfd activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(LoadResult result) {
    // The stored item tells the activity which load finished.
    activity.onItemLoadSuccess(item, result);
  }
  
  @Override
  public final void onStatus(String message, int code) {
    // Only these two codes store the message; other codes are ignored.
    if (code == TrackLoader.STATUS_NOT_AUDIO || code == TrackLoader.STATUS_UNREACHABLE)
      activity.errorMessage = message; 
  }
}
