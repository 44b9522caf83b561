/*
 * Checks AudioCacheMap on its own, with no Android involved. One test checks the status listener
 * and eviction past capacity, one checks that merging replaces entries with the same uri, and one
 * checks that a map written to a stream reads back the same. The last test also checks that a
 * stream with a changed header byte is refused.
 */
package com.CynoFen;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AudioCacheMapTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void reportsStatusesAndPastCapacityDropsTheOldestWithItsFile() throws IOException {
        List<String> events = new ArrayList<>();
        // Capacity 2 with a removal listener that records the uri and the ok flag it is given.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, ok) -> events.add("deleted " + uri + " " + ok));
        map.cacheStatusListener = (uri, status) -> events.add(uri + " " + status);
        File f = tmp.newFile();
        // Setting only a file path reports no status, so "a" adds no event here.
        map.setFilePath("a", f.getPath());
        map.setStatus("a", CacheItem.Status.QUEUED);
        map.setSizeAndStatus("b", 5, CacheItem.Status.DOWNLOADING);
        // A third uri goes past capacity 2, so the oldest entry, "a", is dropped and its file
        // deleted. The listener then gets ok=true, and setFlag itself reports no status.
        map.setFlag("c", true);

        // The order shows that status reports come as each call happens and the eviction comes
        // last.
        assertEquals(asList("a QUEUED", "b DOWNLOADING", "deleted a true"), events);
        assertFalse(f.exists());
        assertFalse(map.hasEntry("a"));
        assertTrue(map.hasEntry("b"));
        assertTrue(map.isFileCached("c"));
    }

    @Test
    public void mergeReplacesEntriesOfTheSameUriAndKeepsTheRest() {
        AudioCacheMap into = new AudioCacheMap(10, null);
        into.setFilePath("x", "/old");
        into.setStatus("y", CacheItem.Status.ERROR);
        AudioCacheMap from = new AudioCacheMap(10, null);
        from.setFilePath("x", "/new");
        from.setFlag("x", true);
        // "x" comes from the source with both its new path and its flag, and "y", which only the
        // target holds, survives.
        into.mergeFrom(from);

        assertEquals("/new", into.getFilePath("x"));
        assertTrue(into.isFileCached("x"));
        assertEquals(CacheItem.Status.ERROR, into.getStatus("y"));
    }

    @Test
    public void streamRoundTripKeepsEntriesAndRefusesOtherVersions() throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFilePath("u", "/p/u.mp3");
        map.setSizeAndStatus("u", 7, CacheItem.Status.DOWNLOADED);
        map.setFlag("u", true);
        map.setStatus("v", CacheItem.Status.CANCELLED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.writeTo(out);
        AudioCacheMap back = new AudioCacheMap(10, null);
        back.readFrom(new ByteArrayInputStream(out.toByteArray()));

        CacheItem u = back.getItem("u");
        // Path, size, cached flag and status must all survive the write and read.
        assertEquals("/p/u.mp3 7 true DOWNLOADED", u.filePath + " " + u.size + " " + u.cached + " " + u.status);
        assertEquals(CacheItem.Status.CANCELLED, back.getStatus("v"));
        byte[] other = out.toByteArray();
        // Changing the fourth byte of the written stream must make readFrom refuse it with an
        // IOException.
        other[3] = 9;
        assertThrows(IOException.class, () -> new AudioCacheMap(10, null).readFrom(new ByteArrayInputStream(other)));
    }
}
