/*
 * Implements InfoCallback for one AudioItem: once its tags have been read, fills the activity's
 * info fields from the item and its TrackInfo, then shows the track info dialog.
 */
package com.CynoFen;

final class Audioplayer_1597041013_e95756fcfd_ItemInfoCallback implements InfoCallback {
  final Audioplayer_1597041013_e95756fcfd activity;
  
  final AudioItem item;
  
  Audioplayer_1597041013_e95756fcfd_ItemInfoCallback(Audioplayer_1597041013_e95756fcfd activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    activity.removeDialog(AudioPlayerActivity.DIALOG_READING_INFO);
    activity.closeStream();
    // The title always comes from the playlist item, never from the tags, even though TrackInfo
    // has a title of its own.
    activity.infoTitle = item.title;
    if (info != null) {
      activity.infoArtist = info.artist;
      activity.infoAlbum = info.album;
      activity.infoYear = info.year;
    } else {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoYear = "";
    } 
    activity.infoComment = "";
    activity.infoLocation = item.location;
    activity.playMediaStream();
    activity.showingInfoDialog = true;
    activity.releaseIntentWakeLock();
    activity.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
  }
}
