/*
 * Runs an Android service that keeps a map from audio URIs to cached files for the current cache
 * file name. It starts separate services to download audio and to save and load that map. It
 * relays their local broadcasts to the rest of the app as AudioCache broadcasts. Each outcome
 * comes back to one of four inner receivers, registered in onCreate and unregistered in onDestroy.
 * A count of active downloads keeps the service in the foreground with one progress notification;
 * when it drops to zero, the map is saved if it changed since the last SAVED and the notification
 * is removed. The static registry audioCacheMaps keeps maps reachable by file name beyond the
 * current instance.
 */
package com.CynoFen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheEventListener {
    private NotificationManager notificationManager;
    private NotificationCompat.Builder mNotificationBuilder;
    /**
     * Name of the cache file the current map belongs to; empty until setCurrentFile runs. It is
     * the fallback name for SAVE_CACHE and LOAD_CACHE requests that carry none, and download
     * broadcasts compare their AUDIO_CACHE_FILENAME tag against it.
     */
    private String currentFileName = "";
    /**
     * Name of the save in flight, or empty; startSaver refuses a second save under the same name
     * until the saver receiver sees SAVED, CANCELLED or ERROR for it and resets this to empty.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, or empty; startLoader refuses a second load of the same name
     * until the loader receiver clears it on LOADED, CANCELLED, FILE_NOT_FOUND or ERROR for that
     * name.
     */
    private String loadingFileName;
    /**
     * Load queued behind the running save; each saver outcome starts it and empties it, and
     * startLoader empties it when that name is loaded directly.
     */
    private String pendingLoadFileName = "";
    /**
     * URIs with a downloader running on behalf of this service; created on first add and set back
     * to null when the last URI is removed, so null means none pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Wall-clock times of the last status change or load and of the last SAVED broadcast; both
     * start at zero, so a fresh service reports no unsaved changes.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Downloads holding the foreground notification. It is raised once per startDownload call
     * whose URI is not already pending. It is lowered by each end event for a pending or
     * current-file URI, and clamped back to zero.
     */
    private int activeDownloadCount;

    /**
     * Optional second receiver of status changes; the forwarding below skips it while it is null.
     */
    private CacheEventListener.CacheStatusListener statusListener;
    /**
     * Process-wide registry from cache file name to map, created lazily by registerCacheMap; being
     * static, its entries outlive a destroyed service instance, and ConcurrentHashMap allows
     * access from other threads.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * Turns a map's own file deletions into DELETED broadcasts, or into an ERROR broadcast whose
     * message names the path. It is declared before currentCache because field initializers run in
     * order and the map below captures this reference.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onFileDeleted(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    }; 
    /**
     * Map for currentFileName. The accessors below delegate to it and do nothing, or return a
     * default, when it is null, which happens after onDestroy.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getCacheCapacity(), deleteCallback);

    /**
     * Set in onCreate; every broadcast sent and received here stays inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Installed on each map that becomes current. Every status change stamps lastChangeTime, which
     * is what lets saveIfChanged write the map later. It then broadcasts STATUS_CHANGE with the
     * status enum name and the URI.
     */
    private CacheEventListener.CacheStatusListener cacheStatusListener = new CacheEventListener.CacheStatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.CynoFen.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.CynoFen.extra.STATUS", status.name());
            intent.putExtra("com.CynoFen.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before the receiver registrations below and before any status change, since
        // both go through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, and the id audio_cache matches the one
        // getNotificationBuilder uses. Low importance with no lights, vibration or badge keeps the
        // progress notification quiet, and secret visibility hides it on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ch.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            ch.setShowBadge(false);
            ch.enableLights(false);
            ch.enableVibration(false);
            notificationManager.createNotificationChannel(ch);
        }
        // The field initializer already built a map; this replaces it only if it is null or the
        // shared EMPTY instance. The status listener is attached here because the initializer
        // passes only the capacity and the delete callback.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getCacheCapacity(), deleteCallback);
        }
        currentCache.cacheStatusListener = cacheStatusListener;

        // Each registration is guarded by its null field, matching onDestroy, which unregisters
        // each receiver and nulls it; downloader events cover start, progress, success, cancel and
        // error.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.CynoFen.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.CynoFen.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.CynoFen.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.CynoFen.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.CynoFen.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.CynoFen.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.CynoFen.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.CynoFen.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The duplicate-save guard starts empty, meaning no save in flight.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.CynoFen.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.CynoFen.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.CynoFen.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.CynoFen.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.CynoFen.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.CynoFen.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.CynoFen.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches start intents by action. START and SET_ITEM only keep the service started.
     * SAVE_CACHE and LOAD_CACHE fall back to currentFileName when FILENAME is missing or empty.
     * START_NOT_STICKY means the system does not recreate the service by itself after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.CynoFen.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.CynoFen.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.CynoFen.extra.FILENAME");
            if ( ((fileName == null) || (fileName.length() == 0)) && (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            // Without ONLY_IF_CHANGED the save runs regardless of changes, subject only to
            // startSaver's own guards.
            if (!intent.getBooleanExtra("com.CynoFen.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveFile(fileName);
            }
        } else if (action.equals("com.CynoFen.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.CynoFen.extra.FILENAME");
            if ( ((fileName == null) || (fileName.length() == 0)) && (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            startLoader(fileName);
        } else if (action.equals("com.CynoFen.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.CynoFen.AudioCache.action.DOWNLOAD")) {
            // An absent OVERWRITE or AUTOPLAY extra reads as false; a missing FROM_URI reaches
            // startDownload as null, which starts nothing and returns false.
            startDownload(
              intent.getStringExtra("com.CynoFen.extra.FROM_URI"),
              intent.getBooleanExtra("com.CynoFen.extra.OVERWRITE", false),
              intent.getBooleanExtra("com.CynoFen.extra.AUTOPLAY", false),
              intent.getParcelableExtra("com.CynoFen.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.CynoFen.AudioCache.action.DELETE")) {
            // The boolean result is dropped; when the file exists, listeners learn the outcome
            // from the DELETED or ERROR broadcast.
            deleteCachedFile(intent.getStringExtra("com.CynoFen.extra.FROM_URI"));
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Every call uses the same notification id, so repeated calls update one notification instead
     * of stacking them; the count raised here is lowered by the download end handlers or by
     * startDownload itself.
     */
    private void startForegroundDownload(Notification n) {
        ++activeDownloadCount;
        startForeground(R.id.audio_download_notification, n);
    }

    /**
     * Saves currentCache under currentFileName only when a change is newer than the last SAVED. It
     * runs whenever the active download count reaches zero and from onDestroy. The save itself
     * happens in the saver service, so this returns at once.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Saves without checking for changes; callers that care check hasUnsavedChanges first.
     */
    private void saveFile(String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     * Starts the saver for a name unless the name is null or empty, the map is null, or a save
     * under that name is in flight. The map goes into the static registry first because the intent
     * carries only the file name. startForegroundService obliges the started service to enter the
     * foreground promptly on Android O and later.
     */
    private void startSaver(String fileName, AudioCacheMap audioCache) {
        if ((fileName != null) && (fileName.length() > 0)
            && (audioCache != null) && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, audioCache);
            intent.putExtra("com.CynoFen.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts the loader for a name unless it is null, empty or already loading. The result returns
     * to AudioCacheLoaderReceiver, which clears loadingFileName; until then, a repeat request for
     * the same name is ignored.
     */
    void startLoader(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)
            && !fileName.equals(loadingFileName)) {

            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.CynoFen.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            // A direct load satisfies the queued one, so the queue slot is emptied and the file is
            // not loaded a second time after the next save ends.
            if (fileName.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * Registers a map under a file name, or unregisters the name when the map is null; null or
     * empty names are ignored, and the registry is created on first use.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap audioCache) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if (audioCacheMaps != null) {
                if (audioCache != null) {
                    audioCacheMaps.put(fileName, audioCache);
                } else {
                    audioCacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        return ((fileName != null) && (fileName.length() > 0) && (audioCacheMaps != null)) ? audioCacheMaps.get(fileName) : null;
    }

    /**
     * Capacity given to every map this service creates: in the field initializer, in onCreate and
     * in switchCurrentFile.
     */
    static int getCacheCapacity() {
        return 1024;
    }

    /**
     * Records in private preferences, under notfound_ plus the file name, that a file needs no
     * further merging; mergeAndDeleteFile reads the same key. apply writes to disk in the
     * background but updates the in-memory preferences at once, so an immediate read sees the
     * flag.
     */
    static private void markNotFound(Context context, String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Asks the loader to read another cache file in merge-and-delete mode, unless that file is
     * marked not found or is the current file. AudioCacheLoaderReceiver handles the result: it
     * merges the current entries into the loaded map, makes that map current and deletes the file.
     */
    public void mergeAndDeleteFile(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sp != null) {
                    notFound = sp.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.CynoFen.extra.FILENAME", fileName);
                intent.putExtra("com.CynoFen.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * If no map is registered for the new name, a placeholder is registered, the current map when
     * merging and an empty one otherwise, and the loader is started. The placeholder is merged into
     * the loaded map when LOADED arrives. If a map is
     * already registered, its callbacks are rebound to this service before it becomes current, so
     * events reach the current listeners.
     */
    private void switchCurrentFile(String newFileName, boolean doMerge) {
        AudioCacheMap audioCache = getCacheMap(newFileName);
        if (audioCache == null) {
            // When merging with a map in hand, that same object becomes the placeholder, so its
            // entries carry over; for example, entries added before any file was set survive a
            // first switch to a file named A.
            if (!doMerge || currentCache == null) {
                currentCache = new AudioCacheMap(getCacheCapacity(), deleteCallback);
            }
            currentCache.cacheStatusListener = cacheStatusListener;
            registerCacheMap(newFileName, currentCache);
            startLoader(newFileName); // Внутри будет мердж
        } else {
            audioCache.deleteCallback = deleteCallback;
            audioCache.cacheStatusListener = cacheStatusListener;
            // The identity check keeps a map from being merged into itself.
            if (doMerge && currentCache != null && audioCache != currentCache) {
                audioCache.mergeFrom(currentCache);
            }
            currentCache = audioCache;
        }
        currentFileName = newFileName;
    }

    /**
     * Switches the service to another cache file. A null name throws at length(), an empty one is
     * ignored, and the current name is a no-op. Leaving a named file first registers and saves its
     * map, then switches without merging, so the old file's entries stay in their own map.
     */
    public void setCurrentFile(String newFileName) {
        if (newFileName.length() > 0) {
            if (currentCache != null) {
                if (newFileName.equals(currentFileName)) {
                    return;
                }
                // With no name yet, the entries in hand belong to no file; merging moves them into
                // the new file's map instead of dropping them.
                if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    // no current file yet: merge the current entries into the new file's map
                    switchCurrentFile(newFileName, true);
                    return;
                }
                // save the current file before switching
                registerCacheMap(currentFileName, currentCache);
                // Registration comes first, so the old map stays reachable by name; a later switch
                // back to this name finds it through getCacheMap and reuses it instead of starting
                // a fresh load.
                saveFile(currentFileName);
            }
            // Also reached when currentCache is null after onDestroy, in which case
            // switchCurrentFile builds a new map.
            switchCurrentFile(newFileName, false);
        }
    }

    /**
     * True only when a change was stamped after the last successful save. For example, a change at
     * 5000 ms after a save at 4000 ms gives true, and a SAVED at 6000 ms makes it false again.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * ArraySet ignores a URI already present, so one removal clears it however many times it was
     * added.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    boolean isPendingDownload(String uri) {
        return ( (pendingDownloads != null) && (uri != null) && pendingDownloads.contains(uri) );
    }

    /**
     * Starts a download into the current map without overwrite, autoplay or a callback intent.
     */
    public boolean download(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Builds the notification once and reuses the builder, so text and progress set by one caller
     * stay on it until another caller overwrites them; startDownload and the PROGRESS handler both
     * build from it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (mNotificationBuilder == null) {
            mNotificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(this.getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return mNotificationBuilder;
    }

    /**
     * A URI already pending returns true without a second notification or count. Every other call
     * enters the foreground and counts one active download before the checks below; a call that
     * starts no downloader releases that count again.
     */
    public boolean startDownload(String uri, boolean overwriteCache, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(uri)) {
            return true; // дополнительно ничего не делаем, скачивание уже идет
        }
        // The service enters the foreground before any check, because the count raised here is
        // balanced at the end of the method whichever path runs.
        Notification n = getNotificationBuilder()
            .setContentText("") // No subtext
            .build();
        startForegroundDownload(n);

        boolean res = false;
        if ( (currentCache != null) && (uri != null) && (uri.length() > 0) ) {

            boolean toDownload = true;

            // A cached entry counts only if its file still exists on disk. In that case the status
            // becomes READY and ALREADY_IN_CACHE is broadcast with the path, with no network
            // access. If the file is gone, the code falls through to a new download.
            if (!overwriteCache && currentCache.isFileCached(uri)) {
                String path = currentCache.getFilePath(uri);
                File f = new File(path);
                if (f.exists()) {
                    currentCache.setStatus(uri, CacheItem.Status.READY);
                    toDownload = false;
                    broadcastAlreadyInCache(uri, path);
                    res = true;
                }
            }

            // Without a network nothing is queued and res stays false, so an uncached URI with no
            // connection yields false.
            if (toDownload && NetworkUtils.isNetworkAvailable()) {
                currentCache.setStatus(uri, CacheItem.Status.QUEUED);
                // Creates the cache directory before any path is handed out; mkdirs simply returns
                // false when the directory already exists.
                new File(currentCache.getDirectory()).mkdirs();
                // A file name is generated and recorded on the entry, and TO_PATH is read back
                // from the map, so the downloader gets exactly the path the map stores.
                String fileName = currentCache.generateFileName(uri);
                currentCache.setFilePath(uri, fileName);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.CynoFen.extra.FROM_URI", uri);
                intent.putExtra("com.CynoFen.extra.TO_PATH", currentCache.getFilePath(uri));
                intent.putExtra("com.CynoFen.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.CynoFen.extra.AUTOPLAY", autoplay);
                // Tags the download with the file that started it; the downloader receiver reads
                // the same extra from download broadcasts and compares it with currentFileName.
                intent.putExtra("com.CynoFen.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.CynoFen.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.CynoFen.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.CynoFen.extra.OVERWRITE", false);
                ArrayList<String> arTypes = new ArrayList<String>();
                arTypes.add("text/html");
                intent.putStringArrayListExtra("com.CynoFen.extra.UNACCEPTABLE_MIME_TYPES", arTypes);
                startService(intent);

                // The URI becomes pending only once the downloader is started, and that is what
                // keeps the count raised by this call alive past the check below.
                addPendingDownload(uri);
                res = true;
            }
        }
        // Releases the count unless a download is now pending for this URI. For example, with no
        // other downloads, a cache hit raises the count from 0 to 1, and this brings it back to 0,
        // saves if changed and removes the notification. A started download leaves the count at 1
        // until a DOWNLOADED, CANCELLED or ERROR event for that URI.
        if (!isPendingDownload(uri) && (--activeDownloadCount <= 0)) {
            activeDownloadCount = 0;
            saveIfChanged(); // async
            stopForeground(true);
        }
        return res;
    }

    /**
     * Cancels only downloads in QUEUED or DOWNLOADING state; any other status, an unknown URI or
     * an empty one does nothing. The downloader's CANCELLED broadcast then sets the status and
     * releases the count.
     */
    public void cancelDownload(String uri) {
        if ( (currentCache != null) && (uri != null) && (uri.length() > 0) ) {
            CacheItem.Status status = currentCache.getStatus(uri);
            if ( (status == CacheItem.Status.QUEUED)
                || (status == CacheItem.Status.DOWNLOADING)
            ) {
                Intent intent = new Intent("com.CynoFen.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.CynoFen.extra.FROM_URI", uri);
                intent.putExtra("com.CynoFen.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.CynoFen.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Deletes a URI's cached file from the current map. It returns true once the checks pass,
     * network availability included, whether or not a path was stored. A missing file is cleared
     * at once without a broadcast. An existing file is deleted by a background task, whose result
     * either clears the flag and sends DELETED or sends ERROR.
     */
    public boolean deleteCachedFile(final String uri) {
        if ( (currentCache != null) && (uri != null) && (uri.length() > 0)
            && (NetworkUtils.isNetworkAvailable())
            && (currentCache.isFileCached(uri)) ) {

            final String path = currentCache.getFilePath(uri);
            if ((path != null) && (path.length() > 0)) {
                File f = new File(path);
                if (f.exists()) {
                    // The result may come after a switch or onDestroy: it updates the map it began in.
                    final AudioCacheMap cache = currentCache;
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                cache.setFlag(uri, false);
                                cache.setStatus(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(new String[]{path});
                } else {
                    currentCache.setFlag(uri, false);
                    currentCache.setStatus(uri, CacheItem.Status.READY);
                }
            }
            return true; // deleteTask может вскоре выполнить удаление, может быть сбой, мы возвращаем результат по другому каналу
        }
        return false;
    }

    /**
     * These accessors delegate to the current map and return neutral defaults (an empty string,
     * CacheItem.empty() or false), or do nothing, once onDestroy has cleared it.
     */
    public String getCurrentDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    public CacheItem getCacheItem(String uri) {
        if (currentCache != null) {
            return currentCache.getItem(uri);
        }
        return CacheItem.empty();
    }

    public boolean hasEntry(String uri) {
        if (currentCache != null) {
            return currentCache.hasEntry(uri);
        }
        return false;
    }

    public boolean isFileCached(String uri) {
        if (currentCache != null) {
            return currentCache.isFileCached(uri);
        }
        return false;
    }

    public void setFlag(String uri, boolean flag) {
        if (currentCache != null) {
            currentCache.setFlag(uri, flag);
        }
    }

    public void setSize(String uri, int newSize) {
        if (currentCache != null) {
            currentCache.setSize(uri, newSize);
        }
    }

    public void setStatus(String uri, CacheItem.Status newStatus) {
        if (currentCache != null) {
            currentCache.setStatus(uri, newStatus);
        }
    }

    public void setSizeAndStatus(String uri, int newSize, CacheItem.Status newStatus) {
        if (currentCache != null) {
            currentCache.setSizeAndStatus(uri, newSize, newStatus);
        }
    }

    public String getFilePath(String uri) {
        if (currentCache != null) {
            return currentCache.getFilePath(uri);
        }
        return "";
    }

    public String getFileName(String uri) {
        if (currentCache != null) {
            return currentCache.getFileName(uri);
        }
        return "";
    }

    /**
     * Receivers are unregistered before currentCache is nulled, so no late broadcast reaches a
     * handler that dereferences it. The save is requested while the map is still set, because
     * startSaver skips a null map. Listeners are then detached, since the map stays reachable
     * through the static registry.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged(); // asyncron
        if (currentCache != null) {
            currentCache.cacheStatusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Each broadcast helper below uses the default category and stays inside the process;
     * DOWNLOADED is also sent for URIs the updater reports for another cache file.
     */
    void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.CynoFen.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.CynoFen.extra.FROM_URI", uri);
        intent.putExtra("com.CynoFen.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.CynoFen.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.CynoFen.extra.FROM_URI", uri);
        intent.putExtra("com.CynoFen.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.CynoFen.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.CynoFen.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.CynoFen.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.CynoFen.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.CynoFen.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.CynoFen.extra.FROM_URI", uri);
        intent.putExtra("com.CynoFen.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE, for cases where neither a
     * message nor a URI is passed on.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.CynoFen.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.CynoFen.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.CynoFen.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.CynoFen.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.CynoFen.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returning true makes the system call onRebind rather than onBind when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    // downloader handlers

    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        /**
         * Handles FileDownloader broadcasts. isCurrent is true when the download was started for
         * the file that is current now. Events tagged with another file still update the current
         * map if it holds the URI; apart from that, only DOWNLOADED has an effect for them, by
         * forwarding to the updater.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioCacheFileName = intent.getStringExtra("com.CynoFen.extra.AUDIO_CACHE_FILENAME");
            // A missing tag makes isCurrent false rather than throwing.
            boolean isCurrent = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);

            if ("com.CynoFen.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.CynoFen.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)
                        && (isCurrent || currentCache.hasEntry(uri)) ) {
                    String path = intent.getStringExtra("com.CynoFen.extra.TO_PATH");
                    // A download seen first through this event is also recorded as pending, so its
                    // end event lowers the download count.
                    currentCache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(uri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.CynoFen.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.CynoFen.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.CynoFen.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.CynoFen.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.CynoFen.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (isCurrent || currentCache.hasEntry(uri)) {
                        String path = intent.getStringExtra("com.CynoFen.extra.TO_PATH");
                        // Setting the flag together with DOWNLOADED marks the entry as holding a
                        // finished file.
                        currentCache.setFlag(uri, true);
                        currentCache.setStatus(uri, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.CynoFen.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.CynoFen.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                // A cancelled PendingIntent is ignored, so a stale autoplay
                                // request does not stop the rest of the handling.
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException cx) {
                                }
                            }
                        }

                        // Read before the URI leaves the pending set, since the count release
                        // below depends on it.
                        boolean pendingDownload = isCurrent || isPendingDownload(uri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(uri, path);
                        if (pendingDownload) {
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged(); // async
                                stopForeground(true);
                            }
                        }
                    }

                    // При необходимости передаем в докачиватель информацию о данном загрузчике
                    if (!isCurrent) {
                        // For a download tagged with another cache file, TO_PATH becomes the
                        // stored path. The updater gets every extra of this broadcast plus the
                        // cache file name, KEY and PATH; its result reaches
                        // AudioCacheUpdaterReceiver. This runs whether or not the current map also
                        // took the event.
                        String fileName = intent.getStringExtra("com.CynoFen.extra.TO_PATH");
                        if ( (audioCacheFileName != null) && !audioCacheFileName.isEmpty()
                            && (uri != null) && !uri.isEmpty()
                            && (fileName != null) && !fileName.isEmpty() ) {

                            Intent updaterIntent = new Intent("com.CynoFen.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.CynoFen.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updaterIntent.putExtra("com.CynoFen.extra.KEY", uri);
                            updaterIntent.putExtra("com.CynoFen.extra.PATH", fileName);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.CynoFen.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.CynoFen.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)
                        && (isCurrent || currentCache.hasEntry(uri)) ) {

                    long progress = intent.getLongExtra("com.CynoFen.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.CynoFen.extra.TOTAL_BYTES", 0);

                    String fileName = intent.getStringExtra("com.CynoFen.extra.TO_PATH");
                    if (fileName != null) {
                        // Only the last path segment is shown; for example, /data/cache/a1.mp3
                        // becomes a1.mp3. A backslash is tried only when no slash occurs, and a
                        // missing path shows empty text.
                        int k = fileName.lastIndexOf('/');
                        if (k < 0) {
                            k = fileName.lastIndexOf('\\');
                        }
                        if (k >= 0) {
                            fileName = fileName.substring(k+1);
                        }
                    } else {
                        fileName = "";
                    }
                    // Byte counts are narrowed to int for setProgress, and a missing TOTAL_BYTES
                    // gives a maximum of 0; notifying under the foreground id updates the one
                    // notification in place.
                    Notification n = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            }
            if ("com.CynoFen.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.CynoFen.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)
                        && (isCurrent || currentCache.hasEntry(uri)) ) {
                    currentCache.setStatus(uri, CacheItem.Status.CANCELLED);
                    // The status change applies to any URI the map holds, but only downloads
                    // pending here or tagged with the current file release the count.
                    if (isCurrent || isPendingDownload(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged(); // async
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.CynoFen.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.CynoFen.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)
                        && (isCurrent || currentCache.hasEntry(uri)) ) {
                    currentCache.setStatus(uri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.CynoFen.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // the error message is sent in the ERROR_MESSAGE extra, the URI in FILE
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.CynoFen.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.CynoFen.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.CynoFen.extra.FILE", uri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        // Without a message, the generic error goes out and the URI is not
                        // included.
                        broadcastError();
                    }
                    if (isCurrent || isPendingDownload(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged(); // async
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }; // class

    // cache saver handlers

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        /**
         * Acts only on results for the save in flight; results for any other name are ignored.
         * Each outcome clears savingFileName and starts a load that waited for the save.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.CynoFen.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.CynoFen.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only SAVED advances lastSaveTime; after CANCELLED or ERROR the changes still
                    // count as unsaved, so the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.CynoFen.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.CynoFen.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    // startLoader empties pendingLoadFileName itself when it runs; emptying it
                    // here also covers the case where startLoader skips because that name is
                    // already loading.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            if ("com.CynoFen.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.CynoFen.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            if ("com.CynoFen.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.CynoFen.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }; // class

    // cache loader handlers

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        /**
         * Handles loader results. LOADED with MERGE_AND_DELETE folds another file into the current
         * one; a plain LOADED is applied only while its file is still current.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.CynoFen.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.CynoFen.extra.FILENAME");
                if ((fileName != null) && (fileName.length() > 0)) {

                    if (intent.getBooleanExtra("com.CynoFen.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // Nothing happens and nothing is broadcast when the loaded file is the
                        // current one or no map is registered under its name.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {

                            AudioCacheMap audioCache = AudioCacheService.getCacheMap(fileName);
                            if (audioCache != null) {
                                if (audioCache != null) {
                                    audioCache.deleteCallback = deleteCallback;
                                    audioCache.cacheStatusListener = cacheStatusListener;
                                    // The loaded map takes over: current entries are merged into
                                    // it and it is registered under the current name, so the
                                    // registry and the field hold the same object.
                                    if (audioCache != currentCache && currentCache != null) {
                                        audioCache.mergeFrom(currentCache);
                                    }
                                    currentCache = audioCache;
                                    registerCacheMap(currentFileName, currentCache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; deletion runs in the background and its result
                                // is not checked.
                                File f = getFileStreamPath(fileName);
                                String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // result is not used
                                        }
                                    });
                                    deleteTask.execute(new String[]{path});
                                }
                                // Marking the file not found and dropping its registry entry keep
                                // mergeAndDeleteFile from merging it a second time.
                                markNotFound(AudioCacheService.this, fileName);
                                if ((fileName != null) && (fileName.length() > 0) && (audioCacheMaps != null)) {
                                    audioCacheMaps.remove(fileName);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // The merge counts as a change, so the next saveIfChanged writes the
                            // merged map under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A load for a file that is no longer current is ignored here.
                        if (fileName.equals(currentFileName)) {
                            // merge the current entries into the loaded map
                            switchCurrentFile(fileName, true);
                            if (fileName.equals(pendingLoadFileName)) {
                                pendingLoadFileName = "";
                            }
                            // Stamping a change makes the merged result eligible for the next
                            // saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            }
            // Cancellations and plain failures clear loadingFileName only for the load in flight,
            // which lets the same name be loaded again.
            if ("com.CynoFen.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.CynoFen.extra.FILENAME");
                if ((fileName != null) && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            if ("com.CynoFen.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.CynoFen.extra.FILENAME");
                // A missing file in merge-and-delete mode is only remembered, so later
                // mergeAndDeleteFile calls skip it; no error is broadcast.
                if (intent.getBooleanExtra("com.CynoFen.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if ((fileName != null) && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            if ("com.CynoFen.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.CynoFen.extra.FILENAME");
                // Errors in merge-and-delete mode are dropped without a broadcast, and the file
                // stays unmarked, so a later mergeAndDeleteFile tries it again.
                if (!intent.getBooleanExtra("com.CynoFen.extra.MERGE_AND_DELETE", false)) {
                    if ((fileName != null) && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    // cache updater handlers

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        /**
         * Handles results from the updater service started by the DOWNLOADED forwarding above.
         * SAVED reports DOWNLOADED with KEY and PATH in every case, and releases the count only
         * for a URI still pending here. CANCELLED and ERROR only release a pending URI, with no
         * broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.CynoFen.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.CynoFen.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    String path = intent.getStringExtra("com.CynoFen.extra.PATH");

                    if (intent.getBooleanExtra("com.CynoFen.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.CynoFen.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cx) {
                            }
                        }
                    }

                    boolean pendingDownload = isPendingDownload(uri);
                    // Pending is tested before broadcasting, so the count is lowered once per
                    // pending URI even if the updater reports it again.
                    if (pendingDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path); // Так, как если бы этот файл был скачан в источнике закачки
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged(); // async
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path); // Мы все равно сообщим, что этот файл был скачан, заодно указываем путь
                    }
                }
            }
            // A cancellation for a URI not pending here is ignored.
            if ("com.CynoFen.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.CynoFen.extra.KEY");
                if ((uri != null) && (uri.length() > 0)
                        && isPendingDownload(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloadCount;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged(); // async
                        stopForeground(true);
                    }
                }
            }
            // An error for a URI not pending here is ignored; a pending one is released exactly as
            // on cancellation.
            if ("com.CynoFen.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.CynoFen.extra.KEY");
                if ((uri != null) && (uri.length() > 0)
                        && isPendingDownload(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloadCount;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged(); // async
                        stopForeground(true);
                    }
                }
            }
        }
    }
} // class
