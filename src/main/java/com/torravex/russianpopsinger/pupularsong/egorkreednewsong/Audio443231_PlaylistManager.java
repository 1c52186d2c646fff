/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. Every step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so the static query methods can read progress
 * from other components without binding to the service. A static shared playlist holds the result
 * of the last successful load or expand, and the expand and save actions read it, so either needs
 * a prior load or a call to setSharedPlaylist. Cancel intents are handled on the main thread in
 * onStartCommand through volatile fields that the worker checks.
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

public class Audio443231_PlaylistManager
        extends IntentService
{
    private static final String
            ACTION_PREFIX =
            "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.Audio443231.PlaylistManager.";
    /**
     * Extra keys use a different prefix from the action names, so any key read here must match
     * exactly the key the intent builder wrote.
     */
    private static final String
            EXTRA_PREFIX =
            "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.PlaylistManager.";
    /**
     * Preferences file shared by setStatus and readStatus; the stored status outlives the service
     * instance.
     */
    private static final String
            PREFERENCES =
            "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.Audio443231.PlaylistManager";
    private static final String
            PREF_STATUS =
            "STATUS";
    /**
     * getActionPrefix returns ACTION_PREFIX, a constant declared above, so it is already set when
     * these initializers run.
     */
    private static final String
            ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    private static final String
            ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    private static final String
            ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    private static final String
            ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";
    private static final String
            EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String
            EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String
            EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String
            EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String
            EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    private static final String
            EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String
            EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String
            EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String
            ACTION_BROADCAST_PREFIX =
            getActionPrefix() + "broadcast.";
    private static final String
            ACTION_BROADCAST_PLAYLIST_LOADED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String
            ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String
            ACTION_BROADCAST_PLAYLIST_EXPANDED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String
            ACTION_BROADCAST_PLAYLIST_SAVED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String
            ACTION_BROADCAST_ERROR =
            ACTION_BROADCAST_PREFIX + "ERROR";
    private static final String
            EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";
    /**
     * Assigned in onCreate, which the service lifecycle runs before any intent is handled; every
     * broadcast goes through it.
     */
    private LocalBroadcastManager
            broadcastManager;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile PlaylistStatus
            status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader
            playlistLoader;
    private volatile Playlist.PlaylistExpander
            playlistExpander;
    /**
     * Set only in onStartCommand; checked after a load and before an expand begins.
     */
    private volatile boolean
            cancelRequested;
    /**
     * Static, so it outlives each service instance; the loaded-broadcast and expanded-broadcast
     * paths both set it.
     */
    private static Playlist
            sharedPlaylist;

    public Audio443231_PlaylistManager()
    {
        super("Audio443231_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service, so no intent filter is involved; a load started
     * this way accepts a saved playlist of any age.
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio443231_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the named file and returns the playlist only when it is fresh enough, otherwise null
     * with the reason left in status. A maxAgeMillisecs of zero or less disables the age check.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillisecs)
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null)
        {
            try
            {
                // Taken before load runs, so the time spent loading does not count toward the
                // playlist's age.
                final long currentTimeMillisecs = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled load sets no status and returns null, so the status stays LOADING
                // until the caller changes it. A failed one is ERROR_LOADING.
                if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    final long ageMillisecs = currentTimeMillisecs -
                            playlistLoader.savedTimeMillis;
                    // With a one-day limit of 86,400,000 ms, a file saved two hours earlier has
                    // age 7,200,000 and is FRESH, while one saved 30 hours earlier has age
                    // 108,000,000 and is STALE. A negative age, meaning a saved time later than
                    // now, is STALE as well.
                    if(!(maxAgeMillisecs > 0) ||
                            (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs))
                    {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation, so it receives the playlist even when no loaded broadcast
                        // follows.
                        AudioService.playlistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if(playlistLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e)
            {
                // FileNotFoundException extends IOException, so this catch must stay before the
                // general one or it could never run; a missing file is reported as NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status and gives UNKNOWN when nothing has been stored yet. This lets
     * callers outside the service query progress.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if(preferences != null && preferences.contains(PREF_STATUS))
        {
            final String statusName = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            playlistStatus = PlaylistStatus.valueOf(statusName);
        }
        return playlistStatus;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static void setSharedPlaylist(final Playlist playlist)
    {
        sharedPlaylist = playlist;
    }

    /**
     * Writes the playlist to the file and broadcasts PLAYLIST_SAVED. Any failure ends in
     * ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping this playlist; onDestroy leaves it
            // running while status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    // Returning here skips the shared failure path below.
                    return;
                }
                catch(final IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        // Reached when the playlist is null, the filename is null or empty, or save threw
        // IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * Updates the in-memory status and the persisted copy together, so readStatus and
     * broadcastError agree.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if(preferences != null)
        {
            final SharedPreferences.Editor preferenceEditor = preferences.edit();
            if(preferenceEditor != null)
            {
                preferenceEditor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so a readStatus call made right after this returns
                // sees the new value.
                preferenceEditor.commit();
            }
        }
    }
    /**
     * Sends the current status as the error reason, so callers must call setStatus before this.
     * Null arguments are simply left out of the intent.
     */
    private void broadcastError(final String filename,
                                final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, because an expand can end with a save.
     */
    static boolean isSaving(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy()
    {
        // A loader that is saving is not cancelled, so a write in progress can still finish; a
        // pending or running load is marked CANCELLED.
        if(status != PlaylistStatus.SAVING &&
                playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if(playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread. Each action sets a starting status, runs the
     * job, then sets a final status and sends a broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent. createLoadIntent
                // always sends 0, meaning no age limit.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if(filename != null && !"".equals(filename))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any cancel signal ends the load as CANCELLED_LOADING, whether it is the flag
                    // or a cancelled loader or expander. This holds even if the playlist loaded
                    // fine.
                    if(!cancelRequested &&
                            (playlistLoader == null || !playlistLoader.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled()))
                    {
                        if(playlist != null)
                        {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is set before the broadcast goes out, so
                            // receivers that call getSharedPlaylist get this playlist.
                            setSharedPlaylist(playlist);
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                        else
                        {
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded: NOT_FOUND, STALE or
                            // ERROR_LOADING.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    // A null or empty filename fails at once, without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expanding needs an earlier load or setSharedPlaylist; without one the last else
                // branch reports ERROR_EXPANDING with no ids.
                Playlist originalPlaylist = getSharedPlaylist();
                if(originalPlaylist != null)
                {
                    // Captured before the expander is built, so the cancel and error broadcasts
                    // can name the source playlist.
                    final String originalPlaylistId = originalPlaylist.id;
                    // A missing extra leaves id 0, which getStringArray rejects with
                    // Resources.NotFoundException; nothing here catches it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename blocks the save. A null filename with the flag set
                    // still yields true, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Checked before any resources are read, so a cancel that came earlier skips
                    // all expansion work.
                    if(cancelRequested)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }
                    else if(originalPlaylist != null)
                    {
                        final Resources resources = getResources();
                        if(resources != null)
                        {
                            playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                            if(playlistExpander != null)
                            {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypesStr = resources.getStringArray(trackTypesResId);
                                // The expander is built with the original id and title, and the
                                // remaining metadata is copied by hand so the expanded playlist
                                // keeps it.
                                playlistExpander.description = originalPlaylist.description;
                                playlistExpander.category = originalPlaylist.category;
                                playlistExpander.author = originalPlaylist.author;
                                playlistExpander.artwork = originalPlaylist.artwork;
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypesStr).build();
                            }
                        }
                    }
                    // A cancel can arrive while addTracks or build is running; the playlist that
                    // was built is then discarded.
                    if(playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        return;
                    }
                    if(playlist != null)
                    {
                        // When saveAfterExpanding is set, savePlaylist then moves the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.playlistExpanded(playlist);
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setSharedPlaylist(playlist);
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                        if(saveAfterExpanding)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again when its arguments are valid. It reports
                // ERROR_SAVING when there is no shared playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getSharedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if(ACTION_CANCEL.equals(action)) { /* cancellation is handled in onStartCommand */ }
        }
    }
    /**
     * Runs on the main thread when the intent arrives, so a cancel takes effect while the worker
     * is still busy with an earlier job.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action))
            {
                cancelRequested = true;
                if(playlistLoader != null)
                {
                    // The loader's state is set directly rather than through a method.
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if(playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass still queues the intent, so a cancel also reaches onHandleIntent, where
        // it matches no job.
        return super.onStartCommand(intent, flags, startId);
    }
}
