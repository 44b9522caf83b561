/*
 * Receives the track info for one item, fills the activity's track fields from it and the item,
 * then closes the old stream, starts playback, releases the wake lock and shows the info dialog.
 */
package com.CynoFen;

final class Audioplayer_1597041014_1861cc30c6_ItemInfoCallback implements InfoCallback {
	final Audioplayer_1597041014_1861cc30c6 activity;
	final AudioItem item;
	
	Audioplayer_1597041014_1861cc30c6_ItemInfoCallback(Audioplayer_1597041014_1861cc30c6 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(AudioPlayerActivity.DIALOG_READING_INFO);
		activity.closeStream();
		activity.trackTitle = this.item.title;
		// With no info, artist, album and year are blanked, so the dialog never shows values left
		// over from an earlier track.
		if (info!=null) {
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackYear = info.year;
		}
		else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackComment = "";
		activity.trackLocation = this.item.location;
		activity.playMediaStream();
		activity.trackInfoReady = true;
		activity.releaseIntentWakeLock();
		activity.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
	}
}
