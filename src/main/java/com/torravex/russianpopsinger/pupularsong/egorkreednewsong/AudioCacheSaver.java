package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered for a cache file to that private file, off the main thread.
 */
public class AudioCacheSaver extends IntentService {
    private final static String SavedAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.AudioCacheSaver.broadcast.SAVED";
    private final static String CancelledAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.AudioCacheSaver.broadcast.CANCELLED";
    private final static String ErrorAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.AudioCacheSaver.broadcast.ERROR";

    private final static String FilenameExtra = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.FILENAME";

    // the channel AudioCacheService creates
    private static final String NotificationChannelId = "audio_cache";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startSaving(this, R.id.audio_cache_save_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The saver and AudioCacheUpdater are started with startForegroundService, so every start must
     * put them in the foreground. The notification goes away when the service stops after its
     * last save.
     */
    static void startSaving(Service service, int notificationId) {
        service.startForeground(notificationId,
                new NotificationCompat.Builder(service, NotificationChannelId)
                        .setSmallIcon(android.R.drawable.ic_menu_save)
                        .setContentTitle(service.getString(R.string.saving_audio_cache))
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(FilenameExtra);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String action;
        if (map == null) {
            // nothing registered for the file, so there is nothing to save
            action = CancelledAction;
        } else {
            try {
                AudioCacheMap.writeTo(this, filename, map);
                action = SavedAction;
            } catch (IOException | JSONException e) {
                action = ErrorAction;
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(FilenameExtra, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
