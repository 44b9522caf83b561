/*
 * Passes a finished load for one item on to the activity. From status updates it keeps only the
 * not-audio and unreachable messages.
 */
package com.CynoFen;

import com.CynoFen.TrackLoader.LoadListener;

final class Audioplayer_1597041014_1861cc30c6_ItemLoadListener implements LoadListener {
	final Audioplayer_1597041014_1861cc30c6 activity;
	final AudioItem item;
	
	Audioplayer_1597041014_1861cc30c6_ItemLoadListener(Audioplayer_1597041014_1861cc30c6 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(LoadResult result) {
		activity.onItemLoadSuccess(item, result);
	}
	
	@Override
	public final void onStatus(String message, int code) {
		// All other status codes are dropped, so statusMessage holds only the latest of these two
		// kinds.
		if (code==TrackLoader.STATUS_NOT_AUDIO||code==TrackLoader.STATUS_UNREACHABLE) {
			activity.statusMessage = message;
		}
	}
}
