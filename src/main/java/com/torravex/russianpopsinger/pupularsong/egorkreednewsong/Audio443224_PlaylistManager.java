/*
 * IntentService that loads, expands and saves a Playlist on its worker thread in response to LOAD,
 * EXPAND and SAVE intents, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus both in a volatile field and in shared preferences, so the static helpers can
 * read progress from any context. The current playlist lives in a static field: LOAD sets it,
 * EXPAND reads and replaces it, and SAVE writes it. CANCEL is acted on in onStartCommand on the
 * main thread, because onHandleIntent processes queued intents one at a time and a cancel there
 * would wait behind the job it targets.
 */
package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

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

public class Audio443224_PlaylistManager extends IntentService {
	// --- Actions that this manager responds to.
	// These actions that can be sent to this service:
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	// --- Broadcast actions sent by this manager:
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	// --- Extras on BROADCAST_ERROR
	public static final String EXTRA_STATUS = Audio443224_PlaylistManager.class.getPackage().getName()
			+ ".PlaylistManager.extra.STATUS";
	/**
	 * Besides error broadcasts, LOAD, EXPAND and SAVE intents also read the filename, and the
	 * loaded and saved broadcasts carry it.
	 */
	public static final String EXTRA_FILENAME = Audio443224_PlaylistManager.class.getPackage().getName()
			+ ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = Audio443224_PlaylistManager.class.getPackage().getName()
			+ ".PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * EXPAND reads each of these resource ids with a default of 0, so the caller must supply all
	 * four string-array ids.
	 */
	public static final String EXTRA_FILES_RES_ID = Audio443224_PlaylistManager.class.getPackage().getName()
			+ ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = Audio443224_PlaylistManager.class.getPackage().getName()
			+ ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = Audio443224_PlaylistManager.class.getPackage().getName()
			+ ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = Audio443224_PlaylistManager.class.getPackage().getName()
			+ ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// --- Extras for LOAD
	public static final String EXTRA_MAX_AGE_MILLISECS = Audio443224_PlaylistManager.class.getPackage().getName()
			+ ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	// --- Extras for EXPAND
	public static final String EXTRA_SAVE_AFTER_EXPANDING = Audio443224_PlaylistManager.class.getPackage().getName()
			+ ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";


	/**
	 * The preferences file in which STATUS_KEY holds the enum name of the latest status.
	 */
	private static final String SHARED_PREFERENCES_KEY = Audio443224_PlaylistManager.class.getPackage().getName()
			+ ".Audio443224.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	private LocalBroadcastManager broadcastManager;

	// Status updated by the public methods and also by the methods called from
	// the thread.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile so that onStartCommand on the main thread sees the job the worker thread is running
	 * and can cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by CANCEL; once true, later LOAD and EXPAND intents handled by this instance report
	 * cancellation.
	 */
	private volatile boolean cancelled;
	
	private static Playlist currentPlaylist;

	public Audio443224_PlaylistManager() {
		super(Audio443224_PlaylistManager.class.getSimpleName());
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(context, Audio443224_PlaylistManager.class);
		intent.setAction(ACTION_LOAD);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 skips the staleness check, so a load started from this intent never ends
		// STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns null unless a playlist was built. The status is then STALE, NOT_FOUND,
	 * ERROR_LOADING, or left at the caller's LOADING after a cancel.
	 */
	private Playlist loadPlaylist(String filename, long expires) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is sampled before loading, so the age is measured from when the load began.
				// With expires set to one day, a file saved two days earlier gives STALE; a saved
				// time in the future, which makes age negative, also gives STALE.
				long now = System.currentTimeMillis();
				loader.load(this,filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.savedTimeMillis;
					if (expires > 0 && (age < 0 || age > expires)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the playlist before it is returned and broadcast.
						AudioService.playlistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it works from any context; it returns UNKNOWN if nothing was
	 * stored. The stored string must be a PlaylistStatus name, as setStatus writes.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences(
				SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS_KEY)) {
				result = PlaylistStatus.valueOf(preferences.getString(
						STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	public static String getActionPrefix() {
		return Audio443224_PlaylistManager.class.getPackage().getName()  + ".Audio443224"
				+ ".PlaylistManager.";
	}

    static void setCurrentPlaylist(Playlist currentPlaylist) {
    	Audio443224_PlaylistManager.currentPlaylist = currentPlaylist;
    }

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename gives ERROR_SAVING plus an error broadcast
		// and writes nothing.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader is replaced by one that wraps this playlist; onDestroy leaves it alone
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this,filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		// --- ALSO SAVE THE STATUS TO SHARED PREFERENCES
		SharedPreferences preferences = getSharedPreferences(
				SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, newStatus.name());
				// commit writes synchronously, so a getStatus call from another context right
				// after sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name tells receivers which kind of failure occurred; filename and
		// playlist id are added only when non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both busy and working; LOADING counts only as busy and SAVING only as
	 * working.
	 */
	static boolean isBusy(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isWorking(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// IntentService calls onCreate before any onHandleIntent, so broadcastManager is set
		// before the first broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
		// A pending or running loader is marked cancelled unless a save is in progress, so a save
		// is not cut off; the expander is cancelled regardless.
		if (status != PlaylistStatus.SAVING) {
	    	if (loader != null && (loader.isPending() || loader.isRunning())) {
	    		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
	    	}
		}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
		super.onDestroy();
    }



    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is set first so that isBusy reports true for the whole load.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	final long maxAge = intent.getLongExtra(
            			EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            	if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
	            	Playlist playlist = loadPlaylist(filename, maxAge);
            		// Cancellation is checked before the null result, because a cancelled load
            		// also returns null. An expander cancelled earlier in this instance marks this
            		// load cancelled too.
            		if ( cancelled
            				|| ((loader != null) && loader.isCancelled())
            				|| ((expander != null && expander.isCancelled()))
            		) {
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(filename, null);
            		} else if (playlist == null) {
        				Intent i = new Intent();
        				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        				i.addCategory(Intent.CATEGORY_DEFAULT);
        				i.putExtra(EXTRA_STATUS, status.name());
        				i.putExtra(EXTRA_FILENAME, filename);
        				broadcastManager.sendBroadcast(i);
            		} else if (playlist != null) {
            			Intent i = new Intent();
            			i.setAction(BROADCAST_PLAYLIST_LOADED);
            			i.addCategory(Intent.CATEGORY_DEFAULT);
            			// The static playlist is set before the broadcast, so receivers calling
            			// getCurrentPlaylist get the new one.
            			currentPlaylist = playlist;
            			i.putExtra(EXTRA_FILENAME, filename);
            			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            			broadcastManager.sendBroadcast(i);
					}
				}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// The playlist is read into a local once so the whole expansion works on one
            	// snapshot of the static field.
            	final Playlist playlist = currentPlaylist;
            	String playlistId = null;
            	if (playlist != null) {
                	playlistId = playlist.id;
                	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// Saving after the expand needs the extra to be true and a non-empty filename.
                	// A null filename passes this test, and savePlaylist then reports
                	// ERROR_SAVING.
                	final boolean doSaveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


                	Playlist expanded = null;
            		if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlist.id); 
            			return;
            		} else if (playlist != null) {
            			final Resources resources = getResources();
    					if (resources != null) {
	                		// A new expander copies the current playlist's id, title and metadata,
	                		// then appends the tracks from the four resource arrays; build returns
	                		// the expanded playlist.
	                		expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	    					if (expander != null) {
	    						final String[] files = resources.getStringArray(filesResId);
	    						final String[] titles = resources.getStringArray(titlesResId);
	    						final String[] descriptions = resources.getStringArray(descriptionsResId);
	    						final String[] trackTypes = resources.getStringArray(trackTypesResId);
	    						expander.category = playlist.category;
	    						expander.description = playlist.description;
	    						expander.author = playlist.author;
	    						expander.artwork = playlist.artwork;
	    						expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
	    					}
    					}
            		}
					// A CANCEL that arrives during the build is checked here, so a cancelled
					// expansion is never published.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId); 
					} else {
                		if (expanded != null) {
                			setStatus(PlaylistStatus.EXPANDED);
                			AudioService.playlistExpanded(expanded);
                			Intent i = new Intent();
                			i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                			i.addCategory(Intent.CATEGORY_DEFAULT);
                			// AudioService is notified and the static playlist is replaced before
                			// the broadcast. Any save follows it, moving the status from EXPANDED
                			// through SAVING to SAVED or ERROR_SAVING.
                			currentPlaylist = expanded;
                			i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                			broadcastManager.sendBroadcast(i);
                			if (doSaveAfter) {
                				savePlaylist(expanded, filename);
                			}
                		} else {
                			setStatus(PlaylistStatus.ERROR_EXPANDING);
                			broadcastError(null, playlistId); 
                		}
					}
            	} else {
        			// With no current playlist there is nothing to expand, so the error broadcast
        			// carries no playlist id.
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null); 
            	}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist, or a null or empty filename, ends as ERROR_SAVING with
				// an error broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand.
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (loader != null)
            		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            	if (expander != null)
            		expander.cancel();
            	stopSelf();
            }
 		}
        return super.onStartCommand(intent, flags, startId);
    }

}
