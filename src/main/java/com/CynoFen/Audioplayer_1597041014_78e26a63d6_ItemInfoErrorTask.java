package com.CynoFen;

import android.widget.Toast;

	/**
	 * Dismisses dialog 3 and reports failure; none of the info fields change.
	 */
	final class Audioplayer_1597041014_78e26a63d6_ItemInfoErrorTask implements Runnable {
		final Audioplayer_1597041014_78e26a63d6 outer;

		Audioplayer_1597041014_78e26a63d6_ItemInfoErrorTask(final Audioplayer_1597041014_78e26a63d6 activity) {
			this.outer = activity;
		}
		
		@Override
		public final void run() {
			this.outer.removeDialog(3);
			// Duration 1 is Toast.LENGTH_LONG.
			Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
		}
	}
