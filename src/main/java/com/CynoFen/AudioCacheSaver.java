package com.CynoFen;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files. It is started
 * with startForegroundService, so it enters the foreground itself while it works.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The small notification of the cache services' foreground work, on the "audio_cache"
     * channel, which is made here if AudioCacheService has not made it yet.
     */
    static Notification foregroundNotification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (nm.getNotificationChannel("audio_cache") == null)) {
            nm.createNotificationChannel(new NotificationChannel("audio_cache",
                context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.app_name))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .setShowWhen(false)
            .build();
    }

    /**
     * The notification id is the one AudioCacheService downloads under: Android keeps a
     * notification shared by foreground services until the last of them leaves the foreground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_download_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.CynoFen.extra.FILENAME");
        AudioCacheMap audioCache = AudioCacheService.getCacheMap(fileName);
        boolean saved = false;
        if (audioCache != null) {
            try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                audioCache.writeTo(out);
                saved = true;
            } catch (IOException e) {
                saved = false;
            }
        }
        Intent result = new Intent("com.CynoFen.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.CynoFen.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        stopForeground(true);
    }
}
