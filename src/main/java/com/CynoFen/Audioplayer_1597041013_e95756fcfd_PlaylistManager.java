/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The current status is also written to private
 * SharedPreferences, so other components can read it through the static helpers. LOAD reads a file
 * and, if it is fresh enough, stores it in the static currentPlaylist. EXPAND builds a larger
 * playlist from four string-array resources on top of currentPlaylist and can then save it, while
 * SAVE writes currentPlaylist to a file. CANCEL is caught in onStartCommand on the main thread,
 * where it flags the shared loader and expander while a request is still running.
 */
package com.CynoFen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.CynoFen.Playlist.PlaylistExpander;
import com.CynoFen.Playlist.PlaylistLoader;
import com.CynoFen.Playlist.PlaylistLoader.State;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1597041013_e95756fcfd_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it through setStatus while onDestroy reads it on
	 * the main thread; error broadcasts report its name.
	 */
	private volatile PlaylistStatus        status         = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader        loader;
	private volatile PlaylistExpander      expander;
	/**
	 * Static, so the loaded or expanded playlist outlives this service instance, which
	 * IntentService stops once its queue is empty; EXPAND and SAVE read it.
	 */
	private static Playlist                currentPlaylist;
	private LocalBroadcastManager          broadcaster;
	/**
	 * Set only by CANCEL on the main thread and read on the worker thread; nothing sets it back,
	 * so it stays true for the rest of this instance.
	 */
	private volatile boolean               cancelled;

	public Audioplayer_1597041013_e95756fcfd_PlaylistManager() {
		super( "Audioplayer_1597041013_e95756fcfd_PlaylistManager" );
	}

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy() {
		// Cancels an in-flight loader while the service is torn down, except while status is
		// SAVING, so that a running save is not flagged as cancelled.
		if ( status != PlaylistStatus.SAVING &&
			 loader != null && ( loader.isLoading() || loader.isSaving() ) ) {
			loader.state = State.CANCELLED;
		}

		if ( expander != null && ( expander.isPending() || expander.isRunning() ) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent , int flags , int startId) {
		if ( intent != null ) {
			final String action = intent.getAction();
			// Handled here rather than in onHandleIntent because onStartCommand runs at once on
			// the main thread, while onHandleIntent would wait behind the request being processed.
			if ( "com.CynoFen.Audioplayer_1597041013_e95756fcfd.PlaylistManager.action.CANCEL".equals( action ) ) {
				cancelled = true;

				if ( loader != null ) {
					loader.state = State.CANCELLED;
				}

				if ( expander != null ) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The super call still queues every intent, CANCEL included, for onHandleIntent, which
		// ignores CANCEL.
		return super.onStartCommand( intent , flags , startId );
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( "com.CynoFen.Audioplayer_1597041013_e95756fcfd.PlaylistManager.action.LOAD".equals( action ) ) {
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( "com.CynoFen.PlaylistManager.extra.FILENAME" );
				// Defaults to one day.
				final long max_age = intent.getLongExtra( "com.CynoFen.PlaylistManager.extra.MAX_AGE_MILLISECS" , DateUtils.DAY_IN_MILLIS );
				// A missing or empty filename fails at once with ERROR_LOADING, and the error
				// broadcast then carries no FILENAME extra.
				if ( filename == null || "".equals( filename ) ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
					sendErrorBroadcast( filename , null );
				}
				else {
					// Returns null when the file is missing, unreadable, failed, cancelled or
					// stale; loadPlaylist sets the matching status, except for failure and cancel.
					Playlist p = loadPlaylist( filename , max_age );
					// A cancel seen after loading overrides the result, so even a non-null
					// playlist is dropped and CANCELLED_LOADING is reported.
					if ( cancelled ||
						 ( loader != null && loader.isCancelled() ) ||
						 ( expander != null && expander.isCancelled() ) ) {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						// Error callback.
						sendErrorBroadcast( filename , null );
					}
					else if ( p != null ) {
						if ( p != null ) {
							Intent completed = new Intent();
							completed.setAction( "com.CynoFen.Audioplayer_1597041013_e95756fcfd.PlaylistManager.broadcast.PLAYLIST_LOADED" );
							completed.addCategory( Intent.CATEGORY_DEFAULT );
							// The only place a load replaces currentPlaylist, which a later EXPAND
							// then reads.
							currentPlaylist = p;
							completed.putExtra( "com.CynoFen.PlaylistManager.extra.FILENAME" , filename );
							completed.putExtra( "com.CynoFen.PlaylistManager.extra.PLAYLIST_ID" , p.id );
							broadcaster.sendBroadcast( completed );
						}
					}
					else {
						// Error callback.
						Intent completed = new Intent();
						// The STATUS extra says why, for example STALE or NOT_FOUND; after a
						// loader failure with no exception the status is still LOADING, so that
						// name is sent.
						completed.setAction( "com.CynoFen.Audioplayer_1597041013_e95756fcfd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
						completed.addCategory( Intent.CATEGORY_DEFAULT );
						completed.putExtra( "com.CynoFen.PlaylistManager.extra.STATUS" , status.name() );
						completed.putExtra( "com.CynoFen.PlaylistManager.extra.FILENAME" , filename );
						broadcaster.sendBroadcast( completed );
					}
				}
			}
			else if ( "com.CynoFen.Audioplayer_1597041013_e95756fcfd.PlaylistManager.action.EXPAND".equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );
				// Works on a snapshot of the static field, so a concurrent setCurrentPlaylist does
				// not change this expansion midway.
				Playlist p = currentPlaylist;
				if ( p != null ) {
					final String id = p.id;
					final int filesResId = intent.getIntExtra( "com.CynoFen.PlaylistManager.extra.FILES_RES_ID" , 0 );
					final int titlesResId = intent.getIntExtra( "com.CynoFen.PlaylistManager.extra.TITLES_RES_ID" , 0 );
					final int descriptionsResId = intent.getIntExtra( "com.CynoFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID" , 0 );
					final int trackTypesResId = intent.getIntExtra( "com.CynoFen.PlaylistManager.extra.TRACK_TYPES_RES_ID" , 0 );
					final String filename = intent.getStringExtra( "com.CynoFen.PlaylistManager.extra.FILENAME" );
					// Saving needs both a non-empty filename and the flag; a null filename passes
					// this test, but savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean save = !"".equals( filename ) && intent.getBooleanExtra( "com.CynoFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING" , false );
					Playlist expanded = null;
					// A cancel that arrived before expanding starts ends the request here, before
					// any resources are read.
					if ( cancelled ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						sendErrorBroadcast( null , p.id );
						expanded = null;
						return;
					}
					else if ( p != null ) {
						Resources r = getResources();
						if ( r != null ) {
							// Stored in the field rather than a local so that CANCEL and onDestroy
							// can reach it and cancel it.
							expander = new PlaylistExpander( p.id , p.name );
							if ( expander != null ) {

								// Load the array data.
								String[] files = r.getStringArray( filesResId );
								String[] titles = r.getStringArray( titlesResId );
								String[] descriptions = r.getStringArray( descriptionsResId );
								String[] trackTypes = r.getStringArray( trackTypesResId );

								// Copy the common data from the loaded playlist.
								expander.author = p.author;
								expander.category = p.category;
								expander.description = p.description;
								expander.artwork = p.artwork;

								// Expand the playlist.
								expanded = expander.expand( files , titles , descriptions , trackTypes ).build();
							}
							else {
								expanded = null;
							}
						}
						else {
							expanded = null;
						}
					}
					// Checked after expanding, so a cancel during expand() wins over any result it
					// built.
					if ( expander != null && expander.isCancelled() ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						sendErrorBroadcast( null , id );
					}
					else if ( expanded != null ) {
						setStatus( PlaylistStatus.EXPANDED );

						// AudioService gets the expanded playlist, as currentPlaylist does below.
						AudioService.onPlaylistExpanded( expanded );

						if ( expanded != null ) {
							// Send completion broadcast.
							Intent completed = new Intent();
							completed.setAction( "com.CynoFen.Audioplayer_1597041013_e95756fcfd.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
							completed.addCategory( Intent.CATEGORY_DEFAULT );
							// Replacing currentPlaylist makes a later SAVE write the expanded
							// playlist rather than the loaded one.
							currentPlaylist = expanded;
							completed.putExtra( "com.CynoFen.PlaylistManager.extra.PLAYLIST_ID" , expanded.id );
							broadcaster.sendBroadcast( completed );
						}

						// Runs after the expanded broadcast, so listeners hear of the expansion
						// before the save result.
						if ( save ) {
							savePlaylist( expanded , filename );
						}
					}
					else {
						// Error callback.
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						sendErrorBroadcast( null , id );
					}
				}
				else {
					// EXPAND needs a prior successful load or setCurrentPlaylist; without one it
					// fails with neither a filename nor an id.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					sendErrorBroadcast( null , null );
				}
			}
			else if ( "com.CynoFen.Audioplayer_1597041013_e95756fcfd.PlaylistManager.action.SAVE".equals( action ) ) {
				setStatus( PlaylistStatus.SAVING );
				// Any failure, including a null current playlist or a missing filename, ends in
				// savePlaylist's ERROR_SAVING path.
				savePlaylist( currentPlaylist , intent.getStringExtra( "com.CynoFen.PlaylistManager.extra.FILENAME" ) );
			}
			else if ( "com.CynoFen.Audioplayer_1597041013_e95756fcfd.PlaylistManager.action.CANCEL".equals( action ) ) {
				// Cancellation already handled in onStartCommand().
			}
		}
	}

	/**
	 * Returns the playlist only if the load succeeds and passes the age check. For example, with
	 * max_age one day and a timestamp 25 hours old, age exceeds max_age, status becomes STALE and
	 * null is returned. A max_age of 0, as createLoadIntent sends, turns the check off, and a
	 * timestamp in the future (negative age) counts as stale.
	 */
	private Playlist loadPlaylist(final String filename , long max_age) {
		Playlist p = null;
		loader = new PlaylistLoader();
		if ( loader != null ) {
			try {
				// Get the age of the data.
				final long now = System.currentTimeMillis();

				// The clock is read before loading, so time spent in load() does not add to the
				// playlist's age.
				loader.load( this , filename );
				// On cancel or failure the status stays as the caller set it, and onHandleIntent
				// decides what to report.
				if ( loader.isCancelled() ) {

				}
				else if ( loader.hasFailed() ) {
				}
				else {
					final long age = now - loader.timestamp;
					if ( max_age > 0 && ( age < 0 || age > max_age ) ) {
						setStatus( PlaylistStatus.STALE );
					}
					else {
						p = loader.getPlaylist( this );
						setStatus( PlaylistStatus.FRESH );

						// AudioService is told about the playlist before the caller stores it in
						// currentPlaylist.
						AudioService.onPlaylistLoaded( p );
					}
				}
			}
			catch ( FileNotFoundException e ) {
				// Caught before IOException because it is a subclass, so a missing file gets its
				// own NOT_FOUND status.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException e ) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return p;
	}

	/**
	 * Wraps the playlist in a new loader held in the shared field, so CANCEL can reach it. The
	 * return after success skips the shared failure path below, which every rejected input or
	 * IOException reaches.
	 */
	private void savePlaylist(Playlist p , String filename) {
		if ( p != null && filename != null && !"".equals( filename ) ) {
			setStatus( PlaylistStatus.SAVING );
			loader = new PlaylistLoader( p );
			if ( loader != null ) {
				try {
					loader.save( this , filename );
					setStatus( PlaylistStatus.SAVED );
					sendSavedBroadcast( filename );
					return;
				}
				catch ( IOException e ) {
					e.printStackTrace();
				}
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		sendErrorBroadcast( filename , null );
	}

	/**
	 * Keeps the field and the stored copy the same; commit() writes at once, on the worker thread.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus( "STATUS" , newStatus );
	}

	private void saveStatus(final String key , final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences( "com.CynoFen.Audioplayer_1597041013_e95756fcfd.PlaylistManager" , MODE_PRIVATE );
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString( key , status.name() );
				editor.commit();
			}
		}
	}

	/**
	 * Reads the stored status, so callers get the last value even when no instance is running, and
	 * UNKNOWN if none was ever saved.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences( "com.CynoFen.Audioplayer_1597041013_e95756fcfd.PlaylistManager" , MODE_PRIVATE );
		if ( prefs != null && prefs.contains( "STATUS" ) ) {
			result = PlaylistStatus.valueOf( prefs.getString( "STATUS" , PlaylistStatus.UNKNOWN.name() ) );
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus( context ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus s = getStatus( context );
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus s = getStatus( context );
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 disables the staleness check, so a file of any age loads.
	 */
	static Intent createLoadIntent(Context context , String filename) {
		Intent i = new Intent( "com.CynoFen.Audioplayer_1597041013_e95756fcfd.PlaylistManager.action.LOAD" , null , context , Audioplayer_1597041013_e95756fcfd_PlaylistManager.class );
		i.putExtra( "com.CynoFen.PlaylistManager.extra.FILENAME" , filename );
		i.putExtra( "com.CynoFen.PlaylistManager.extra.MAX_AGE_MILLISECS" , 0L );
		return i;
	}

	private void sendSavedBroadcast(String filename) {
		// Send completion broadcast.
		Intent completed = new Intent();
		completed.setAction( "com.CynoFen.Audioplayer_1597041013_e95756fcfd.PlaylistManager.broadcast.PLAYLIST_SAVED" );
		completed.addCategory( Intent.CATEGORY_DEFAULT );
		completed.putExtra( "com.CynoFen.PlaylistManager.extra.FILENAME" , filename );
		broadcaster.sendBroadcast( completed );
	}

	/**
	 * STATUS always carries the current status name; FILENAME and PLAYLIST_ID are added only when
	 * known.
	 */
	private void sendErrorBroadcast(String filename , String playlist_id) {
		Intent errorintent = new Intent();
		errorintent.setAction( "com.CynoFen.Audioplayer_1597041013_e95756fcfd.PlaylistManager.broadcast.ERROR" );
		errorintent.addCategory( Intent.CATEGORY_DEFAULT );
		errorintent.putExtra( "com.CynoFen.PlaylistManager.extra.STATUS" , status.name() );
		if ( filename != null ) {
			errorintent.putExtra( "com.CynoFen.PlaylistManager.extra.FILENAME" , filename );
		}
		if ( playlist_id != null ) {
			errorintent.putExtra( "com.CynoFen.PlaylistManager.extra.PLAYLIST_ID" , playlist_id );
		}
		broadcaster.sendBroadcast( errorintent );
	}

	/**
	 * Every action and broadcast string in this class starts with this prefix.
	 */
	public static String getActionPrefix() {
		return "com.CynoFen.Audioplayer_1597041013_e95756fcfd.PlaylistManager.";
	}
}
