/*
 * Returned by createInfoErrorTask; unlike the reset task it neither closes the stream nor releases
 * the intent wake lock, and it starts no playback.
 */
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
			this.outer.removeDialog(AudioPlayerActivity.DIALOG_READING_INFO);
			Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
