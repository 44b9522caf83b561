package com.CynoFen;

/**
 * Fills the activity's track fields from the item and the retrieved info, then shows dialog 2.
 */
final class Audioplayer_1597041014_1861cc30c6$17 implements InfoCallback {
	final Audioplayer_1597041014_1861cc30c6 activity;
	final AudioItem val$item;
	
	Audioplayer_1597041014_1861cc30c6$17(Audioplayer_1597041014_1861cc30c6 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.val$item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before the info dialog is shown.
		activity.removeDialog(3);
		Audioplayer_1597041014_1861cc30c6.access$4500(activity);
		activity.trackTitle = this.val$item.title;
		if (info!=null) {
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackYear = info.year;
		}
		else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackComment = "";
		activity.trackLocation = this.val$item.location;
		Audioplayer_1597041014_1861cc30c6.access$4300(activity);
		// The flag is set only after every field is filled.
		activity.trackInfoReady = true;
		Audioplayer_1597041014_1861cc30c6.access$4700(activity);
		activity.showDialog(2);
	}
}
