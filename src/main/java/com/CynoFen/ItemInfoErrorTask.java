/*
 * Runnable that closes the reading-info dialog and shows a long toast saying the track info could
 * not be obtained.
 */
package com.CynoFen;

import android.widget.Toast;

final class ItemInfoErrorTask implements Runnable
{
	final Audioplayer_1597041014_b4440c5c96 outer;

	ItemInfoErrorTask(Audioplayer_1597041014_b4440c5c96 theOuter)
	{
		outer = theOuter;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(AudioPlayerActivity.DIALOG_READING_INFO);
		Toast.makeText(outer,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}
