/*
 * This player wires the shared player code to Audioplayer_1597041014_1861cc30c6_PlaylistManager
 * and to its own load listener, info callback, reset task and error task. Each helper is given
 * this activity and writes the track fields below, which getTrackInfo joins for dialog 2.
 */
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
	/**
	 * The info callback sets this only after every track field is filled.
	 */
	boolean trackInfoReady;

	@Override
	String getActionPrefix() {
		// The prefix must match the manager's broadcasts, or the filter in onCreate misses them.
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
		// Set before the manager is asked to expand, so the receiver can show it once expanded.
		Audioplayer_1597041014_1861cc30c6_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackLoader.LoadListener createLoadListener(AudioItem item) {
		return new Audioplayer_1597041014_1861cc30c6_ItemLoadListener(this, item);
	}

	@Override
	InfoCallback createInfoCallback(AudioItem item) {
		return new Audioplayer_1597041014_1861cc30c6_ItemInfoCallback(this, item);
	}

	@Override
	Runnable createNoInfoTask(AudioItem item) {
		return new Audioplayer_1597041014_1861cc30c6_ItemResetTask(this, item);
	}

	@Override
	Runnable createInfoErrorTask() {
		return new Audioplayer_1597041014_1861cc30c6_ItemInfoErrorTask(this);
	}

	@Override
	String getTrackInfo() {
		// Fields that are null or empty are dropped, e.g. missing info leaves only the title and
		// location.
		return lines(trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackLocation);
	}
}
