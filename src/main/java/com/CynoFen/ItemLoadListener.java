package com.CynoFen;

/**
 * Listener that captures the item and receives the events
 * of loading it.
 */
final class ItemLoadListener implements TrackLoader.LoadListener
{
	final Audioplayer_1597041014_b4440c5c96 outer;
	final AudioItem item;

	ItemLoadListener(Audioplayer_1597041014_b4440c5c96 theOuter, AudioItem theItem)
	{
		outer = theOuter;
		item = theItem;
	}

	@Override
	public final void onLoaded(LoadResult result)
	{
		// Success is forwarded with the captured item. A failure never calls back into the outer
		// class, and other causes leave lastErrorMessage unchanged.
		outer.onItemLoadSuccess(item, result);
	}

	@Override
	public final void onStatus(String message, int cause)
	{
		// Only these two causes keep their message
		if (cause == TrackLoader.STATUS_NOT_AUDIO || cause == TrackLoader.STATUS_UNREACHABLE)
		{
			outer.lastErrorMessage = message;
		}
	}
}
