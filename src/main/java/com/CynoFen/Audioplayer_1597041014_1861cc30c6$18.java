package com.CynoFen;

/**
 * Same result as the info callback, but without info: only title and location come from the item.
 */
final class Audioplayer_1597041014_1861cc30c6$18 implements Runnable {
	final Audioplayer_1597041014_1861cc30c6 activity;
	final AudioItem val$item;
	
	Audioplayer_1597041014_1861cc30c6$18(Audioplayer_1597041014_1861cc30c6 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.val$item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Audioplayer_1597041014_1861cc30c6.access$4500(activity);
		// Unlike the info callback, this runs before the fields are set.
		Audioplayer_1597041014_1861cc30c6.access$4700(activity);
		activity.trackTitle = this.val$item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackComment = "";
		activity.trackLocation = this.val$item.location;
		Audioplayer_1597041014_1861cc30c6.access$4300(activity);
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}
}
