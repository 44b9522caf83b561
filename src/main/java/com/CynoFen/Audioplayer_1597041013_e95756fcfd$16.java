package com.CynoFen;

/**
 * Forwards the load result for one item back to the activity.
 */
final class Audioplayer_1597041013_e95756fcfd$16 implements TrackLoader.LoadListener {
  final Audioplayer_1597041013_e95756fcfd this$0;
  final AudioItem item;
  
  Audioplayer_1597041013_e95756fcfd$16(Audioplayer_1597041013_e95756fcfd activity, AudioItem item) {
    this$0 = activity;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(LoadResult result) {
    Audioplayer_1597041013_e95756fcfd.access$2900(this$0, item, result);
  }
  
  @Override
  public final void onStatus(String message, int code) {
    // Only codes -3 and -1 store the message; other codes are ignored.
    if (code == -3 || code == -1)
      this$0.errorMessage = message; 
  }
}
