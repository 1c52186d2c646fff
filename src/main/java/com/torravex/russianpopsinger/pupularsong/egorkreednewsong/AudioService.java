package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Clients bind to read its state and start it
 * with the play, pause, stop, previous and next actions; every change is reported back through
 * local broadcasts.
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";

    /**
     * The running instance, so the playlist manager's static calls can reach it. It is only read
     * and written on the main thread.
     */
    private static AudioService instance;

    /**
     * The track a pending play starts at once its playlist arrives. Clients set it to 0 before
     * their own plays.
     */
    public int startIndex;

    /**
     * The download cache, handed over by the screen that binds both services: remote files it
     * holds play from their download, and each one resumes where it was left.
     */
    public PlaybackPoller playbackPoller;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    // Position, duration, seeking and start are valid only once the player is prepared.
    private boolean prepared;
    // The item loaded in the player; null while stopped.
    private AudioItem currentItem;
    // True while a remote item plays from its downloaded file.
    private boolean fromCache;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean active;
    private boolean pendingPlay;
    private String pendingPlaylistId;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // A released player's late callback must not touch the current one.
            if (mp != player) {
                return;
            }
            prepared = true;
            // A remote file starts where it was left.
            if (playbackPoller != null && currentItem.isCacheable()) {
                int position = playbackPoller.getItem(currentItem.url).position;
                if (position > 0) {
                    player.seekTo(position);
                }
            }
            // A pause that came while preparing leaves the track paused where it starts.
            if (state == PlaybackState.Preparing) {
                player.start();
                setState(PlaybackState.Playing);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != player) {
                return;
            }
            // Played to its end, so the next play starts at the top; moving on below must not
            // record the end instead.
            savePosition(0);
            prepared = false;
            // The playlist's repeat and shuffle modes decide which track, if any, follows.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
                playTrack(playlist.currentIndex());
            } else {
                stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player) {
                playFailed();
            }
            // Handled here, so MediaPlayer does not also report a completion.
            return true;
        }
    };

    /**
     * The manager calls this on its worker thread, so the work is posted to the main thread.
     */
    public static void playlistLoaded(Playlist p) {
        postPlaylist(p);
    }

    public static void playlistExpanded(Playlist p) {
        postPlaylist(p);
    }

    private static void postPlaylist(final Playlist p) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null && p != null) {
                    instance.takePlaylist(p);
                }
            }
        });
    }

    /**
     * A pending play for this playlist plays startIndex in it. Otherwise a new instance of the
     * playlist being played replaces the old one, keeping the playing track as its current index.
     */
    private void takePlaylist(Playlist p) {
        if (pendingPlay && p.id != null && p.id.equals(pendingPlaylistId)) {
            setPendingPlay(false);
            setPlaylist(p);
            playTrack(startIndex);
        } else if (p.matches(playlist)) {
            if (currentItem != null) {
                int index = p.indexOf(currentItem);
                if (index != -1) {
                    p.setCurrentIndex(index);
                }
            }
            setPlaylist(p);
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Only swaps the list; the track in the player plays on until the next play request.
     */
    public void setPlaylist(Playlist p) {
        playlist = p;
        if (p != null) {
            p.playbackState = state;
        }
    }

    /**
     * False drops a play that waits for its playlist to load.
     */
    public void setPendingPlay(boolean pending) {
        pendingPlay = pending;
        if (!pending) {
            pendingPlaylistId = null;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTrackTitle() {
        return (currentItem != null && currentItem.title != null) ? currentItem.title : "";
    }

    public boolean hasTrack() {
        return state != PlaybackState.Stopped;
    }

    public int getPosition() {
        return (player != null && prepared) ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return (player != null && prepared) ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (player != null && prepared) {
            player.seekTo(ms);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcast(intent);
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * True for as long as the service exists, from onCreate until onDestroy.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Remote items (URL and LIVE) are the ones that show their url; one that plays from its
     * download does not stream.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.showsUrl() && !fromCache;
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode m) {
        if (playlist != null) {
            playlist.repeatMode = m;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                            getString(R.string.audio_playback_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        instance = this;
        active = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREV.equals(action)) {
                if (playlist != null && playlist.previous()) {
                    playTrack(playlist.currentIndex());
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                    playTrack(playlist.currentIndex());
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stop();
        active = false;
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * A play for a playlist the service does not hold waits until the manager has loaded it
     * through the load intent. A paused track asked for again resumes instead of restarting.
     */
    private void play(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            startIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            setPendingPlay(true);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    setPendingPlay(false);
                }
            }
            return;
        }

        if (playlist == null) {
            return;
        }

        // The activity sends the playlist's current index, which is -1 when none was chosen yet.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.currentIndex());
        if (index < 0) {
            index = 0;
        }

        if (state == PlaybackState.Paused && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            if (prepared) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                // Paused before preparing finished; onPrepared starts it.
                setState(PlaybackState.Preparing);
            }
        } else {
            playTrack(index);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            if (prepared) {
                player.pause();
                savePosition(player.getCurrentPosition());
            }
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /**
     * Makes index the playlist's current index and prepares its item in a new player, which
     * starts once prepared. Assets are opened from the playlist's folder, anything else by URL.
     */
    private void playTrack(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);

        releasePlayer();
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);

        try {
            if (currentItem.isAsset()) {
                String path = currentItem.url;
                String folder = playlist.folder;
                if (folder != null && !"".equals(folder)) {
                    path = folder + "/" + path;
                }
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                String path = playbackPoller != null && playbackPoller.isCached(currentItem.url)
                        ? playbackPoller.getPath(currentItem.url) : "";
                fromCache = new File(path).exists();
                player.setDataSource(fromCache ? path : currentItem.url);
            }
        } catch (Exception e) {
            e.printStackTrace();
            playFailed();
            return;
        }

        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle());
        broadcast(text);

        player.prepareAsync();
    }

    /**
     * The error goes out after the Stopped state, because a client blanks the title on Stopped
     * and would otherwise wipe the message.
     */
    private void playFailed() {
        String message = getString(R.string.unable_to_play, getTrackTitle());
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            if (prepared) {
                savePosition(player.getCurrentPosition());
            }
            player.release();
            player = null;
        }
        prepared = false;
        currentItem = null;
        fromCache = false;
    }

    /**
     * Records where a remote file was left, so its next play starts there.
     */
    private void savePosition(int position) {
        if (playbackPoller != null && currentItem != null && currentItem.isCacheable()) {
            playbackPoller.setPosition(currentItem.url, position);
        }
    }

    /**
     * The playlist's playbackState always follows the service state; only a real change is
     * broadcast.
     */
    private void setState(PlaybackState newState) {
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        if (state != newState) {
            state = newState;
            Intent intent = new Intent(BROADCAST_STATE_CHANGED);
            intent.putExtra(EXTRA_STATE, newState.name());
            broadcast(intent);
        }
        // In the foreground while a track is loaded, so playback goes on after the screen has
        // gone; the notification names the track and leads back to the screen.
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(R.id.audio_playback_notification, buildNotification());
        }
    }

    private Notification buildNotification() {
        Intent intent = new Intent(this, Audio443231.class).putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getTrackTitle())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
