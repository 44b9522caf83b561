/*
 * A Runnable that shows the track info dialog for one AudioItem using only its title and location,
 * with every other info field set to an empty string.
 */
package com.CynoFen;

final class Audioplayer_1597041013_e95756fcfd_ItemResetTask implements Runnable {
  final Audioplayer_1597041013_e95756fcfd activity;
  
  final AudioItem item;
  
  Audioplayer_1597041013_e95756fcfd_ItemResetTask(Audioplayer_1597041013_e95756fcfd activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(AudioPlayerActivity.DIALOG_READING_INFO);
    activity.closeStream();
    // Here the wake lock is released before the fields are set, unlike the callback version.
    activity.releaseIntentWakeLock();
    // Each tag field is overwritten with an empty string, so the dialog shows no values left over
    // from an earlier track.
    activity.infoTitle = item.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoYear = "";
    activity.infoComment = "";
    activity.infoLocation = item.location;
    activity.playMediaStream();
    activity.showingInfoDialog = true;
    activity.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
  }
}
