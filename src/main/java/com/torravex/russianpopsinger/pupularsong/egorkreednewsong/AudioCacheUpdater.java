/*
 * Handles only the set-downloaded action, reading a cache file name, a track url key and a file
 * path from the intent. It takes the map the service holds for that file, else the saved file,
 * else a new map. It marks the key as downloaded at that path and writes the whole map back. Each
 * start first puts the service in the foreground. Each intent with that action ends in one local
 * broadcast that echoes its extras under a saved, cancelled or error action.
 */
package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one in use and saves that file, so
 * the download is known when the app switches back to it.
 */
public class AudioCacheUpdater extends IntentService {
    private final static String SetDownloadedAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.AudioCacheUpdater.action.SET_DOWNLOADED";
    private final static String SavedAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.AudioCacheUpdater.broadcast.SAVED";
    private final static String CancelledAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.AudioCacheUpdater.broadcast.CANCELLED";
    private final static String ErrorAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.AudioCacheUpdater.broadcast.ERROR";

    private final static String AudioCacheFilenameExtra = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.AUDIO_CACHE_FILENAME";
    private final static String KeyExtra = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.KEY";
    private final static String PathExtra = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.PATH";
    private final static String AutoplayExtra = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.AUTOPLAY";
    private final static String AutoplayIntentExtra = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.AUTOPLAY_INTENT";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses its own notification id, not the saver's, so each service shows its own
        // notification while it works.
        AudioCacheSaver.startSaving(this, R.id.audio_cache_update_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, returns without sending a broadcast.
        if (intent == null || !SetDownloadedAction.equals(intent.getAction())) return;
        String filename = intent.getStringExtra(AudioCacheFilenameExtra);
        String key = intent.getStringExtra(KeyExtra);
        String path = intent.getStringExtra(PathExtra);
        String action;
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0) {
            // not enough to record anything
            action = CancelledAction;
        } else {
            try {
                // The map the service still holds for that file is the newest; failing that, the
                // saved file; failing that, the file is started afresh.
                AudioCacheMap map = AudioCacheService.getMap(filename);
                if (map == null) map = AudioCacheMap.readFrom(this, filename);
                if (map == null) map = new AudioCacheMap(null);
                // Path and availability are set before the state, because setState notifies the
                // status listener, which then finds the entry complete.
                map.setPath(key, path);
                map.setAvailable(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                // When the map is the service's live one, this also saves every other change the
                // service has made to it.
                AudioCacheMap.writeTo(this, filename, map);
                action = SavedAction;
            } catch (IOException | JSONException | IllegalArgumentException e) {
                action = ErrorAction;
            }
        }
        // The service plays the track from the autoplay extras once it is recorded.
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheFilenameExtra, filename);
        reply.putExtra(KeyExtra, key);
        reply.putExtra(PathExtra, path);
        reply.putExtra(AutoplayExtra, intent.getBooleanExtra(AutoplayExtra, false));
        // Missing autoplay extras come back as false and null.
        PendingIntent autoplayIntent = intent.getParcelableExtra(AutoplayIntentExtra);
        reply.putExtra(AutoplayIntentExtra, autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
