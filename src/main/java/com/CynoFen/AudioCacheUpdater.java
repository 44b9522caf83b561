package com.CynoFen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Marks a download finished in a cache file that is no longer current: KEY gets the file PATH,
 * the cached flag and DOWNLOADED in the map of AUDIO_CACHE_FILENAME, which is then saved to that
 * file. Started with startForegroundService, like AudioCacheSaver.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.CynoFen.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String fileName = intent.getStringExtra("com.CynoFen.extra.AUDIO_CACHE_FILENAME");
            String uri = intent.getStringExtra("com.CynoFen.extra.KEY");
            String result = "SAVED";
            try {
                // The registered map, else the one in the file, else a new one.
                AudioCacheMap audioCache = AudioCacheService.getCacheMap(fileName);
                if (audioCache == null) {
                    audioCache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                    try (FileInputStream in = new FileInputStream(getFileStreamPath(fileName))) {
                        audioCache.readFrom(in);
                    } catch (FileNotFoundException e) {
                        // no file yet
                    }
                }
                audioCache.setFilePath(uri, intent.getStringExtra("com.CynoFen.extra.PATH"));
                audioCache.setFlag(uri, true);
                audioCache.setStatus(uri, CacheItem.Status.DOWNLOADED);
                try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                    audioCache.writeTo(out);
                }
            } catch (IOException e) {
                result = "ERROR";
            }
            Intent broadcast = new Intent("com.CynoFen.AudioCacheUpdater.broadcast." + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        stopForeground(true);
    }
}
