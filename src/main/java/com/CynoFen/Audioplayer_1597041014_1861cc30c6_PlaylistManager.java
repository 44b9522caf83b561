/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while CANCEL requests take effect at once on the main thread in onStartCommand. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so the static
 * isLoading, isExpanding and isSaving helpers can read it without a service instance. A loaded or
 * expanded playlist becomes the static currentPlaylist, which later EXPAND and SAVE requests read,
 * so a LOAD or setCurrentPlaylist must come first. Results go out as local broadcasts carrying the
 * filename, playlist id or status name.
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

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * and reports the results through local broadcasts.
 */
public class Audioplayer_1597041014_1861cc30c6_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by callers of the static accessors; replaced on each successful
	 * load or expand and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The volatile fields are written on the worker thread and read by onStartCommand and
	 * onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL and never cleared here, so every later LOAD or EXPAND on this instance ends as
     * cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
	
    public Audioplayer_1597041014_1861cc30c6_PlaylistManager(){
		super("Audioplayer_1597041014_1861cc30c6_PlaylistManager");
	}
			
	static void setCurrentPlaylist(Playlist p){
		currentPlaylist = p;
	}
	
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;		
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
      	// Every broadcast needs this; the service lifecycle runs onCreate before onStartCommand or
      	// onHandleIntent.
      	this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy(){
		// While the status is SAVING the loader is left alone; under any other status a loader
		// still loading or saving is marked CANCELLED.
		if (this.status != PlaylistStatus.SAVING){
			if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving())){
				this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		
		if (this.expander != null){
			if (this.expander.isPending() || this.expander.isRunning()){
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
	        // This runs on the main thread before the intent is queued, so it can stop a request
	        // already running in onHandleIntent. The CANCEL intent is still passed to super and
	        // queued, where onHandleIntent matches no branch and ignores it.
	        if (ACTION_CANCEL.equals(action)) {
	    		this.cancelled = true;
	    		if (this.loader != null){
	    			this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
	    		}
	    		if (this.expander != null){
	    			this.expander.cancel();
	    		}
	    		stopSelf();
	        }
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)){
	       		setStatus(PlaylistStatus.LOADING);
	       		
	       		String filename = intent.getStringExtra(EXTRA_FILENAME);
	       		// Defaults to one day when the extra is missing; zero or less turns the age check
	       		// off in loadPlaylist.
	       		long expiredAfter = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
	       		
	       		// A null filename is left out of the error broadcast, since sendErrorBroadcast
	       		// only adds non-null values.
	       		if (filename == null || "".equals(filename)){
	       			setStatus(PlaylistStatus.ERROR_LOADING);
		       		sendErrorBroadcast(filename, null);
		       		return;
	       		}
	       		
	       		// Try to load the stored playlist
	       		Playlist p = loadPlaylist(filename, expiredAfter);
	       		// Checked after the load returns, so a cancelled load reports CANCELLED_LOADING
	       		// rather than PLAYLIST_NOT_LOADED.
	       		if (this.cancelled || 
	       			(this.loader != null && this.loader.isCancelled()) || 
	       			(this.expander != null && this.expander.isCancelled())){
		    		setStatus(PlaylistStatus.CANCELLED_LOADING);

		    		sendErrorBroadcast(filename, null);
	       			return;
	       		}
	       		// The status in this broadcast tells why nothing was returned, for example STALE,
	       		// NOT_FOUND or ERROR_LOADING.
	       		if (p == null){
		    		// No playlist could be loaded
	       			Intent broadcastIntent = new Intent();
	       			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	       			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	       			broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	       			
	       			broadcastManager.sendBroadcast(broadcastIntent);
	       			return;
	       		}

	       		// Broadcast that the playlist has been loaded
	       		if (p != null){
			       	Intent broadcastIntent = new Intent();
	       			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	       			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	       			// Stored before broadcasting so receivers that call getCurrentPlaylist see the
	       			// new playlist.
	       			currentPlaylist = p;
	       			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	       			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
	       			
	       			broadcastManager.sendBroadcast(broadcastIntent);
	       		}
	        } else if (ACTION_EXPAND.equals(action)){
	       		setStatus(PlaylistStatus.EXPANDING);
       			
	       		Playlist expdPlaylist = null;
	       		// EXPAND works on the playlist left by an earlier LOAD, expand or
	       		// setCurrentPlaylist; with none it fails at once with ERROR_EXPANDING.
	       		Playlist playlist = currentPlaylist;
	       		String playlistId = null;
	       		if (playlist != null){
	       			playlistId = playlist.id;
	       		}
	       		else {
	       			setStatus(PlaylistStatus.ERROR_EXPANDING);
	       			sendErrorBroadcast(null, null);
		       		return;
	       		}

	       		// Zero is not a valid resource id, so getStringArray throws
	       		// Resources.NotFoundException if any of these four extras is missing.
	       		int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	       		int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	       		int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	       		int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	       		String filename = intent.getStringExtra(EXTRA_FILENAME);
	       		boolean save = false;
	       		// A null filename passes this test; if saving is requested, savePlaylist then
	       		// reports ERROR_SAVING.
	       		if (!"".equals(filename)){
	       			save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	       		}

		       	// Unlike LOAD, cancellation is checked before the work starts as well as after it.
		       	if (this.cancelled){
		       		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		       		sendErrorBroadcast(null, playlist.id);
		       		return;
		       	}
		       	else if (playlist != null){		       		
			       	Resources resources = getResources();
			       	if (resources != null){
		        		this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
		        		        
		        		if (this.expander != null){
		        			String[] arrFiles = resources.getStringArray(filesId);
		        			String[] arrTitles = resources.getStringArray(titlesId);
		        			String[] arrDescriptions = resources.getStringArray(descriptionsId);
		        			String[] arrAudioItemTypes = resources.getStringArray(trackTypesId);
			        		        		 
		        			// Copy the playlist's file details to the expander
		        			this.expander.location = playlist.location;
		        			this.expander.fileName = playlist.fileName;
		        			this.expander.directory = playlist.directory;
		        			this.expander.fileType = playlist.fileType;
		        				
		        			expdPlaylist = this.expander.expand(arrFiles, arrTitles, arrDescriptions, arrAudioItemTypes).build();
		        		}
			       	}
		       	}
		       	
        		// The expander's own cancel flag, set by CANCEL or onDestroy during expansion,
        		// takes precedence over any playlist it built.
        		if (this.expander != null && this.expander.isCancelled()){
    	       		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	       		sendErrorBroadcast(null, playlistId);
        			return;
        		}
		       	// If we were successful in expanding the playlist
		       	else if (expdPlaylist != null){
		       		setStatus(PlaylistStatus.EXPANDED);

	        		/* Notify the AudioService about the playlist */
	    			AudioService.onPlaylistExpanded(expdPlaylist);
	        		
		       		if (expdPlaylist != null){
		       			Intent broadcastIntent = new Intent();
		       			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		       			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		       			// The current playlist is swapped only after AudioService has been told,
		       			// and before the broadcast goes out.
		       			currentPlaylist = expdPlaylist;
		       			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expdPlaylist.id);
		       			
		       			broadcastManager.sendBroadcast(broadcastIntent);
		       		}
	       			
	       			// Saves the playlist after the expanded playlist has been broadcast
			       	if (save){
			       		savePlaylist(expdPlaylist, filename);
			       	}
		       	}
	        	else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		sendErrorBroadcast(null, playlistId);
	        	}
		    } else if (ACTION_SAVE.equals(action)){
	       		// savePlaylist sets SAVING again; a null current playlist or filename ends as
	       		// ERROR_SAVING.
	       		setStatus(PlaylistStatus.SAVING);
	       		savePlaylist(	currentPlaylist, 
	       						intent.getStringExtra(EXTRA_FILENAME));
		    }
		}
	}
	
	// Loads the playlist from the given filename
	private Playlist loadPlaylist(String filename, long maxAgeMillis){
		Playlist p = null;

    	// A new loader per call replaces the field so CANCEL and onDestroy reach the one in use.
    	this.loader = new Playlist.PlaylistLoader();
    	
    	if (this.loader != null){
           	try {
           		// The clock is read before loading, so the age is measured from when the load
           		// began.
           		long currentTime = System.currentTimeMillis();
           		this.loader.load(this, filename);
           		// A failure the loader reports without throwing returns null with the status still
           		// LOADING.
           		if (this.loader.isCancelled() || this.loader.hasFailed()){
               		return null;
           		}
           		
           		// Example: with maxAgeMillis of 86400000 (one day) and a timestamp two days back,
           		// age is 172800000, over the limit, so the result is STALE and null. A negative
           		// age, from a timestamp ahead of the clock, is also STALE unless the check is off.
           		long age = currentTime - this.loader.timestamp;
           		if (maxAgeMillis <= 0L || 
           			(age >= 0L && age <= maxAgeMillis)){
    	    		p = this.loader.getPlaylist(this);
    	    		setStatus(PlaylistStatus.FRESH);
	        		
	        		// Set the playlist in the service as well
		    		AudioService.onPlaylistLoaded(p);
           		}
           		else {
           			setStatus(PlaylistStatus.STALE);
           		}
           	} catch (FileNotFoundException e){
           		setStatus(PlaylistStatus.NOT_FOUND);
           	} catch (IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	// Non-null only on the FRESH path; every other outcome returns null with the status set
    	// accordingly.
    	return p;
	}
	
	private void savePlaylist(Playlist p, String filename){
		// Null or empty input sends an error without replacing the loader field.
		if (p == null 	|| filename == null || "".equals(filename)){
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		sendErrorBroadcast(filename, null);
			return;
		}
		
   		// While SAVING, onDestroy does not cancel the loader
   		setStatus(PlaylistStatus.SAVING);
   		
   		// Built around the playlist to save and replaces any earlier loader, so a CANCEL during
   		// the save marks this one.
   		this.loader = new Playlist.PlaylistLoader(p);
   		if (this.loader == null){
   			return;
   		}
   		
       	try {    		
    	   	// SAVED is set and broadcast only after save returns without an IOException.
    	   	this.loader.save(this, filename);     	
    	   	setStatus(PlaylistStatus.SAVED);
    	   	sendSavedBroadcast(filename);
       	}
       	catch (IOException e){
       		e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		sendErrorBroadcast(filename, null);
       	}	
	}
	
	/**
	 * Every status change is written through immediately, so the static queries reflect the latest
	 * step.
	 */
	private void setStatus(PlaylistStatus s){
		this.status = s;
		persistStatus(STATUS, this.status);
	}
	
	private void persistStatus(String key, PlaylistStatus s){
		SharedPreferences sharedPreferences = getSharedPreferences("com.CynoFen.Audioplayer_1597041014_1861cc30c6.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null){
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null){
				editor.putString(key, s.name());
				// commit() writes synchronously on the calling thread, so the value is stored
				// before the next step runs.
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads only the stored value, so it works without a running service and gives UNKNOWN if no
	 * status was ever written. Stored values are enum names from persistStatus; valueOf throws
	 * IllegalArgumentException for any other string.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
		SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.CynoFen.Audioplayer_1597041014_1861cc30c6.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(STATUS)){
			status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper wrapper){
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper wrapper){
		PlaylistStatus status = getStatus(wrapper);
		// EXPANDING also counts as loading here.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper wrapper){
		PlaylistStatus status = getStatus(wrapper);
		// EXPANDING also counts as saving here.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * A max age of 0 turns off the staleness check, so this load accepts a stored playlist of any
	 * age.
	 */
	static Intent createLoadIntent(Context c, String filename){
		Intent intent = new Intent(ACTION_LOAD,	null, c, Audioplayer_1597041014_1861cc30c6_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void sendSavedBroadcast(String filename){
		Intent broadcastIntent = new Intent();
   		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
   		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
   		
   		broadcastManager.sendBroadcast(broadcastIntent);
	}
		
	/**
	 * The status is always included; filename and playlist id only when non-null.
	 */
	private void sendErrorBroadcast(String filename, String currentPlaylistId){
		Intent broadcastIntent = new Intent();
   		broadcastIntent.setAction(BROADCAST_ERROR);
   		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
   		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());

   		if (filename != null){
   			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
   		}
   		if (currentPlaylistId != null){
   			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
   		}
   		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The common start of the action and broadcast strings declared below.
	 */
	public static String getActionPrefix(){
		return "com.CynoFen.Audioplayer_1597041014_1861cc30c6.PlaylistManager.";
	}
	
	private static final String ACTION_LOAD = "com.CynoFen.Audioplayer_1597041014_1861cc30c6.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.CynoFen.Audioplayer_1597041014_1861cc30c6.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.CynoFen.Audioplayer_1597041014_1861cc30c6.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.CynoFen.Audioplayer_1597041014_1861cc30c6.PlaylistManager.action.CANCEL";

    // Persisted variables
	private static final String STATUS 					= "STATUS";

    // Keys of data extras retrieved during service calls
    private static final String EXTRA_FILENAME 					= "com.CynoFen.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID 				= "com.CynoFen.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID 			= "com.CynoFen.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID 		= "com.CynoFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID		= "com.CynoFen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS 		= "com.CynoFen.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING 		= "com.CynoFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS					= "com.CynoFen.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID			= "com.CynoFen.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String BROADCAST_PLAYLIST_LOADED	= "com.CynoFen.Audioplayer_1597041014_1861cc30c6.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED	= "com.CynoFen.Audioplayer_1597041014_1861cc30c6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED	= "com.CynoFen.Audioplayer_1597041014_1861cc30c6.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED	= "com.CynoFen.Audioplayer_1597041014_1861cc30c6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR				= "com.CynoFen.Audioplayer_1597041014_1861cc30c6.PlaylistManager.broadcast.ERROR";
}
