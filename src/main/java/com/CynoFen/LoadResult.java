package com.CynoFen;

/**
 * A track that TrackLoader reached: where it is and what its server said it is.
 */
class LoadResult {
	final String url;
	final String contentType;
	final int contentLength;

	LoadResult(String url, String contentType, int contentLength) {
		this.url = url;
		this.contentType = contentType;
		this.contentLength = contentLength;
	}
}
