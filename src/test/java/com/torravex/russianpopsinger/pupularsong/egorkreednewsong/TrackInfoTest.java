/*
 * Drives the activity's track-info flow under Robolectric. Each test prepares a source by tagging
 * an asset, saving a playlist or starting a local server, then starts the activity and selects the
 * info item for a track index. It lets queued work run with host.settle() and inspects the latest
 * dialog. The loopback server counts requests for its status page, so tests can check how often a
 * stream's page is fetched. Two tests hold a load open by queuing the background work, to check
 * cancelling and recreation.
 */
package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The track info dialog: chosen from a track's context menu (group 6, item id = track
 * index), it shows a progress dialog while a file's tags or a stream's status page are read, then
 * the info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Expected dialog texts are built with the platform line separator, so the comparisons hold on
     * any system.
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * Expected status text for the page served in the live-stream test: the values 12, 40, 100, 9
     * and 128 from that page reappear here under their labels.
     */
    private static final String STATUS = "Status: online" + NL + "Listeners: 12 (9 unique)" + NL
            + "Peak listeners: 40" + NL + "Max listeners: 100" + NL + "Bitrate: 128 kbps";

    /**
     * A fresh host is made for each test and closed in tearDown.
     */
    private AppHost host;
    /**
     * Counts only /7.html requests. Restarting the server within one test keeps adding to the same
     * count, because JUnit makes a new instance for each test.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Set by start() and reused by recreate(); it stays null in a test that never starts the
     * activity, so tearDown skips it.
     */
    private ActivityController<Audio443231> controller;
    /**
     * Holds the server most recently started by serve(), which is the one tearDown stops.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The activity is taken down before the host is closed.
            controller.pause().stop().destroy();
        }
        if (server != null) {
            // A delay of zero stops the server at once without waiting for open exchanges.
            server.stop(0);
        }
        host.close();
    }

    @Test
    public void assetTrackShowsItsTagsAndDescription() throws Exception {
        // The album is passed as null, so only title, artist and year are registered for this
        // asset.
        tagAsset("tone_a.ogg", "Song", "Singer", null, "1999");
        Audio443231 activity = start();

        assertTrue(activity.onContextItemSelected(trackInfo(0)));
        // The progress dialog is already showing as soon as the item is selected, before settle()
        // runs the load.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Runs the load and delivers its result, which closes the progress dialog and opens the
        // info dialog.
        host.settle();
        assertFalse(progress.isShowing());
        Dialog info = infoDialog();
        // Tags without an album are joined by " - " under the item's title.
        assertEquals("Tone A" + NL + NL + "Song - Singer - 1999", text(info, R.id.title_text));
        assertEquals("Placeholder tone", text(info, R.id.description_text));
        // Artist, album and year sit in the title.
        assertHidden(info, R.id.artist_heading, R.id.artist_text, R.id.album_heading, R.id.year_text);

        // A track without tags shows its title alone; the dialog is prepared afresh.
        ok(info);
        // No tags are registered for the second track, so its load finds none.
        activity.onContextItemSelected(trackInfo(1));
        host.settle();
        assertEquals("Tone B", text(infoDialog(), R.id.title_text));
    }

    @Test
    public void liveStreamShowsItsServersStatusPageOnceTheServerIsUp() throws Exception {
        String page = "<html><body>12,1,40,100,9,128,Singer - Song, Live</body></html>";
        // Serving on port 0 picks a free port, which is kept so the server can be stopped and
        // later restarted on the same URL.
        String url = serve(page, 0);
        int port = server.getAddress().getPort();
        // Stopping the server here leaves the saved URL pointing at a closed port for the first
        // attempt.
        server.stop(0);
        savePlaylist(new String[] {url}, new String[] {"Radio"}, new String[] {"Live radio"}, "live");
        Audio443231 activity = start();

        // The server is down: only the item's own info, and the next try asks again.
        activity.onContextItemSelected(trackInfo(0));
        host.settle();
        assertHidden(infoDialog(), R.id.shoutcast_text);
        ok(infoDialog());
        // Restarts the server on the same port so the saved URL answers again.
        serve(page, port);
        activity.onContextItemSelected(trackInfo(0));
        host.settle();
        Dialog info = infoDialog();
        assertEquals("Radio" + NL + NL + "Singer - Song, Live", text(info, R.id.title_text));
        assertEquals(STATUS, text(info, R.id.shoutcast_text));
        assertEquals("Live radio", text(info, R.id.description_text));
        assertHidden(info, R.id.artist_text, R.id.album_text, R.id.year_text);
        // The attempt while the server was down never reached it, so the count of one comes from
        // the second attempt alone.
        assertEquals(1, requests.get());
    }

    @Test
    public void pageThatIsNotAStatusPageIsNotFetchedAgain() throws Exception {
        // This body lacks the comma-separated status values, so the activity cannot read a status
        // from it.
        String url = serve("<html><body>It works!</body></html>", 0);
        savePlaylist(new String[] {url}, new String[] {"Radio"}, new String[] {"Live radio"}, "live");
        Audio443231 activity = start();

        activity.onContextItemSelected(trackInfo(0));
        host.settle();
        Dialog info = infoDialog();
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals("Live radio", text(info, R.id.description_text));
        assertHidden(info, R.id.shoutcast_heading, R.id.shoutcast_text);
        assertEquals(1, requests.get());

        // The URL is remembered, also by a recreated activity.
        ok(info);
        // The second selection and the selection after recreation must not raise the request count
        // above one.
        activity.onContextItemSelected(trackInfo(0));
        host.settle();
        ok(infoDialog());
        activity = recreate();
        activity.onContextItemSelected(trackInfo(0));
        host.settle();
        assertEquals("Radio", text(infoDialog(), R.id.title_text));
        assertEquals(1, requests.get());
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        // The handler answers any path other than /7.html with the same fixed bytes, so only the
        // path is swapped to name a file.
        String url = serve("", 0).replace("/stream", "/song.mp3");
        savePlaylist(new String[] {url}, new String[] {"Song file"}, new String[] {"A remote song"}, "url");
        // Remote metadata is keyed by the URL string itself, unlike assets, which are keyed
        // through assetSource().
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        Audio443231 activity = start();

        activity.onContextItemSelected(trackInfo(0));
        host.settle();
        Dialog info = infoDialog();
        assertEquals("Song file" + NL + NL + "Song - Album", text(info, R.id.title_text));
        assertEquals("A remote song", text(info, R.id.description_text));
    }

    @Test
    public void sourcesThatCannotBeReadShowTheItemsOwnInfo() throws Exception {
        String url = serve("", 0).replace("/stream", "/song.mp3");
        savePlaylist(new String[] {"tone_a.ogg", url}, new String[] {"Tone A", "Song file"},
                new String[] {"Placeholder tone", "A remote song"}, "asset", "url");
        // Registering an exception for a source makes the shadow retriever throw when that source
        // is set, for both the asset and the URL.
        ShadowMediaMetadataRetriever.addException(assetSource("tone_a.ogg"), new IllegalArgumentException());
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());
        Audio443231 activity = start();

        activity.onContextItemSelected(trackInfo(0));
        host.settle();
        assertEquals("Tone A", text(infoDialog(), R.id.title_text));
        ok(infoDialog());
        activity.onContextItemSelected(trackInfo(1));
        host.settle();
        assertEquals("Song file", text(infoDialog(), R.id.title_text));
        assertEquals("A remote song", text(infoDialog(), R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLoad() throws Exception {
        tagAsset("tone_a.ogg", "Song", null, null, null);
        Audio443231 activity = start();

        // The load is still running when the user cancels.
        List<Runnable> running = new ArrayList<>();
        // Queues the background work in a list instead of running it, so the load is still pending
        // while the test acts.
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        activity.onContextItemSelected(trackInfo(0));
        // Restores direct execution, so later tasks in this test run at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The activity keeps a reference to its started task in pendingTask, which is how the test
        // reaches it.
        TrackInfoLoadTask task = activity.pendingTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelling the dialog is expected to cancel the task as well.
        progress.cancel();
        host.settle();
        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing());

        // Runs the held work after the cancel; the latest dialog remaining the progress dialog
        // shows that no info dialog appeared for the cancelled task.
        running.forEach(Runnable::run);
        host.settle();
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void assetThatCannotBeOpenedShowsAToast() throws Exception {
        // No asset with this name exists, so opening it fails inside the load.
        savePlaylist(new String[] {"missing.ogg"}, new String[] {"Gone"}, new String[] {"Not shipped"}, "asset");
        Audio443231 activity = start();

        activity.onContextItemSelected(trackInfo(0));
        Dialog progress = ShadowDialog.getLatestDialog();
        host.settle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // The progress dialog is still the latest dialog, so the failure produced no info dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());
        // The spinner does not stay up after the failure is told.
        assertFalse(progress.isShowing());
    }

    @Test
    public void openInfoDialogAndItsScrollSurviveRecreation() throws Exception {
        // A hundred lines make the description tall enough for the scroll view to move 300 pixels.
        StringBuilder description = new StringBuilder("Line 0");
        for (int i = 1; i < 100; i++) {
            description.append(NL).append("Line ").append(i);
        }
        savePlaylist(new String[] {"tone_a.ogg"}, new String[] {"Tone A"}, new String[] {description.toString()}, "asset");
        Audio443231 activity = start();
        activity.onContextItemSelected(trackInfo(0));
        host.settle();
        ScrollView scroll = infoDialog().findViewById(R.id.scrollview);
        scroll.scrollTo(0, 300);
        assertEquals(300, scroll.getScrollY());

        recreate();
        Dialog info = infoDialog();
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals(description.toString(), text(info, R.id.description_text));
        assertEquals(300, ((ScrollView) info.findViewById(R.id.scrollview)).getScrollY());
    }

    @Test
    public void recreationDuringALoadLoadsAgain() throws Exception {
        tagAsset("tone_a.ogg", "Song", null, null, null);
        Audio443231 activity = start();
        List<Runnable> running = new ArrayList<>();
        // The first activity's load is held in the list until after recreation.
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        activity.onContextItemSelected(trackInfo(0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // The old activity's load is cancelled; the new one starts its own before its playlist
        // has arrived from the playlist manager.
        recreate();
        // The held work runs only after the new activity exists; the tags shown must then come
        // from the new activity's own load.
        running.forEach(Runnable::run);
        host.settle();
        assertEquals("Tone A" + NL + NL + "Song", text(infoDialog(), R.id.title_text));
    }

    private Audio443231 start() {
        // setup() runs the activity through create, start and resume, and settle() lets queued
        // startup work finish before the activity is returned.
        controller = Robolectric.buildActivity(Audio443231.class).setup();
        host.settle();
        return controller.get();
    }

    private Audio443231 recreate() {
        // recreate() replaces the activity; callers use the returned instance, since the old one
        // is gone.
        controller.recreate();
        host.settle();
        return controller.get();
    }

    private static MenuItem trackInfo(int index) {
        // The item id carries the track index, and group 6 is what marks it as the track-info
        // choice.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        return item;
    }

    private static Dialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog is a showing AlertDialog, so a still-open progress dialog
        // or a toast-only failure is caught here.
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return dialog;
    }

    /**
     * Presses the positive button as a user would; the tests do this before opening the next info
     * dialog.
     */
    private static void ok(Dialog info) {
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Also checks that the field is visible, so a hidden field fails here rather than
        // returning stale text.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    private static void assertHidden(Dialog dialog, int... ids) {
        for (int id : ids) {
            // Each listed view must be GONE, not merely INVISIBLE.
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
        }
    }

    /**
     * Robolectric keys a descriptor source by the FileDescriptor object and the offset, and the
     * activity opens a descriptor of its own, so assets are keyed by their offset in the APK.
     */
    private DataSource assetSource(String path) throws IOException {
        // The transform is installed before the key is built, so the key made here and the one the
        // activity produces both take the form "asset@" plus the offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Only the descriptor's offset and length are used for the key; try-with-resources closes
        // this descriptor once the key is built.
        try (AssetFileDescriptor fd = host.app.getAssets().openFd(path)) {
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }

    /**
     * Null values are passed to the shadow as they are, so a test can leave any of the four fields
     * out.
     */
    private void tagAsset(String path, String title, String artist, String album, String year) throws IOException {
        DataSource source = assetSource(path);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /**
     * Writes the list the activity's LOAD reads (FRESH), as the playlist manager saves it.
     */
    private void savePlaylist(String[] files, String[] titles, String[] descriptions, String... types) throws IOException {
        // Each file takes its type from the matching position in types, such as "asset", "url" or
        // "live", and files, titles and descriptions line up by index.
        Playlist playlist = new Playlist.PlaylistExpander("Audio443231/playlist_868652_679314_443231", "Songs")
                .addTracks(files, titles, descriptions, types).build();
        // Saves under the file name the activity reads at startup, so the next start() loads this
        // list instead of the shipped one.
        new Playlist.PlaylistLoader(playlist).save(host.app, "Audio443231_playlist.json");
    }

    /**
     * Starts a server that, like a stream server, answers /7.html with the page only to clients
     * that look like a browser, and anything else with stream bytes, on the port (0: any free one).
     * Returns the stream's URL.
     */
    private String serve(String page, int port) throws IOException {
        // Binds to the loopback address only; a backlog of 0 leaves the queue length to the system
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // Only requests for /7.html are counted. For example, a request for /song.mp3 gets the
            // fixed bytes and leaves requests unchanged.
            boolean statusPage = "/7.html".equals(exchange.getRequestURI().getPath());
            if (statusPage) {
                requests.incrementAndGet();
            }
            // The page is sent only when the path is /7.html and the User-Agent starts with
            // "Mozilla". Any other request, including /7.html without such an agent, gets "ICY 200
            // OK".
            byte[] body = (statusPage && agent != null && agent.startsWith("Mozilla") ? page : "ICY 200 OK")
                    .getBytes("UTF-8");
            // The body's exact length is sent in the headers, so the response is not chunked.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }
}
