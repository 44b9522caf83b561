/*
 * Reads a cache map that an earlier save wrote to a private app file, and registers it with
 * AudioCacheService under that file name. It then announces the outcome by a local broadcast whose
 * action ends in LOADED, FILE_NOT_FOUND or ERROR. The work runs on the IntentService worker
 * thread, one intent at a time.
 */
package com.CynoFen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files and registers the map under that name with
 * AudioCacheService. MERGE_AND_DELETE is only echoed back in the broadcast.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        // The name is given to the service's worker thread.
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.CynoFen.extra.FILENAME");
        String result;
        // readFrom goes through entry(), so a file with more entries than the capacity drops its
        // oldest ones and deletes their files, with no callback to report it.
        AudioCacheMap audioCache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        try (FileInputStream in = new FileInputStream(getFileStreamPath(fileName))) {
            audioCache.readFrom(in);
            // The map is registered only after a full read, so a failed read registers nothing.
            AudioCacheService.registerCacheMap(fileName, audioCache);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // For example, a good read sends "com.CynoFen.AudioCacheLoader.broadcast.LOADED".
        Intent broadcast = new Intent("com.CynoFen.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.CynoFen.extra.FILENAME", fileName);
        broadcast.putExtra("com.CynoFen.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.CynoFen.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
