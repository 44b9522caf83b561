/*
 * Starts FileDownloader directly for a 404 and for an address that cannot be reached, and checks
 * that each ends in an ERROR broadcast carrying a message and that no target file is left behind.
 */
package com.CynoFen;

import static com.CynoFen.CacheTestSupport.X;
import static com.CynoFen.CacheTestSupport.url;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    @Test
    public void failedRequestsAreErrorsWithTheirMessages() throws IOException {
        CacheTestSupport t = new CacheTestSupport();
        String missing = url("/missing.mp3");
        // Port 1 on loopback is where the connection is expected to fail.
        String unreachable = "http://127.0.0.1:1/x.mp3";
        File to = new File(t.app.getCacheDir(), "x.mp3");
        // Both requests write to the same target, so the check below covers both failures.
        for (String uri : new String[]{missing, unreachable}) {
            t.app.startService(new Intent(t.app, FileDownloader.class)
                .putExtra(X + "FROM_URI", uri).putExtra(X + "TO_PATH", to.getPath()));
        }
        // The 404 status must appear in the error message.
        String message = t.await("com.CynoFen.FileDownloader.broadcast.ERROR", missing).getStringExtra(X + "ERROR_MESSAGE");
        assertTrue(message, message.contains("404"));
        message = t.await("com.CynoFen.FileDownloader.broadcast.ERROR", unreachable).getStringExtra(X + "ERROR_MESSAGE");
        assertTrue(message, message.length() > 0);
        assertFalse(to.exists());
        t.finish();
    }
}
