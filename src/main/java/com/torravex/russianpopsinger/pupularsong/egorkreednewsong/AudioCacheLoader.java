package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Reads a saved cache file off the main thread and registers the map with AudioCacheService,
 * which picks it up when the LOADED broadcast arrives.
 */
public class AudioCacheLoader extends IntentService {
    private final static String LoadedAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.AudioCacheLoader.broadcast.LOADED";
    private final static String FileNotFoundAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private final static String CancelledAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.AudioCacheLoader.broadcast.CANCELLED";
    private final static String ErrorAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.AudioCacheLoader.broadcast.ERROR";

    private final static String FilenameExtra = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.FILENAME";
    private final static String MergeAndDeleteExtra = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(FilenameExtra);
        String action;
        if (filename == null || filename.length() == 0) {
            // no file named, so there is nothing to load
            action = CancelledAction;
        } else {
            try {
                AudioCacheMap map = AudioCacheMap.readFrom(this, filename);
                if (map == null) {
                    action = FileNotFoundAction;
                } else {
                    // Registered before the broadcast, so the service finds it with getMap.
                    AudioCacheService.registerMap(filename, map);
                    action = LoadedAction;
                }
            } catch (IOException | JSONException | IllegalArgumentException e) {
                // IllegalArgumentException: a state name this version does not know
                action = ErrorAction;
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(FilenameExtra, filename);
        // The service handles a merge load differently, so the flag comes back with the reply.
        reply.putExtra(MergeAndDeleteExtra, intent.getBooleanExtra(MergeAndDeleteExtra, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
