/*
 * Each download sends local broadcasts in a fixed order: DOWNLOADING, then any PROGRESS, then
 * CANCELLED, ERROR with ERROR_MESSAGE, or DOWNLOADED. A request whose cancel flag is already set
 * sends only CANCELLED. cancelledUris is the only state shared by the main thread, which adds
 * flags, and the worker, which consumes them. Receivers match a broadcast to their request by the
 * copied FROM_URI or TO_PATH extras.
 */
package com.CynoFen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on the IntentService worker
 * thread. CANCEL is caught in onStartCommand on the main thread, so it reaches the running
 * download or a queued one of the same FROM_URI. Every broadcast carries the request's extras.
 */
public class FileDownloader extends IntentService {
    /**
     * A CANCEL intent is flagged in onStartCommand and then queued like any request, so
     * onHandleIntent sees it too.
     */
    static final String ACTION_CANCEL = "com.CynoFen.FileDownloader.action.CANCEL";
    /**
     * Broadcast actions are this prefix followed by DOWNLOADING, PROGRESS, CANCELLED, ERROR or
     * DOWNLOADED.
     */
    static final String BROADCAST_PREFIX = "com.CynoFen.FileDownloader.broadcast.";

    /**
     * URIs cancelled but not yet stopped. The CANCEL intent itself, handled after every request
     * queued before it, clears what no request took.
     */
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent may be null when the system restarts the service, hence the null check.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.CynoFen.extra.FROM_URI");
            if (uri != null) {
                cancelledUris.add(uri);
            }
        }
        // Every intent, CANCEL included, still reaches the worker queue through the superclass.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra("com.CynoFen.extra.FROM_URI");
        // Example: request A for u, CANCEL u, request B for u; A consumes the flag or finishes,
        // CANCEL clears any leftover flag, and B downloads normally.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.remove(uri);
        } else if (cancelledUris.remove(uri)) {
            broadcast("CANCELLED", intent);
        } else {
            download(uri, intent);
        }
    }

    /**
     * On cancel or error the file at TO_PATH is deleted, even when the failure came before
     * anything was written.
     */
    private void download(String uri, Intent request) {
        String path = request.getStringExtra("com.CynoFen.extra.TO_PATH");
        String accept = request.getStringExtra("com.CynoFen.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptable = request.getStringArrayListExtra("com.CynoFen.extra.UNACCEPTABLE_MIME_TYPES");
        broadcast("DOWNLOADING", request);

        File file = new File(path);
        String errorMessage = null;
        boolean cancelled = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            // A timeout raises an IOException, which becomes an ERROR below.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; a 404 arrives here as a code, not as an
            // exception.
            int code = connection.getResponseCode();
            // "text/html; charset=utf-8" is compared as "text/html".
            String type = connection.getContentType();
            if (type != null) {
                type = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            }
            // Example: a 404 whose message is Not Found gives "HTTP 404 Not Found", and the body
            // is never read.
            if ((code < 200) || (code > 299)) {
                errorMessage = "HTTP " + code + " " + connection.getResponseMessage();
            } else if ((unacceptable != null) && unacceptable.contains(type)) {
                errorMessage = "Unacceptable content type " + type;
            } else {
                // -1 when the server sends no length, and TOTAL_BYTES then reports -1.
                long total = connection.getContentLength();
                long progress = 0;
                long lastReport = 0;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) >= 0) {
                        // Checked after each read and before its write, so a cancel discards the
                        // chunk just read.
                        if (cancelledUris.remove(uri)) {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, n);
                        progress += n;
                        // At most two progress reports a second.
                        long now = System.currentTimeMillis();
                        // lastReport starts at 0, so the first chunk always reports; chunks at 0,
                        // 200 and 600 ms report at 0 and 600, and the last bytes may go unreported
                        // before DOWNLOADED.
                        if (now - lastReport >= 500) {
                            lastReport = now;
                            broadcastProgress(request, progress, total);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Some IOExceptions have no message, and a null one would pass for success.
            errorMessage = (e.getMessage() != null) ? e.getMessage() : e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // If closing the streams throws after a cancel, errorMessage is set too, but the cancel
        // still wins.
        if (cancelled) {
            file.delete();
            broadcast("CANCELLED", request);
        } else if (errorMessage != null) {
            file.delete();
            Intent intent = newBroadcast("ERROR", request);
            intent.putExtra("com.CynoFen.extra.ERROR_MESSAGE", errorMessage);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else {
            broadcast("DOWNLOADED", request);
        }
    }

    /**
     * CATEGORY_DEFAULT is added and all request extras are copied before a result extra is put.
     */
    private Intent newBroadcast(String name, Intent request) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(String name, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(name, request));
    }

    private void broadcastProgress(Intent request, long progress, long total) {
        Intent intent = newBroadcast("PROGRESS", request);
        intent.putExtra("com.CynoFen.extra.PROGRESS_BYTES", progress);
        intent.putExtra("com.CynoFen.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
