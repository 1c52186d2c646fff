/*
 * Checks the playlist manager service through the broadcasts it sends, the status it stores, the
 * JSON file it writes and the rows the screen shows. Each broadcast is recorded in events by the
 * receiver registered in the constructor, so tests compare ordered event lists. newProcess
 * replaces the host while the files stay, which makes saving and loading across starts testable.
 * One test reads m3u lists served by a local HTTP server and walks the play-order rules on the
 * resulting Playlist.
 */
package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

import android.app.IntentService;
import android.arch.lifecycle.Lifecycle;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist manager's jobs as the playlist screen uses them: load, expand, save, cancel, and
 * the screen's refresh, stop and restart.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action and broadcast names carry the screen's name, while the extra names do not.
     */
    private static final String ACTION = AppHost.PKG + ".Audio443231.PlaylistManager.action.";
    private static final String BROADCAST = AppHost.PKG + ".Audio443231.PlaylistManager.broadcast.";
    private static final String EXTRA = AppHost.PKG + ".PlaylistManager.extra.";
    private static final String FILE = "Audio443231_playlist.json";

    /**
     * Made at field initialization so the constructor can use host.app; field initializers run
     * before the constructor body.
     */
    private AppHost host = new AppHost();
    private ActivityController<Audio443231> controller;
    /**
     * Each broadcast is recorded as the action's suffix after BROADCAST, plus ":" and the STATUS
     * extra when present, for example PLAYLIST_NOT_LOADED:NOT_FOUND.
     */
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            events.add(intent.getAction().substring(BROADCAST.length()) + (status != null ? ":" + status : ""));
        }
    };

    /**
     * JUnit builds a new instance for every test, so each test registers its own receiver and
     * starts with an empty event list.
     */
    public PlaylistManagerTest() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
    }

    /**
     * The activity is stopped first so its save on stop runs while the host is still open.
     */
    @After
    public void tearDown() {
        stopActivity();
        host.close();
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
    }

    @Test
    public void firstStartExpandsTheListSavesItAndShowsEveryTrack() {
        Audio443231 activity = startActivity();

        // No file exists on first start, so the load fails with NOT_FOUND, and the list is then
        // expanded from resources and saved.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(PlaylistStatus.SAVED, Audio443231_PlaylistManager.readStatus(host.app));
        assertTrue(playlistFile().exists());
        // The m3u entry of the resource arrays is replaced by the three tones it lists.
        assertEquals(Arrays.asList("Tone A", "Tone B", "Tone C"), rows(activity));
    }

    @Test
    public void nextStartShowsTheSavedFileWithItsTrackAndTheStoredModes() {
        Audio443231 activity = startActivity();
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(2).performClick();
        host.settle();
        // The stop must come after the tap's settle so that the saved list already has track 2 as
        // current.
        stopActivity();                     // onStop saves the list with track 2 as current
        newProcess();
        events.clear();

        activity = Robolectric.buildActivity(Audio443231.class).setup().get();
        // Modes chosen while the list loads are stored and win over the file's SEQUENTIAL / OFF.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        activity.findViewById(R.id.indicator_repeat).performClick();
        host.settle();

        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);
        assertEquals(PlaylistStatus.SAVED, Audio443231_PlaylistManager.readStatus(host.app));
        assertEquals(Arrays.asList("Tone A", "Tone B", "*Tone C"), rows(activity));
        Playlist shown = host.service(AudioService.class).getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, shown.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, shown.repeatMode);
    }

    @Test
    public void aFileOlderThanADayIsStaleAndExpandedAgain() throws Exception {
        startActivity();
        stopActivity();
        newProcess();
        // 86400000 ms is one day; one more minute (60000 ms) puts the file just past the screen's
        // one-day max age.
        setSavedTime(System.currentTimeMillis() - 86400000L - 60000L);
        events.clear();

        Audio443231 activity = startActivity();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(Arrays.asList("Tone A", "Tone B", "Tone C"), rows(activity));

        // The play intent's load takes a file of any age; a saved time ahead of the clock is stale.
        stopActivity();
        events.clear();
        // Thirty days old: the load built by createLoadIntent has no max age and still loads it.
        setSavedTime(System.currentTimeMillis() - 30L * 86400000L);
        host.app.startService(Audio443231_PlaylistManager.createLoadIntent(host.app, FILE));
        host.settle();
        // One hour (3600000 ms) ahead of the clock counts as stale even under the one-day limit.
        setSavedTime(System.currentTimeMillis() + 3600000L);
        host.app.startService(loadIntent());
        host.settle();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED:STALE"), events);
    }

    @Test
    public void anEmptyFileNameFailsLoadingAndSaving() {
        Intent load = managerIntent("LOAD");
        load.putExtra(EXTRA + "FILENAME", "");
        host.app.startService(load);
        host.settle();
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio443231_PlaylistManager.readStatus(host.app));

        // SAVE writes the shared playlist, so one is set first; the empty file name alone must
        // make the save fail.
        Audio443231_PlaylistManager.setSharedPlaylist(new Playlist.PlaylistExpander(host.app).build());
        Intent save = managerIntent("SAVE");
        save.putExtra(EXTRA + "FILENAME", "");
        host.app.startService(save);
        host.settle();
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio443231_PlaylistManager.readStatus(host.app));
        assertEquals(Arrays.asList("ERROR:ERROR_LOADING", "ERROR:ERROR_SAVING"), events);
    }

    @Test
    public void cancelEndsALoadOrAnExpansionWithAnError() {
        // The cancel reaches the service (on the main thread) before its queued job runs.
        host.app.startService(loadIntent());
        // startService only queues the load; delivering CANCEL straight to onStartCommand on the
        // main thread puts it ahead, and the settle then runs the cancelled job.
        host.service(Audio443231_PlaylistManager.class).onStartCommand(managerIntent("CANCEL"), 0, 100);
        host.settle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio443231_PlaylistManager.readStatus(host.app));
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), events);

        newProcess();
        events.clear();
        host.app.startService(expandIntent());
        host.service(Audio443231_PlaylistManager.class).onStartCommand(managerIntent("CANCEL"), 0, 100);
        host.settle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio443231_PlaylistManager.readStatus(host.app));
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), events);
    }

    /** The manager's other copies hand the player the list they expanded, not the one they started from. */
    @Test
    public void copiesHandThePlayerTheExpandedList() {
        AudioService player = host.service(AudioService.class);
        // Each copy's action and extra names are read from its own static fields, and the resource
        // ids come from expandIntent. Every round first hands the player and both copies the same
        // empty list, so a size of 3 shows that the expanded list reached the player.
        for (Class<? extends IntentService> copy : Arrays.asList(Audio443224_PlaylistManager.class, Audio443229_PlaylistManager.class)) {
            Intent expand = expandIntent();
            Playlist empty = Audio443231_PlaylistManager.getSharedPlaylist();
            Audio443224_PlaylistManager.setCurrentPlaylist(empty);
            Audio443229_PlaylistManager.setCurrentPlaylist(empty);
            player.setPlaylist(empty);
            Intent intent = new Intent(ReflectionHelpers.<String>getStaticField(copy, "ACTION_EXPAND"), null, host.app, copy);
            for (String extra : new String[] {"FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID"}) {
                intent.putExtra(ReflectionHelpers.<String>getStaticField(copy, "EXTRA_" + extra), expand.getIntExtra(EXTRA + extra, 0));
            }
            // Runs the copy's job at once on this thread, without a service start.
            Robolectric.buildIntentService(copy, intent).create().handleIntent();
            host.settle();
            assertEquals(3, player.getPlaylist().size());
        }
    }

    @Test
    public void refreshShowsProgressUntilTheExpansionEndsAndSavesTheList() {
        Audio443231 activity = startActivity();
        MenuItem refresh = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar))
                .getMenu().findItem(R.id.refresh);
        assertNull(refresh.getActionView());
        events.clear();

        // Until the queued expansion runs, the refresh item shows an indeterminate ProgressBar in
        // place of its icon.
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        assertTrue(((ProgressBar) refresh.getActionView()).isIndeterminate());

        host.settle();
        assertNull(refresh.getActionView());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(PlaylistStatus.SAVED, Audio443231_PlaylistManager.readStatus(host.app));
        assertEquals(Arrays.asList("Tone A", "Tone B", "Tone C"), rows(activity));
    }

    @Test
    public void stopSavesTheListUnlessASaveRuns() throws Exception {
        Audio443231 activity = startActivity();
        controller.pause().stop();
        // peek leaves the SAVE intent queued so that the following settle still runs it.
        assertEquals(ACTION + "SAVE", shadowOf(host.app).peekNextStartedService().getAction());
        host.settle();
        assertEquals("PLAYLIST_SAVED", events.get(events.size() - 1));

        // The refresh's save blocks on a pipe in place of the file until a reader opens it, so
        // the stop comes while the manager is SAVING.
        controller.restart().resume();
        host.settle();
        final File file = playlistFile();
        assertTrue(file.delete());
        // Opening a FIFO for writing blocks until a reader opens it, so the save stays SAVING for
        // as long as the test needs; this needs the mkfifo command.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // Delivered straight to onStartCommand, so the job runs on the service's worker thread and
        // blocks there, not on the main looper that settle drives.
        host.service(Audio443231_PlaylistManager.class).onStartCommand(
                shadowOf(host.app).getNextStartedService(), 0, 100);
        Thread reader = new Thread(() -> {
            try (InputStream in = new FileInputStream(file)) {
                while (in.read() != -1) { }
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        reader.setDaemon(true);
        try {
            // Polls for up to 1000 × 5 ms, five seconds in all, for the worker to reach SAVING.
            for (int i = 0; i < 1000 && Audio443231_PlaylistManager.readStatus(host.app) != PlaylistStatus.SAVING; i++) {
                Thread.sleep(5);
            }
            assertEquals(PlaylistStatus.SAVING, Audio443231_PlaylistManager.readStatus(host.app));
            controller.pause().stop();
            assertNull(shadowOf(host.app).peekNextStartedService());
        } finally {
            // In finally, so even a failed assertion opens the pipe and unblocks the save. Being a
            // daemon, the reader cannot keep the JVM alive.
            reader.start();
            reader.join(5000);
        }
        host.settle();
        assertEquals(PlaylistStatus.SAVED, Audio443231_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void restartLoadsAfterSavedExpandsAfterExpanded() {
        startActivity();
        controller.pause().stop();
        host.settle();
        events.clear();
        controller.restart().resume();
        host.settle();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);

        controller.pause().stop();
        host.settle();
        // An expansion that is not saved leaves the status EXPANDED.
        Intent expand = expandIntent();
        // Without SAVE_AFTER_EXPANDING the expansion ends at EXPANDED, and the restart must expand
        // again instead of loading.
        expand.removeExtra(EXTRA + "SAVE_AFTER_EXPANDING");
        host.app.startService(expand);
        host.settle();
        assertEquals(PlaylistStatus.EXPANDED, Audio443231_PlaylistManager.readStatus(host.app));
        events.clear();
        controller.restart().resume();
        host.settle();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
    }

    /**
     * The rules playback rests on: how lists are read into tracks and the order tracks are played.
     */
    @Test
    public void listReadingAndPlayOrderRules() throws Exception {
        // Port 0 takes any free port. The body uses CRLF lines, a -1 length entry, a blank line, a
        // comment line and an entry with no EXTINF.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/lists/radio.m3u", exchange -> {
            byte[] body = ("#EXTM3U\r\n#EXTINF:200,Artist, Song\r\nsong.mp3\r\n#EXTINF:-1,Radio\r\n"
                    + "http://stream.test/live\r\n\r\n# note\r\nhttps://files.test/plain.mp3\r\n")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/";
        Playlist playlist;
        try {
            // Track types are matched without regard to case ("m3u" and "M3U"). The relative
            // song.mp3 is resolved against the list's URL, and an entry without EXTINF takes its
            // URL as its title.
            playlist = new Playlist.PlaylistExpander(host.app).addTracks(
                    new String[] {"tones.m3u", base + "radio.m3u", "own.ogg"},
                    new String[] {"Tones", "Radio list", "Own"},
                    new String[] {"Tone list", "Radio desc", "Own desc"},
                    new String[] {"m3u", "M3U", "asset"}).build();
            // A list that cannot be read fails the whole expansion.
            assertNull(new Playlist.PlaylistExpander(host.app).addTracks(new String[] {base + "gone.m3u"},
                    new String[] {"Gone"}, new String[] {""}, new String[] {"m3u"}).build());
        } finally {
            server.stop(0);
        }
        List<String> tracks = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            tracks.add(item.kind + " " + item.url + " | " + item.title + " | " + item.description);
        }
        assertEquals(Arrays.asList(
                "ASSET tone_a.ogg | Tone A | Tone list",
                "ASSET tone_b.ogg | Tone B | Tone list",
                "ASSET tone_c.ogg | Tone C | Tone list",
                "URL " + base + "song.mp3 | Artist, Song | Radio desc",
                "LIVE http://stream.test/live | Radio | Radio desc",
                "URL https://files.test/plain.mp3 | https://files.test/plain.mp3 | Radio desc",
                "ASSET own.ogg | Own | Own desc"), tracks);

        // In list order: next from no track starts at the top, previous wraps to the end, a track
        // ending on the last stops with repeat off, while next wraps.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.currentIndex());
        assertTrue(playlist.previous());
        assertEquals(6, playlist.currentIndex());
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(6, playlist.currentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.currentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(3);
        // ONE_TRACK replays the same index only when a track ends; a manual next still moves on, 3
        // to 4.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(3, playlist.currentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(4, playlist.currentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(6);
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.currentIndex());

        // Shuffled: every round visits each track once, previous steps back along the same order,
        // and with repeat off the round's last track ends playback.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(-1);
        for (int round = 0; round < 2; round++) {
            List<Integer> visited = new ArrayList<>();
            for (int i = 0; i < playlist.size(); i++) {
                // After each step back, a manual advance returns to the round's position, so seven
                // advances per round still visit each index once, as the sorted list checks.
                int before = playlist.currentIndex();
                assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
                visited.add(playlist.currentIndex());
                if (before != -1) {
                    assertTrue(playlist.previous());
                    assertEquals(before, playlist.currentIndex());
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                }
            }
            Collections.sort(visited);
            assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6), visited);
        }
        // The round's last track is reached, so with repeat off ending it fails and the index
        // stays.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        int last = playlist.currentIndex();
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(last, playlist.currentIndex());
    }

    private Audio443231 startActivity() {
        // setup then settle, so the load, expand and save jobs started by the screen have finished
        // before the test looks.
        controller = Robolectric.buildActivity(Audio443231.class).setup();
        host.settle();
        return controller.get();
    }

    private void stopActivity() {
        if (controller != null) {
            // Skips pause and stop when the test already stopped the activity; the null check
            // makes a second call, as from tearDown, do nothing.
            if (controller.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                controller.pause().stop();
                host.settle();
            }
            controller.destroy();
            controller = null;
        }
    }

    /**
     * The app's process ends and a new one starts: new service instances, same files.
     */
    private void newProcess() {
        host.close();
        host = new AppHost();
    }

    private Intent managerIntent(String action) {
        return new Intent(ACTION + action, null, host.app, Audio443231_PlaylistManager.class);
    }

    /**
     * As the screen sends it, with a one-day max age.
     */
    private Intent loadIntent() {
        Intent intent = managerIntent("LOAD");
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // 86400000 ms is 24 × 60 × 60 × 1000, one day.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        return intent;
    }

    /**
     * As the screen's refresh sends it: the shared playlist is the empty one the expander builds.
     */
    private Intent expandIntent() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        // Same key as the screen's list, so the expansion and its save replace that list.
        expander.key = "Audio443231/playlist_868652_679314_443231";
        Audio443231_PlaylistManager.setSharedPlaylist(expander.build());
        Intent intent = managerIntent("EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio443231_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio443231_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio443231_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio443231_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private void setSavedTime(long millis) throws Exception {
        File file = playlistFile();
        // Rewrites only savedTimeMillis; the file must exist, or readAllBytes throws.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("savedTimeMillis", millis);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private File playlistFile() {
        return new File(host.app.getFilesDir(), FILE);
    }

    /**
     * The titles of the list's rows; the current track's (bold) is marked with a star.
     */
    private static List<String> rows(Audio443231 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.audio_row_title);
            Typeface face = title.getTypeface();
            // A null typeface counts as not bold; only rows already laid out are read.
            titles.add((face != null && (face.getStyle() & Typeface.BOLD) != 0 ? "*" : "") + title.getText());
        }
        return titles;
    }
}
