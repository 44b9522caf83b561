/*
 * This player wires the shared player code to Audioplayer_1597041013_e95756fcfd_PlaylistManager
 * and to its own load listener, info callback, reset task and error task. Each helper is given
 * this activity so it can write the fields below, which getTrackInfo joins for dialog 2.
 */
package com.CynoFen;

import android.content.Intent;

/**
 * A player whose playlist comes from Audioplayer_1597041013_e95756fcfd_PlaylistManager.
 */
public class Audioplayer_1597041013_e95756fcfd extends AudioPlayerActivity {
	/**
	 * Written by the load listener, only for the not-audio and unreachable status codes.
	 */
	String errorMessage;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoLocation;
	/**
	 * Set true by the info callback and the reset task just before dialog 2 is shown.
	 */
	boolean showingInfoDialog;

	@Override
	String getActionPrefix() {
		// The prefix must match the manager's broadcasts, or the filter in onCreate misses them.
		return Audioplayer_1597041013_e95756fcfd_PlaylistManager.getActionPrefix();
	}

	@Override
	Class<?> getPlaylistManager() {
		return Audioplayer_1597041013_e95756fcfd_PlaylistManager.class;
	}

	@Override
	Intent createLoadIntent(String fileName) {
		return Audioplayer_1597041013_e95756fcfd_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1597041013_e95756fcfd_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1597041013_e95756fcfd_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackLoader.LoadListener createLoadListener(AudioItem item) {
		return new Audioplayer_1597041013_e95756fcfd_ItemLoadListener(this, item);
	}

	@Override
	InfoCallback createInfoCallback(AudioItem item) {
		return new Audioplayer_1597041013_e95756fcfd_ItemInfoCallback(this, item);
	}

	@Override
	Runnable createNoInfoTask(AudioItem item) {
		return new Audioplayer_1597041013_e95756fcfd_ItemResetTask(this, item);
	}

	@Override
	Runnable createInfoErrorTask() {
		return new Audioplayer_1597041013_e95756fcfd_ItemInfoErrorTask(this);
	}

	@Override
	String getTrackInfo() {
		// Blank fields are dropped, so a stream track shows only its title and location.
		return lines(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoLocation);
	}
}
