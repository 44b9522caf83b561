/*
 * Shows the track-info dialog for one audio item without any looked-up details: title and
 * description come from the item, the other fields are blanked, and playback restarts.
 */
package com.CynoFen;

	final class Audioplayer_1597041014_78e26a63d6_ItemResetTask implements Runnable {
		final Audioplayer_1597041014_78e26a63d6 outer;
		final AudioItem item;

		Audioplayer_1597041014_78e26a63d6_ItemResetTask(final Audioplayer_1597041014_78e26a63d6 activity, final AudioItem audioItem) {
			this.outer = activity;
			this.item = audioItem;
		}
		
		@Override
		public final void run() {
			this.outer.removeDialog(AudioPlayerActivity.DIALOG_READING_INFO);
			this.outer.closeStream();
			// Here the wake lock is released before playback restarts, whereas the info callback
			// releases it afterwards.
			this.outer.releaseIntentWakeLock();
			this.outer.infoTitle = this.item.title;
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoGenre = "";
			this.outer.infoComment = "";
			this.outer.infoDescription = this.item.description;
			this.outer.playMediaStream();
			this.outer.showingTrackInfo = true;
			this.outer.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
		}
	}
