/*
 * Runs the app's audio cache as an Android service: one live AudioCacheMap holds the entries of
 * the current cache file, and a static registry maps file names to maps so helper services and
 * later instances can find them. Requests arrive through onStartCommand or bound calls; downloads,
 * saves, loads and per-file updates are handed to the FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater services. Four inner receivers take those services' local
 * broadcasts, update the live map and re-broadcast the results under this service's own actions. A
 * counter of active downloads keeps the service in the foreground and triggers a save when it
 * drops to zero. Saves are driven by comparing the time of the last status change with the time of
 * the last confirmed save.
 */
package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps track of the audio cache, starts downloads, loads and saves of the cache and relays
 * their progress as local broadcasts.
 */
public class AudioCacheService extends Service implements PlaybackPoller {
    /**
     * Assigned in onCreate and used both to register the four receivers and to send every
     * broadcast below, so the send helpers need onCreate to have run first.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused, so the foreground notification and the
     * progress updates share title, icon and channel.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Number of downloads started by download() that have not yet reported done, cancelled or
     * failed; every decrement is followed by a clamp back to zero.
     */
    private int activeDownloads;

    /**
     * URIs handed to the downloader by this service; null rather than empty, since every remover
     * sets it to null once it empties, and isQueued treats null as nothing queued.
     */
    private Set<String> queuedUrls;
    /**
     * Name of the cache file the live map belongs to; stays "" until switchFile is called, and it
     * is stamped on each download and cancel intent so receivers can tell this cache's downloads
     * apart.
     */
    private String currentFile = "";
    /**
     * When it holds a name, the saver receiver loads that file as soon as the pending save reports
     * saved, cancelled or failed, and clears it.
     */
    private String queuedFile = "";

    /**
     * Static, so it outlives a single service instance within the process; created on the first
     * registerMap call and keyed by cache file name.
     */
    @SuppressWarnings("CanBeFinal") private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Stored in the private preferences named preferencesName, under "notfound_" followed by the
     * file name. apply() writes in the background. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // mergeAndDelete reads this same key and skips any file flagged here, so a
                    // merge source that was already consumed or not found is not requested again.
                    editor.putBoolean(notFoundPrefPrefix + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Passing a null map removes the entry instead, because ConcurrentHashMap accepts no null
     * values; null or empty file names are ignored, so nothing is ever stored under "".
     */
    public static void registerMap(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(file, map);
                } else {
                    cacheMaps.remove(file);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first registration, or when no map is
     * registered under that name.
     */
    public static AudioCacheMap getMap(String file) {
        return (file != null && file.length() > 0 && cacheMaps != null) ? cacheMaps.get(file) : null;
    }

    // Optional listener that is told about status changes.
    private StatusCallback externalCallback;

    // internal callback listener
    private StatusCallback statusCallback = new StatusCallback() {
        @Override
        public void onStatusChanged(String file, CacheItem.CacheState status) {
            // Each state change from the live map stamps this time; hasChanged compares it with
            // lastSavedTime, so any change after the last confirmed save makes saveIfChanged start
            // a save.
            lastStatusTime = System.currentTimeMillis();
            sendStatusChange(file, status);
            if (externalCallback != null) {
                externalCallback.onStatusChanged(file, status);
            }
        }
    };
    /**
     * Both times start at 0, so hasChanged stays false until the first status change or load
     * arrives.
     */
    private long lastStatusTime;
    private long lastSavedTime;

    /**
     * These setters and queries forward to the live map; after onDestroy has set cache to null
     * they do nothing or return false, an empty item, or an empty path.
     */
    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cache != null) cache.setState(key, status);
    }

    public final void setAvailable(String key, boolean available) {
        if (cache != null) cache.setAvailable(key, available);
    }

    public final void setProgress(String key, int progress) {
        if (cache != null) cache.setProgress(key, progress);
    }

    public final void setKeep(String key, boolean keep) {
        if (cache != null) cache.setKeep(key, keep);
    }

    public final void setPosition(String key, int position) {
        if (cache != null) cache.setPosition(key, position);
    }

    public final boolean isCached(String key) {
        return cache != null && cache.contains(key);
    }

    public final boolean isTracked(String key) {
        return cache != null && cache.isTracked(key);
    }

    public final CacheItem getItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    public final String getPath(String key) {
        return cache != null ? cache.getPath(key) : "";
    }

    // Broadcast listener that gets status updates from the FileDownloader
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String cacheFile = intent.getStringExtra(AudioCacheFilenameExtra);
            // Download intents carry the currentFile that was set when download() ran, so after a
            // switchFile in between (started under "a", now on "b") this is false and the event is
            // handled only if the new map tracks the URI.
            boolean isCurrentCache= cacheFile != null && cacheFile.equals(currentFile);

            if (DownloaderDownloadingAction.equals(action)) {
                String fromUri = intent.getStringExtra(FromUriExtra);
                // The event is applied when the download belongs to the current file or the live
                // map already tracks the URI; markQueued makes sure the finish, cancel and error
                // events later count it down.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.isTracked(fromUri))) {
                    String toPath = intent.getStringExtra(ToPathExtra);
                    cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    markQueued(fromUri);
                    // let other components know there has been a change
                    sendDownloading(fromUri, toPath);
                }
            }


            if (DownloaderDownloadedAction.equals(action)) {
                String fromUri = intent.getStringExtra(FromUriExtra);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra(ToPathExtra);
                        // initial update of the audio cache.
                        cache.setAvailable(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // If this was an autoplay download, send the specified autoplay intent.
                        if (intent.getBooleanExtra(AutoplayExtra, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(AutoplayIntentExtra);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // silently ignore the failure
                                }
                            }
                        }

                        // Takes the value 0 or 1 and must be computed before the URI is removed
                        // from queuedUrls below, since removing first would make isQueued report
                        // false and the counter would never go down.
                        int queueCount = 0;
                        if (isCurrentCache || isQueued(fromUri)) {
                            queueCount++;
                        }

                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty()) queuedUrls = null;
                        }

                        // let other components know there has been a change
                        sendDownloaded(fromUri, toPath);

                        // Example: with two downloads active the first completion leaves 1 and the
                        // notification stays; the second brings it to 0, a save starts if anything
                        // changed and the foreground notification is removed.
                        if (queueCount > 0) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs for every download tagged with another cache file, even when the block
                    // above already updated the live map because it tracks the same URI.
                    if (!isCurrentCache) {
                        // The download belongs to another cache file: let the AudioCacheUpdater record it there.
                        String path = intent.getStringExtra(ToPathExtra);
                        if (cacheFile != null && !cacheFile.isEmpty()) {
                            if (fromUri != null && !fromUri.isEmpty()) {
                                if (path != null && !path.isEmpty()) {
                                    // invoke the updater
                                    Intent saveIntent = new Intent(UpdaterSetDownloadedAction, null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // pass all of the extras in case we have autoplay intents
                                        saveIntent.putExtras(intent.getExtras());
                                    }
                                    saveIntent.putExtra(AudioCacheFilenameExtra, cacheFile);
                                    saveIntent.putExtra(KeyExtra, fromUri);
                                    saveIntent.putExtra(PathExtra, path);
                                    // On API 26 and later a service started this way must call
                                    // startForeground soon after it starts, as the platform
                                    // requires.
                                    ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
                                }
                            }
                        }
                    }
                }
            }

            // Progress events only refresh the notification; the map's state and progress values
            // are not touched here.
            if (DownloaderProgressAction.equals(action)) {
                String fromUri = intent.getStringExtra(FromUriExtra);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.isTracked(fromUri)) {
                        long progress = intent.getLongExtra(ProgressBytesExtra, 0);
                        long total = intent.getLongExtra(TotalBytesExtra, 0);
                        String path = intent.getStringExtra(ToPathExtra);
                        // Keeps only the last path segment: "/data/x/song.mp3" gives "song.mp3",
                        // "C:\a\b.mp3" gives "b.mp3", and a name with no separator is kept whole.
                        if (path == null) path = "";
                        else {
                            String fileName = path;
                            int i = fileName.lastIndexOf('/');
                            if (i < 0) {
                                i = fileName.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                path = fileName.substring(i+1);
                            }
                        }
                        // The byte counts are cast to int, so they are exact only up to
                        // Integer.MAX_VALUE (about 2 GB); a total of 0 gives a progress bar with
                        // no range.
                        Notification notification = getNotificationBuilder()
                                .setContentText(path)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // Uses the same id as startForeground in download(), so this replaces the
                        // content of the foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // Recording the cancelled state and counting down are separate checks: a URI tracked
            // by the map but started elsewhere changes state without touching the counter.
            if (DownloaderCancelledAction.equals(action)) {
                String fromUri = intent.getStringExtra(FromUriExtra);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.isTracked(fromUri)) {
                        cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                    // isQueued is checked before the removal below; the counting then follows the
                    // same rule as in the downloaded branch.
                    if (isCurrentCache || isQueued(fromUri)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty()) queuedUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if (DownloaderErrorAction.equals(action)) {
                String fromUri = intent.getStringExtra(FromUriExtra);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.isTracked(fromUri)) {
                        cache.setState(fromUri, CacheItem.CacheState.ERROR);
                        String error = intent.getStringExtra(ErrorMessageExtra);
                        // A message with text goes out together with the URI; a missing or empty
                        // message falls back to sendError, whose file extra is "".
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(AudioCacheErrorAction);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(ErrorMessageExtra, error);
                            errorIntent.putExtra(FileExtra, fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else sendError();
                    }
                    // Same accounting as the cancelled branch: only downloads for the current file
                    // or queued here count down.
                    if (isCurrentCache || isQueued(fromUri)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty()) queuedUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    private FileDownloaderReceiver downloaderReceiver;

    // Broadcast listener that gets status updates from the AudioCacheSaver
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Only the save this service is waiting for is acted on; broadcasts naming any other
            // file leave savingFile unchanged.
            if (SaverSavedAction.equals(action)) {
                String filename = intent.getStringExtra(FilenameExtra);
                if (filename != null && filename.equals(savingFile)) {
                    // hasChanged compares against this moment, so status changes stamped before
                    // the broadcast arrived count as saved.
                    lastSavedTime = System.currentTimeMillis();  // the actual save time is a little after this
                    sendSaved(filename);
                    // Clearing the name lets startSaving accept a request for the same file again,
                    // since it drops names equal to savingFile.
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }

            // Same as the saved case, except lastSavedTime is left alone, so hasChanged stays true
            // and the next saveIfChanged tries again.
            if (SaverCancelledAction.equals(action)) {
                String filename = intent.getStringExtra(FilenameExtra);
                if (filename != null && filename.equals(savingFile)) {
                    sendCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }

            // Same as the cancelled case, but the failure is sent as a generic error with an empty
            // file extra.
            if (SaverErrorAction.equals(action)) {
                String filename = intent.getStringExtra(FilenameExtra);
                if (filename != null && filename.equals(savingFile)) {
                    sendError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }
    private AudioCacheSaverReceiver saverReceiver;
    private String savingFile;

    // Broadcast listener that gets status updates from the AudioCacheLoader
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Two kinds of load end here: merge loads started by mergeAndDelete, which carry
            // MergeAndDeleteExtra, and plain loads started by loadCache.
            if (LoaderLoadedAction.equals(action)) {
                String filename = intent.getStringExtra(FilenameExtra);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(MergeAndDeleteExtra, false);
                    if (mergeAndDelete) {
                        boolean failed = true;
                        // Merging is refused when the loaded name is the current file; the loaded
                        // map is looked up in the static registry, and without one nothing is
                        // merged and no broadcast is sent.
                        if (filename != null && filename.length() != 0 && !filename.equals(currentFile)) {
                            AudioCacheMap map = getMap(filename);
                            if (map != null) {
                                failed = false;
                                map.listener = mapListener;
                                map.statusListener = statusCallback;
                                // The live entries are merged into the loaded map, which then
                                // becomes the live map under currentFile; with currentFile "main"
                                // and file "old", the map found for "old" takes main's entries and
                                // is registered as "main".
                                if (map != cache && cache != null) {
                                    map.merge(cache);
                                }
                                cache = map;
                                // When no current file is set yet, registerMap ignores the empty
                                // name, so the merged map becomes live but is not registered.
                                registerMap(currentFile, cache);
                                // The loaded file has been merged: if it exists, delete it.
                                File deleteFile = getFileStreamPath(filename);
                                String path = deleteFile.getAbsolutePath();
                                if (deleteFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                            // errors are ignored
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Flagging the name stops mergeAndDelete from requesting it again,
                                // and removing it from the registry leaves only the currentFile
                                // entry pointing at the merged map.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                            }
                        }
                        if (!failed) {
                            lastStatusTime = System.currentTimeMillis();
                            // trigger a status update on the receipt of new/updated cache data.
                            sendLoaded(filename);
                        }
                    } else {
                        // A plain load is used only if its file is still current; a load for a
                        // file the service has since switched away from is ignored here.
                        if (filename.equals(currentFile)) {
                            // currentFile already equals filename here, so switchTo reuses the map
                            // registered for it and merges the live entries into it when it is a
                            // different object.
                            switchTo(filename, true);
                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            lastStatusTime = System.currentTimeMillis();
                            // trigger a status update on the receipt of new/updated cache data.
                            sendLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            }

            // Cancellations are matched against loadingFile, so a stale broadcast for another file
            // is ignored.
            if (LoaderCancelledAction.equals(action)) {
                String filename = intent.getStringExtra(FilenameExtra);
                if (filename != null && filename.equals(loadingFile)) {
                    sendCancelled(filename);
                    loadingFile = "";
                }
            }

            // A missing merge source is only flagged so it is not retried; a missing plain load is
            // reported as an error when it is the load in progress.
            if (LoaderFileNotFoundAction.equals(action)) {
                String filename = intent.getStringExtra(FilenameExtra);
                if (intent.getBooleanExtra(MergeAndDeleteExtra, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        sendError();
                        loadingFile = "";
                    }
                }
            }

            // Errors of merge loads are dropped without setting the flag, so a later
            // mergeAndDelete call for the same file will try again.
            if (LoaderErrorAction.equals(action)) {
                String filename = intent.getStringExtra(FilenameExtra);
                if (!intent.getBooleanExtra(MergeAndDeleteExtra, false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        sendError();
                        loadingFile = "";
                    }
                }
            }
        }
    }
    private AudioCacheLoaderReceiver loaderReceiver;
    private String loadingFile;

    // Broadcast listener that gets status updates from the AudioCacheUpdater
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The updater finished recording a download that belonged to another cache file;
            // autoplay fires first, then the downloaded broadcast goes out whether or not it was
            // queued here.
            if (UpdaterSavedAction.equals(action)) {
                String key = intent.getStringExtra(KeyExtra);
                if (key != null && key.length() > 0) {
                    // the file is now available, so send the notification
                    String path = intent.getStringExtra(PathExtra);
                    // handle the autoplay if need be.
                    if (intent.getBooleanExtra(AutoplayExtra, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(AutoplayIntentExtra);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    // isQueued returning true guarantees queuedUrls is not null, which is why this
                    // branch skips the null check the others make.
                    if (isQueued(key)) {
                        queuedUrls.remove(key);
                        if (queuedUrls.isEmpty()) queuedUrls = null;
                        sendDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        sendDownloaded(key, path);
                    }
                }
            }

            // Cancellations and errors from the updater only release the queue slot and the
            // counter; no broadcast is sent for either.
            if (UpdaterCancelledAction.equals(action)) {
                String key = intent.getStringExtra(KeyExtra);
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty()) queuedUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if (UpdaterErrorAction.equals(action)) {
                String key = intent.getStringExtra(KeyExtra);
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty()) queuedUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Declared before cache because field initializers run in textual order and cache's
     * initializer passes this listener; placed below it, the map would get null.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                sendDeleted(key, path);
            } else {
                // Failures are sent as a per-file error with the formatted unable_to_delete_file
                // text that names the path.
                sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // the actual cached data, with the ability to track multiple cached states
    AudioCacheMap cache = new AudioCacheMap(mapListener);

    /**
     * Creates a local binding for this service
     */
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is created for each bind; clients reach the public methods through it.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Called by the system on service creation
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; this one is low importance, hidden on the
        // lock screen and has no badge, lights or vibration, suiting a silent download indicator.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    DefaultNotificationChannelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a null map or the shared AudioCacheMap.EMPTY so the service works on a map of
        // its own.
        if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap(mapListener);
        // Hooking the callback makes every state change in the map stamp lastStatusTime and go out
        // as a STATUS_CHANGE broadcast.
        this.cache.statusListener = statusCallback;

        // Each receiver is registered only while its field is null, so one instance never
        // registers the same receiver twice; onDestroy sets the fields back to null.
        if (downloaderReceiver == null) {
            // Register to receive download status messages from the FileDownloader
            IntentFilter statusIntentFilter = new IntentFilter(DownloaderDownloadedAction);
            statusIntentFilter.addAction(DownloaderDownloadingAction);
            statusIntentFilter.addAction(DownloaderProgressAction);
            statusIntentFilter.addAction(DownloaderCancelledAction);
            statusIntentFilter.addAction(DownloaderErrorAction);
            // An intent matches when all of its categories are in the filter, so broadcasts with
            // no category or with only DEFAULT both reach this receiver.
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver !=  null) {
                broadcastManager.registerReceiver(downloaderReceiver, statusIntentFilter);
            }
        }

        if (saverReceiver == null) {
            // Register to receive messages from the AudioCacheSaver
            IntentFilter statusIntentFilter = new IntentFilter(SaverSavedAction);
            statusIntentFilter.addAction(SaverCancelledAction);
            statusIntentFilter.addAction(SaverErrorAction);
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, statusIntentFilter);
                // The saver and loader names start out as "" because the receivers compare
                // incoming file names against them with equals.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            // Register to receive messages from the AudioCacheLoader
            IntentFilter statusIntentFilter = new IntentFilter(LoaderLoadedAction);
            statusIntentFilter.addAction(LoaderFileNotFoundAction);
            statusIntentFilter.addAction(LoaderCancelledAction);
            statusIntentFilter.addAction(LoaderErrorAction);
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, statusIntentFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            // Register to receive messages from the AudioCacheUpdater
            IntentFilter statusIntentFilter = new IntentFilter(UpdaterSavedAction);
            statusIntentFilter.addAction(UpdaterCancelledAction);
            statusIntentFilter.addAction(UpdaterErrorAction);
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, statusIntentFilter);
            }
        }
    }

    /**
     * Handles the save, load, download and delete requests sent to this service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action, since it is compared with equals on it
        // directly.
        String action = intent.getAction();
        if (action.equals(StartAction)) {
            // nothing to do, the service is running
        } else if (action.equals(SaveCacheAction)) {
            String filename = intent.getStringExtra(FilenameExtra);
            // An absent or empty name falls back to the current file; with no current file the
            // name stays null and startSaving ignores it.
            if (filename == null || filename.length() == 0) filename = currentFile != null && currentFile.length() > 0 ? currentFile : null;
            boolean onlyIfChanged = intent.getBooleanExtra(AudioCacheOnlyIfChanged, false);
            // Example: ONLY_IF_CHANGED true with no status change since the last confirmed save
            // does nothing; without the extra the save always starts.
            if (!onlyIfChanged || hasChanged()) saveCache(filename);
        } else if (action.equals(LoadCacheAction)) {
            String filename = intent.getStringExtra(FilenameExtra);
            if (filename == null || filename.length() == 0) filename = currentFile != null && currentFile.length() > 0 ? currentFile : null;
            loadCache(filename);
        } else if (action.equals(SetItemAction)) {
            // not handled
        } else if (action.equals(DownloadAction)) {
            // Autoplay and overwrite default to false when the extras are absent; download()
            // ignores a null or empty URI.
            download(intent.getStringExtra(FromUriExtra),
                    intent.getBooleanExtra(OverwriteExtra, false),
                    intent.getBooleanExtra(AutoplayExtra, false),
                    intent.getParcelableExtra(AutoplayIntentExtra));
        } else if (action.equals(DeleteAction)) {
            String key = intent.getStringExtra(FromUriExtra);
            deleteCachedFile(key);
        }
        // START_NOT_STICKY means the system does not restart the service after killing it unless a
        // new start request arrives.
        return START_NOT_STICKY;
    }

    /**
     * Unregisters the receivers, saves the cache if it changed and releases the cache map.
     */
    @Override
    public void onDestroy() {

        // Receivers are unregistered first so no helper broadcast can reach the map after it is
        // released below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaving registers the live map under currentFile before starting the saver, which
        // keeps it reachable through getMap after cache is nulled below.
        saveIfChanged();

        if (this.cache != null) {
            // Detaching the listeners keeps the map, which can stay in the static registry, from
            // calling back into this destroyed service.
            this.cache.statusListener = null;
            this.cache.listener = null;
        }
        this.cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * A second request for the file already being saved is dropped until the saver reports back;
     * the map is registered first so it can be found through getMap under that name.
     */
    private void startSaving(String filename, AudioCacheMap theCache) {
        if (filename != null && filename.length() > 0&& theCache != null) {
            if (!filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerMap(filename, theCache);
                intent.putExtra(FilenameExtra, filename);
                savingFile = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    private void saveCache(String filename) {
        // start AudioCacheSaver
        startSaving(filename, this.cache);
    }

    /**
     * Duplicate requests for the file already loading are skipped; unlike saves, loads are started
     * with plain startService.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                // start AudioCacheLoader
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(FilenameExtra, filename);
                this.loadingFile = filename;
                startService(intent);
                // A load that was waiting in queuedFile is now running, so the wait is cleared
                // here.
                if (filename.equals(queuedFile)) queuedFile = "";  // clear the queue if this was the one we were waiting for
            }
        }
    }

    /**
     * Example: switchTo("b", false) with no map registered for "b" gives a fresh empty map
     * registered as "b" and starts loading "b"; with mergeMaps true the live map itself is
     * registered as "b" and keeps its entries.
     */
    private void switchTo(String filename, boolean mergeMaps) {
        // A map already registered for the file is reused. Otherwise the map in use (when merging)
        // or an empty one is registered and a load is started to fill it.
        AudioCacheMap theCache = getMap(filename);
        if (theCache == null) {
            // use a new cache
            if (!mergeMaps || cache == null) cache = new AudioCacheMap(mapListener);
            cache.statusListener = statusCallback;
            registerMap(filename, cache);
            // begin the load of an existing cache
            loadCache(filename);
        } else {
            theCache.listener = mapListener;
            theCache.statusListener = statusCallback;
            if (mergeMaps && cache != null && theCache != cache) {
                theCache.merge(cache);
            }
            cache = theCache;
        }
        // Set last, yet before any load result can arrive: the loaded broadcast is delivered later
        // on the main thread and is matched against this value.
        currentFile = filename;
    }

    /**
     * The name must not be null because its length is read directly; an empty name is ignored.
     */
    public final void switchFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                // do not invoke the change cycle unless the change is really a change
                if (filename.equals(currentFile)) return;
                // The old file's map is re-registered and saved before the switch, so its entries
                // persist under its own name while a new map takes over.
                if (currentFile != null && currentFile.length() > 0) {
                    registerMap(currentFile, cache);
                    saveCache(currentFile);
                } else {
                    // no current file yet: carry the existing entries over into the new one
                    switchTo(filename, true);
                    return;
                }
            }
            // Also reached when cache is null after onDestroy; switchTo then starts from a fresh
            // map.
            switchTo(filename, false);
        }
    }

    /**
     * Null-safe for both the set and the key, so receivers can call it with any extra.
     */
    final boolean isQueued(String key) {
        return queuedUrls != null && key != null && queuedUrls.contains(key);
    }

    /**
     * ArraySet is a compact set for the small number of downloads usually queued at once; it is
     * created on the first add.
     */
    private void markQueued(String key) {
        if (queuedUrls == null) {
            queuedUrls = new ArraySet<>();
        }
        queuedUrls.add(key);
    }

    // Download a file. this merely handles the "downloadable" callback and sets the foreground notification
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isQueued(fromUri)) return true;

        if (this.cache != null && fromUri != null && fromUri.length() > 0) {

            // An entry whose file has vanished from disk falls through and is downloaded again;
            // with overwrite set the existing copy is ignored.
            if (!overwrite && cache.contains(fromUri)) {
                final String toPath = this.cache.getPath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    this.cache.setState(fromUri, CacheItem.CacheState.READY);
                    sendAlreadyCached(fromUri, toPath);
                    return true;
                }
            }

            // The state is QUEUED before the downloader starts, so a cancelDownload call that
            // comes right after can already see it as cancellable.
            if (SettingsHelper.isEnabled()) {
                // immediately set this as QUEUED
                this.cache.setState(fromUri, CacheItem.CacheState.QUEUED);
                // mkdirs result is not checked; an existing directory returns false and that is
                // fine here.
                File parentDirectory = new File(this.cache.getDirectory());
                parentDirectory.mkdirs();
                // The path is built from the URI, stored in the map, and then read back from the
                // map for the intent, so the map and the downloader agree on the target.
                String toPath = this.cache.buildPath(fromUri);
                this.cache.setPath(fromUri, toPath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(FromUriExtra, fromUri);
                downloadIntent.putExtra(ToPathExtra, this.cache.getPath(fromUri));
                downloadIntent.putExtra(AcceptHeaderExtra, "audio/*");
                downloadIntent.putExtra(AutoplayExtra, autoplay);
                // Tags the download with the current file; the downloader's broadcasts return it
                // so FileDownloaderReceiver can route them to this map or to the updater.
                downloadIntent.putExtra(AudioCacheFilenameExtra, currentFile);
                downloadIntent.putExtra(TimestampExtra, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra(AutoplayIntentExtra, autoplayIntent);
                }
                // always false, regardless of the overwrite setting
                downloadIntent.putExtra(OverwriteExtra, false);

                // reject HTML responses
                ArrayList<String> invalidMimeTypes = new ArrayList<>();
                invalidMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra(UnacceptableMimeTypesExtra, invalidMimeTypes);

                // keep the service in the foreground while downloads are running
                Notification notification = getNotificationBuilder().setContentText("").build();
                // The counter goes up once for every download started here, so the already-cached
                // and disabled returns above leave it alone. Each finished, cancelled or failed
                // download that is queued here, or tagged with the current cache file, takes one
                // back off. When it reaches zero the foreground notification is dropped.
                activeDownloads++;
                // The builder is shared with the progress updates, so the empty content text set
                // above clears any stale file name; going foreground before starting the
                // downloader keeps the service alive for the whole download.
                startForeground(R.id.audio_download_notification, notification);
                startService(downloadIntent);

                // Marked only after the download starts, so the early return at the top of this
                // method skips later requests for the same URI.
                markQueued(fromUri);
                return true;
            }
        }

        return false;
    }

    /**
     * Starts a new download request
     * @param key the navigation key this cache request is associated with
     */
    public final boolean startDownload(String key) {
        // A plain download: existing cached copies are reused and no autoplay intent is attached.
        return this.download(key, false, false, null);
    }

    /**
     * Cancels a download request
     * @param key the navigation key this cache request is associated with
     */
    public final void cancelDownload(String key) {
        // Only QUEUED or DOWNLOADING items are cancelled; the queue and counter are released when
        // the downloader's CANCELLED broadcast comes back through FileDownloaderReceiver.
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.CacheState currentState = cache.getState(key);
            if (currentState == CacheItem.CacheState.QUEUED || currentState == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent(DownloaderCancelAction, null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(FromUriExtra, key);
                intent.putExtra(TimestampExtra, System.currentTimeMillis());
                intent.putExtra(AudioCacheFilenameExtra, currentFile);
                startService(intent);
            }
        }
    }

    public final boolean deleteCachedFile(final String key) {
        // Returns false when the map is null, the key is null, empty or not in the map, or
        // deletion is disabled by SettingsHelper.
        if (this.cache != null && key != null && key.length() > 0 && SettingsHelper.isEnabled() && this.cache.contains(key)) {
            final String path = this.cache.getPath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The delete runs asynchronously; on success the item is marked unavailable
                    // and READY so it can be downloaded again, and a DELETED broadcast names the
                    // key and path.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            if (success) {
                                AudioCacheService.this.cache.setAvailable(key, false);
                                AudioCacheService.this.cache.setState(key, CacheItem.CacheState.READY);
                                sendDeleted(key, path);
                            } else {
                                AudioCacheService.this.sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                    return true;
                } else {
                    // No file on disk: the entry is reset synchronously and no DELETED broadcast
                    // is sent.
                    this.cache.setAvailable(key, false);
                    this.cache.setState(key, CacheItem.CacheState.READY);
                }
            }
            return true;  // nothing left to delete on disk
        }
        return false;
    }

    /**
     * Reports a cancelled load or save of a whole cache file, never of a single download.
     */
    final void sendCancelled(String filename) {
        // this is for the cache, not the individual file
        Intent intent = new Intent();
        intent.setAction(AudioCacheCancelledAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FilenameExtra, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for both plain and merge loads; listeners get the name of the file that was loaded.
     */
    final void sendLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheLoadedAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FilenameExtra, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The empty file extra separates whole-cache errors from the per-file ones sent by
     * sendErrorMessage and the download error branch.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction(AudioCacheErrorAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FileExtra, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the URI or key the error is about, together with the message text.
     */
    final void sendErrorMessage(String file, String error) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheErrorAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ErrorMessageExtra, error);
        intent.putExtra(FileExtra, file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after AudioCacheSaver confirms the file named in savingFile.
     */
    private void sendSaved(String filename) {
        Intent intent = new Intent();
        // for the cache
        intent.setAction(AudioCacheSavedAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FilenameExtra, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent from both the asynchronous deleteCachedFile callback and the map's own deletion
     * listener.
     */
    final void sendDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        // for the individual file
        intent.setAction(AudioCacheDeletedAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FromUriExtra, fromUri);
        intent.putExtra(ToPathExtra, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only when overwrite is false and the stored file still exists; the item is set to READY
     * just before.
     */
    private void sendAlreadyCached(String fromUri, String toPath) {
        Intent intent = new Intent();
        // for the individual file
        intent.setAction(AudioCacheAlreadyInCacheAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FromUriExtra, fromUri);
        intent.putExtra(ToPathExtra, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the downloader reports it has begun a download for this cache or for a URI the map
     * tracks.
     */
    private void sendDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        // for the individual file
        intent.setAction(AudioCacheDownloadingAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FromUriExtra, fromUri);
        intent.putExtra(ToPathExtra, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Also sent for downloads recorded by the updater, so listeners see one action no matter which
     * cache file the download belongs to.
     */
    final void sendDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        // for the individual file
        intent.setAction(AudioCacheDownloadedAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FromUriExtra, fromUri);
        intent.putExtra(ToPathExtra, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Built with the application context on the channel created in onCreate; setOnlyAlertOnce
     * keeps repeated progress updates from alerting again, and setOngoing stops the user from
     * dismissing it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder ==  null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), DefaultNotificationChannelId)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // actions handled by this service
    private final static String StartAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.AudioCache.action.START";
    /**
     * onStartCommand compares each start intent's action with these; StartAction only starts the
     * service, and SetItemAction is accepted but changes nothing.
     */
    private final static String SaveCacheAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.AudioCache.action.SAVE_CACHE";
    private final static String LoadCacheAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.AudioCache.action.LOAD_CACHE";
    private final static String SetItemAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.AudioCache.action.SET_ITEM";
    private final static String DownloadAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.AudioCache.action.DOWNLOAD";
    private final static String DeleteAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.AudioCache.action.DELETE";

    // broadcasts sent by this service
    private final static String AudioCacheLoadedAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.AudioCache.broadcast.LOADED";
    /**
     * Actions of the local broadcasts this service sends; listeners filter on them together with
     * the DEFAULT category the send helpers add.
     */
    private final static String AudioCacheErrorAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.AudioCache.broadcast.ERROR";
    private final static String AudioCacheCancelledAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.AudioCache.broadcast.CANCELLED";
    private final static String AudioCacheSavedAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.AudioCache.broadcast.SAVED";
    private final static String AudioCacheDeletedAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.AudioCache.broadcast.DELETED";
    private final static String AudioCacheDownloadingAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.AudioCache.broadcast.DOWNLOADING";
    private final static String AudioCacheDownloadedAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.AudioCache.broadcast.DOWNLOADED";
    private final static String AudioCacheAlreadyInCacheAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.AudioCache.broadcast.ALREADY_IN_CACHE";
    private final static String AudioCacheStatusChangeAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.AudioCache.broadcast.STATUS_CHANGE";

    // actions and broadcasts of the helper services
    private final static String UpdaterSetDownloadedAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.AudioCacheUpdater.action.SET_DOWNLOADED";
    /**
     * The receivers' filters are built from these strings, so they must equal the actions the
     * helper services broadcast, or their messages never arrive.
     */
    private final static String UpdaterSavedAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.AudioCacheUpdater.broadcast.SAVED";
    private final static String UpdaterCancelledAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.AudioCacheUpdater.broadcast.CANCELLED";
    private final static String UpdaterErrorAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.AudioCacheUpdater.broadcast.ERROR";
    private final static String DownloaderCancelAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.FileDownloader.action.CANCEL";
    private final static String DownloaderDownloadedAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.FileDownloader.broadcast.DOWNLOADED";
    private final static String DownloaderDownloadingAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.FileDownloader.broadcast.DOWNLOADING";
    private final static String DownloaderProgressAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.FileDownloader.broadcast.PROGRESS";
    private final static String DownloaderCancelledAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.FileDownloader.broadcast.CANCELLED";
    private final static String DownloaderErrorAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.FileDownloader.broadcast.ERROR";
    private final static String SaverSavedAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.AudioCacheSaver.broadcast.SAVED";
    private final static String SaverCancelledAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.AudioCacheSaver.broadcast.CANCELLED";
    private final static String SaverErrorAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.AudioCacheSaver.broadcast.ERROR";
    private final static String LoaderLoadedAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.AudioCacheLoader.broadcast.LOADED";
    private final static String LoaderFileNotFoundAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private final static String LoaderCancelledAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.AudioCacheLoader.broadcast.CANCELLED";
    private final static String LoaderErrorAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.AudioCacheLoader.broadcast.ERROR";

    // intent extras
    private final static String FilenameExtra = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.FILENAME";
    /**
     * Extra keys shared with the helper services; FilenameExtra names a file to save or load,
     * while AudioCacheFilenameExtra tags a download with its cache file.
     */
    private final static String AudioCacheFilenameExtra = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.AUDIO_CACHE_FILENAME";
    private final static String FileExtra = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.FILE";
    private final static String KeyExtra = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.KEY";
    private final static String PathExtra = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.PATH";
    private final static String FromUriExtra = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.FROM_URI";
    private final static String ToPathExtra = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.TO_PATH";
    private final static String AcceptHeaderExtra = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.ACCEPT_HEADER";
    private final static String AutoplayExtra = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.AUTOPLAY";
    private final static String AutoplayIntentExtra = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.AUTOPLAY_INTENT";
    private final static String TimestampExtra = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.TIMESTAMP";
    private final static String OverwriteExtra = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.OVERWRITE";
    private final static String UnacceptableMimeTypesExtra = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.UNACCEPTABLE_MIME_TYPES";
    private final static String ErrorMessageExtra = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.ERROR_MESSAGE";
    private final static String MergeAndDeleteExtra = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.MERGE_AND_DELETE";
    private final static String ProgressBytesExtra = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.PROGRESS_BYTES";
    private final static String TotalBytesExtra = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.TOTAL_BYTES";
    private final static String AudioCacheOnlyIfChanged = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.ONLY_IF_CHANGED";
    private final static String AudioCacheStatusExtra = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.STATUS";

    /**
     * Channel id used both when the channel is created in onCreate and by the notification
     * builder; the two must match on API 26 and later.
     */
    private static final String DefaultNotificationChannelId = "audio_cache";
    /**
     * Name of the private preferences that hold the not-found flags written by markNotFound and
     * read by mergeAndDelete.
     */
    private static final String preferencesName = "AudioCacheService";

    private static final String notFoundPrefPrefix = "notfound_";

    public AudioCacheService() {}

    /**
     * Example: a status change at 1500 ms and a confirmed save at 1000 ms give true; once a save
     * confirmed at 1600 ms arrives, it gives false.
     */
    private boolean hasChanged() {
        return lastStatusTime > lastSavedTime;
    }

    /**
     * startSaving ignores an empty currentFile, so before the first switchFile a change is not
     * saved anywhere.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            saveCache(currentFile);  // do not wait for this to complete
        }
    }

    /**
     * The status goes out as the enum constant's name string, so receivers must compare it against
     * CacheState names.
     */
    private void sendStatusChange(String file, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheStatusChangeAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheStatusExtra, status.name());
        intent.putExtra(FileExtra, file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The name must not be null because its length is read directly; flagged files and the current
     * file are skipped, and the merge itself happens when LoaderLoadedAction comes back with
     * MergeAndDeleteExtra.
     */
    public final void mergeAndDelete(String filename) {
        boolean markedNotFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
            if (prefs != null) {
                markedNotFound = prefs.getBoolean(notFoundPrefPrefix + filename, false);
            }

            // don't merge the current file into itself
            if (!markedNotFound && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(FilenameExtra, filename);
                intent.putExtra(MergeAndDeleteExtra, true);
                startService(intent);
            }
        }
    }
}
