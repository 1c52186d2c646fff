/*
 * Drives the playlist screen and AudioService together under Robolectric. Each test starts with a
 * fresh host and screen and acts through clicks, row taps, menu items or intents. It then lets
 * queued work run with settle, or moves time forward with advance, and checks both the service's
 * state and what the controls show. restart stands in for a new app start: it ends the screen and
 * replaces the host while files and preferences stay. ShadowMediaPlayer hooks inject load
 * failures, player errors and preparation delays for single tones.
 */
package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback in AudioService and the music controls of the playlist screen, on the shipped
 * list of three 3-second tones.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix of the action and extra names that playIntent builds for AudioService by hand.
     */
    private static final String PKG = AppHost.PKG;

    private AppHost host;
    private ActivityController<Audio443231> controller;
    private Audio443231 activity;

    /**
     * JUnit makes a new instance per test, so every test gets its own host and a freshly launched
     * screen with the shipped playlist.
     */
    @Before
    public void start() {
        host = new AppHost();
        launch(null);
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void tappingRowPlaysItInTheControls() {
        tapRow(1);

        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(3000, seekBar().getMax());
        // Moving the clock 1000 ms lets the progress updates run; the bar may trail the player but
        // never passes it, hence the range check instead of an exact value.
        host.advance(1000);
        assertTrue(seekBar().getProgress() >= 1000 && seekBar().getProgress() <= service().getPosition());
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(highlighted(1));
        assertFalse(highlighted(0));

        // Playing keeps the service in the foreground; its notification names the track and
        // opens the screen.
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        assertEquals("Tone B", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio443231.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    /**
     * Only one track has been chosen when play is pressed, so this test also checks resume
     * position, the paused blink and a full stop.
     */
    @Test
    public void pauseResumesAndBlinksAndStopResets() {
        // No track chosen yet: play starts at the first one.
        click(R.id.play);
        host.advance(1000);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // While paused the elapsed time blinks with a half-second period: hidden at 500 ms, shown
        // again at 1000 ms; pressing play must leave it visible whatever phase it was in.
        host.advance(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        host.advance(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        host.advance(500);

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        // Resumed at 1 s, so Tone A ends 2 s later.
        host.advance(2100);
        assertEquals("Tone B", service().getTrackTitle());

        // Stop is reached through the options menu, not a button, and must also leave the
        // foreground and clear the track, so the controls go back to 0:00 and an empty title.
        activity.onOptionsItemSelected(optionsMenu().findItem(R.id.stop));
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertFalse(service().hasTrack());
        assertTrue(shadowOf(service()).isForegroundStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(0, seekBar().getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void prevNextMoveThroughServiceAndDragSeeks() {
        tapRow(1);
        click(R.id.next);
        assertEquals("Tone C", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        // Next on the last track wraps to the first and previous wraps back to the last, so
        // currentIndex ends at 2 (Tone C).
        click(R.id.next);
        assertEquals("Tone A", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone C", text(R.id.track_title));
        assertEquals(2, service().getPlaylist().currentIndex());

        // Calls the listener directly with fromUser true, as a drag would; without settle the seek
        // would not yet reach the service.
        shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 2500, true);
        host.settle();
        assertEquals(2500, service().getPosition());
        assertEquals(2500, seekBar().getProgress());
        // 2500 ms shows as 0:02, so the elapsed text rounds down to whole seconds, like 0:01 for a
        // position between 1000 and 1999 ms.
        assertEquals("0:02", text(R.id.time_current));
        // Half a second after the seek the last track ends, with repeat off.
        host.advance(600);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
    }

    /**
     * The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS. With OFF, B ends into C and C ends
     * playback. One click (ONE_TRACK) keeps C playing after it ends. A second click (ALL_TRACKS)
     * wraps C to A, and the row highlight follows.
     */
    @Test
    public void trackEndFollowsRepeatMode() {
        tapRow(1);
        host.advance(3000);
        assertEquals("Tone C", service().getTrackTitle());
        host.advance(3000);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());

        click(R.id.indicator_repeat);
        tapRow(2);
        host.advance(3000);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals("Tone C", service().getTrackTitle());

        click(R.id.indicator_repeat);
        host.advance(3000);
        assertEquals("Tone A", service().getTrackTitle());
        assertEquals("Tone A", text(R.id.track_title));
        assertTrue(highlighted(0));
        assertFalse(highlighted(2));
    }

    /**
     * Shuffle on, then two clicks set repeat to ALL_TRACKS so that playback does not stop after a
     * round.
     */
    @Test
    public void shufflePlaysAShuffledOrder() {
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        // The list order goes A, B, C. Each reshuffle puts C after A in half the orders.
        boolean shuffled = false;
        // Switching shuffle off and on again reshuffles; with a one-in-two chance per attempt,
        // forty misses in a row has odds of about one in 10^12.
        for (int attempt = 0; attempt < 40 && !shuffled; attempt++) {
            tapRow(0);
            host.advance(3000);
            shuffled = "Tone C".equals(service().getTrackTitle());
            if (!shuffled) {
                click(R.id.indicator_shuffle);
                click(R.id.indicator_shuffle);
            }
        }
        assertTrue(shuffled);
        // Having seen A then C, the remaining track B follows, and repeat-all then brings A again.
        host.advance(3000);
        assertEquals("Tone B", service().getTrackTitle());
        host.advance(3000);
        assertEquals("Tone A", service().getTrackTitle());
    }

    /**
     * A mode shown as on uses the same colour filter as the play button, and one shown as off does
     * not. That is why the filters are compared with play's filter and not with a fixed colour.
     */
    @Test
    public void indicatorsAndMenuSetModesThatSurviveRestart() {
        ImageView play = activity.findViewById(R.id.play);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), indicator(R.id.indicator_shuffle).getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertNotEquals(play.getColorFilter(), indicator(R.id.indicator_shuffle).getColorFilter());

        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(R.id.indicator_repeat));
        assertEquals(play.getColorFilter(), indicator(R.id.indicator_repeat).getColorFilter());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, iconOf(R.id.indicator_repeat));
        assertEquals(play.getColorFilter(), indicator(R.id.indicator_repeat).getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertNotEquals(play.getColorFilter(), indicator(R.id.indicator_repeat).getColorFilter());
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());

        // optionsMenu builds a fresh menu each time, so the items picked here only change the
        // service's modes; the menu's checked state is read after the restart.
        MenuBuilder menu = optionsMenu();
        activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());

        // After a restart the new screen must rebuild both the menu checks and the indicator icon
        // and tint from the stored modes, and must hand them to the new service.
        restart();
        launch(null);
        menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(R.id.indicator_repeat));
        assertEquals(activity.<ImageView>findViewById(R.id.play).getColorFilter(),
                indicator(R.id.indicator_shuffle).getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
    }

    @Test
    public void autoPlayTrackPlaysOnceServiceConnects() {
        // Started anew, the screen loads its saved playlist and then plays the asked track.
        restart();
        // AutoPlayTrack 2 must wait until the service is bound and the saved list is loaded;
        // playing earlier would find no playlist.
        launch(new Intent(host.app, Audio443231.class).putExtra("AutoPlayTrack", 2));

        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals("Tone C", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playIntentLoadsItsPlaylistThroughTheManager() {
        // The first start saved the playlist; a new service holds none.
        String playlistId = service().getPlaylist().id;
        restart();
        assertNull(service().getPlaylist());

        // The play intent carries the playlist id and a PendingIntent to the manager's load, so
        // the service can fetch the list it lacks and then play track 2.
        host.app.startService(playIntent(playlistId, 2, loadIntent()));
        host.settle();

        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals(playlistId, service().getPlaylist().id);
        assertEquals(3, service().getPlaylist().size());
        assertEquals("Tone C", service().getTrackTitle());

        // A screen opened afterwards must show the track the service is already playing, not start
        // one of its own.
        launch(null);
        assertEquals("Tone C", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void unsentLoadIntentDropsThePendingPlay() {
        String playlistId = service().getPlaylist().id;
        restart();

        // A cancelled PendingIntent cannot be sent, so the service never gets the list and must
        // give up the play instead of keeping it pending.
        PendingIntent load = loadIntent();
        load.cancel();
        host.app.startService(playIntent(playlistId, 2, load));
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());

        // The playlist the screen loads now must not start the dropped play.
        launch(null);
        assertEquals(playlistId, service().getPlaylist().id);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
    }

    /**
     * The numbers are context-menu groups: 14 plays a row, 15 resumes, 16 pauses and 17 stops.
     * AppHost.contextItem takes the row before the group, choose the group first, and a null item
     * means the entry is absent for that row.
     */
    @Test
    public void contextMenuPlaysPausesAndStopsRows() {
        choose(14, 1);
        choose(14, 2);
        assertEquals("Tone C", text(R.id.track_title));

        // The playing row offers pause and stop, not play or resume; other rows offer neither.
        assertNull(AppHost.contextItem(activity, 2, 14));
        assertNull(AppHost.contextItem(activity, 2, 15));
        assertNull(AppHost.contextItem(activity, 0, 16));
        assertNull(AppHost.contextItem(activity, 0, 17));
        choose(16, 2);
        assertEquals(AudioService.PlaybackState.Paused, service().getState());
        choose(15, 2);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        choose(17, 2);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    /**
     * Forty rows of the same tone are more than one screen holds, so scrolling to row 39 recycles
     * row 2 out of the list, and row returns null for it.
     */
    @Test
    public void gotoCurrentTrackScrollsToIt() throws IOException {
        String[] files = new String[40];
        String[] words = new String[40];
        Arrays.fill(files, "tone_a.ogg");
        Arrays.fill(words, "asset");
        restart();
        // The key and file name match what the screen itself loads, so the launch shows these
        // forty rows instead of the shipped three.
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("Audio443231/playlist_868652_679314_443231", "Songs")
                .addTracks(files, words, words, words).build()).save(host.app, "Audio443231_playlist.json");
        launch(null);
        MenuItem gotoCurrent = optionsMenu().findItem(R.id.goto_current_track);
        activity.onOptionsItemSelected(gotoCurrent);
        // Before any track is chosen, the menu item only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        tapRow(2);
        activity.<RecyclerView>findViewById(R.id.recycler).scrollToPosition(39);
        assertNull(row(2));
        activity.onOptionsItemSelected(gotoCurrent);
        assertTrue(row(2).isShown());
    }

    @Test
    public void unplayableSourceShowsErrorInTitle() throws Exception {
        // Any player given Tone B's asset source fails to load, whether it is reached by a tap or
        // by the end of another track.
        ShadowMediaPlayer.addException(assetSource("tone_b.ogg"), new IOException("unreadable"));

        tapRow(1);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals("Unable to play Tone B", text(R.id.track_title));

        // Reached by the end of Tone A, it stops there too.
        tapRow(0);
        host.advance(3000);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals("Unable to play Tone B", text(R.id.track_title));
    }

    /**
     * The provider gives every source 3000 ms and no preparation delay, and only Tone B an error
     * at 1000 ms. Repeat-all is set so that a player that moved on after the error would be seen
     * playing; it must instead stay stopped on index 1.
     */
    @Test
    public void playerErrorStopsWithoutMovingOn() throws Exception {
        final DataSource toneB = assetSource("tone_b.ogg");
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
            if (source.equals(toneB)) {
                info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            return info;
        });
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);

        tapRow(1);
        host.advance(1000);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals("Unable to play Tone B", text(R.id.track_title));
        host.advance(3000);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals(1, service().getPlaylist().currentIndex());
    }

    /**
     * A 500 ms preparation delay for every source keeps the player in Preparing right after the
     * tap, so pause and play can be pressed during preparation.
     */
    @Test
    public void pauseWhilePreparingWaitsForPlay() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 500));

        tapRow(0);
        assertEquals(AudioService.PlaybackState.Preparing, service().getState());
        click(R.id.pause);
        host.advance(4000);
        // Prepared while paused: it stays paused at its start.
        assertEquals(AudioService.PlaybackState.Paused, service().getState());
        assertEquals(0, service().getPosition());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        host.advance(3000);
        assertEquals("Tone B", service().getTrackTitle());

        // Paused and played again before it is prepared: it starts once prepared.
        click(R.id.pause);
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Preparing, service().getState());
        host.advance(500);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals("Tone B", service().getTrackTitle());
    }

    /**
     * A null intent uses the plain launch; setup runs create, start and resume, and settle then
     * lets the service bind and the playlist load.
     */
    private void launch(Intent intent) {
        controller = (intent == null ? Robolectric.buildActivity(Audio443231.class)
                : Robolectric.buildActivity(Audio443231.class, intent)).setup();
        activity = controller.get();
        host.settle();
    }

    /**
     * Ends the screen and the services, as when the app is started anew; files and preferences stay.
     */
    private void restart() {
        // The screen is ended and its stop work settled before the host closes, so the save made
        // on stop reaches the files the next host reads.
        controller.pause().stop().destroy();
        host.settle();
        host.close();
        host = new AppHost();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // The click's effects go through the service, so settle must run before the result is
        // checked.
        host.settle();
    }

    /**
     * Lays the list out first, as the next frame would, so the row knows its position.
     */
    private View row(int index) {
        return AppHost.row(activity, index);
    }

    private void tapRow(int index) {
        row(index).performClick();
        host.settle();
    }

    /**
     * The row background must be a ColorDrawable or the cast fails; any non-transparent colour
     * counts as highlighted.
     */
    private boolean highlighted(int index) {
        return ((ColorDrawable) row(index).getBackground()).getColor() != Color.TRANSPARENT;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SeekBar seekBar() {
        return activity.findViewById(R.id.seekbar);
    }

    private ImageView indicator(int id) {
        return activity.findViewById(id);
    }

    /**
     * Gives the resource id the indicator's drawable was created from, so icons compare as ids.
     */
    private int iconOf(int id) {
        return shadowOf(indicator(id).getDrawable()).getCreatedFromResId();
    }

    /**
     * Builds a fresh menu and runs create then prepare, as the framework does before showing it,
     * so checked and visible states reflect the current modes.
     */
    private MenuBuilder optionsMenu() {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * Picks the entry from the menu that a long press on the row builds.
     */
    private void choose(int group, int row) {
        // onContextItemSelected must report the item handled; the settle lets the resulting
        // service call finish.
        assertTrue(activity.onContextItemSelected(AppHost.contextItem(activity, row, group)));
        host.settle();
    }

    /**
     * Asset sources reach the player as a file descriptor; naming them by their offset in the
     * package lets one tone be singled out.
     */
    private DataSource assetSource(String asset) throws IOException {
        // The transform is set before the player opens the asset, so the player and this method
        // name the same source alike. The descriptor can be closed first because only its start
        // offset is kept.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = host.app.getAssets().openFd(asset);
        fd.close();
        return DataSource.toDataSource("asset@" + fd.getStartOffset());
    }

    /**
     * The same load intent the screen's context-menu group 11 builds.
     */
    private PendingIntent loadIntent() {
        // Request code 1 with no flags; calling cancel on it also cancels the matching
        // PendingIntent that is sent in playIntent.
        return PendingIntent.getService(host.app, 1,
                Audio443231_PlaylistManager.createLoadIntent(host.app, "Audio443231_playlist.json"), 0);
    }

    private Intent playIntent(String playlistId, int trackIndex, PendingIntent load) {
        // Every extra is named under the package prefix; the track index is zero-based, so 2 is
        // Tone C.
        Intent intent = new Intent(PKG + ".audio.action.PLAY", null, host.app, AudioService.class);
        intent.putExtra(PKG + ".extra.TRACK_INDEX", trackIndex);
        intent.putExtra(PKG + ".extra.PLAYER_TYPE", 0);
        intent.putExtra(PKG + ".extra.PLAYLIST_ID", playlistId);
        intent.putExtra(PKG + ".extra.PLAYLIST_MANAGER_PREFIX", Audio443231_PlaylistManager.getActionPrefix());
        intent.putExtra(PKG + ".extra.PLAYLIST_LOAD_INTENT", load);
        return intent;
    }
}
