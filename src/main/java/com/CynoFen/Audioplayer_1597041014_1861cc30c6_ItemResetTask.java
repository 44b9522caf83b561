/*
 * Resets the activity to the bare item title and location with blank metadata, restarts playback
 * and shows the info dialog, as the info callback does when it gets no info.
 */
package com.CynoFen;

final class Audioplayer_1597041014_1861cc30c6_ItemResetTask implements Runnable {
	final Audioplayer_1597041014_1861cc30c6 activity;
	final AudioItem item;
	
	Audioplayer_1597041014_1861cc30c6_ItemResetTask(Audioplayer_1597041014_1861cc30c6 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(AudioPlayerActivity.DIALOG_READING_INFO);
		activity.closeStream();
		// Unlike the info callback, this releases the wake lock before playback starts rather than
		// after.
		activity.releaseIntentWakeLock();
		activity.trackTitle = this.item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackComment = "";
		activity.trackLocation = this.item.location;
		activity.playMediaStream();
		activity.trackInfoReady = true;
		activity.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
	}
}
