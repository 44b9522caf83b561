/*
 * Plays the stored item once its track info arrives. It fills the outer player's current-track
 * fields from that info, or blanks them when none came, then starts playback and shows the
 * track-info dialog.
 */
package com.CynoFen;

/**
 * Info callback that causes the item stored by this class to
 * be played.
 */
final class ItemInfoCallback implements InfoCallback
{
	final Audioplayer_1597041014_b4440c5c96 outer;
	final AudioItem item;

	ItemInfoCallback(Audioplayer_1597041014_b4440c5c96 theOuter, AudioItem theItem)
	{
		outer = theOuter;
		item = theItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo loadedInfo)
	{
		outer.removeDialog(AudioPlayerActivity.DIALOG_READING_INFO);

		// The previous stream is closed before the stream URL is switched to this item.
		outer.closeStream();
		outer.currentStreamUrl = item.streamUrl;
		if (loadedInfo != null)
		{
			outer.currentTitle = loadedInfo.title;
			outer.currentArtist = loadedInfo.artist;
			outer.currentAlbum = loadedInfo.album;
		}
		else
		{
			// Missing info leaves empty strings rather than nulls in the title, artist and album.
			outer.currentTitle = "";
			outer.currentArtist = "";
			outer.currentAlbum = "";
		}
		outer.currentArtUrl = "";
		outer.currentTrackFilename = item.filename;

		outer.playMediaStream();

		outer.playing = true;
		outer.releaseIntentWakeLock();
		outer.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
	}
}
