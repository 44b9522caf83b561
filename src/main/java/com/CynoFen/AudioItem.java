package com.CynoFen;

/**
 * One track of a playlist. Its file entry is the track's URL: the player streams it from there,
 * and its last path segment is the file name.
 */
class AudioItem {
	/** Track type of a live stream: it has no tags to read. */
	static final String TYPE_STREAM = "stream";

	String title;
	String description;
	String location;
	String streamUrl;
	String filename;
	String type;

	AudioItem() {
	}

	AudioItem(String file, String title, String description, String type) {
		this.title = title;
		this.description = description;
		this.location = file;
		this.streamUrl = file;
		this.filename = file.substring(file.lastIndexOf('/') + 1);
		this.type = type;
	}
}
