package com.CynoFen;

/**
 * Hears a track's info once it is read; null when the track has none.
 */
interface InfoCallback {
	void onTrackInfo(TrackInfo info);
}
