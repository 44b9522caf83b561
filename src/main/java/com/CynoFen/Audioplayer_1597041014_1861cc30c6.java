package com.CynoFen;

import android.content.Intent;

/**
 * A player whose playlist comes from Audioplayer_1597041014_1861cc30c6_PlaylistManager.
 */
public class Audioplayer_1597041014_1861cc30c6 extends AudioPlayerActivity {
	String statusMessage;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackComment;
	String trackLocation;
	boolean trackInfoReady;

	@Override
	String getActionPrefix() {
		return Audioplayer_1597041014_1861cc30c6_PlaylistManager.getActionPrefix();
	}

	@Override
	Class<?> getPlaylistManager() {
		return Audioplayer_1597041014_1861cc30c6_PlaylistManager.class;
	}

	@Override
	Intent createLoadIntent(String fileName) {
		return Audioplayer_1597041014_1861cc30c6_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1597041014_1861cc30c6_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1597041014_1861cc30c6_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackLoader.LoadListener createLoadListener(AudioItem item) {
		return new Audioplayer_1597041014_1861cc30c6$16(this, item);
	}

	@Override
	InfoCallback createInfoCallback(AudioItem item) {
		return new Audioplayer_1597041014_1861cc30c6$17(this, item);
	}

	@Override
	Runnable createNoInfoTask(AudioItem item) {
		return new Audioplayer_1597041014_1861cc30c6$18(this, item);
	}

	@Override
	Runnable createInfoErrorTask() {
		return new Audioplayer_1597041014_1861cc30c6$19(this);
	}

	@Override
	String getTrackInfo() {
		return lines(trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackLocation);
	}

	static void access$2900(Audioplayer_1597041014_1861cc30c6 activity, AudioItem item, LoadResult result) {
		activity.onItemLoadSuccess(item, result);
	}

	static void access$4500(Audioplayer_1597041014_1861cc30c6 activity) {
		activity.closeStream();
	}

	static void access$4300(Audioplayer_1597041014_1861cc30c6 activity) {
		activity.playMediaStream();
	}

	static void access$4700(Audioplayer_1597041014_1861cc30c6 activity) {
		activity.releaseIntentWakeLock();
	}
}
