/*
 * At creation the activity registers for playlist broadcasts, then asks its playlist manager to
 * load a saved playlist; the receiver either fills the grid or has the playlist expanded. Tapping
 * a tile takes a timed wake lock and starts a TrackLoader. On success, onItemLoadSuccess stores
 * the load result and reads info off the main thread. The subclass's callback or task then fills
 * its fields, streams through playMediaStream, which reads the stored result, and shows dialog 2.
 */
package com.CynoFen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the four players share: the playlist in a grid, loading a tapped track, reading its info
 * and playing it, dialog 3 while the info is read and dialog 2 with the info. Each player hands
 * in its own playlist manager, load listener, info callback and tasks.
 */
abstract class AudioPlayerActivity extends Activity {
	/**
	 * These are the keys that expandPlaylist puts on the EXPAND intent for the player's playlist
	 * manager.
	 */
	static final String EXTRA_FILENAME = "com.CynoFen.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.CynoFen.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.CynoFen.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.CynoFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.CynoFen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.CynoFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * These ids go to showDialog and removeDialog and are built in onCreateDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_READING_INFO = 3;

	private static final int SPAN_COUNT = 2;
	/**
	 * Each acquire holds the lock for at most 60 000 ms, so it lapses even if nothing releases it.
	 */
	private static final long WAKE_LOCK_TIMEOUT = 60 * 1000;

	/**
	 * The adapter's backing list; showPlaylist refills it, then notifies the adapter.
	 */
	private final List<AudioItem> tracks = new ArrayList<>();
	private RecyclerView trackGrid;
	private PowerManager.WakeLock intentWakeLock;
	private MediaPlayer mediaPlayer;
	/**
	 * Set by onItemLoadSuccess and read by playMediaStream, so a track must have loaded before
	 * streaming starts.
	 */
	private LoadResult loadResult;

	/**
	 * The player's playlist manager says whether a saved playlist loaded. When none did, the
	 * playlist is expanded from the app's arrays and saved; the grid shows what was loaded or
	 * expanded.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the else branch and show the
			// manager's current playlist.
			if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
				expandPlaylist();
			} else {
				showPlaylist(getCurrentPlaylist());
			}
		}
	};

	abstract String getActionPrefix();

	abstract Class<?> getPlaylistManager();

	abstract Intent createLoadIntent(String fileName);

	abstract Playlist getCurrentPlaylist();

	abstract void setCurrentPlaylist(Playlist playlist);

	abstract TrackLoader.LoadListener createLoadListener(AudioItem item);

	abstract InfoCallback createInfoCallback(AudioItem item);

	abstract Runnable createNoInfoTask(AudioItem item);

	abstract Runnable createInfoErrorTask();

	/**
	 * The text of dialog 2, from the player's info fields.
	 */
	abstract String getTrackInfo();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		trackGrid = new RecyclerView(this);
		trackGrid.setLayoutManager(new ColumnGridLayoutManager(this, SPAN_COUNT));
		trackGrid.setAdapter(new TrackAdapter());
		setContentView(trackGrid);

		// The receiver is registered before the load starts, so a fast reply from the manager is
		// not missed.
		final IntentFilter filter = new IntentFilter();
		filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(createLoadIntent(getPlaylistFileName()));
	}

	@Override
	protected void onDestroy() {
		// Unregistering first means no playlist broadcast reaches the activity while it is torn
		// down.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		closeStream();
		releaseIntentWakeLock();
		super.onDestroy();
	}

	String getPlaylistFileName() {
		// The subclass's simple name is used, so each player gets its own file, e.g.
		// "Audioplayer_1597041013_e95756fcfd.playlist".
		return getClass().getSimpleName() + ".playlist";
	}

	private void expandPlaylist() {
		final Playlist playlist = new Playlist();
		playlist.id = getPlaylistFileName();
		// A chained assignment gives all four fields the activity title.
		playlist.name = playlist.title = playlist.folder = playlist.playlistContext = getTitle().toString();
		setCurrentPlaylist(playlist);
		// The manager class is named explicitly, and the action is the prefix plus
		// "action.EXPAND". The four array resources, the file name and the save flag travel as
		// extras.
		startService(new Intent(getActionPrefix() + "action.EXPAND", null, this, getPlaylistManager())
				.putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
				.putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
				.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
				.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
				.putExtra(EXTRA_FILENAME, getPlaylistFileName())
				.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
	}

	private void showPlaylist(Playlist playlist) {
		tracks.clear();
		// A null playlist leaves the grid empty.
		if (playlist != null) {
			tracks.addAll(playlist.tracks);
		}
		trackGrid.getAdapter().notifyDataSetChanged();
	}

	/**
	 * A tapped track is loaded with the player's own listener, which hands a success on to
	 * onItemLoadSuccess.
	 */
	void onTrackSelected(AudioItem item) {
		// The lock is made once; since it is not reference counted, one release frees it however
		// many taps acquired it.
		if (intentWakeLock == null) {
			intentWakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
					.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CynoFen:intent");
			intentWakeLock.setReferenceCounted(false);
		}
		// Each tap starts the one-minute timeout again.
		intentWakeLock.acquire(WAKE_LOCK_TIMEOUT);
		new TrackLoader(createLoadListener(item)).execute(item.streamUrl);
	}

	/**
	 * Shows dialog 3 and reads the loaded track's info on a worker thread. The player's callback,
	 * no-info task or error task then runs on the main thread.
	 */
	void onItemLoadSuccess(final AudioItem item, final LoadResult result) {
		// Stored first, so the playMediaStream call inside the callbacks streams this track's URL.
		loadResult = result;
		// Removing dialog 2 discards its built instance, so the next showDialog calls
		// onCreateDialog again and picks up fresh getTrackInfo text.
		removeDialog(DIALOG_TRACK_INFO);
		showDialog(DIALOG_READING_INFO);
		// Stream tracks skip the read thread and go straight to the no-info task.
		if (AudioItem.TYPE_STREAM.equals(item.type)) {
			runOnUiThread(createNoInfoTask(item));
			return;
		}
		final InfoCallback callback = createInfoCallback(item);
		final Runnable errorTask = createInfoErrorTask();
		// The read runs on its own thread; results go back through runOnUiThread because dialogs
		// and activity fields are touched there.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final TrackInfo info = TrackInfo.read(result.url);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onTrackInfo(info);
						}
					});
				} catch (RuntimeException e) {
					runOnUiThread(errorTask);
				}
			}
		}).start();
	}

	void closeStream() {
		// The null check lets closeStream be called repeatedly, including before any playback.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Streams the loaded track; it starts once prepared.
	 */
	void playMediaStream() {
		// A new player is made on each call; the shown callers call closeStream before this.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer player) {
				player.start();
			}
		});
		try {
			mediaPlayer.setDataSource(loadResult.url);
			// prepareAsync returns at once; the listener above starts playback when preparation
			// ends.
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
			closeStream();
		}
	}

	void releaseIntentWakeLock() {
		// This is skipped when the lock was never made or its timeout already let it go.
		if (intentWakeLock != null && intentWakeLock.isHeld()) {
			intentWakeLock.release();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_READING_INFO) {
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.reading_track_info));
			dialog.setIndeterminate(true);
			return dialog;
		}
		if (id == DIALOG_TRACK_INFO) {
			// The message is read from getTrackInfo only when the dialog is built.
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setMessage(getTrackInfo())
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The given fields, one a line; empty ones are left out.
	 */
	static String lines(String... fields) {
		// For example, lines("A", null, "", "B") returns "A\nB".
		final StringBuilder text = new StringBuilder();
		for (String field : fields) {
			if (field != null && field.length() > 0) {
				// A newline goes only between kept fields, never first or last.
				text.append(text.length() > 0 ? "\n" : "").append(field);
			}
		}
		return text.toString();
	}

	/**
	 * One tile a track, showing its title; tapping it selects the track.
	 */
	private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			final TextView tile = new TextView(parent.getContext());
			final int gap = getResources().getDimensionPixelSize(R.dimen.track_tile_gap);
			final RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(gap, gap, gap, gap);
			tile.setLayoutParams(params);
			// With a gap of 4 px, the padding is 8 px at the sides and 16 px at top and bottom.
			tile.setPadding(gap * 2, gap * 4, gap * 2, gap * 4);
			tile.setBackgroundColor(getResources().getColor(R.color.track_tile));
			tile.setTextColor(getResources().getColor(R.color.track_tile_text));
			return new RecyclerView.ViewHolder(tile) {
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			final AudioItem item = tracks.get(position);
			((TextView) holder.itemView).setText(item.title);
			// The listener is rebound on every bind, so a recycled tile selects the item now at
			// its position.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onTrackSelected(item);
				}
			});
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}
}
