/*
 * Runs AudioCacheService as a bound service through CacheTestSupport, which starts the helper
 * services it asks for and serves files over local HTTP. Each test gets a fresh support object and
 * service in setUp and destroys them in tearDown. Intents sent through t.start reach the bound
 * instance. Results are observed through recorded local broadcasts, the shadow application's queue
 * of started services and the service's foreground state.
 */
package com.CynoFen;

import static com.CynoFen.CacheTestSupport.A;
import static com.CynoFen.CacheTestSupport.B;
import static com.CynoFen.CacheTestSupport.X;
import static com.CynoFen.CacheTestSupport.url;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

/**
 * Drives AudioCacheService as Android does, with the helper services and a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private CacheTestSupport t;
    private AudioCacheService s;

    @Before
    public void setUp() {
        t = new CacheTestSupport();
        s = t.bind();
    }

    @After
    public void tearDown() {
        t.finish();
    }

    /**
     * Starts a download and waits for its DOWNLOADED broadcast, returning the path the file was
     * written to.
     */
    private String downloaded(String uri) {
        s.download(uri);
        return t.await(B + "DOWNLOADED", uri).getStringExtra(X + "TO_PATH");
    }

    @Test
    public void downloadsThenLeavesForegroundAfterTheLast() throws IOException {
        String a = url("/a.mp3");
        String b = url("/slow1.mp3");
        PendingIntent play = PendingIntent.getActivity(t.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // The first download asks to open the given PendingIntent once the file is there.
        t.start(new Intent(A + "DOWNLOAD").putExtra(X + "FROM_URI", a)
            .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
        // The slow file keeps a second download running so that the service stays in the
        // foreground after the first one ends.
        assertTrue(s.download(b));

        String path = t.await(B + "DOWNLOADED", a).getStringExtra(X + "TO_PATH");
        // The server sends 3000 bytes for every .mp3, and the file lands in the service's current
        // directory.
        assertEquals(3000, new File(path).length());
        assertEquals(s.getCurrentDirectory(), new File(path).getParent());
        assertTrue(path.endsWith(".mp3"));
        assertEquals("audio/*", CacheTestSupport.accept);
        // The status broadcasts must come in this order for a fresh download.
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), t.statuses(a));
        assertEquals("test.PLAY", shadowOf(t.app).getNextStartedActivity().getAction());
        // The slow download is still running, so the foreground must not have ended yet.
        assertFalse(shadowOf(s).isForegroundStopped());
        NotificationManager nm = (NotificationManager) t.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The download notification's text must come to name an .mp3 file.
        t.until(() -> shadowOf(nm).getNotification(R.id.audio_download_notification).extras
            .getCharSequence(Notification.EXTRA_TEXT, "").toString().endsWith(".mp3"));

        // Releasing the server lets the slow download finish; only after the last download ends
        // does the service leave the foreground.
        CacheTestSupport.release = true;
        t.await(B + "DOWNLOADED", b);
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void cachedUriWithItsFileIsNotDownloadedAgain() throws IOException {
        String a = url("/c.mp3");
        String path = downloaded(a);
        assertTrue(s.download(a));
        // A cached uri whose file exists starts no download service and answers with
        // ALREADY_IN_CACHE and the known path.
        assertNull(shadowOf(t.app).getNextStartedService());
        assertEquals(path, t.await(B + "ALREADY_IN_CACHE", a).getStringExtra(X + "TO_PATH"));
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void htmlAnswerIsAnError() throws IOException {
        String a = url("/page.html");
        s.download(a);
        // Any ERROR broadcast matches here, because the value passed is null.
        String message = t.await(B + "ERROR", null).getStringExtra(X + "ERROR_MESSAGE");
        assertTrue(message, message.contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, s.getCacheItem(a).status);
        // The partial file is removed and the entry keeps status ERROR.
        assertFalse(new File(s.getFilePath(a)).exists());
    }

    @Test
    public void noNetworkNoDownload() throws IOException {
        ConnectivityManager cm = (ConnectivityManager) t.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download returns false and starts nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(s.download(url("/n.mp3")));
        assertNull(shadowOf(t.app).getNextStartedService());
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() throws IOException {
        String a = url("/slow4.mp3");
        s.download(a);
        // Waiting for the first bytes makes sure the cancel hits a transfer that is under way.
        t.until(() -> new File(s.getFilePath(a)).length() > 0);
        s.cancelDownload(a);
        t.awaitStatus(a, "CANCELLED");
        assertFalse(new File(s.getFilePath(a)).exists());
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() throws IOException {
        String a = url("/d.mp3");
        String path = downloaded(a);
        // DELETE reports the removed path, and the file is gone from both disk and the map.
        t.start(new Intent(A + "DELETE").putExtra(X + "FROM_URI", a));
        assertEquals(path, t.await(B + "DELETED", a).getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(s.isFileCached(a));
    }

    @Test
    public void saveCacheWritesTheMapOnlyIfChanged() throws Exception {
        s.setStatus("u6", CacheItem.Status.ERROR);
        Intent save = new Intent(A + "SAVE_CACHE").putExtra(X + "FILENAME", "f6");
        t.start(save);
        t.await(B + "SAVED", "f6");
        // The saved file is read back to check that the status reached it.
        assertEquals(CacheItem.Status.ERROR, t.read("f6").getStatus("u6"));

        save.putExtra(X + "ONLY_IF_CHANGED", true);
        t.start(save);
        // With ONLY_IF_CHANGED and no change since the last save, no saver service is started.
        assertNull(shadowOf(t.app).getNextStartedService());
        Thread.sleep(5);
        s.setStatus("u6", CacheItem.Status.READY);
        t.start(save);
        // After a change the same request starts AudioCacheSaver; it is read from the
        // started-service queue without running it.
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(t.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void setCurrentFileLoadsItAndKeepsEntriesGatheredBefore() throws IOException {
        t.write("f7", "u7");
        s.setStatus("gathered", CacheItem.Status.READY);
        // Loading a file merges its entries with those set before the call, so neither set is
        // lost.
        s.setCurrentFile("f7");
        t.await(B + "LOADED", "f7");
        assertTrue(s.hasEntry("u7"));
        assertTrue(s.hasEntry("gathered"));

        // Loading a file that does not exist ends in an ERROR broadcast.
        t.start(new Intent(A + "LOAD_CACHE").putExtra(X + "FILENAME", "none7"));
        t.await(B + "ERROR", null);
    }

    @Test
    public void mergeAndDeleteFileMergesOnce() throws IOException {
        t.write("old8", "u8");
        s.setStatus("mine", CacheItem.Status.READY);
        s.mergeAndDeleteFile("old8");
        t.await(B + "LOADED", "old8");
        assertTrue(s.hasEntry("u8"));
        assertTrue(s.hasEntry("mine"));
        // Once the file is gone, a second merge of the same name starts no service.
        t.until(() -> !t.app.getFileStreamPath("old8").exists());
        s.mergeAndDeleteFile("old8");
        assertNull(shadowOf(t.app).getNextStartedService());
    }

    @Test
    public void downloadEndingAfterASwitchIsSavedInItsOwnFile() throws IOException {
        String a = url("/slow9.mp3");
        s.setCurrentFile("A9");
        s.download(a);
        t.awaitStatus(a, "DOWNLOADING");
        // Switching files saves the map under the old name A9 while the download is still running.
        s.setCurrentFile("B9");
        t.await(B + "SAVED", "A9");
        CacheTestSupport.release = true;

        // The download that ends after the switch is written to A9 with its path and status, and
        // it is not added to the new current map.
        String path = t.await(B + "DOWNLOADED", a).getStringExtra(X + "TO_PATH");
        AudioCacheMap saved = t.read("A9");
        assertTrue(saved.isFileCached(a));
        assertEquals(path, saved.getFilePath(a));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(a));
        assertFalse(s.hasEntry(a));
    }

    @Test
    public void boundClientsReadTheCache() throws IOException {
        String a = url("/e.mp3");
        String path = downloaded(a);
        // A bound client reads the same item through getCacheItem, isFileCached and getFilePath.
        CacheItem item = s.getCacheItem(a);
        assertTrue(item.cached);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(path, item.filePath);
        assertTrue(s.isFileCached(a));
        assertEquals(path, s.getFilePath(a));
    }
}
