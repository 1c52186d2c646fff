/*
 * Robolectric tests that drive the Audio443231 activity's context and options menus and check what
 * comes out: sounds set through SetRingtoneService, the permission prompts that come before them,
 * refusal toasts, and share intents. setUp registers MediaStand as the media store and mounts
 * external storage. It also collects the service's local result broadcasts in results. Each test
 * first fixes the permission state and, if needed, saves a playlist, then calls start(). It then
 * picks menu entries and, where a service was started, runs it through runRingtoneService before
 * reading results, MediaStand's rows and the default sound uris.
 */
package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Ringtone, notification and alarm sound from a track's context menu, through the
 * permission chain to SetRingtoneService; the requests that are refused; sharing.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
    /**
     * Storage permission that the tests grant, deny and mark for rationale.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Only ever compared as text: savePlaylist makes it the second track, and sharing that track
     * must yield "Radio " followed by this string.
     */
    private static final String LIVE_URL = "http://127.0.0.1:9/live";

    private AppHost host;
    private MediaStand media;
    /**
     * Every result broadcast, in arrival order; JUnit builds a new instance per test, so each test
     * starts with an empty list.
     */
    private final List<Intent> results = new ArrayList<>();
    private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            results.add(intent);
        }
    };

    /**
     * Stands for the device's media store: keeps the rows it is given and reports each as audio.
     */
    public static class MediaStand extends ContentProvider {
        /**
         * Inserted rows in insertion order; a row's id is its 1-based position, which mediaRow
         * rebuilds.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the list size after the add: the third insert returns the given uri with 3
            // appended.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // A type is returned for every uri, including lookups through the "0@" authority
            // registered in setUp.
            return "audio/ogg";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // A fresh host per test, closed again in tearDown.
        host = new AppHost();
        // Registered under MediaStore.AUTHORITY, so inserts into the external audio uri land in
        // media.rows.
        media = Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
        // RingtoneManager asks for the type of the uri with the user id added ("0@media"); Android
        // strips that id to find the provider, Robolectric does not.
        ShadowContentResolver.registerProviderInternal("0@" + MediaStore.AUTHORITY, media);
        // Storage counts as mounted unless a test changes it; the toast test removes it and
        // restores it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // An intent with no categories still matches this filter, because a filter matches when
        // each of the intent's categories is in it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the application context, so broadcasts the service sends through its local
        // manager reach results.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(resultReceiver, filter);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * With both permissions held, each of the three entries copies its track to shared storage,
     * adds it to the media store flagged for its type, makes it that type's default and reports
     * RINGTONE_SET; each type keeps its own default.
     */
    @Test
    public void eachSoundEntrySetsItsOwnDefault() throws IOException {
        // Both permissions are set before start(), so no prompt appears on any of the three
        // entries.
        setCanWrite(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        Audio443231 activity = start();

        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] files = {"tone_a.ogg", "tone_b.ogg", "tone_c.ogg"};
        String[] titles = {"Tone A", "Tone B", "Tone C"};
        // Groups 1, 2 and 3 are the ringtone, notification and alarm entries. track = group - 1
        // gives each entry its own track: group 2 uses track 1, tone_b.ogg, the notifications
        // directory and "Tone B.ogg".
        for (int group = 1; group <= 3; group++) {
            int track = group - 1;
            assertTrue(activity.onContextItemSelected(AppHost.contextItem(activity, track, group)));
            // The menu entry only starts the service; the copy, insert and broadcast happen when
            // it is run here.
            runRingtoneService();

            // results grows across the loop, so the newest entry belongs to this pass.
            Intent result = results.get(results.size() - 1);
            assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, result.getAction());
            assertEquals(types[track], result.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));

            File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[track]), titles[track] + ".ogg");
            // The public copy must match the asset byte for byte.
            assertArrayEquals(read(activity.getAssets().open(files[track])), read(new FileInputStream(copy)));
            // The last row is this pass's insert, since each pass adds exactly one.
            ContentValues row = media.rows.get(media.rows.size() - 1);
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(titles[track], row.getAsString(MediaStore.MediaColumns.TITLE));
            // Exactly one type flag is true per row, the one for this entry's group.
            assertEquals(group == 1, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
            assertEquals(group == 2, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
            assertEquals(group == 3, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        }
        // Three passes, one broadcast each; an ACTION_ERROR would have made this four or failed
        // the action check above.
        assertEquals(3, results.size());
        // Each type's default is its own media row: setting the later types left the earlier alone.
        for (int track = 0; track < 3; track++) {
            // Passes insert rows 1, 2 and 3 in order, so track t's type must still point at row t
            // + 1 after the later types were set.
            assertEquals(mediaRow(track + 1), RingtoneManager.getActualDefaultRingtoneUri(activity, types[track]));
        }
    }

    /**
     * Without either permission: the write-settings prompt opens the settings screen with code 50;
     * once that grants, the storage rationale is shown, its OK asks for storage with the entry's
     * code, and the grant sets the sound.
     */
    @Test
    public void missingPermissionsAreAskedForInTurn() {
        setCanWrite(false);
        shadowOf(host.app).denyPermissions(STORAGE);
        Audio443231 activity = start();
        // With a rationale due, the storage step goes through a dialog instead of asking at once.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        ShadowActivity shadow = shadowOf(activity);

        // Track 1 with group 2, the notification entry.
        assertTrue(activity.onContextItemSelected(AppHost.contextItem(activity, 1, 2)));
        clickOk(activity, R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(50, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:" + AppHost.PKG), settings.intent.getData());

        // Write access is granted before the result is delivered, so the write-settings check
        // passes when the chain continues.
        setCanWrite(true);
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        // No storage request yet: the rationale dialog must be accepted first.
        assertNull(shadow.getLastRequestedPermission());
        clickOk(activity, R.string.file_save_permission_request);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // The request code equals the entry's group id: 2 for notification here, 1 for ringtone in
        // the refusal test.
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        // Nothing is started until the storage grant arrives.
        assertNull(shadowOf(host.app).peekNextStartedService());

        shadowOf(host.app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(2, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        runRingtoneService();
        // The first and only broadcast of this test.
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, results.get(0).getAction());
        // Row 1, because this is the test's first insert.
        assertEquals(mediaRow(1), RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }

    /**
     * A refusal at any step ends the request: write settings still denied after the settings
     * screen, the storage rationale declined, or the storage permission denied.
     */
    @Test
    public void refusedPermissionSetsNothing() {
        setCanWrite(false);
        shadowOf(host.app).denyPermissions(STORAGE);
        Audio443231 activity = start();
        ShadowActivity shadow = shadowOf(activity);

        activity.onContextItemSelected(AppHost.contextItem(activity, 0, 3));
        clickOk(activity, R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        // Cancelled with write access still errored, so the chain stops before storage is asked
        // for.
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadow.getLastRequestedPermission());

        setCanWrite(true);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        // A second alarm request, now past the write-settings step, stopped at the rationale's
        // negative button.
        activity.onContextItemSelected(AppHost.contextItem(activity, 0, 3));
        Dialog rationale = ShadowDialog.getLatestDialog();
        ((AlertDialog) rationale).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the main-looper work posted by the click before checking that no request followed.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadow.getLastRequestedPermission());

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        // With no rationale due, the ringtone entry asks for storage directly with code 1, and the
        // denial below ends it.
        activity.onContextItemSelected(AppHost.contextItem(activity, 0, 1));
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        activity.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        // Across all three refused attempts no service was started and neither default was set.
        assertNull(shadowOf(host.app).peekNextStartedService());
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM}) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, type));
        }
    }

    /**
     * A live stream, missing external storage and, for the ringtone, a device without telephony
     * are each refused with their own toast, and the service is never started. Without
     * telephony the menu does not offer the ringtone, but still offers the other sounds.
     */
    @Test
    public void unsettableRequestsAreRefusedWithToasts() throws IOException {
        // The saved playlist makes track 1 a live stream for the first refusal.
        savePlaylist();
        setCanWrite(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        Audio443231 activity = start();

        activity.onContextItemSelected(AppHost.contextItem(activity, 1, 2));
        assertEquals(activity.getString(R.string.unable_to_set_live_stream,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());

        // Storage removed only for the alarm attempt, then mounted again so the telephony case
        // fails for its own reason.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        activity.onContextItemSelected(AppHost.contextItem(activity, 0, 3));
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // A null item means the menu no longer offers the ringtone entry for track 0; the
        // notification entry remains.
        assertNull(AppHost.contextItem(activity, 0, 1));
        assertNotNull(AppHost.contextItem(activity, 0, 2));
        // A ringtone entry from a menu built while there was a phone.
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        activity.onContextItemSelected(ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    /**
     * The context menu shares the track's title with artist, album and year, and a remote
     * item's url; the options menu shares the app's name while nothing is current, the playing
     * track's title while one plays, and the playlist's current track after stop.
     */
    @Test
    public void shareSendsTheTrackOrTheAppName() throws IOException {
        savePlaylist();
        Audio443231 activity = start();
        MenuItem share = optionsItem(activity, R.id.share);

        // Nothing is current at start, so the app name is shared.
        activity.onOptionsItemSelected(share);
        assertEquals(listeningTo(activity, activity.getString(R.string.app_name)), sharedText(activity));

        // Group 4 is the share entry; the asset track has metadata, giving "title (artist, album,
        // year)".
        assertTrue(activity.onContextItemSelected(AppHost.contextItem(activity, 0, 4)));
        assertEquals(listeningTo(activity, "Tone A (Artist, Album, 2001)"), sharedText(activity));
        // The live track has no metadata, so its title is followed by its url.
        assertTrue(activity.onContextItemSelected(AppHost.contextItem(activity, 1, 4)));
        assertEquals(listeningTo(activity, "Radio " + LIVE_URL), sharedText(activity));

        // A row click starts playback; settle lets the service reach Playing.
        AppHost.row(activity, 0).performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, host.service(AudioService.class).getState());
        activity.onOptionsItemSelected(share);
        // While playing, only the bare title is shared.
        assertEquals(listeningTo(activity, "Tone A"), sharedText(activity));

        activity.onOptionsItemSelected(optionsItem(activity, R.id.stop));
        host.settle();
        activity.onOptionsItemSelected(share);
        // After stop, share falls back to the playlist's current track, again with its metadata.
        assertEquals(listeningTo(activity, "Tone A (Artist, Album, 2001)"), sharedText(activity));
    }

    private Audio443231 start() {
        // setup() takes the activity through create, start and resume, and host.settle() runs
        // before the test's first step, so permissions and playlist must already be in place.
        Audio443231 activity = Robolectric.buildActivity(Audio443231.class).setup().get();
        host.settle();
        return activity;
    }

    /**
     * The playlist the manager's LOAD reads at start: an asset with artist, album and year, and a
     * live stream.
     */
    private void savePlaylist() throws IOException {
        // The four arrays are parallel, one index per track: file or url, title, an empty third
        // value, and the kind.
        Playlist playlist = new Playlist.PlaylistExpander("Audio443231/playlist_868652_679314_443231", "Songs")
                .addTracks(new String[]{"tone_a.ogg", LIVE_URL}, new String[]{"Tone A", "Radio"},
                        new String[]{"", ""}, new String[]{"asset", "live"})
                .build();
        // Only track 0 gets artist, album and year.
        AudioItem item = playlist.getItem(0);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "2001";
        new Playlist.PlaylistLoader(playlist).save(host.app, "Audio443231_playlist.json");
    }

    private void setCanWrite(boolean allowed) {
        // Sets the write-settings app op for this process's uid and package, which is what
        // Settings.System.canWrite reads; MODE_ERRORED counts as denied.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static Uri mediaRow(int row) {
        // Matches MediaStand's ids under the external audio uri: mediaRow(2) is the second insert.
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
    }

    private static MenuItem optionsItem(Audio443231 activity, int id) {
        // Options items are read from the toolbar that serves as the action bar.
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(id);
    }

    private static void clickOk(Audio443231 activity, int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Fails unless the newest dialog is the expected prompt, so a skipped or reordered step
        // shows up here.
        assertEquals(activity.getString(message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so work posted by the click runs before the caller checks for
        // requests or started activities.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The next started service must be the ringtone request; AppHost then runs it.
     */
    private void runRingtoneService() {
        // peek leaves the intent queued; the checks only confirm that the next started service is
        // SetRingtoneService.
        Intent intent = shadowOf(host.app).peekNextStartedService();
        assertNotNull(intent);
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        // Settling is the step that actually runs the service's work, so results and rows can be
        // read right after.
        host.settle();
    }

    private static String listeningTo(Context context, String text) {
        return context.getString(R.string.listening_to, text);
    }

    private static String sharedText(Audio443231 activity) {
        // getNextStartedActivity takes the intent off the queue, so each call reads the next share
        // in order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // Reads until end of stream, then closes the stream, whether it is the asset or the copied
        // file.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }
}
