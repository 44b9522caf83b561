package com.CynoFen;

	/**
	 * Load listener bound to one audio item of the outer activity.
	 */
	final class Audioplayer_1597041014_78e26a63d6$16 implements TrackLoader.LoadListener {
		final Audioplayer_1597041014_78e26a63d6 outer;
		final AudioItem item;

		Audioplayer_1597041014_78e26a63d6$16(final Audioplayer_1597041014_78e26a63d6 au, final AudioItem audioItem) {
			this.outer = au;
			this.item = audioItem;
		}
		
		@Override
		public final void onLoaded(final LoadResult loadResult) {
			// Passes the result on together with the item this listener was created for.
			Audioplayer_1597041014_78e26a63d6.access$2900(this.outer, this.item, loadResult);
		}
		
		@Override
		public final void onStatus(final String url, final int downloadStatus) {
			// Only statuses -3 and -1 record the URL; any other status leaves lastFailedUrl as it
			// was.
			if ((downloadStatus == -3) || (downloadStatus == -1)) {
				this.outer.lastFailedUrl = url;
			}
		}
	}
