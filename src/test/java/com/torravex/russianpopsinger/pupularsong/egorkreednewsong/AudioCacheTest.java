package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static com.torravex.russianpopsinger.pupularsong.egorkreednewsong.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download cache, driven from the rows' context menu with tracks served by a local
 * HTTP server. Rows: 0 a.mp3, 1 an asset tone, 2 slow.mp3 (held back after its first chunk until
 * slowGate opens), 3 an HTML page, 4 a missing file.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String PKG = AppHost.PKG;
    private static final String CACHE_FILE = "Audio443231_cache.dat";
    private static final String OTHER_FILE = "Audio443231_other.dat";
    private static final String OLD_INDEX = "audio_cache.dat";
    private static final byte[] AUDIO = new byte[40000];

    static {
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicInteger requests = new AtomicInteger();
    private final CountDownLatch slowGate = new CountDownLatch(1);
    private final List<String> events = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;
    private String base;
    private AppHost host;
    private ActivityController<Audio443231> controller;
    private Audio443231 activity;
    private AudioCacheService cache;
    private AudioService player;
    private Notification progressNotification;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            if (action.equals("PROGRESS")) {
                // the service handled this broadcast just before, so its notification is up
                progressNotification = shadowOf(notifications()).getNotification(R.id.audio_download_notification);
            } else if (action.equals("STATUS_CHANGE")) {
                events.add(intent.getStringExtra(PKG + ".extra.FILE") + " " + intent.getStringExtra(PKG + ".extra.STATUS"));
            } else if (action.equals("ERROR")) {
                events.add("ERROR " + intent.getStringExtra(PKG + ".extra.FILE") + " " + intent.getStringExtra(PKG + ".extra.ERROR_MESSAGE"));
            } else {
                events.add(action);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        // static maps outlive a test
        for (String file : new String[] {CACHE_FILE, OTHER_FILE, OLD_INDEX}) AudioCacheService.registerMap(file, null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/a.mp3", 200, "audio/mpeg");
        serve("/page", 200, "text/html; charset=utf-8");
        serve("/gone.mp3", 404, "text/plain");
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, 8192);
                out.flush();
                slowGate.await(10, TimeUnit.SECONDS);
                out.write(AUDIO, 8192, AUDIO.length - 8192);
            } catch (Exception e) {
                // the client went away
            }
        });
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // the playlist file the activity's LOAD reads (FRESH), saved the way the manager saves it
        Playlist playlist = new Playlist.PlaylistExpander("Audio443231/playlist_868652_679314_443231", "Songs")
                .addTracks(new String[] {url(0), url(1), url(2), url(3), url(4)},
                        new String[] {"A", "Tone", "Slow", "Page", "Gone"}, new String[] {"", "", "", "", ""},
                        new String[] {"url", "asset", "url", "url", "url"}).build();
        new Playlist.PlaylistLoader(playlist).save(app, "Audio443231_playlist.json");
    }

    @After
    public void tearDown() {
        slowGate.countDown();
        if (host != null) host.close();
        server.stop(0);
        executor.shutdownNow();
    }

    private void serve(String path, int code, String type) {
        server.createContext(path, exchange -> {
            requests.incrementAndGet();
            byte[] body = type.startsWith("audio") ? AUDIO : "<html></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private String url(int row) {
        return row == 1 ? "tone_a.ogg" : base + new String[] {"/a.mp3", "", "/slow.mp3", "/page", "/gone.mp3"}[row];
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void launch(boolean cacheBindable) {
        host = new AppHost();
        // after the new cache service's receivers, to see what they did
        IntentFilter filter = new IntentFilter(PKG + ".FileDownloader.broadcast.PROGRESS");
        for (String action : new String[] {"STATUS_CHANGE", "DELETED", "ALREADY_IN_CACHE", "ERROR", "DOWNLOADED"}) {
            filter.addAction(PKG + ".AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        if (!cacheBindable) shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        controller = Robolectric.buildActivity(Audio443231.class).setup();
        activity = controller.get();
        settle();
        cache = host.service(AudioCacheService.class);
        player = host.service(AudioService.class);
        events.clear();
    }

    private RecyclerView rows() {
        return activity.findViewById(R.id.recycler);
    }

    private void clickRow(int row) {
        AppHost.row(activity, row).performClick();
        settle();
    }

    /** Picks the entry from the menu that a long press on the row builds. */
    private void choose(int group, int row) {
        MenuItem item = AppHost.contextItem(activity, row, group);
        assertNotNull(item);
        assertTrue(activity.onContextItemSelected(item));
    }

    /** Lets the downloader run until its first progress report. */
    private void awaitProgress() throws InterruptedException {
        host.deliver();
        for (int i = 0; i < 1000 && progressNotification == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void settle() {
        host.settle();
    }

    private long startsOf(String prefix) {
        return host.started.stream().filter(start -> (start.getComponent().getShortClassName().substring(1)
                + " " + start.getAction()).startsWith(prefix)).count();
    }

    private List<String> states(String url) {
        List<String> states = new ArrayList<>();
        for (String event : events) {
            if (event.startsWith(url + " ")) states.add(event.substring(url.length() + 1));
        }
        return states;
    }

    private CacheItem.CacheState state(int row) {
        return cache.getItem(url(row)).state;
    }

    private File downloadRow0() {
        choose(12, 0);
        settle();
        assertTrue(cache.isCached(url(0)));
        return new File(cache.getPath(url(0)));
    }

    @Test
    public void group12DownloadsTheRowTrackWithProgress() throws Exception {
        launch(true);
        File file = downloadRow0();
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(url(0)));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Android/data/" + PKG + "/files/audio"),
                file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertNotNull(progressNotification);
        assertEquals(AUDIO.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(file.getName(), progressNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // the last download has ended: out of the foreground, notification gone, nothing played
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
        assertFalse(player.isPlaying());
    }

    @Test
    public void group11DownloadsThenPlaysTheTrack() {
        launch(true);
        choose(11, 0);
        assertFalse(player.isPlaying());
        settle();
        assertTrue(cache.isCached(url(0)) && player.isPlaying());
        assertEquals(url(0), player.getCurrentItem().url);
    }

    /** Fails until download() counts only queued downloads: a cached track kept it in the foreground. */
    @Test
    public void unboundScreenSendsDownloadIntentsAndACachedTrackIsNotFetchedAgain() {
        launch(false);
        downloadRow0();
        assertFalse(player.isPlaying());
        // the screen cannot see the cache, so it still offers the download
        choose(12, 0);
        settle();
        assertEquals(1, requests.get());
        assertTrue(events.contains("ALREADY_IN_CACHE"));
        assertEquals(READY, state(0));
        assertTrue(shadowOf(cache).isForegroundStopped());
        slowGate.countDown();
        choose(11, 2);
        settle();
        assertTrue(cache.isCached(url(2)) && player.isPlaying());
        assertEquals(url(2), player.getCurrentItem().url);
        assertEquals(3, startsOf("AudioCacheService " + PKG + ".AudioCache.action.DOWNLOAD"));
    }

    @Test
    public void group13KeepsTheCachedFileAndEntriesShowWhereTheyAct() {
        launch(true);
        // an asset, or a track already downloaded, offers no download; one not downloaded, no
        // delete and, with no position recorded, no rewind
        assertNull(AppHost.contextItem(activity, 1, 12));
        assertNull(AppHost.contextItem(activity, 0, 19));
        assertNull(AppHost.contextItem(activity, 0, 18));
        downloadRow0();
        assertNull(AppHost.contextItem(activity, 0, 11));
        assertFalse(cache.getItem(url(0)).keep);
        choose(13, 0);
        assertTrue(cache.getItem(url(0)).keep);
        assertNull(AppHost.contextItem(activity, 0, 13));
    }

    @Test
    public void group19DeletesTheCachedFile() {
        launch(true);
        File file = downloadRow0();
        choose(19, 0);
        settle();
        assertFalse(file.exists() || cache.isCached(url(0)));
        assertEquals(READY, state(0));
        assertTrue(events.contains("DELETED"));
        // a file already gone counts as deleted at once, without a DELETED broadcast
        events.clear();
        assertTrue(downloadRow0().delete());
        choose(19, 0);
        settle();
        assertFalse(cache.isCached(url(0)));
        assertEquals(READY, state(0));
        assertFalse(events.contains("DELETED"));
    }

    /** A download plays from its file, and a remote file resumes where it was left. */
    @Test
    public void playbackUsesTheDownloadAndTheRecordedPosition() throws Exception {
        launch(true);
        downloadRow0();
        // the server is gone: only the file can play
        ShadowMediaPlayer.addException(DataSource.toDataSource(url(0)), new IOException("unreachable"));
        clickRow(0);
        assertTrue(player.isPlaying() && !player.isStreaming());

        clickRow(2);
        assertTrue(player.isStreaming());
        host.advance(1000);
        choose(16, 2);
        settle();
        clickRow(1);
        clickRow(2);
        assertTrue(player.getPosition() >= 1000);

        // rewound while another track plays, it starts at 0; rewound while playing, it seeks there
        clickRow(1);
        choose(18, 2);
        clickRow(2);
        assertTrue(player.getPosition() < 1000);
        host.advance(1000);
        choose(18, 2);
        settle();  // the player seeks asynchronously
        assertTrue(player.getPosition() < 100);
        // played to its end, it starts at 0 next time
        host.advance(3000);
        clickRow(2);
        assertTrue(player.getCurrentItem().url.equals(url(2)) && player.getPosition() < 1000);
    }

    @Test
    public void refusedTypeAndHttpErrorEndInError() {
        launch(true);
        choose(12, 3);
        choose(12, 4);
        settle();
        for (String url : new String[] {url(3), url(4)}) {
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "ERROR"), states(url));
            assertFalse(cache.isCached(url) || new File(cache.getPath(url)).exists());
        }
        assertTrue(events.containsAll(Arrays.asList("ERROR " + url(3) + " Not an audio file (text/html)",
                "ERROR " + url(4) + " Download failed (HTTP 404)")));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelDownloadEndsInCancelled() throws Exception {
        launch(true);
        // slow.mp3 holds the downloader after its first chunk, with a.mp3 queued behind it
        choose(12, 2);
        awaitProgress();
        choose(12, 0);
        assertEquals(DOWNLOADING, state(2));
        cache.cancelDownload(url(2));
        cache.cancelDownload(url(0));
        host.deliver();
        slowGate.countDown();
        settle();
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), states(url(2)));
        assertEquals(Arrays.asList("QUEUED", "CANCELLED"), states(url(0)));
        assertEquals(0, requests.get());
        File file = new File(cache.getPath(url(2)));
        assertFalse(file.exists());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // the cancel does not stop a later download of the same url
        choose(12, 2);
        settle();
        assertEquals(DOWNLOADED, state(2));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void queuedUrlIsDownloadedOnce() {
        launch(true);
        choose(12, 0);
        choose(11, 0);
        settle();
        assertEquals(1, requests.get());
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(url(0)));
        // counted once, so the end of the download took the service out of the foreground
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /** Started as well as bound, the cache outlives the screen and records a download that ends later. */
    @Test
    public void downloadEndingAfterTheScreenStopsIsRecorded() throws Exception {
        launch(true);
        choose(12, 2);
        awaitProgress();
        controller.pause().stop();
        host.bindingsGone();
        slowGate.countDown();
        settle();
        assertTrue(AudioCacheMap.readFrom(app, CACHE_FILE).contains(url(2)));
    }

    /** Fails until the cache update runs on the tracked entries once the list is shown. */
    @Test
    public void queuedDownloadResumesOnceTheListIsShown() {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setState(url(0), QUEUED);
        AudioCacheService.registerMap(CACHE_FILE, map);
        launch(true);
        assertTrue(cache.isCached(url(0)));
    }

    @Test
    public void savedMapIsLoadedAfterRecreation() throws Exception {
        launch(true);
        String path = downloadRow0().getPath();
        // saved by AudioCacheSaver when the last download ended
        assertTrue(AudioCacheMap.readFrom(app, CACHE_FILE).contains(url(0)));

        // the process ends: services gone, and the static maps with them
        controller.pause().stop().destroy();
        host.close();
        shadowOf(app).clearStartedServices();
        AudioCacheService.registerMap(CACHE_FILE, null);
        host.started.clear();
        launch(true);
        assertTrue(startsOf("AudioCacheLoader") > 0);
        assertTrue(cache.isCached(url(0)));
        assertEquals(path, cache.getPath(url(0)));
        assertEquals(DOWNLOADED, state(0));
    }

    @Test
    public void mergeAndDeleteFoldsTheOldIndexInOnce() throws Exception {
        String oldUrl = base + "/old.mp3";
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(oldUrl, "/old/path.mp3");
        old.setState(oldUrl, DOWNLOADED);
        AudioCacheMap.writeTo(app, OLD_INDEX, old);
        launch(true);
        assertTrue(cache.isCached(oldUrl));
        assertEquals("/old/path.mp3", cache.getPath(oldUrl));
        assertFalse(app.getFileStreamPath(OLD_INDEX).exists());

        // once merged, the old index is never loaded again; the current file is never merged
        AudioCacheMap.writeTo(app, OLD_INDEX, old);
        cache.setStatus(oldUrl, NONE);
        host.started.clear();
        cache.mergeAndDelete(OLD_INDEX);
        cache.mergeAndDelete(CACHE_FILE);
        settle();
        assertEquals(0, startsOf("AudioCacheLoader"));
        assertFalse(cache.isCached(oldUrl));
        assertTrue(app.getFileStreamPath(OLD_INDEX).exists());

        // the entries in use are newer than the file's
        downloadRow0();
        old.setState(url(0), ERROR);
        AudioCacheMap.writeTo(app, OTHER_FILE, old);
        cache.mergeAndDelete(OTHER_FILE);
        settle();
        assertTrue(cache.isCached(url(0)));
    }

    @Test
    public void switchFileSavesTheOutgoingFileAndKeepsEntriesApart() throws Exception {
        launch(true);
        downloadRow0();
        cache.switchFile(OTHER_FILE);
        settle();
        assertFalse(cache.isCached(url(0)));
        assertTrue(AudioCacheMap.readFrom(app, CACHE_FILE).contains(url(0)));
        cache.switchFile(CACHE_FILE);
        assertTrue(cache.isCached(url(0)));
    }

    /** Fails until switchTo keeps the map in use when merging into a file with no map yet. */
    @Test
    public void firstSwitchFileCarriesEntriesOver() {
        launch(false);
        downloadRow0();
        cache.switchFile(CACHE_FILE);
        settle();
        assertTrue(cache.isCached(url(0)));
    }

    @Test
    public void downloadForAnotherFileIsRecordedByUpdater() throws Exception {
        launch(true);
        choose(12, 0);
        // a failed download, not tracked in the new file, still takes its count off
        choose(12, 4);
        cache.switchFile(OTHER_FILE);
        settle();
        assertEquals(1, startsOf("AudioCacheUpdater"));
        assertFalse(cache.isCached(url(0)));
        AudioCacheMap saved = AudioCacheMap.readFrom(app, CACHE_FILE);
        assertTrue(saved.getItem(url(0)).available);
        assertEquals(DOWNLOADED, saved.getState(url(0)));
        assertTrue(events.contains("DOWNLOADED"));
        assertTrue(shadowOf(cache).isForegroundStopped());
        cache.switchFile(CACHE_FILE);
        assertTrue(cache.isCached(url(0)));
    }

    @Test
    public void cacheUpdateTaskMarksPlayingTrackOnConnect() {
        launch(true);
        downloadRow0();
        clickRow(2);
        assertTrue(player.isPlaying());
        controller.pause().stop();
        controller.restart().resume();
        settle();
        assertEquals(STREAMING, state(2));
        assertTrue(cache.getItem(url(0)).keep);

        clickRow(0);
        rows().getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                events.add("REDRAW");
            }
        });
        controller.pause().stop();
        controller.restart().resume();
        settle();
        // the stale STREAMING cleared, the download now playing, and the list redrawn after that
        assertEquals(STOPPED, state(2));
        assertEquals(PLAYING, state(0));
        int stopped = events.lastIndexOf(url(2) + " STOPPED");
        int playing = events.lastIndexOf(url(0) + " PLAYING");
        assertTrue(stopped >= 0 && playing > stopped && events.lastIndexOf("REDRAW") > playing);
    }
}
