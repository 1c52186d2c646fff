/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports
 * results through local broadcasts. onHandleIntent dispatches on the intent action to
 * loadPlaylist, the expander or savePlaylist. Each step records a PlaylistStatus through
 * setStatus, which also commits it to shared preferences so the static helpers such as
 * isLoadingOrExpanding can read it from any ContextWrapper. The loaded or expanded playlist is
 * kept in the static currentPlaylist, which EXPAND and SAVE read, so they need an earlier load or
 * setCurrentPlaylist. CANCEL is acted on in onStartCommand on the main thread, which flags
 * cancellation while the worker is still busy.
 */
package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio443229_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.demoapps.russianpopsinger.pupularsong.egorkreednewsong.Audio443229.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.demoapps.russianpopsinger.pupularsong.egorkreednewsong.Audio443229.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.demoapps.russianpopsinger.pupularsong.egorkreednewsong.Audio443229.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.demoapps.russianpopsinger.pupularsong.egorkreednewsong.Audio443229.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.demoapps.russianpopsinger.pupularsong.egorkreednewsong.Audio443229.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = "com.demoapps.russianpopsinger.pupularsong.egorkreednewsong.Audio443229.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.demoapps.russianpopsinger.pupularsong.egorkreednewsong.Audio443229.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.demoapps.russianpopsinger.pupularsong.egorkreednewsong.Audio443229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.demoapps.russianpopsinger.pupularsong.egorkreednewsong.Audio443229.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_FILENAME = "com.demoapps.russianpopsinger.pupularsong.egorkreednewsong.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.demoapps.russianpopsinger.pupularsong.egorkreednewsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.demoapps.russianpopsinger.pupularsong.egorkreednewsong.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.demoapps.russianpopsinger.pupularsong.egorkreednewsong.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.demoapps.russianpopsinger.pupularsong.egorkreednewsong.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.demoapps.russianpopsinger.pupularsong.egorkreednewsong.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.demoapps.russianpopsinger.pupularsong.egorkreednewsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.demoapps.russianpopsinger.pupularsong.egorkreednewsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.demoapps.russianpopsinger.pupularsong.egorkreednewsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.demoapps.russianpopsinger.pupularsong.egorkreednewsong.Audio443229.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	private static final long ONE_HOUR_IN_MILLISECS = 60L * 60L * 1000L;

	/**
	 * Last status passed to setStatus; broadcastError reads it for EXTRA_STATUS, and onDestroy
	 * reads it on the main thread while the worker may be writing it.
	 */
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * The loader, expander and cancelled flag are volatile because onStartCommand and onDestroy
	 * change them on the main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty; later EXPAND and SAVE intents find it here.
	 */
	private static Playlist currentPlaylist;
	
	public Audio443229_PlaylistManager() {
		super("Audio443229_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, because that check needs a value
	 * above zero; an intent without the extra gets 24 hours instead.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio443229_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only if the loader finished neither cancelled nor failed and the age
	 * check passed; otherwise returns null. Example: max age 24 h is 86,400,000 ms; a file saved
	 * 25 h ago gives age 90,000,000, so the status is STALE. A saved time in the future gives a
	 * negative age, which is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if (loader != null) {
			try {
				// Time is taken before the read, so time spent reading does not add to the age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = currentTime - loader.savedTimeMillis;
					if (maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
					// broadcast.
					AudioService.playlistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// a cancelled read leaves the status untouched
				return playlist;
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. The stored string is written only by setStatus using
	 * name(), so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Matches the start of every ACTION_ and BROADCAST_ACTION_ string, but not the EXTRA_ keys or
	 * PREFS_NAME.
	 */
	public static String getActionPrefix() {
		return "com.demoapps.russianpopsinger.pupularsong.egorkreednewsong.Audio443229.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlistToSet) {
		currentPlaylist = playlistToSet;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A null playlist or an empty filename skips straight to ERROR_SAVING and an error broadcast.
	 * On success the early return skips that error path. An IOException falls through to it. The
	 * loader field is replaced with a saving loader, so a CANCEL during the save targets this
	 * loader.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		PlaylistStatus status = PlaylistStatus.ERROR_SAVING;
		if (playlistToSave != null &&
				filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, filename);
					status = PlaylistStatus.SAVED;
					setStatus(status);
					
					Intent intent = new Intent();
					intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
					
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} 
		setStatus(status);
		broadcastError(filename, null);
	}
	
	/**
	 * The field is set first, so broadcastError sends the new value. commit() writes
	 * synchronously, so readStatus in another component sees the change once this returns.
	 */
	private void setStatus(PlaylistStatus statusToSet) {
		status = statusToSet;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFS_STATUS, statusToSet.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Filename and playlist id are added only when non-null, so receivers must handle either extra
	 * being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, before any onHandleIntent call; every broadcast in this class goes through
		// it.
		broadcaster = LocalBroadcastManager.getInstance(this);		
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is not marked cancelled, so a save in progress
		// runs on.
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is committed before the read, so isLoadingOrExpanding reports true while
				// it runs.
				setStatus(PlaylistStatus.LOADING);
		        String filename = intent.getStringExtra(EXTRA_FILENAME);
		        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * ONE_HOUR_IN_MILLISECS);
		        if (filename != null && !"".equals(filename)) {
		        	Playlist playlist = loadPlaylist(filename, maxAge);
		        	// Any of the three cancellation sources wins over the load result; the
		        	// expander checked here may be one left from an earlier EXPAND on this
		        	// instance.
		        	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
		        		setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(filename, null);
		        	} else {
			        	if (playlist != null) {
				        	final Intent broadcastIntent = new Intent();
				        	broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
				        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        	// Kept so later EXPAND and SAVE intents work on this playlist.
				        	currentPlaylist = playlist;
				        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        	broadcaster.sendBroadcast(broadcastIntent);
				        	return;
			        	} else {
			        		final Intent broadcastIntent = new Intent();
			        		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
			        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        		// Status here is STALE, NOT_FOUND or ERROR_LOADING.
			        		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			        		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			        		broadcaster.sendBroadcast(broadcastIntent);
			        	}
		        	}
	        	} else {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        	}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
		        String newPlaylistId = null;
		        String filename = intent.getStringExtra(EXTRA_FILENAME);
		        // Expansion always starts from currentPlaylist; its id is kept for error
		        // broadcasts.
		        Playlist playlistToExpand = currentPlaylist;
		        newPlaylistId = (playlistToExpand != null ? playlistToExpand.id : null);
		        Playlist expandedPlaylist = null;
		    
		    	// A missing filename passes the first test because "".equals(null) is false;
		    	// savePlaylist then rejects the null name with ERROR_SAVING.
		    	boolean save = (!"".equals(filename) && 
		        	intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

	        	if (playlistToExpand != null) {
			    	if (cancelled) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistToExpand.id);
		    			return;
			    	} else {
		        		Resources res = getResources();
		        		if (res != null) {
		        			expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
		        			if (expander != null) {
	    		    	        // Each array comes from a resource id in the intent; an absent
	    		    	        // extra gives 0, which is not a valid resource id.
	    		    	        String[] files = res.getStringArray(intent.getIntExtra(EXTRA_FILES_RES_ID, 0));
	    		    	        String[] titles = res.getStringArray(intent.getIntExtra(EXTRA_TITLES_RES_ID, 0));
	    		    	        String[] descriptions = res.getStringArray(intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0));
	    		    	        String[] trackTypes = res.getStringArray(intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));
	    		    	        // Copies the source playlist's metadata so the built playlist
	    		    	        // keeps it.
	    		    	        expander.description = playlistToExpand.description;
	    		    	        expander.category = playlistToExpand.category;
	    		    	        expander.author = playlistToExpand.author;
	    		    	        expander.artwork = playlistToExpand.artwork;
	    		    	        expandedPlaylist = expander
	    		    	        	.addTracks(files, titles, descriptions, trackTypes)
	    		    	        	.build();
		        			}
		        		}
			    	}
	        		// Checked after build, so a cancel that arrives during addTracks reports
	        		// CANCELLED_EXPANDING instead of EXPANDED.
	        		if (expander != null && expander.isCancelled()) {
	    	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, newPlaylistId);
	        		} else if (expandedPlaylist != null) {
	    	    		setStatus(PlaylistStatus.EXPANDED);
		    			AudioService.playlistExpanded(expandedPlaylist);
	    	        	Intent broadcastIntent = new Intent();
	    	        	broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
	    	        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	        	// Replaced before the optional save, which writes this expanded playlist.
	    	        	currentPlaylist = expandedPlaylist;
	    	        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	    	        	broadcaster.sendBroadcast(broadcastIntent);
	    		        if (save) {
	    		        	// Both the EXPANDED broadcast and the save outcome are sent;
	    		        	// savePlaylist then overwrites the EXPANDED status with SAVING, then
	    		        	// SAVED or ERROR_SAVING.
	    		        	savePlaylist(expandedPlaylist, filename);
	    		        	return;
	    		        }
	    		        return;
	    			} else {
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			broadcastError(null, newPlaylistId);
	    			}
	        	} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	        	}

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; a null currentPlaylist ends as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
		        String filename = intent.getStringExtra(EXTRA_FILENAME);
		        savePlaylist(currentPlaylist, filename);
		        return;
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}

		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
