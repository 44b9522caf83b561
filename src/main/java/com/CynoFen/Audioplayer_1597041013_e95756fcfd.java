package com.CynoFen;

import android.content.Intent;

/**
 * A player whose playlist comes from Audioplayer_1597041013_e95756fcfd_PlaylistManager.
 */
public class Audioplayer_1597041013_e95756fcfd extends AudioPlayerActivity {
	String errorMessage;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoLocation;
	boolean showingInfoDialog;

	@Override
	String getActionPrefix() {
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
		return new Audioplayer_1597041013_e95756fcfd$16(this, item);
	}

	@Override
	InfoCallback createInfoCallback(AudioItem item) {
		return new Audioplayer_1597041013_e95756fcfd$17(this, item);
	}

	@Override
	Runnable createNoInfoTask(AudioItem item) {
		return new Audioplayer_1597041013_e95756fcfd$18(this, item);
	}

	@Override
	Runnable createInfoErrorTask() {
		return new Audioplayer_1597041013_e95756fcfd$19(this);
	}

	@Override
	String getTrackInfo() {
		return lines(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoLocation);
	}

	static void access$2900(Audioplayer_1597041013_e95756fcfd activity, AudioItem item, LoadResult result) {
		activity.onItemLoadSuccess(item, result);
	}

	static void access$4500(Audioplayer_1597041013_e95756fcfd activity) {
		activity.closeStream();
	}

	static void access$4300(Audioplayer_1597041013_e95756fcfd activity) {
		activity.playMediaStream();
	}

	static void access$4700(Audioplayer_1597041013_e95756fcfd activity) {
		activity.releaseIntentWakeLock();
	}
}
