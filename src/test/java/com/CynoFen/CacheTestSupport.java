/*
 * Acts as the Android host for the cache-service tests under Robolectric. Services are kept one
 * controller per class name, and each start gets an increasing start id. The until method polls by
 * first running every service started so far and then testing its condition, so a chain of starts
 * moves forward while a test waits. A receiver registered for local broadcasts collects every
 * matching intent into received, and await and statuses search that list. The HTTP server is
 * static and is created on the first url call, so it is shared by all tests in the process.
 */
package com.CynoFen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the cache services under Robolectric, records local broadcasts and
 * serves audio over HTTP on 127.0.0.1: *.mp3 as 3000 bytes of audio/mpeg, /missing* as 404,
 * /slow* trickling audio until release is set (at most 10 s), anything else as text/html.
 */
final class CacheTestSupport {
    /**
     * Prefixes for extra names, actions sent to the service and broadcasts from it; tests add the
     * plain name to these.
     */
    static final String X = "com.CynoFen.extra.";
    static final String A = "com.CynoFen.AudioCache.action.";
    static final String B = "com.CynoFen.AudioCache.broadcast.";
    /**
     * Read on server threads, so it is volatile; each new support object resets it to false.
     */
    static volatile boolean release;
    /**
     * Holds the Accept header of the most recent request the server handled.
     */
    static volatile String accept;
    private static HttpServer server;

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> received = new ArrayList<>();
    /**
     * Keyed by class name, so a second start of the same class reuses its instance.
     */
    private final Map<String, ServiceController<?>> running = new HashMap<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Shared by start and runStarted so that every startCommand gets a new id.
     */
    private int startId;

    CacheTestSupport() {
        release = false;
        // as Android does for the app's process
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // The FileDownloader ERROR action is added so that FileDownloaderTest can wait for it too.
        IntentFilter filter = new IntentFilter("com.CynoFen.FileDownloader.broadcast.ERROR");
        for (String name : "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE LOADED SAVED DELETED ERROR".split(" ")) {
            filter.addAction(B + name);
        }
        // Broadcasts that carry the default category still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** Destroys the services, which would otherwise keep receiving in later tests. */
    void finish() {
        // Destroying every service here keeps them from receiving broadcasts in the next test.
        for (ServiceController<?> c : running.values()) {
            c.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Creates and binds AudioCacheService, which then gets the intents start sends. */
    @SuppressWarnings("unchecked")
    AudioCacheService bind() {
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
        running.put(AudioCacheService.class.getName(), c);
        // The binder from onBind is cast to ServiceBinder to reach the service object.
        return ((ServiceBinder<AudioCacheService>) c.get().onBind(new Intent())).getService();
    }

    void start(Intent intent) {
        // bind must be called first; without it there is no controller under this name.
        running.get(AudioCacheService.class.getName()).withIntent(intent).startCommand(0, ++startId);
    }

    /** Runs the services started so far, each class in one instance as Android does. */
    @SuppressWarnings("unchecked")
    private void runStarted() {
        Intent intent;
        // The queue is drained, and a start made during a startCommand is picked up by the same
        // loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!running.containsKey(name)) {
                try {
                    // A service that is not running yet is created once with its first intent and
                    // then gets the start below, as Android does.
                    running.put(name, Robolectric.buildService((Class<Service>) Class.forName(name), intent).create());
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            running.get(name).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Lets services, worker threads and the main looper run until done is true (10 s at most). */
    void until(BooleanSupplier done) {
        try {
            // Each poll first runs pending services and then tests the condition.
            AndroidHost.waitFor(() -> {
                runStarted();
                return done.getAsBoolean();
            });
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The first broadcast of action whose FROM_URI or FILENAME is value (any, if null). */
    Intent await(String action, String value) {
        // A one-element array, because the lambda cannot assign to a local variable.
        Intent[] found = new Intent[1];
        until(() -> {
            for (Intent i : received) {
                if (i.getAction().equals(action) && ((value == null)
                        || value.equals(i.getStringExtra(X + "FROM_URI")) || value.equals(i.getStringExtra(X + "FILENAME")))) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The statuses reported for uri so far. */
    List<String> statuses(String uri) {
        List<String> list = new ArrayList<>();
        for (Intent i : received) {
            // Status broadcasts name their uri in the FILE extra, not in FROM_URI.
            if (i.getAction().equals(B + "STATUS_CHANGE") && uri.equals(i.getStringExtra(X + "FILE"))) {
                list.add(i.getStringExtra(X + "STATUS"));
            }
        }
        return list;
    }

    void awaitStatus(String uri, String status) {
        until(() -> statuses(uri).contains(status));
    }

    /** Writes a cache file of the app holding one DOWNLOADED entry for uri. */
    void write(String fileName, String uri) throws IOException {
        // Capacity 10 and no removal listener are enough for a map with one entry.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus(uri, CacheItem.Status.DOWNLOADED);
        // getFileStreamPath gives the app's files folder, where the service reads cache files by
        // name.
        try (OutputStream out = new FileOutputStream(app.getFileStreamPath(fileName))) {
            map.writeTo(out);
        }
    }

    AudioCacheMap read(String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        try (FileInputStream in = new FileInputStream(app.getFileStreamPath(fileName))) {
            map.readFrom(in);
        }
        return map;
    }

    static synchronized String url(String path) throws IOException {
        // Synchronized with a null check, so concurrent callers share one server.
        if (server == null) {
            // Port 0 lets the system pick a free port, which url then puts into each address.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> {
                String p = ex.getRequestURI().getPath();
                accept = ex.getRequestHeaders().getFirst("Accept");
                boolean audio = p.endsWith(".mp3");
                // The audio body is 3000 zero bytes, and every other path gets a short HTML page.
                byte[] body = audio ? new byte[3000] : "<html></html>".getBytes();
                ex.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html");
                try (OutputStream out = ex.getResponseBody()) {
                    if (p.startsWith("/missing")) {
                        // Length -1 sends the 404 with no body.
                        ex.sendResponseHeaders(404, -1);
                    } else if (p.startsWith("/slow")) {
                        // Length 0 makes HttpServer send the body chunked, since its size is not
                        // known.
                        ex.sendResponseHeaders(200, 0);
                        // Up to 500 chunks of 100 bytes, 20 ms apart, give at most about 10 s and
                        // 50,000 bytes; release ends the loop at the next chunk.
                        for (int n = 0; n < 500 && !release; n++) {
                            out.write(body, 0, 100);
                            out.flush();
                            Thread.sleep(20);
                        }
                    } else {
                        ex.sendResponseHeaders(200, body.length);
                        out.write(body);
                    }
                } catch (InterruptedException | IOException e) {
                    // client gone
                }
            });
            // A cached thread pool keeps a slow response from holding up other requests.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
