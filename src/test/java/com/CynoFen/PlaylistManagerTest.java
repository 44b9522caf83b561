/*
 * Runs each of five playlist manager services through load, expand, save and cancel jobs under
 * Robolectric, one test instance per manager. setUp resolves the manager class from its simple
 * name, reads its action prefix, clears the static current playlist and AudioService.playlist, and
 * registers a local receiver that records every broadcast. run queues intents into a single
 * service instance, finishes it through AndroidHost, and then reads the status back through the
 * manager's static getStatus, as code outside the service would. The assertions check the final
 * status, the broadcasts and the playlist the manager publishes.
 */
package com.CynoFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each playlist manager's jobs, run through the service as Android runs an IntentService.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra keys use this fixed prefix for every manager, while actions and broadcasts use the
	 * prefix each manager returns.
	 */
	static final String EXTRA = "com.CynoFen.PlaylistManager.extra.";

	@Parameters(name = "{0}")
	public static List<Object[]> managers() {
		// Each row holds only a simple name, which the runner uses as the test name; setUp
		// prepends "com.CynoFen.", so these classes must stay in that package.
		return Arrays.asList(new Object[][] {
				{Audioplayer_1597041013_a6a5f020e1_PlaylistManager.class.getSimpleName()},
				{Audioplayer_1597041013_e95756fcfd_PlaylistManager.class.getSimpleName()},
				{Audioplayer_1597041014_1861cc30c6_PlaylistManager.class.getSimpleName()},
				{Audioplayer_1597041014_78e26a63d6_PlaylistManager.class.getSimpleName()},
				{Audioplayer_1597041014_b4440c5c96_PlaylistManager.class.getSimpleName()}});
	}

	private final String name;
	private Class<? extends IntentService> manager;
	private String prefix;
	private Application app;
	private final List<Intent> broadcasts = new ArrayList<>();

	public PlaylistManagerTest(String name) {
		this.name = name;
	}

	@Before
	@SuppressWarnings("unchecked")
	public void setUp() throws Exception {
		// The cast is unchecked; Robolectric.buildService in run is what fails if the class is not
		// a service.
		manager = (Class<? extends IntentService>) Class.forName("com.CynoFen." + name);
		// call passes a null receiver, so getActionPrefix and every other method called this way
		// must be static.
		prefix = (String) call("getActionPrefix");
		app = RuntimeEnvironment.getApplication();
		// The cast makes the varargs hold one null argument; a bare null would be taken as a null
		// array, meaning no arguments at all.
		call("setCurrentPlaylist", (Object) null);
		// This static is cleared as well because the load and expand tests assert that the manager
		// publishes its playlist there.
		AudioService.playlist = null;
		final IntentFilter filter = new IntentFilter();
		for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
				"PLAYLIST_EXPANDED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + broadcast);
		}
		// With the default category in the filter, broadcasts that carry it match, as do
		// broadcasts that carry no category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/**
	 * The first declared method with a matching name is taken whatever its parameters, so an
	 * overloaded name would pick one arbitrarily.
	 */
	private Object call(String method, Object... args) throws Exception {
		for (Method m : manager.getDeclaredMethods()) {
			if (m.getName().equals(method)) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	private Intent intent(String action) {
		// The explicit component ties the intent to the manager under test; the data URI is null.
		return new Intent(prefix + "action." + action, null, app, manager);
	}

	/** Runs the intents in one service instance, as Android does for intents queued together. */
	private PlaylistStatus run(Intent... intents) throws Exception {
		// Cleared so that lastBroadcast and the size checks see only this run's broadcasts.
		broadcasts.clear();
		// The service is created once, so a CANCEL early in the array affects the intents behind
		// it, as in cancelStopsWhatIsQueuedBehindIt.
		final ServiceController<? extends IntentService> service = Robolectric.buildService(manager).create();
		for (int i = 0; i < intents.length; i++) {
			// Start ids count from 1, one per intent.
			service.withIntent(intents[i]).startCommand(0, i + 1);
		}
		AndroidHost.finish(service);
		// The status is read after finishing, through the app context rather than the service
		// instance.
		return (PlaylistStatus) call("getStatus", app);
	}

	private Intent lastBroadcast() {
		// This throws IndexOutOfBoundsException if the run sent no broadcast.
		return broadcasts.get(broadcasts.size() - 1);
	}

	/**
	 * PlaylistTest shares this fixture. The string fields it sets are non-null, and it adds one
	 * track, so the reflective field comparisons have real values to compare.
	 */
	static Playlist playlist() {
		final Playlist playlist = new Playlist();
		playlist.id = "id-1";
		playlist.name = playlist.title = playlist.folder = playlist.playlistContext = "Evening";
		playlist.description = "Quiet songs";
		playlist.author = "Ann";
		playlist.artist = "Bo";
		playlist.thumbnail = "thumb.png";
		playlist.artwork = "art.png";
		playlist.category = "calm";
		playlist.location = "http://127.0.0.1/";
		playlist.fileName = "evening.m3u";
		playlist.directory = "lists";
		playlist.fileType = "m3u";
		playlist.language = "en";
		playlist.imageUrl = "http://127.0.0.1/evening.png";
		playlist.subtitle = "for late hours";
		playlist.tracks.add(new AudioItem("http://127.0.0.1/a.mp3", "A", "first", "file"));
		return playlist;
	}

	@Test
	public void loadsASavedPlaylist() throws Exception {
		new Playlist.PlaylistLoader(playlist()).save(app, "saved.json");
		// A file that was just saved loads as FRESH.
		assertEquals(PlaylistStatus.FRESH, run(intent("LOAD").putExtra(EXTRA + "FILENAME", "saved.json")));
		assertEquals(prefix + "broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
		assertEquals("id-1", lastBroadcast().getStringExtra(EXTRA + "PLAYLIST_ID"));
		final Playlist loaded = (Playlist) call("getCurrentPlaylist");
		assertEquals("Quiet songs", loaded.description);
		assertEquals("http://127.0.0.1/a.mp3", loaded.tracks.get(0).streamUrl);
		// The manager hands AudioService the same object, not a copy.
		assertSame(loaded, AudioService.playlist);
	}

	@Test
	public void loadReportsStaleMissingAndUnreadableFiles() throws Exception {
		final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader(playlist());
		loader.save(app, "old.json");
		final String text = new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath("old.json").toPath()));
		try (FileOutputStream out = app.openFileOutput("old.json", Context.MODE_PRIVATE)) {
			// This rewrites the stored timestamp text to 90,000,000 ms, or 25 hours, earlier,
			// which ages the file without changing anything else that differs from that number.
			out.write(text.replace(Long.toString(loader.timestamp), Long.toString(loader.timestamp - 90000000L)).getBytes());
		}
		assertEquals(PlaylistStatus.STALE, run(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.json")));
		assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
		assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
		// An intent from createLoadIntent loads the same aged file and ends FRESH.
		assertEquals(PlaylistStatus.FRESH, run((Intent) call("createLoadIntent", app, "old.json")));

		assertEquals(PlaylistStatus.NOT_FOUND, run(intent("LOAD").putExtra(EXTRA + "FILENAME", "none.json")));
		try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
			out.write("not a playlist".getBytes());
		}
		assertEquals(PlaylistStatus.ERROR_LOADING, run(intent("LOAD").putExtra(EXTRA + "FILENAME", "bad.json")));
		// An empty file name ends in ERROR_LOADING, not NOT_FOUND, and the broadcast is ERROR.
		assertEquals(PlaylistStatus.ERROR_LOADING, run(intent("LOAD").putExtra(EXTRA + "FILENAME", "")));
		assertEquals(prefix + "broadcast.ERROR", lastBroadcast().getAction());
	}

	@Test
	public void expandsFromTheArraysAndSaves() throws Exception {
		final Playlist input = playlist();
		call("setCurrentPlaylist", input);
		final Intent expand = intent("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(EXTRA + "FILENAME", "expanded.json")
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		// The status is SAVED rather than an expansion status because SAVE_AFTER_EXPANDING runs
		// the save last.
		assertEquals(PlaylistStatus.SAVED, run(expand));
		// PLAYLIST_EXPANDED is the first broadcast of the run, before the one for saving.
		assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
		final Playlist expanded = (Playlist) call("getCurrentPlaylist");
		assertSame(expanded, AudioService.playlist);
		// Only the non-null strings of the result are compared: expansion must keep the metadata
		// of the current playlist wherever it sets a field.
		for (Field field : Playlist.class.getDeclaredFields()) {
			if (field.getType() == String.class && field.get(expanded) != null) {
				assertEquals(field.getName(), field.get(input), field.get(expanded));
			}
		}
		final String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
		// Expansion makes one track per entry in the titles array.
		assertEquals(titles.length, expanded.tracks.size());
		assertEquals(titles[1], expanded.tracks.get(1).title);
		assertEquals("id-1", expanded.id);

		final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "expanded.json");
		// Index 5 requires the resource arrays to hold at least six entries, and shows that the
		// expanded tracks reached the file.
		assertEquals(titles[5], loader.getPlaylist(app).tracks.get(5).title);

		call("setCurrentPlaylist", (Object) null);
		// With no current playlist, the same intent ends in ERROR_EXPANDING.
		assertEquals(PlaylistStatus.ERROR_EXPANDING, run(expand));
	}

	@Test
	public void savesTheCurrentPlaylist() throws Exception {
		call("setCurrentPlaylist", playlist());
		assertEquals(PlaylistStatus.SAVED, run(intent("SAVE").putExtra(EXTRA + "FILENAME", "current.json")));
		assertEquals(prefix + "broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());
		call("setCurrentPlaylist", (Object) null);
		run(intent("LOAD").putExtra(EXTRA + "FILENAME", "current.json"));
		assertEquals("Ann", ((Playlist) call("getCurrentPlaylist")).author);

		// The playlist loaded on the line above is still current, so the missing file name alone
		// causes ERROR_SAVING.
		assertEquals(PlaylistStatus.ERROR_SAVING, run(intent("SAVE")));
		call("setCurrentPlaylist", (Object) null);
		// A file name without a current playlist also ends in ERROR_SAVING.
		assertEquals(PlaylistStatus.ERROR_SAVING, run(intent("SAVE").putExtra(EXTRA + "FILENAME", "none.json")));
	}

	@Test
	public void cancelStopsWhatIsQueuedBehindIt() throws Exception {
		new Playlist.PlaylistLoader(playlist()).save(app, "saved.json");
		// A CANCEL ahead of LOAD in the same instance stops the load, and no playlist becomes
		// current.
		assertEquals(PlaylistStatus.CANCELLED_LOADING,
				run(intent("CANCEL"), intent("LOAD").putExtra(EXTRA + "FILENAME", "saved.json")));
		assertNull(call("getCurrentPlaylist"));
		call("setCurrentPlaylist", playlist());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, run(intent("CANCEL"), intent("EXPAND")));
		// Only the cancellation broadcast is sent; the EXPAND carries no extras and is never run.
		assertEquals(1, broadcasts.size());
		assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void statusIsReadFromOutsideTheService() throws Exception {
		run(intent("LOAD").putExtra(EXTRA + "FILENAME", "none.json"));
		assertFalse((Boolean) call("isExpanding", app));
		// The status store is the shared preferences named by the prefix minus its last character;
		// writing STATUS there directly is enough to change what getStatus reports.
		app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
				.edit().putString("STATUS", "EXPANDING").commit();
		assertEquals(PlaylistStatus.EXPANDING, call("getStatus", app));
		for (Method m : manager.getDeclaredMethods()) {
			// Every static is-method taking one argument must accept the context and report true
			// for EXPANDING, or this loop fails.
			if (m.getName().startsWith("is") && m.getParameterTypes().length == 1) {
				m.setAccessible(true);
				assertTrue(m.getName(), (Boolean) m.invoke(null, app));
			}
		}
	}
}
