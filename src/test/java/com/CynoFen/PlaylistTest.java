/*
 * Checks that Playlist.PlaylistLoader saves a playlist to the app's private files with the time it
 * was saved and reads it back field by field, and that it throws on missing or incomplete files.
 * Also checks that Playlist.PlaylistExpander builds tracks from parallel arrays, stays pending
 * until run, and yields no tracks once cancelled.
 */
package com.CynoFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * The rules of the playlist file and of expansion.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void fileKeepsEveryFieldAndWhenItWasSaved() throws Exception {
		final Playlist playlist = PlaylistManagerTest.playlist();
		final long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(playlist).save(app, "round.json");
		final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "round.json");
		// Bounding the value by clock readings taken before the save and after the load shows that
		// the timestamp is the save time in milliseconds.
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		final Playlist loaded = loader.getPlaylist(app);
		// Unlike the expansion test, null strings are compared too, so a field left null must load
		// as null.
		for (Field field : Playlist.class.getDeclaredFields()) {
			if (field.getType() == String.class) {
				assertEquals(field.getName(), field.get(playlist), field.get(loaded));
			}
		}
		final AudioItem track = loaded.tracks.get(0);
		assertEquals("A", track.title);
		assertEquals("first", track.description);
		assertEquals("http://127.0.0.1/a.mp3", track.location);
		assertEquals("a.mp3", track.filename);
		assertEquals("file", track.type);
	}

	@Test
	public void missingAndUnreadableFilesThrow() throws Exception {
		final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		try {
			loader.load(app, "missing.json");
			fail();
		} catch (FileNotFoundException expected) {
			// The loader records the failure before the exception leaves load.
			assertTrue(loader.hasFailed());
		}
		try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
			// A file holding only a timestamp must still throw IOException.
			out.write("{\"timestamp\": 1}".getBytes());
		}
		try {
			new Playlist.PlaylistLoader().load(app, "broken.json");
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void expanderBuildsTracksIndexByIndexAndStopsWhenCancelled() {
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
		expander.author = "Ann";
		assertTrue(expander.isPending());
		final Playlist built = expander.expand(new String[] {"http://h/x/1.mp3", "http://h/2.ogg"},
				new String[] {"One", "Two"}, new String[] {"d1", "d2"}, new String[] {"file", "stream"}).build();
		assertFalse(expander.isPending() || expander.isRunning());
		assertEquals("name", built.name);
		assertEquals("Ann", built.author);
		assertEquals("Two", built.tracks.get(1).title);
		assertEquals("d2", built.tracks.get(1).description);
		assertEquals("http://h/2.ogg", built.tracks.get(1).streamUrl);
		assertEquals("1.mp3", built.tracks.get(0).filename);
		assertEquals("stream", built.tracks.get(1).type);

		final Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "name");
		cancelled.cancel();
		assertTrue(cancelled.isCancelled());
		// Cancelling before expand leaves the built playlist with zero tracks.
		assertEquals(0, cancelled.expand(new String[] {"a"}, new String[] {"A"}, new String[] {""},
				new String[] {"file"}).build().tracks.size());
	}
}
