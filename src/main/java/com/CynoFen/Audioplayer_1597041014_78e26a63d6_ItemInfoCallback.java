/*
 * Handles a finished track-info lookup for one audio item: it clears the reading dialog, closes
 * the stream, fills the activity's info fields, resumes playback and shows the track-info dialog.
 */
package com.CynoFen;

	final class Audioplayer_1597041014_78e26a63d6_ItemInfoCallback implements InfoCallback {
		final Audioplayer_1597041014_78e26a63d6 outer;
		final AudioItem item;

		Audioplayer_1597041014_78e26a63d6_ItemInfoCallback(final Audioplayer_1597041014_78e26a63d6 activity, final AudioItem audioItem) {
			this.outer = activity;
			this.item = audioItem;
		}
		
		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			this.outer.removeDialog(AudioPlayerActivity.DIALOG_READING_INFO);
			this.outer.closeStream();
			this.outer.infoTitle = this.item.title;
			// With no TrackInfo, artist, album and genre become empty strings while title and
			// description still come from the item.
			if (trackInfo != null) {
				this.outer.infoArtist = trackInfo.artist;
				this.outer.infoAlbum = trackInfo.album;
				this.outer.infoGenre = trackInfo.genre;
			}
			else {
				this.outer.infoArtist = "";
				this.outer.infoAlbum = "";
				this.outer.infoGenre = "";
			}
			this.outer.infoComment = "";
			this.outer.infoDescription = this.item.description;
			this.outer.playMediaStream();
			this.outer.showingTrackInfo = true;
			this.outer.releaseIntentWakeLock();
			this.outer.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
		}
	}
