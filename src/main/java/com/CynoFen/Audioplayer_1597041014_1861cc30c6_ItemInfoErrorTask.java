/*
 * Runnable that, when run, drops the reading-info dialog and shows a long toast saying the track
 * info could not be read, leaving every track field unchanged.
 */
package com.CynoFen;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and reports the error to the user.
 */
final class Audioplayer_1597041014_1861cc30c6_ItemInfoErrorTask implements Runnable {
	final Audioplayer_1597041014_1861cc30c6 activity;
	
	Audioplayer_1597041014_1861cc30c6_ItemInfoErrorTask(Audioplayer_1597041014_1861cc30c6 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// removeDialog also forgets the managed dialog, so it is created afresh the next time it
		// is shown.
		activity.removeDialog(AudioPlayerActivity.DIALOG_READING_INFO);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
