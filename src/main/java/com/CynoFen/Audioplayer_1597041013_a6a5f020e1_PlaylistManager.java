/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Callers send ACTION_LOAD,
 * ACTION_EXPAND or ACTION_SAVE intents, and onHandleIntent dispatches them to loadPlaylist, the
 * expander or savePlaylist. ACTION_CANCEL is acted on earlier, in onStartCommand on the main
 * thread, so it can flag a job that is already running. The playlist lives in a static field that
 * a successful load or expansion replaces, and that expand and save read, so it must be set before
 * either runs. Each setStatus call also writes the status to shared preferences, so the static
 * query helpers can read it from any context.
 */
package com.CynoFen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1597041013_a6a5f020e1_PlaylistManager extends IntentService {
	// Service actions
	static final String ACTION_PREFIX =
			"com.CynoFen.Audioplayer_1597041013_a6a5f020e1.PlaylistManager.";
	/**
	 * Requests handled by the service; CANCEL also takes effect in onStartCommand, before the
	 * queue reaches it.
	 */
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcast actions
	static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Being private, this action can only be named by code inside this class.
	 */
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Extra parameters
	static final String EXTRA_FILENAME = "com.CynoFen.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.CynoFen.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.CynoFen.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.CynoFen.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.CynoFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.CynoFen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.CynoFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.CynoFen.PlaylistManager.extra.STATUS";

	/**
	 * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
	 * one day is used.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.CynoFen.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Preferences
	private static final String PREF_STATUS = "STATUS";
	private static final String PREFS_FILE = "com.CynoFen.Audioplayer_1597041013_a6a5f020e1.PlaylistManager";

	// Playlist loader
	private volatile Playlist.PlaylistLoader playlistLoader;

	// Playlist
	private static Playlist currentPlaylist;

	// Playlist expander
	private volatile Playlist.PlaylistExpander playlistExpander;

	// Status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Cancellation
	private volatile boolean cancelled;

	// Broadcast manager
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1597041013_a6a5f020e1_PlaylistManager() {
		// The name passed to super names the worker thread that runs onHandleIntent.
		super("Audioplayer_1597041013_a6a5f020e1_PlaylistManager");
	}

	/**
	 * Set the current playlist
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Process-wide and shared by every caller; broadcastPlaylistLoaded and
		// broadcastPlaylistExpanded also overwrite it.
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast method uses this manager, so it must exist before the first intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left untouched so the write can finish;
		// otherwise a loader that is still loading or saving is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null)) {
				if (playlistLoader.isLoading()) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				else if (playlistLoader.isSaving()) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}

		// Do we need to cancel Playlist expansion?
		if (playlistExpander != null) {
			// Only an expansion that is running or still pending is cancelled.
			if (playlistExpander.isRunning() || playlistExpander.isPending())
				playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Cancel
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Runs on the main thread; the volatile flags let the worker see the cancel.
				// cancelled is never reset, so any intent this instance handles later is treated
				// as cancelled.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		// The CANCEL intent is still queued here too, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Load
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty name fails at once; with a null name the error broadcast carries
				// no filename extra.
				if ((fileName == null) || ("".equals(fileName))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
				// A cancel from the flag, the loader or the expander turns the result into
				// CANCELLED_LOADING, even if a playlist was returned.
				if (!cancelled && !((playlistLoader != null) && playlistLoader.isCancelled())
						&& !((playlistExpander != null) && playlistExpander.isCancelled())) {
					if (playlist != null) {
						broadcastPlaylistLoaded(fileName, playlist);
					}
					else {
						// The status extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or
						// still LOADING when the loader was cancelled or failed without throwing.
						broadcastPlaylistNotLoaded(fileName);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
			}
			// Expand
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// A local copy is taken so that a later change to the static field does not affect
				// this run.
				final Playlist inputPlaylist = currentPlaylist;

				if (inputPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String inputPlaylistId = inputPlaylist.id;

				// All four array ids must be supplied; each one is read straight into
				// getStringArray below.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null name passes this check; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				if (!"".equals(fileName)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				// Have we been cancelled?
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylist.id);
					return;
				}
				// Input data provided?
				else if (inputPlaylist != null) {
					final Resources resources = this.getResources();
					if (resources != null) {
						// Kept in the field so that onDestroy and a CANCEL request can reach the
						// running expander.
						playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id,
								inputPlaylist.playlistContext);
						if (playlistExpander != null) {
							final String[] playlistFiles = resources.getStringArray(filesResId);
							final String[] playlistTitles = resources.getStringArray(titlesResId);
							final String[] playlistDescriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Copies the input's metadata so the expanded playlist keeps it.
							playlistExpander.description = inputPlaylist.description;
							playlistExpander.author = inputPlaylist.author;
							playlistExpander.artwork = inputPlaylist.artwork;
							playlistExpander.category = inputPlaylist.category;
							expandedPlaylist = playlistExpander.expand(playlistFiles, playlistTitles,
									playlistDescriptions, trackTypes).build();
						}
					}
				}
				// Cancellation is checked first, so a cancelled expander is reported even when a
				// playlist was built.
				if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylistId);
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist, as the broadcast's receivers do.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					broadcastPlaylistExpanded(expandedPlaylist);
					// Saving comes after the EXPANDED broadcast, so receivers learn of the
					// expansion before the status moves to SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, fileName);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, inputPlaylistId);
				}
			}
			// Save
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is currently shared; a null playlist or file name ends
				// in ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			}
			// Cancel
			else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do: Service should take care of it
			}
		}
	}

	/**
	 * Returns a playlist only when it loaded and is young enough, and sets FRESH, STALE, NOT_FOUND
	 * or ERROR_LOADING. The clock is read before loading, so the time spent reading does not count
	 * toward the age.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				// On cancel or failure, no status is set here (it stays LOADING) and null is
				// returned.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long ageMillisecs = now - playlistLoader.timestamp;
					// Have we defined a maximum file age, and is the playlist too old?
					if ((maxAgeMillisecs <= 0) || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs))) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh playlists.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// Any failed check or thrown IOException falls through to the ERROR_SAVING tail below.
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field lets onDestroy see this saving loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
				// The early return keeps a successful save from reaching the error tail.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Set status variable and also save it as saved preference
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is what onDestroy checks; the preference is what the static helpers read.
		this.status = status;
		saveStatusPreference(PREF_STATUS, status);
	}

	/**
	 * Save preferences to disk
	 */
	private void saveStatusPreference(String key, PlaylistStatus value) {
		final SharedPreferences settings = this.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Get last saved status from persistant memory
	 * @param contextWrapper Context from which to obtain the shared preferences
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// Default
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Read preferences from disk
		final SharedPreferences settings =
				contextWrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREF_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored string does not name a
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(
						settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the stored value, not the instance field, so it still reports the last status
		// after the service has stopped.
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(
				Audioplayer_1597041013_a6a5f020e1_PlaylistManager.ACTION_LOAD,
				null, context, Audioplayer_1597041013_a6a5f020e1_PlaylistManager.class);
		intent.putExtra(Audioplayer_1597041013_a6a5f020e1_PlaylistManager.EXTRA_FILENAME, fileName);
		// A maximum age of 0 turns off the age check, so a load started this way never reports
		// STALE.
		intent.putExtra(Audioplayer_1597041013_a6a5f020e1_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so receivers calling getCurrentPlaylist get this playlist.
		currentPlaylist = playlist;
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistNotLoaded(String fileName) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so receivers calling getCurrentPlaylist get the expanded playlist.
		currentPlaylist = playlist;
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastSaved(String fileName) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastError(String fileName, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is always included; the file name and playlist id are added only when
		// they are not null.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
}
