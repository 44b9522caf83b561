/*
 * Runs playlist jobs (load from a file, expand from string-array resources, save to a file) one at
 * a time on the IntentService worker thread, chosen by the intent action. Each step records a
 * PlaylistStatus both in a volatile field and in SharedPreferences, so the static helpers can
 * query progress from any context without binding to the service. Results go out as local
 * broadcasts whose actions start with ACTION_PREFIX. A static current playlist links the jobs:
 * load and expand replace it when broadcasting, while expand and save read it. Cancel intents are
 * handled on the main thread by setting flags that the worker checks after its long steps.
 */
package com.CynoFen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.CynoFen.PlaylistStatus.*;

public class Audioplayer_1597041014_b4440c5c96_PlaylistManager extends IntentService {

    /**
     * Created in onCreate because it needs the service context; broadcasts stay inside the app
     * process.
     */
    private LocalBroadcastManager      broadcaster;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread. Load and save each replace the loader, so a cancel reaches
     * whichever job created it last.
     */
    private volatile Playlist.PlaylistLoader  loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Mirrors the persisted status; broadcastError and broadcastNotLoaded copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance. Set by broadcastLoaded, broadcastExpanded
     * and setCurrentPlaylist; read by the expand and save actions.
     */
    private static Playlist currentPlaylist;
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audioplayer_1597041014_b4440c5c96_PlaylistManager() {
        // IntentService uses this string as the name of its worker thread.
        super("Audioplayer_1597041014_b4440c5c96_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                // cancel the loader unless a save is in progress
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        // A pending or running expansion is cancelled whatever the status is.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued. A cancel handled in onHandleIntent
     * would wait until the current job finished, so it is acted on here. super still queues it,
     * and the worker ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service runs onDestroy, which checks the loader and expander again.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the max age defaults to one day. createLoadIntent
                // passes 0, which accepts data of any age.
                final long maxDataAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY);
                // Both null and "" end the job here. broadcastError leaves out a null filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxDataAgeMilliseconds);

                // loading was cancelled before completion
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist returns null unless the data was fresh. The not-loaded broadcast
                // carries the last status set, such as STALE or NOT_FOUND, so receivers can tell
                // the cases apart.
                if (playlist != null) {
                    broadcastLoaded(filename, playlist);
                } else {
                    broadcastNotLoaded(filename);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // Takes a local copy so that a change to the static field during the job does not
                // affect this expansion.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String sourceId = sourcePlaylist.id;
                // Each id is looked up as a string-array resource. The four arrays are passed to
                // the expander together.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveAs = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag to be true and saveAs not to be "". For example, saveAs ""
                // gives false whatever the flag says. A null saveAs passes this test, but
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(saveAs) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;
                // A cancel that arrived while this intent waited in the queue stops the job before
                // any resources are read.
                if (cancelled) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources r = getResources();
                    if (r != null) {
                        // build the expanded playlist from the track resource arrays
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
                        if (expander != null) {
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);
                            // The source metadata is copied onto the expander before build() runs.
                            expander.title = sourcePlaylist.title;
                            expander.subtitle = sourcePlaylist.subtitle;
                            expander.thumbnail = sourcePlaylist.thumbnail;
                            expander.artist = sourcePlaylist.artist;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // expanding was cancelled before completion
                if (expander != null && expander.isCancelled()) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, sourceId);
                    return;
                }

                if (playlist != null) {
                    // Order: the status becomes EXPANDED, AudioService is told, the broadcast
                    // replaces currentPlaylist, and only then is the result saved. So the final
                    // status is SAVED or ERROR_SAVING, and the saved broadcast follows the
                    // expanded one.
                    setStatus(EXPANDED);
                    // AudioService is given the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        broadcastExpanded(playlist);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, saveAs);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, sourceId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                // Saves whatever the static playlist holds. A null playlist or a missing filename
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * The loader is stored in the field before load() runs, so a cancel from the main thread can
     * reach it mid-load. A loader that was cancelled or failed without throwing yields null and
     * keeps the status it had.
     */
    private Playlist loadPlaylist(String filename, long maxDataAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long current = System.currentTimeMillis();
                // FileNotFoundException is a subclass of IOException, so its catch must come
                // first. A missing file therefore maps to NOT_FOUND rather than ERROR_LOADING.
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // The clock is read before load(), so time spent loading does not count as
                    // age. With the default max age of 86,400,000 ms, data loaded 25 h ago is
                    // 90,000,000 ms old and is STALE. A negative age, with the timestamp in the future,
                    // is also STALE. A max age of 0 or less disables the check.
                    final long millisecondsSinceDataLoaded = current - loader.timestamp;
                    if (maxDataAgeMilliseconds > 0 && (millisecondsSinceDataLoaded < 0 || millisecondsSinceDataLoaded > maxDataAgeMilliseconds)) {
                        // data which we got was too old
                        setStatus(STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(FRESH);
                        // AudioService is told before the loaded broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfx) {
                setStatus(NOT_FOUND);
            } catch (IOException iox) {
                iox.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Invalid arguments and a failed write share the single error exit at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(SAVING);
            // A loader wrapping the playlist replaces the field, so the cancel paths and onDestroy
            // see this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                saved = true;
            } catch (IOException iox) {
                iox.printStackTrace();
            }
            if (saved) {
                setStatus(SAVED);
                broadcastSaved(filename);
                return;
            }
        }
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first, so a broadcast sent right after this call reports the new
     * status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_KEY, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
            Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the new value is stored before setStatus
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. The stored string always comes from
     * status.name(), so valueOf maps it back to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
            Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == SAVING || status == EXPANDING;
    }

    /**
     * Helper method to return intent to start load action for the given file.
     * Sets max age to 0 so that loaded data is accepted regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent that targets this service and has no data URI.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597041014_b4440c5c96_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // The 0L disables the age check in loadPlaylist.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(prefix(BROADCAST_PLAYLIST_LOADED_ACTION));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before sending, so a receiver that calls getCurrentPlaylist sees
        // the new playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(prefix(BROADCAST_PLAYLIST_EXPANDED_ACTION));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // As in broadcastLoaded, the static playlist is replaced before receivers run.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(prefix(BROADCAST_PLAYLIST_NOT_LOADED_ACTION));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(prefix(BROADCAST_PLAYLIST_SAVED_ACTION));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The filename and id extras are added only when they are non-null. Receivers read
     * EXTRA_STATUS to learn which step failed.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(prefix(BROADCAST_ERROR_ACTION));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Receivers build broadcast actions from this prefix. For example, prefix("broadcast.ERROR")
     * gives ACTION_PREFIX followed by "broadcast.ERROR".
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String     ACTION_PREFIX = "com.CynoFen.Audioplayer_1597041014_b4440c5c96.PlaylistManager.";
    private static final String     ACTION_LOAD =   ACTION_PREFIX + "action.LOAD";
    private static final String     ACTION_EXPAND =   ACTION_PREFIX + "action.EXPAND";
    private static final String     ACTION_SAVE =   ACTION_PREFIX + "action.SAVE";
    private static final String     ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * The extra keys use their own namespace, separate from ACTION_PREFIX.
     */
    private static final String     EXTRA_FILENAME =                "com.CynoFen.PlaylistManager.extra.FILENAME";
    private static final String     EXTRA_MAX_AGE_MILLISECS =       "com.CynoFen.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String     EXTRA_FILES_RES_ID =            "com.CynoFen.PlaylistManager.extra.FILES_RES_ID";
    private static final String     EXTRA_TITLES_RES_ID =    "com.CynoFen.PlaylistManager.extra.TITLES_RES_ID";
    private static final String     EXTRA_DESCRIPTIONS_RES_ID = "com.CynoFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String     EXTRA_TRACK_TYPES_RES_ID = "com.CynoFen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String     EXTRA_SAVE_AFTER_EXPANDING = "com.CynoFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String     EXTRA_PLAYLIST_ID =             "com.CynoFen.PlaylistManager.extra.PLAYLIST_ID";
    private static final String     EXTRA_STATUS = "com.CynoFen.PlaylistManager.extra.STATUS";

    private static final String     BROADCAST_PLAYLIST_LOADED_ACTION = "broadcast.PLAYLIST_LOADED";
    private static final String     BROADCAST_PLAYLIST_EXPANDED_ACTION = "broadcast.PLAYLIST_EXPANDED";
    private static final String     BROADCAST_PLAYLIST_NOT_LOADED_ACTION = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String     BROADCAST_PLAYLIST_SAVED_ACTION = "broadcast.PLAYLIST_SAVED";
    private static final String     BROADCAST_ERROR_ACTION = "broadcast.ERROR";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. This fits in int arithmetic before it is widened to
     * long.
     */
    private static final long DAY = 24 * 60 * 60 * 1000;

    private static final String STATUS_KEY = "STATUS";

    /**
     * The same preferences file is used by setStatus on the worker thread and by the static
     * getStatus from other contexts.
     */
    private static final String PREFS_NAME = "com.CynoFen.Audioplayer_1597041014_b4440c5c96.PlaylistManager";

    private static String prefix(String action) {
        return ACTION_PREFIX + action;
    }

}
