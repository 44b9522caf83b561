package com.CynoFen;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks. PlaylistLoader keeps it as a JSON file in the app's
 * files, and PlaylistExpander builds one from the app's string arrays.
 */
class Playlist {
	String id;
	String name;
	String title;
	String subtitle;
	String description;
	String author;
	String artist;
	String artwork;
	String thumbnail;
	String imageUrl;
	String category;
	String language;
	String playlistContext;
	String folder;
	String location;
	String directory;
	String fileName;
	String fileType;

	final List<AudioItem> tracks = new ArrayList<>();

	JSONObject toJson() throws JSONException {
		final JSONObject json = strings(this, Playlist.class);
		final JSONArray items = new JSONArray();
		for (AudioItem track : tracks) {
			items.put(strings(track, AudioItem.class));
		}
		json.put("tracks", items);
		return json;
	}

	static Playlist fromJson(JSONObject json) throws JSONException {
		final Playlist playlist = new Playlist();
		strings(json, playlist, Playlist.class);
		final JSONArray items = json.getJSONArray("tracks");
		for (int i = 0; i < items.length(); i++) {
			final AudioItem track = new AudioItem();
			strings(items.getJSONObject(i), track, AudioItem.class);
			playlist.tracks.add(track);
		}
		return playlist;
	}

	/**
	 * The String fields that a type declares, by name. A null field is left out.
	 */
	private static JSONObject strings(Object from, Class<?> type) throws JSONException {
		final JSONObject json = new JSONObject();
		try {
			for (Field field : type.getDeclaredFields()) {
				if (field.getType() == String.class && !Modifier.isStatic(field.getModifiers())) {
					json.put(field.getName(), field.get(from));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return json;
	}

	private static void strings(JSONObject json, Object to, Class<?> type) {
		try {
			for (Field field : type.getDeclaredFields()) {
				if (field.getType() == String.class && !Modifier.isStatic(field.getModifiers())) {
					field.set(to, json.optString(field.getName(), null));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads a saved playlist from the app's files, or writes one there. A playlist manager may
	 * set state to CANCELLED from another thread; a load then ends without a playlist.
	 */
	static class PlaylistLoader {
		enum State { READY, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		volatile State state = State.READY;

		/**
		 * When the file was saved, in milliseconds since the epoch.
		 */
		long timestamp;

		private Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isLoading() {
			return state == State.LOADING;
		}

		boolean isSaving() {
			return state == State.SAVING;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		boolean hasFailed() {
			return state == State.FAILED;
		}

		/**
		 * A missing file throws FileNotFoundException, an unreadable one IOException.
		 */
		void load(Context context, String fileName) throws IOException {
			state = State.LOADING;
			try (BufferedReader in = new BufferedReader(
					new InputStreamReader(context.openFileInput(fileName), "UTF-8"))) {
				final StringBuilder text = new StringBuilder();
				for (String line; (line = in.readLine()) != null; ) {
					text.append(line);
				}
				final JSONObject json = new JSONObject(text.toString());
				timestamp = json.getLong("timestamp");
				playlist = fromJson(json.getJSONObject("playlist"));
			} catch (JSONException | IOException e) {
				throw failed(e);
			}
			if (state == State.LOADING) {
				state = State.LOADED;
			}
		}

		/**
		 * Writes the playlist, stamped with the time of writing.
		 */
		void save(Context context, String fileName) throws IOException {
			state = State.SAVING;
			try (Writer out = new OutputStreamWriter(
					context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8")) {
				timestamp = System.currentTimeMillis();
				final JSONObject json = new JSONObject();
				json.put("timestamp", timestamp);
				json.put("playlist", playlist.toJson());
				out.write(json.toString());
			} catch (JSONException | IOException e) {
				throw failed(e);
			}
			state = State.SAVED;
		}

		private IOException failed(Exception e) {
			state = State.FAILED;
			return (e instanceof IOException) ? (IOException) e : new IOException(e);
		}

		Playlist getPlaylist(Context context) {
			return playlist;
		}
	}

	/**
	 * Builds a playlist from four string arrays, one track per entry, index by index, keeping the
	 * metadata set on the expander. cancel() stops it between tracks.
	 */
	static class PlaylistExpander extends Playlist {
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;

		PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		boolean isPending() {
			return !started && !cancelled;
		}

		boolean isRunning() {
			return running;
		}

		boolean isCancelled() {
			return cancelled;
		}

		void cancel() {
			cancelled = true;
		}

		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			started = true;
			running = true;
			for (int i = 0; i < files.length && !cancelled; i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			running = false;
			return this;
		}

		/**
		 * A plain playlist with the expander's metadata and tracks.
		 */
		Playlist build() {
			try {
				return fromJson(toJson());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
