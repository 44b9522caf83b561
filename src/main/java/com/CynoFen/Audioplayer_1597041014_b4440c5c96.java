/*
 * Activity subclass that sends each playlist hook of AudioPlayerActivity to the static methods of
 * Audioplayer_1597041014_b4440c5c96_PlaylistManager, so the current playlist lives in that
 * manager. The four factory methods return a new ItemLoadListener, ItemInfoCallback, ItemResetTask
 * or ItemInfoErrorTask, each built with this activity. getTrackInfo joins five of the
 * current-track fields declared here.
 */
package com.CynoFen;

import android.content.Intent;

/**
 * A player whose playlist comes from Audioplayer_1597041014_b4440c5c96_PlaylistManager.
 */
public class Audioplayer_1597041014_b4440c5c96 extends AudioPlayerActivity {
	String lastErrorMessage;
	String currentStreamUrl;
	String currentTitle;
	String currentArtist;
	String currentAlbum;
	String currentArtUrl;
	String currentTrackFilename;
	boolean playing;

	@Override
	String getActionPrefix() {
		return Audioplayer_1597041014_b4440c5c96_PlaylistManager.getActionPrefix();
	}

	@Override
	Class<?> getPlaylistManager() {
		return Audioplayer_1597041014_b4440c5c96_PlaylistManager.class;
	}

	@Override
	Intent createLoadIntent(String fileName) {
		return Audioplayer_1597041014_b4440c5c96_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1597041014_b4440c5c96_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1597041014_b4440c5c96_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackLoader.LoadListener createLoadListener(AudioItem item) {
		return new ItemLoadListener(this, item);
	}

	@Override
	InfoCallback createInfoCallback(AudioItem item) {
		return new ItemInfoCallback(this, item);
	}

	@Override
	Runnable createNoInfoTask(AudioItem item) {
		return new ItemResetTask(this, item);
	}

	@Override
	Runnable createInfoErrorTask() {
		return new ItemInfoErrorTask(this);
	}

	@Override
	String getTrackInfo() {
		// Unlike the 78e26a63d6 player, the text ends with the track's file name and stream URL
		// instead of genre, comment and description.
		return lines(currentTitle, currentArtist, currentAlbum, currentTrackFilename, currentStreamUrl);
	}
}
