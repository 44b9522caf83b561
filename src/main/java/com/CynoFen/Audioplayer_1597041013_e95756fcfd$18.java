package com.CynoFen;

/**
 * Shows the info dialog with only the item's title and location; every other field is blank.
 */
final class Audioplayer_1597041013_e95756fcfd$18 implements Runnable {
  final Audioplayer_1597041013_e95756fcfd this$0;
  
  final AudioItem item;
  
  Audioplayer_1597041013_e95756fcfd$18(Audioplayer_1597041013_e95756fcfd activity, AudioItem item) {
    this$0 = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    Audioplayer_1597041013_e95756fcfd.access$4500(this$0);
    // Here access$4700 runs before the fields are set, unlike the callback version.
    Audioplayer_1597041013_e95756fcfd.access$4700(this$0);
    this$0.infoTitle = item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoYear = "";
    this$0.infoComment = "";
    this$0.infoLocation = item.location;
    Audioplayer_1597041013_e95756fcfd.access$4300(this$0);
    this$0.showingInfoDialog = true;
    this$0.showDialog(2);
  }
}
