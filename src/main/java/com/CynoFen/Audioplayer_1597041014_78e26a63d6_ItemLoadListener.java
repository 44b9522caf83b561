/*
 * Passes track-load events for one audio item back to the activity: a finished load goes to
 * onItemLoadSuccess with that item, and a status report can record the failing URL.
 */
package com.CynoFen;

	final class Audioplayer_1597041014_78e26a63d6_ItemLoadListener implements TrackLoader.LoadListener {
		final Audioplayer_1597041014_78e26a63d6 outer;
		final AudioItem item;

		Audioplayer_1597041014_78e26a63d6_ItemLoadListener(final Audioplayer_1597041014_78e26a63d6 activity, final AudioItem audioItem) {
			this.outer = activity;
			this.item = audioItem;
		}
		
		@Override
		public final void onLoaded(final LoadResult loadResult) {
			// The item is bound when the listener is built, so each load needs its own listener.
			this.outer.onItemLoadSuccess(this.item, loadResult);
		}
		
		@Override
		public final void onStatus(final String url, final int downloadStatus) {
			// Only these two statuses record the URL; any other status leaves lastFailedUrl as it
			// was.
			if ((downloadStatus == TrackLoader.STATUS_NOT_AUDIO) || (downloadStatus == TrackLoader.STATUS_UNREACHABLE)) {
				this.outer.lastFailedUrl = url;
			}
		}
	}
