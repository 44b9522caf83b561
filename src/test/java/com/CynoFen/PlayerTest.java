/*
 * Runs the same playback tests on each of the four player activities, one parameter row per
 * player. For each run, setUp starts a local HTTP server, saves a playlist of six track addresses
 * under the player's name, and registers fake metadata and media info for those addresses with
 * Robolectric. It then builds the activity and runs the services it started. Tests tap a track's
 * tile, wait for dialogs, toasts or fields to change, and read the player's fields by the names
 * given in the row.
 */
package com.CynoFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Each player's jobs, started as its launcher entry, with its tracks on a local HTTP server.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerTest {
	/**
	 * Indexes into urls, which match the order of the playlist's tracks and of the grid's tiles.
	 */
	private static final int TAGGED = 0, LIVE = 1, UNTAGGED = 2, BROKEN = 3, PAGE = 4, GONE = 5;

	/**
	 * Each row names a player class and then its message, title, artist and info-shown flag
	 * fields, which are read by reflection.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> players() {
		return Arrays.asList(new Object[][] {
				{Audioplayer_1597041013_e95756fcfd.class, "errorMessage", "infoTitle", "infoArtist", "showingInfoDialog"},
				{Audioplayer_1597041014_1861cc30c6.class, "statusMessage", "trackTitle", "trackArtist", "trackInfoReady"},
				{Audioplayer_1597041014_78e26a63d6.class, "lastFailedUrl", "infoTitle", "infoArtist", "showingTrackInfo"},
				{Audioplayer_1597041014_b4440c5c96.class, "lastErrorMessage", "currentTitle", "currentArtist", "playing"}});
	}

	private final Class<? extends AudioPlayerActivity> player;
	private final String messageField;
	private final String titleField;
	private final String artistField;
	private final String flagField;
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String[] urls;
	private AudioPlayerActivity activity;

	public PlayerTest(Class<? extends AudioPlayerActivity> player, String messageField, String titleField,
			String artistField, String flagField) {
		this.player = player;
		this.messageField = messageField;
		this.titleField = titleField;
		this.artistField = artistField;
		this.flagField = flagField;
	}

	@Before
	public void setUp() throws Exception {
		// The server answers every path with 4 bytes, labelled text/html for .html and audio/mpeg
		// for everything else.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final boolean page = exchange.getRequestURI().getPath().endsWith(".html");
			exchange.getResponseHeaders().add("Content-Type", page ? "text/html" : "audio/mpeg");
			exchange.sendResponseHeaders(200, 4);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[] {1, 2, 3, 4});
			}
		});
		server.start();
		final String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// A socket is bound to a free port and closed at once, so nothing listens on that port
		// when GONE is requested.
		final int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		urls = new String[] {base + "/tagged.mp3", base + "/live", base + "/untagged.mp3", base + "/broken.mp3",
				base + "/page.html", "http://127.0.0.1:" + closedPort + "/gone.mp3"};
		final Playlist playlist = new Playlist();
		playlist.id = "test";
		for (String url : urls) {
			// Each title is "Title of " plus the last path segment; only the /live entry is marked
			// as a stream.
			playlist.tracks.add(new AudioItem(url, "Title of " + url.substring(url.lastIndexOf('/') + 1),
					"About it", url.endsWith("/live") ? AudioItem.TYPE_STREAM : "file"));
		}
		// Saved under the player's simple name, so the activity built below finds this playlist.
		new Playlist.PlaylistLoader(playlist).save(app, player.getSimpleName() + ".playlist");

		// Only the tagged track has title, artist and album metadata, and reading the broken one
		// throws.
		final DataSource tagged = DataSource.toDataSource(urls[TAGGED], new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title of tagged.mp3");
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Blue");
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(urls[BROKEN], new HashMap<String, String>()),
				new IllegalArgumentException("unreadable"));
		for (String url : urls) {
			// Every address gets media info with a duration of 1000 ms and no preparation delay,
			// so playback can start.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}

		// Built after the playlist and fakes are in place, because starting the activity reads
		// them.
		activity = Robolectric.buildActivity(player).setup().get();
		AndroidHost.runStartedServices();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void tap(int track) {
		// The grid is the first child of the content view, and tile positions match track indexes.
		final RecyclerView grid = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		grid.getChildAt(track).performClick();
	}

	/**
	 * The return type is taken from the caller, so a wrong type fails only where the value is
	 * used.
	 */
	private <T> T field(String name) {
		return ReflectionHelpers.getField(activity, name);
	}

	private MediaPlayer mediaPlayer() {
		return ReflectionHelpers.getField(activity, "mediaPlayer");
	}

	private AlertDialog trackInfoDialog() throws InterruptedException {
		// A ProgressDialog is also an AlertDialog, so it is excluded to wait for the info dialog
		// itself.
		AndroidHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void laterStartsLoadTheSavedPlaylist() throws Exception {
		// With the playlist file deleted, the first start must write it and the later start must
		// load it.
		app.deleteFile(player.getSimpleName() + ".playlist");
		final Activity first = Robolectric.buildActivity(player).setup().get();
		AndroidHost.runStartedServices();
		assertTrue(app.getFileStreamPath(player.getSimpleName() + ".playlist").exists());
		final Activity later = Robolectric.buildActivity(player).setup().get();
		AndroidHost.runStartedServices();
		final RecyclerView grid = (RecyclerView) ((ViewGroup) later.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(grid.getLayoutManager() instanceof ColumnGridLayoutManager);
		// The third tile shows the third title from the playlist_titles resource.
		assertEquals(app.getResources().getStringArray(R.array.playlist_titles)[2],
				((TextView) grid.getChildAt(2)).getText());
		// The player's playlist preferences record the status FRESH.
		assertEquals("FRESH", app.getSharedPreferences(
				player.getName() + ".PlaylistManager", 0).getString("STATUS", null));
		first.finish();
	}

	@Test
	public void tappedTrackWithInfoIsShownAndPlayed() throws Exception {
		tap(TAGGED);
		// A wake lock is held while the track info is read and released once the info dialog is
		// showing.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		final AlertDialog info = trackInfoDialog();
		assertEquals("Title of tagged.mp3", field(titleField));
		assertEquals("Ann", field(artistField));
		assertTrue(info.isShowing());
		assertTrue(shadowOf(info).getMessage().toString().contains("Blue"));
		assertTrue((Boolean) field(flagField));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Running the main looper lets playback begin after the dialog.
		AndroidHost.idleMain();
		assertTrue(mediaPlayer().isPlaying());
		assertEquals(DataSource.toDataSource(urls[TAGGED]), shadowOf(mediaPlayer()).getDataSource());

		info.dismiss();
		// Clearing the latest dialog keeps the next wait from finding the one just dismissed.
		ShadowDialog.setLatestDialog(null);
		// The untagged track now has only an artist, so the album of the previous track must not
		// carry over into its message.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(urls[UNTAGGED], new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bo");
		tap(UNTAGGED);
		final String next = shadowOf(trackInfoDialog()).getMessage().toString();
		assertTrue(next, next.contains("Bo") && !next.contains("Blue"));
	}

	@Test
	public void trackWithoutInfoIsPlayedWithBlankFields() throws Exception {
		// Neither the stream nor the untagged file has metadata, so the artist stays blank while
		// playback still starts.
		for (int track : new int[] {LIVE, UNTAGGED}) {
			tap(track);
			trackInfoDialog().dismiss();
			ShadowDialog.setLatestDialog(null);
			assertEquals("", field(artistField));
			assertTrue((Boolean) field(flagField));
			AndroidHost.idleMain();
			assertTrue(mediaPlayer().isPlaying());
			assertEquals(DataSource.toDataSource(urls[track]), shadowOf(mediaPlayer()).getDataSource());
		}
	}

	@Test
	public void infoThatCannotBeReadIsReported() throws Exception {
		tap(BROKEN);
		// An unreadable track gives a toast, no reading dialog and no media player.
		AndroidHost.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getDialogById(AudioPlayerActivity.DIALOG_READING_INFO));
		assertNull(mediaPlayer());
	}

	@Test
	public void trackThatCannotBeLoadedKeepsTheLoadersMessage() throws Exception {
		tap(PAGE);
		// The HTML answer must be rejected as not audio.
		AndroidHost.waitFor(() -> field(messageField) != null);
		assertTrue(this.<String>field(messageField).contains("not audio"));
		tap(GONE);
		// The unreachable track's failure message must name its file, and no dialog or player is
		// left.
		AndroidHost.waitFor(() -> this.<String>field(messageField).contains("gone.mp3"));
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(mediaPlayer());
	}
}
