/*
 * Runnable that plays the stored item without any track info: it clears the title, artist, album
 * and art fields, then starts the stream and shows the track-info dialog.
 */
package com.CynoFen;

/**
 * Task that causes the item stored by this class to
 * be played without track info.
 */
final class ItemResetTask implements Runnable
{
	final Audioplayer_1597041014_b4440c5c96 outer;
	final AudioItem item;

	ItemResetTask(Audioplayer_1597041014_b4440c5c96 theOuter, AudioItem theItem)
	{
		outer = theOuter;
		item = theItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(AudioPlayerActivity.DIALOG_READING_INFO);

		outer.closeStream();
		// Unlike ItemInfoCallback, this releases the wake lock before playback starts, not after.
		outer.releaseIntentWakeLock();

		outer.currentStreamUrl = item.streamUrl;
		outer.currentTitle = "";
		outer.currentArtist = "";
		outer.currentAlbum = "";
		outer.currentArtUrl = "";
		outer.currentTrackFilename = item.filename;

		outer.playMediaStream();

		outer.playing = true;
		outer.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
	}
}
