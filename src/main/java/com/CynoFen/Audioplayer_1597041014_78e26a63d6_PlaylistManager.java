/*
 * Background service that loads, expands and saves a playlist on its worker thread, one request at
 * a time, and reports each outcome through local broadcasts. Load, expand and save requests arrive
 * as intents in onHandleIntent. A successful load or expansion replaces the static current
 * playlist, which later expand and save requests work on, so a load has to come first. Each status
 * change goes through setStatus, which also writes it to shared preferences so the static
 * getStatus helpers can read it from any context. Cancel requests skip the queue in onStartCommand
 * and flag the loader, expander and service, and these flags are checked again once a load or
 * expansion returns.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1597041014_78e26a63d6_PlaylistManager extends IntentService {
	public Audioplayer_1597041014_78e26a63d6_PlaylistManager() {
		super(Audioplayer_1597041014_78e26a63d6_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Shared through the static accessors; assigned here only after a successful load or
	 * expansion, and read by expand and save requests.
	 */
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * assigns and uses these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the status that setStatus also mirrors into preferences; broadcastError
	 * and the not-loaded broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Prefix of the action and broadcast names used below; the extra keys use a shorter prefix.
	 */
	public static String getActionPrefix() {
		return "com.CynoFen.Audioplayer_1597041014_78e26a63d6.PlaylistManager.";
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Local broadcasts are delivered only within this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
	    // While saving, the loader is left alone so the write under way is not marked cancelled;
	    // otherwise a load or save in progress is flagged CANCELLED.
	    if (status != PlaylistStatus.SAVING)
	    {
	        if (playlistLoader != null)
	        { 
	        	if (playlistLoader.isLoading() || playlistLoader.isSaving())
	        		playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
	        }
	    }
	    
	    if (playlistExpander != null)
	    {
	        if (playlistExpander.isPending() || playlistExpander.isRunning())
	        	playlistExpander.cancel();
	    }
	
	    super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null)
	    {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
			    cancelled = true;
			
			    if (playlistLoader != null)
			    { 
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			    }
			
			    if (playlistExpander != null)
			    {
					playlistExpander.cancel();
			    }
			
			    stopSelf();
			}
	    }
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
	    if (intent == null) {
	    	return;
	    }
	    
	    final String action = intent.getAction();
	    if (ACTION_LOAD.equals(action))
	    {
		    setStatus(PlaylistStatus.LOADING);
		    final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    // Without this extra, a saved playlist older than one day counts as stale;
		    // createLoadIntent passes 0 instead, which accepts any age.
		    final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
		    if (filename == null || "".equals(filename))
		    {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename,null);
		    }
		    else
		    {
				final Playlist p = loadPlaylist(filename,maxAgeMillis);
				// Cancellation wins over any result, so even a playlist that did load is dropped
				// and CANCELLED_LOADING is reported.
				if (cancelled || 
					(playlistLoader != null && playlistLoader.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled()))
				{
				    setStatus(PlaylistStatus.CANCELLED_LOADING);
				    broadcastError(filename,null);
				}
				else if (p == null)
				{
					// A null result without cancellation means stale, not found or a load error;
					// the broadcast carries the status that loadPlaylist left, so receivers can
					// tell these apart.
					Intent i = new Intent();
					i.setAction("com.CynoFen.Audioplayer_1597041014_78e26a63d6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
				else // p != null
				{
					if (p != null)
					{
					    Intent i = new Intent();
					    i.setAction("com.CynoFen.Audioplayer_1597041014_78e26a63d6.PlaylistManager.broadcast.PLAYLIST_LOADED");
					    i.addCategory(Intent.CATEGORY_DEFAULT);
					    // Replaced only on success, so a failed load keeps the previous current
					    // playlist.
					    currentPlaylist = p;
					    i.putExtra(EXTRA_FILENAME, filename);
					    i.putExtra(EXTRA_PLAYLIST_ID, p.id);
					    broadcastManager.sendBroadcast(i);
					}
				}
		    }
	    }
	    else if (ACTION_EXPAND.equals(action))
	    {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist p = currentPlaylist;
			if (p == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,null);
			}
			else
			{
				final String playlistId = p.id;
				
				// Carry out the expansion operation
			    Playlist expandedPlaylist = null;
			    // Each resource ID defaults to 0, which names no resource, so getStringArray
			    // throws unless all four extras are supplied.
			    final int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
			    final int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
			    final int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
			    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
			    final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns the save off; a null one does not, and savePlaylist then
				// reports ERROR_SAVING.
				final boolean saveAfter = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false));
				// Only the service-wide flag can be checked here, because the expander for this
				// request has not been created yet.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,p.id);
					return;
				}
				else
				{
					if (p != null)
					{
					    final Resources res = getResources();
					    if (res != null)
					    {
					    		this.playlistExpander = new Playlist.PlaylistExpander(p.id,p.title);
					    		if (this.playlistExpander != null)
					    		{
					    		final String[] files = res.getStringArray(playlistFilesResId);
					    		final String[] titles = res.getStringArray(playlistTitlesResId);
					    		final String[] descriptions = res.getStringArray(playlistDescriptionsResId);
					    		final String[] trackTypes = res.getStringArray(trackTypesResId);
								// Metadata from the source playlist is copied onto the expander
								// before the four arrays are expanded and built.
								this.playlistExpander.author = p.author;
								this.playlistExpander.language = p.language;
								this.playlistExpander.category = p.category;
								this.playlistExpander.imageUrl = p.imageUrl;
					    		expandedPlaylist = this.playlistExpander.expand(files,titles,descriptions,trackTypes).build();
					    		}
					    }
				    }
				}
				
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
				    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    broadcastError(null,playlistId);
				}
				else if (expandedPlaylist != null)
				{
					// AudioService is told of the expansion before the broadcast goes out and
					// before the optional save.
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null)
					{
					    Intent i = new Intent();
					    i.setAction("com.CynoFen.Audioplayer_1597041014_78e26a63d6.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					    i.addCategory(Intent.CATEGORY_DEFAULT);
					    currentPlaylist = expandedPlaylist;
					    i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					    broadcastManager.sendBroadcast(i);
					}
					if (saveAfter)
					{
					    savePlaylist(expandedPlaylist,filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,playlistId);
				}
		    }
	    }
	    else if (ACTION_SAVE.equals(action))
	    {
		    setStatus(PlaylistStatus.SAVING);
		    // Saves whatever the static current playlist holds; with nothing loaded, savePlaylist
		    // reports ERROR_SAVING.
		    final Playlist playlist = currentPlaylist;
		    final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    	savePlaylist(playlist,filename);
	    }
	    else if (ACTION_CANCEL.equals(action))
	    {
	    	// Cancelling is handled in onStartCommand
	    }
	}
	
	private static final String ACTION_LOAD = "com.CynoFen.Audioplayer_1597041014_78e26a63d6.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.CynoFen.Audioplayer_1597041014_78e26a63d6.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.CynoFen.Audioplayer_1597041014_78e26a63d6.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.CynoFen.Audioplayer_1597041014_78e26a63d6.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.CynoFen.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.CynoFen.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.CynoFen.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.CynoFen.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.CynoFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.CynoFen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.CynoFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.CynoFen.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.CynoFen.PlaylistManager.extra.STATUS";

	/**
	 * Returns the playlist only when the loader neither fails nor is cancelled and the data is
	 * fresh. Otherwise it returns null, with status STALE, NOT_FOUND or ERROR_LOADING, or with the
	 * status unchanged when the loader failed or was cancelled.
	 */
	private Playlist loadPlaylist(String filename,long maxAgeMillis)
	{
		Playlist p = null;
		
		{
		    playlistLoader = new Playlist.PlaylistLoader();
		
		    if (playlistLoader != null)
		    {
			try
			{
				// The time is taken before loading, so the age is measured from when the request
				// started.
				long currentDateTime = System.currentTimeMillis();
				
				playlistLoader.load(Audioplayer_1597041014_78e26a63d6_PlaylistManager.this,filename);
				
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					boolean fresh = false;
						
					// A non-positive max age accepts a saved playlist of any age
					long timeStampAgeMillis = currentDateTime - playlistLoader.timestamp;
					// With a max age of one day (86,400,000 ms), a file stamped two hours earlier
					// has an age of 7,200,000 and is fresh. One stamped 25 hours earlier, or one
					// whose timestamp lies in the future (negative age), is stale.
					if (maxAgeMillis <= 0 ||
						(timeStampAgeMillis >= 0 && timeStampAgeMillis <= maxAgeMillis))
					{
						fresh = true;
					}

					if (!fresh)
					{
					    setStatus(PlaylistStatus.STALE);
					}
					else // (fresh)
					{
					    p = playlistLoader.getPlaylist(Audioplayer_1597041014_78e26a63d6_PlaylistManager.this);
					
					    setStatus(PlaylistStatus.FRESH);
					    // AudioService receives the playlist here, before onHandleIntent sends the
					    // loaded broadcast.
					    AudioService.onPlaylistLoaded(p);
					}
				}
			}
			catch (FileNotFoundException e)
			{
			    // Caught ahead of IOException because FileNotFoundException is its subclass; in
			    // the other order this catch could never run.
			    setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
			    e.printStackTrace();
			    setStatus(PlaylistStatus.ERROR_LOADING);
			}
		    }
		}
		
		return p;
	}
	
	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING with an error
	 * broadcast. An IOException from save ends the same way.
	 */
	private void savePlaylist(Playlist playlist,String filename)
	{
	    if (playlist != null &&
	    	filename != null && !"".equals(filename))
	    {
			setStatus(PlaylistStatus.SAVING);

			// A new loader wrapping the playlist replaces the field, so a cancel request now
			// targets this save.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
			    try
			    {
			    	playlistLoader.save(Audioplayer_1597041014_78e26a63d6_PlaylistManager.this,filename);
	
			    	setStatus(PlaylistStatus.SAVED);
			    	broadcastSaved(filename);
			    	return;
			    }
			    catch (IOException e)
			    {
			    	e.printStackTrace();
			    }
			}
			else
			{
				return;
			}
	    }

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);	
	}
	
	/**
	 * Every change is written through to preferences with commit, which writes synchronously, so
	 * getStatus in another component sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		putStatusPreference("STATUS",status);
	}
	
	private void putStatusPreference(String key, PlaylistStatus status)
	{
	    SharedPreferences prefs = getSharedPreferences("com.CynoFen.Audioplayer_1597041014_78e26a63d6.PlaylistManager",MODE_PRIVATE);
	    if (prefs != null)
	    {
		SharedPreferences.Editor ed = prefs.edit();
		if (ed != null)
		{
		    ed.putString(key,status.name());
		    ed.commit();
		}
	    }
	}
	
	/**
	 * Reads the stored status from any context, not only from the service, and gives UNKNOWN when
	 * nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		{
		    SharedPreferences prefs = cw.getSharedPreferences("com.CynoFen.Audioplayer_1597041014_78e26a63d6.PlaylistManager",MODE_PRIVATE);
		    if (prefs != null && prefs.contains("STATUS")) {
		    	result = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		    }
		}
		
		return result;
	}
	
	static boolean isExpanding(ContextWrapper  cw) { return getStatus(cw) == PlaylistStatus.EXPANDING; }
	/**
	 * EXPANDING counts as true in all three checks.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper  cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context context, final String filename)
	{
		// Builds an explicit load intent whose max age of 0 accepts a saved playlist of any age.
		Intent i = new Intent(Audioplayer_1597041014_78e26a63d6_PlaylistManager.ACTION_LOAD,null,context,Audioplayer_1597041014_78e26a63d6_PlaylistManager.class);
		i.putExtra(Audioplayer_1597041014_78e26a63d6_PlaylistManager.EXTRA_FILENAME,filename);
		i.putExtra(Audioplayer_1597041014_78e26a63d6_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,0L);
		
		return i;
	}

	private void broadcastSaved(final String filename)
	{
	    Intent i = new Intent();
	    i.setAction("com.CynoFen.Audioplayer_1597041014_78e26a63d6.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    i.addCategory(Intent.CATEGORY_DEFAULT);
	    i.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * The status name is always included so receivers can tell which failure occurred; the
	 * filename and playlist ID are added only when known.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent i = new Intent();
	    i.setAction("com.CynoFen.Audioplayer_1597041014_78e26a63d6.PlaylistManager.broadcast.ERROR");
	    i.addCategory(Intent.CATEGORY_DEFAULT);
	    i.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) { i.putExtra(EXTRA_FILENAME, filename); }
	    if (playlistId != null) { i.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
	    broadcastManager.sendBroadcast(i);
	}
}
