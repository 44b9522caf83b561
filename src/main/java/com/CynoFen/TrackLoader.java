/*
 * doInBackground runs on a worker thread and, on failure, stores code and message in fields and
 * returns null. onPostExecute runs on the main thread and uses the null result to choose onStatus
 * with those fields instead of onLoaded.
 */
package com.CynoFen;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens a track's URL on a worker thread and checks that it answers with audio. Its listener
 * hears on the main thread: onLoaded, or onStatus with STATUS_UNREACHABLE or STATUS_NOT_AUDIO and
 * a message.
 */
class TrackLoader extends AsyncTask<String, Void, LoadResult> {
	interface LoadListener {
		void onLoaded(LoadResult result);

		void onStatus(String message, int code);
	}

	static final int STATUS_UNREACHABLE = -1;
	static final int STATUS_NOT_AUDIO = -3;

	private final LoadListener listener;
	/**
	 * Written only on a failure path and read only when the result is null.
	 */
	private String message;
	private int code;

	TrackLoader(LoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected LoadResult doInBackground(String... urls) {
		// execute needs at least one URL; any further ones are ignored.
		final String url = urls[0];
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestProperty("Accept", "audio/*");
			final int response = connection.getResponseCode();
			final String type = connection.getContentType();
			// Integer division maps 200–299 to 2, so 206 passes and 301 or 404 fail.
			if (response / 100 != 2) {
				code = STATUS_UNREACHABLE;
				message = url + ": HTTP " + response;
			} else if (type == null || !type.startsWith("audio/")) {
				code = STATUS_NOT_AUDIO;
				message = url + ": not audio (" + type + ")";
			} else {
				return new LoadResult(url, type, connection.getContentLength());
			}
		} catch (IOException e) {
			code = STATUS_UNREACHABLE;
			// e's toString puts the exception's class name into the message.
			message = url + ": " + e;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(LoadResult result) {
		if (result != null) {
			listener.onLoaded(result);
		} else {
			listener.onStatus(message, code);
		}
	}
}
