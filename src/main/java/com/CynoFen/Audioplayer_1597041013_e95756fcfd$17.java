package com.CynoFen;

final class Audioplayer_1597041013_e95756fcfd$17 implements InfoCallback {
  final Audioplayer_1597041013_e95756fcfd this$0;
  
  final AudioItem item;
  
  Audioplayer_1597041013_e95756fcfd$17(Audioplayer_1597041013_e95756fcfd activity, AudioItem item) {
    this$0 = activity;
    this.item = item;
  }
  
  /**
   * Fills the info fields for the item. Missing info leaves artist, album and year blank; the
   * comment is always blank.
   */
  @Override
  public final void onTrackInfo(TrackInfo info) {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    Audioplayer_1597041013_e95756fcfd.access$4500(this$0);
    this$0.infoTitle = item.title;
    if (info != null) {
      this$0.infoArtist = info.artist;
      this$0.infoAlbum = info.album;
      this$0.infoYear = info.year;
    } else {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoYear = "";
    } 
    this$0.infoComment = "";
    this$0.infoLocation = item.location;
    Audioplayer_1597041013_e95756fcfd.access$4300(this$0);
    this$0.showingInfoDialog = true;
    Audioplayer_1597041013_e95756fcfd.access$4700(this$0);
    this$0.showDialog(2);
  }
}
