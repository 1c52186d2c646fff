/*
 * Runs a screen that lists a playlist of audio tracks, controls playback through a bound playback
 * service and keeps a bound cache service in step with the list. onCreate builds the views and
 * either builds the playlist from resource arrays or asks a playlist manager service to load or
 * expand it. The manager replies by local broadcast, and PlaylistManagerReceiver then installs the
 * shared playlist. onStart binds both services and registers the receivers, and onServiceConnected
 * reconciles the screen's playlist with the service's. onStop saves, unbinds and unregisters, so
 * each visible period pairs one bind with one unbind. The playlist field, the two service
 * references and the pending play and permission fields are shared by the lifecycle methods, the
 * listeners and the receivers.
 */
package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport and mode buttons and its own item and
 * context-menu listener for the playlist adapter, so those callbacks arrive as onClick,
 * onItemClick and onItemContextMenu on this object.
 */
public class Audio443231 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean enabled = true;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing. Several
     * branches compare it with the no_track string to decide whether a title is already shown, and
     * it is saved and restored across recreation.
     */
    private String statusText;
    /**
     * Header color taken from onToolbarSwatchReady and applied to the inflated controls bar
     * background.
     */
    private int toolbarColor;
    /**
     * True when the resource arrays allow the playlist to be expanded through the manager service.
     * It decides whether onCreate loads asynchronously, whether onStop saves and whether onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track starts once both the playlist and the playback service are ready.
     * refreshPlaylistView and onServiceConnected clear it after acting.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item from the options menu. It is null until onCreateOptionsMenu runs, or
     * whenever the refresh entry has been removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was requested while the menu item did not exist yet.
     * onCreateOptionsMenu replays it, and it is saved in the instance state so the request
     * survives recreation.
     */
    private boolean progressStarted;
    /**
     * Whether the options menu keeps its refresh entry. It is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Bound playback service, set in playbackConnection and dropped in onDestroy. Most methods
     * test it for null because binding finishes asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * True between the cache connection callback and onStop or a disconnect. refreshPlaylistView
     * reruns the cache reconciliation only while it is set.
     */
    private boolean cacheBound;
    private CacheUpdateTask cacheUpdateTask;
    /**
     * The cache service seen through its poller role. It is kept here so that whichever of the two
     * connections completes second can still hand it to the playback service.
     */
    private PlaybackPoller playbackPoller;
    /**
     * The playlist on screen. It can be replaced by the service's own instance when they match, or
     * by the manager's shared instance when a load or expand finishes, so code must not hold an
     * old reference across those events.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Vertical scroll of the track info dialog, captured on save and reapplied after the dialog
     * lays out.
     */
    int trackInfoScrollY;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. -1 means none, and it is
     * reset to -1 once it has been acted on.
     */
    private int pendingPlayIndex = -1;
    /**
     * These six strings hold the text shown by track info dialog 2. showTrackInfo fills them, and
     * they are saved and restored so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information progress dialog 3 is fetching. It is saved as a parcelable so a fetch
     * cut short by recreation is restarted.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. The progress dialog's cancel and onDestroy cancel it.
     */
    TrackInfoLoadTask pendingTask;
    /**
     * Text reported by onInvalidPage from a background fetch. It is volatile because the listener
     * may write it off the main thread, and isNewTrackInfo compares it before fetching again.
     */
    volatile String lastBadHtml;
    /**
     * True while info dialog 2 is meant to be visible. It clears on OK or cancel, and it forces a
     * fresh playlist load when the screen is recreated with the dialog open.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int appNameRes = -1;
    /**
     * Ringtone request waiting for a permission step. The codes are 1 for ringtone, 2 for
     * notification and 3 for alarm, and -1 means none. With pendingTrackIndex it survives the
     * permission dialog, the system settings screen and recreation.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Default ARGB color for the controls. applyThemeColors replaces themeColor and tintColor in
     * onCreate and again when the toolbar swatch arrives.
     */
    private int themeColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * serviceBound is set only once the connection arrives, and serviceStartRequested as soon as
     * bindService is called. Together they stop onStart and playTrackAt from binding twice, and
     * they tell onStop that an unbind is owed.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Switches for the context menu entries. onContextItemSelected checks them again before
     * acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Phase of the paused-time blink. The Blinker runnable flips it on each tick.
     */
    private boolean blinkVisible = false;

    /**
     * The Handler is created with the activity, so runnables posted by background callbacks run on
     * the thread that owns the views.
     */
    private final Handler handler = new Handler();

    // Toggles the current time display while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // blinkVisible starts false, so the first tick hides the time, the next shows it,
                // and so on. stopBlinking forces the view visible again.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The runnable reschedules itself only while the service is playing, so
                    // pausing or stopping ends the chain. updateMediaControls starts a new chain
                    // when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. A titled item gives the title, then any of artist, album
     * and year in brackets joined by commas, then the URL when showsUrl is true. For example,
     * title "Song", artist "A" and year "2001" with no album give "Song (A, 2001)". An untitled
     * item gives only its URL. The result is always passed through the listening_to format string.
     */
    private String buildShareText(AudioItem audioItem) {
        String shareText = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {

                shareText = title;

                // Append the album, artist, year, etc. if available
                String artist = audioItem.artist;

                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Append the album, artist, year if any are non-empty
                if (hasArtist || hasAlbum || hasYear) {

                    shareText += " (";

                    // The first non-empty field opens the bracket without a comma, and each later
                    // one is preceded by ", ". Artist alone therefore gives "(A)" and album plus
                    // year gives "(B, 2001)".
                    if (hasArtist) {
                        shareText += artist;
                        if (hasAlbum) {
                            shareText += ", " + album;
                        }
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        shareText += album;
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasYear) {
                        shareText += year;
                    }

                    shareText += ")";
                }

                // The URL is appended only to a titled item, after a space, and only when the item
                // reports that its URL may be shown.
                if (audioItem.showsUrl()) {

                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.url;
                }
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    shareText = audioItem.url;
                }
            }
        }
        // Even a null item or an item with no title and no URL still yields the formatted
        // listening_to string, wrapped around the empty text.
        shareText = getString(R.string.listening_to, shareText);

        return shareText;
    }

    /**
     * Runs the storage-permission step for a ringtone-type request. The code and track are stored
     * first because the rationale dialog and the system permission prompt answer asynchronously
     * and read them back. If the permission is already granted, the matching SetRingtoneService
     * call runs at once and the pending fields clear. Otherwise the answer continues in
     * onRequestPermissionsResult under the same request code.
     */
    private void requestStoragePermissionAndSet(final int requestCode, final int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request uses the stored pendingRequestCode rather than the
                                // argument, so the code that reaches onRequestPermissionsResult is
                                // whatever is pending when the user taps OK.
                                ActivityCompat.requestPermissions(
                                        Audio443231.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            default:
                                // The negative button and any other choice drop the pending
                                // request, so a later permission result cannot act on it.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {

            // Request codes map to ringtone types: 1 is ringtone, 2 is notification and 3 is
            // alarm. Any other code does nothing here.
            switch (requestCode) {
                case 1:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The request completed synchronously, so nothing is pending any more.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing the maximum age as an
     * extra. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver, and NOT_LOADED falls back to expandPlaylist. onCreate passes 0 when
     * track info was open, and a day otherwise.
     */
    private void loadPlaylistAsync(long maxAge) {
        Intent intent = new Intent("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.Audio443231.PlaylistManager.action.LOAD",
                null, this, Audio443231_PlaylistManager.class);
        intent.putExtra("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.PlaylistManager.extra.FILENAME",
                "Audio443231_playlist.json");
        intent.putExtra("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Receives the result of an info fetch, which may be called from a task callback. It clears
     * the pending fields first, then posts the UI work: it closes progress dialog 3, builds the
     * dialog text and opens dialog 2, whose views onPrepareDialog fills from the trackInfo fields.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {

        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // removeDialog rather than dismiss discards the managed progress dialog, so
                    // the next showDialog(3) builds it again and onPrepareDialog starts a new
                    // fetch.
                    removeDialog(3);

                    String shoutcast = "";
                    // TrackInfo.empty() is compared by identity, so only that exact instance, or
                    // null, takes the plain-title branch.
                    if (info != null && info != TrackInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // With a description, the title becomes the item title, a blank line, then
                        // the description. Without one it is the title alone.
                        trackInfoTitle = (info.description().length() > 0 ?
                                item.title + newline + newline + info.description() :
                                item.title);

                        // The stream status block is built line by line: online or offline,
                        // current and unique listeners, peak, maximum and bitrate, each on its own
                        // line through the format strings.
                        shoutcast = (getString(info.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)) +
                                newline + getString(R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are set to empty strings so that onPrepareDialog
                    // hides their sections. Only title, stream status and description can show for
                    // this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // The scroll is reset so that a new result opens at the top instead of at the
                    // previous dialog's position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * The local playlist is shuffled first. The service's playlist is reshuffled only when equals
     * reports it differs, so a shared instance is not shuffled twice. The mode is then stored and,
     * for a non-empty text, announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {

        if (playlist != null) {

            playlist.shuffleMode = shuffleMode;

            // Only SHUFFLE reorders the list. Choosing SEQUENTIAL only records the mode and leaves
            // the current order as it is.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {

            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.equals(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences sharedPref = getAppPreferences();
        if (sharedPref != null) {
            SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
            if (sharedPrefEditor != null) {
                // PLAYLIST_MODE is the key loadShuffleMode reads back. commit writes
                // synchronously, so the indicator and menu code that call loadShuffleMode next see
                // the new value.
                sharedPrefEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                sharedPrefEditor.commit();
            }
        }

        // The options menu passes null and the shuffle button passes a message, so only button
        // presses produce a toast.
        if (toastText != null)

        {
            if (toastText.length() > 0) {
                showToast(toastText);
            }
        }
    }

    /**
     * Shows the shuffle state through the tint. SHUFFLE keeps the current drawable and applies the
     * theme color, while SEQUENTIAL and any other mode restore the shuffle icon with the softer
     * tint color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton v = findViewById(R.id.indicator_shuffle);
        if (v != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    v.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps to the repeat-one icon. ONE_TRACK and ALL_TRACKS are tinted with the theme
     * color, and OFF and any other mode use the softer tint color with the plain repeat icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView v = findViewById(R.id.indicator_repeat);
        if (v != null) {
            switch (repeatMode) {
                case OFF:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    v.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.resolveAttrColor(this, R.attr.colorPrimary));
                    v.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service takes the repeat mode through setRepeatMode and the local
     * playlist gets the field directly. The mode is stored under REPEAT_MODE for loadRepeatMode,
     * and a toast appears only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPref = getAppPreferences();
        if (sharedPref != null) {
            SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
            if (sharedPrefEditor != null) {
                sharedPrefEditor.putString("REPEAT_MODE", repeatMode.name());
                sharedPrefEditor.commit();
            }
        }

        if (toastText != null)

        {
            if (toastText.length() > 0) {
                showToast(toastText);
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument, while
     * back or an outside touch goes to the cancel listener. Callers treat anything other than
     * BUTTON_POSITIVE as a refusal.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is working on this screen's playlist. The buttons are looked up lazily because they
     * live in the stub inflated in onCreate.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseAndHidePlay = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPauseAndHidePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPauseAndHidePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true for a non-null value that differs from lastBadHtml. For example, with
     * lastBadHtml null any non-null URL counts as new, while a URL equal to the stored text makes
     * onPrepareDialog show empty info instead of fetching again.
     */
    private boolean isNewTrackInfo(String fromHtml) {

        boolean isNew = false;

        if (fromHtml != null) {

            if (!fromHtml.equals(lastBadHtml)) {
                isNew = true;
            }


        }

        return isNew;
    }

    /**
     * Empty or null text is ignored. The single Toast is created once with empty text and then
     * retargeted, so rapid messages replace each other.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Asks the user to grant system-settings write access by opening the settings screen for this
     * package with request code 50. The pending code and track are stored first, so
     * onActivityResult can continue to the storage step if access is granted. A refusal or a
     * cancel clears them.
     */
    private void requestWriteSettingsAndSet(final int requestCode, final int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.torravex.russianpopsinger.pupularsong.egorkreednewsong"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * The view is looked up on first use and cached. Calls made before the controls exist are
     * dropped silently.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Chooses the control colors. An argument of -1 derives themeColor as the contrast of the
     * toolbar theme's color, and any other value is used as is. tintColor then blends the toolbar
     * theme color with themeColor, giving the shuffle and repeat indicators a softer shade. If no
     * toolbar theme resolves, themeColor keeps its previous value and tintColor equals it.
     */
    private void applyThemeColors(int toolbarColor) {

        if (toolbarColor == -1) {
            int resId = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
            if (resId != 0) {
                themeColor = ThemeUtils.contrastColor(ThemeUtils.resolveThemeColor(this, resId));
            }
        } else {
            themeColor = toolbarColor;
        }

        tintColor = themeColor;
        int resId = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
        if (resId != 0) {
            tintColor = ThemeUtils.blendColor(ThemeUtils.resolveThemeColor(this, resId), themeColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and that a ringtone is not requested on a
     * device without telephony. Each failure shows a long toast naming the case. On success the
     * item, playlist folder and ringtone type go to SetRingtoneService.
     */
    private void startSetRingtoneService(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {

                    if (item.kind.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSetTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Makes the index current in the local playlist, then looks the item up through the adapter,
     * so nothing plays when there is no adapter or the index has no item. The playlist is handed
     * to the service before the play intent carries the index. When not yet bound it binds, and
     * onServiceConnected refreshes the controls later. When bound it refreshes them now.
     */
    private void playTrackAt(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setPendingPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clearing the cached title view makes the condition in updateMediaControls true,
                // so the new track's title replaces the old one.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceStartRequested = true;
                    bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                } else {
                    updateMediaControls();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Only ringtone, notification and alarm
     * are accepted, and any other value throws IllegalArgumentException.
     */
    private String getSetTypeLabel(int type) {
        int typeLabelId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabelId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabelId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeLabelId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeLabelId);
    }

    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. The expander
     * carries the stored modes and the owner class, and it is placed in the manager's shared slot
     * before the EXPAND intent is sent, so the service can find it. The manager saves the result
     * and broadcasts PLAYLIST_EXPANDED or an error, and both stop the refresh animation started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.Audio443231.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio443231_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio443231/playlist_868652_679314_443231";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClass = this.getClass().getName();
        Audio443231_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio443231_track_files);
        intent.putExtra("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio443231_track_titles);
        intent.putExtra("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio443231_track_descriptions);
        intent.putExtra("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio443231_track_types);
        intent.putExtra("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.PlaylistManager.extra.FILENAME",
                "Audio443231_playlist.json");
        intent.putExtra("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Installs the playlist in the list. The adapter is created on the first call and only given
     * the new playlist afterwards. The scroll position saved by savePlaybackState is restored, and
     * then any pending start request is served.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio443231));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int firstVisibleItem = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                if (pendingPlayIndex >= 0) {

                    boolean curList = playlist.matches(audioService.getPlaylist());

                    // A pending start plays only when the service reports isActive, or when it is
                    // paused on a different playlist. The pending index is cleared either way, so
                    // a request that did not play here is not retried later.
                    if (audioService.isActive() || (audioService.isPaused() && !curList)) {
                        playTrackAt(pendingPlayIndex);
                    }
                    pendingPlayIndex = -1;
                    pendingAutoPlay = false;

                } else if (pendingAutoPlay) {

                    boolean curList = playlist.matches(audioService.getPlaylist());

                    if (audioService.isActive() || (audioService.isPaused() && !curList)) {
                        playTrackAt(0);
                    }
                    pendingAutoPlay = false;
                }
            }
        }

        // The cache connects before the playlist has loaded, so its records are reconciled again
        // once the playlist is shown.
        if (cacheBound) {
            startCacheUpdate();
        }
    }

    /**
     * Named preferences file that holds the shuffle and repeat modes. getPreferences, used for the
     * scroll index and playback state, is a separate file private to this activity.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A missing key yields OFF. Enum.valueOf never returns null and throws on an unknown name, so
     * the fallback chain below runs only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sharedPref = getAppPreferences();
        if (sharedPref != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    sharedPref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as loadRepeatMode. A missing PLAYLIST_MODE key yields SEQUENTIAL, and the
     * playlist and service fallbacks apply only without a preferences object.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences sharedPref = getAppPreferences();
        if (sharedPref != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    sharedPref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row for refreshPlaylistView to restore. NO_POSITION, from an
     * empty list or one with no fully visible row, is stored as 0. Playback state and current
     * index are written only when a playlist exists, and nothing is written before the layout
     * manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Despite its name, this returns true whenever the service's playlist matches this screen's,
     * whether or not audio is actually playing. Callers that need the playing state add isPlaying.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            playing = playlist.matches(audioService.getPlaylist());
        }
        return playing;
    }

    /**
     * Before Android M there is no runtime write-settings permission, so the answer is true. From
     * M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * A missing TelephonyManager counts as available. Only PHONE_TYPE_NONE makes this false, which
     * hides the ringtone menu entry and refuses the ringtone type.
     */
    private boolean isPhoneAvailable() {
        boolean phoneAvailable = true;

        TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager != null) {
            phoneAvailable = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return phoneAvailable;
    }

    /**
     * When the menu item exists, the progress view replaces it at once and nothing is left
     * pending. Otherwise progressStarted records the request so onCreateOptionsMenu can start the
     * animation when the item appears.
     */
    private void startRefreshAnimation() {
        boolean needStart = true;

        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            needStart = false;
        }
        progressStarted = needStart;
    }

    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressStarted = false;
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. The seek bar is looked up
     * again on every call because onStop clears it. When the service is on this playlist the
     * controls are enabled and fed from it, and a progress chain starts while playing. Otherwise
     * everything is reset to zero, the title shows no_track and the list is redrawn.
     */
    private void updateMediaControls() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());
                    // The service title is written only when no title is shown yet or the shown
                    // text is no_track, so a now-playing text set by a broadcast is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // getPosition and getDuration report -1 for an unknown value, and both are
                    // displayed as 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags act. The service seeks only when it is on this playlist, while
                // the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {

                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The shared playlist slot is filled before the SAVE intent is sent, so the manager service
     * writes this screen's playlist to the same JSON file that loadPlaylistAsync reads.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.Audio443231.PlaylistManager.action.SAVE",
                null, this, Audio443231_PlaylistManager.class);
        intent.putExtra("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.PlaylistManager.extra.FILENAME",
                "Audio443231_playlist.json");
        Audio443231_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);

    }

    /**
     * Handles the playback binding. The binder holds the service through serviceRef, whose get may
     * yield null, so every use checks for null. Connection order relative to the cache is not
     * fixed, which is why the poller is copied across here too.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            final ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            if (audioService != null) {
                audioService.playbackPoller = playbackPoller;
            }

            updateMediaControls();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                // A service already paused on this playlist starts the blink at once, since no
                // STATE_CHANGED broadcast will arrive for the existing state.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Reconciles the two playlists. An empty service gets this screen's playlist. A
            // matching one is adopted as the screen's own instance, so index and state are shared
            // and the adapter shows that instance. A service on some other playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPendingPlay(false);
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setPendingPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Pending start requests are served only after reconciliation, so playTrackAt
                // hands the service the reconciled instance.
                if (pendingPlayIndex >= 0) {
                    playTrackAt(pendingPlayIndex);
                    pendingPlayIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // The indicators are drawn from the stored modes, not from the service, because the
            // preferences are what the mode buttons toggle.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            final ServiceBinder binder = (ServiceBinder) iBinder;

            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The player asks the cache for downloaded files and the positions tracks were left at.
            playbackPoller = audioCacheService;
            if (audioService != null) {
                audioService.playbackPoller = playbackPoller;
            }

            // mergeAndDelete on the common file runs before switchFile to this screen's file.
            // startCacheUpdate comes after both, so the reconciliation reads the switched state.
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.switchFile("Audio443231_cache.dat");

            startCacheUpdate();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            playbackPoller = null;
            if (audioService != null) {
                audioService.playbackPoller = null;
            }
        }
    };

    /**
     * Reconciles the cache records with the playlist in the background.
     */
    private void startCacheUpdate() {
        // Each call starts a new task. The field keeps only the latest, and that is the one onStop
        // cancels.
        cacheUpdateTask = new CacheUpdateTask();
        cacheUpdateTask.activity = this;
        cacheUpdateTask.execute();
    }

    /**
     * Redraws the playlist rows.
     */
    void refreshTrackViews() {
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Hides the track title for half a second, once, to draw the eye to it.
     */
    void startTitleBlink() {
        final TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setVisibility(View.INVISIBLE);
            titleView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    titleView.setVisibility(View.VISIBLE);
                }
            }, 500);
        }
    }

    /**
     * Forcing the time view visible after stopping prevents it staying hidden when the blink
     * stopped in its invisible phase. Nothing happens before the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer bound to an adapter position, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
    }

    /**
     * Builds the long-press menu for one row. The group id encodes the action and the item id
     * carries the row index, which onContextItemSelected decodes. Groups 1 to 4 are added even
     * when the item cannot be read, while track info and the download and playback groups need the
     * item.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem playlistItem = playlist.getItem(position);
        if (playlistItem != null) {

            menu.setHeaderTitle(playlistItem.title);

            menu.add(6, position, 0, R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled) {

            // The ringtone entry needs telephony. Notification and alarm sounds are offered on
            // every device.
            if (isPhoneAvailable()) {

                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            }
        }

        if (notificationMenuEnabled) {

            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {

            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {

            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        // Download and playback entries, each only where its handler in onContextItemSelected
        // would act. The current track is tested as the handlers of 16 and 17 test it.
        if (playlistItem != null) {
            String url = playlistItem.url;
            boolean cached = audioCacheService != null && audioCacheService.isCached(url);
            if (playlistItem.isCacheable() && !playlistItem.kind.isLive() && !cached) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            if (cached && !audioCacheService.getItem(url).keep) {
                menu.add(13, position, 0, R.string.audio_context_menu_keep);
            }
            if (audioService != null) {
                // For example, a row that is current and paused offers Play, Resume, Stop and
                // Rewind. A current playing row offers Pause, Stop and Rewind, and a row that is
                // not current offers Play, plus Rewind when the cache holds a position past zero.
                boolean current = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                boolean playing = current && audioService.isPlaying();
                boolean paused = current && audioService.isPaused();
                if (!playing) {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                }
                if (paused) {
                    menu.add(15, position, 0, R.string.audio_context_menu_resume);
                }
                if (playing) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (playing || paused) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                if (current || (audioCacheService != null && audioCacheService.getItem(url).position > 0)) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            }
            // Delete is offered for any cached file, including one marked keep.
            if (cached) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio443231_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);

    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 returns from the system write-settings screen. The result code is ignored and
     * canWriteSettings is asked directly. If access was granted and a request is pending, the
     * storage step runs next, and otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {
            if (canWriteSettings()) {

                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }

            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands the playlist to the service and plays the current
     * index, or 0 without a playlist. Pause and stop forward their actions. Previous and next go
     * to the service when it is on this playlist, and otherwise only move the local selection and
     * redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {

                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.TRACK_INDEX",
                            (playlist != null ? playlist.currentIndex() : 0));
                    intent.putExtra("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
                return;
            } else if (id == R.id.pause) {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            } else if (id == R.id.prev) {

                // When the service is on another playlist, previous and next change only this
                // screen's selection. Nothing interrupts what the service is playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {

                    if (playlist != null) {

                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            } else if (id == R.id.next) {

                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {

                    if (playlist != null) {

                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;

            } else if (id == R.id.indicator_shuffle) {

                // The toggle reads the stored mode rather than the playlist field, so it works
                // before any playlist or service exists.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;

            } else if (id == R.id.indicator_repeat) {

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // For example, a stored ONE_TRACK moves to ALL_TRACKS with the repeating_all_songs
                // toast, and ALL_TRACKS returns to OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Decodes the context menu. The item id is the row index and the group selects the action,
     * using the groups added in onItemContextMenu. A case that breaks still reaches the return
     * true after the switch, so only the default case and an id of -1 defer to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {

            switch (item.getGroupId()) {
                case 6: {
                    AudioItem playlistItem = null;
                    if (playlist != null) {
                        playlistItem = playlist.getItem(trackIndex);
                    }

                    if (playlistItem != null) {
                        // Group 6 only stores the item and opens progress dialog 3.
                        // onPrepareDialog starts the actual fetch.
                        pendingItem = playlistItem;
                        showDialog(3);
                    }
                    return true;
                }

                case 1:
                    if (ringtoneMenuEnabled) {
                        // Write-settings access is obtained first. Its settings screen returns
                        // through onActivityResult, which then continues to the storage permission
                        // step with the same code.
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, trackIndex);
                        } else {
                            requestWriteSettingsAndSet(1, trackIndex);
                        }
                        return true;
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        // See if we have (or don't need) WRITE_SETTINGS
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, trackIndex);
                        } else {
                            requestWriteSettingsAndSet(2, trackIndex);
                        }
                        return true;
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        // See if we have (or don't need) WRITE_SETTINGS
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, trackIndex);
                        } else {
                            requestWriteSettingsAndSet(3, trackIndex);
                        }
                        return true;
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String shareText = buildShareText(audioItem);

                                // buildShareText always wraps its text in the listening_to format,
                                // and this fallback substitutes the app name when the result has
                                // no characters.
                                if (shareText.length() == 0) {
                                    String appName = AppNameHelper.getAppName(this, appNameRes);
                                    shareText = getString(R.string.listening_to, appName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                case 11: {
                    // Download the track and play it once cached
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.kind.isLive()) {
                            // Each PendingIntent gets a fresh request code. PendingIntents whose
                            // request codes and intents compare equal are treated as one, with
                            // extras ignored, so reusing a code could return an earlier play
                            // request with another track's extras.
                            int requestCode = RequestCodeGenerator.next();
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.TRACK_INDEX",
                                    trackIndex);
                            playIntent.putExtra("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.PLAYER_TYPE",
                                    0);
                            playIntent.putExtra("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.PLAYLIST_ID",
                                    playlist.id);
                            playIntent.putExtra("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio443231_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.TITLE",
                                        title);
                            }
                            // The load intent travels inside the play intent so the service can
                            // reload this screen's saved playlist if it needs the list when the
                            // download completes.
                            Intent loadIntent = Audio443231_PlaylistManager.createLoadIntent(this,
                                    "Audio443231_playlist.json");
                            playIntent.putExtra("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service takes the download call directly.
                                // Otherwise a DOWNLOAD intent starts the service with the same
                                // URL, autoplay flag and autoplay intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.FROM_URI",
                                            audioItem.url);
                                    downloadIntent.putExtra("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(downloadIntent);
                                }
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                }

                case 12: {
                    // Download the track without playing it
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.kind.isLive()) {
                            // The call goes through the bound cache service when there is one.
                            // Otherwise the intent carries the URL with autoplay off.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.url);
                                return true;
                            }
                            Intent downloadIntent = new Intent("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.FROM_URI",
                                    audioItem.url);
                            downloadIntent.putExtra("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    break;
                }

                case 13: {
                    // Keeping requires the bound cache service. There is no intent fallback, so
                    // without the binding the case falls through to the return after the switch.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.setKeep(audioItem.url, true);
                            return true;
                        }
                    }
                    break;
                }

                case 14:
                case 15: {

                    // Resume takes the same path as Play. playTrackAt sends the play action with
                    // the index, and the service decides how to treat a track that is already
                    // loaded.
                    playTrackAt(trackIndex);
                    return true;
                }

                case 16:
                    // The conditions are checked again because the menu may be stale. A row that
                    // is no longer the current track of this playlist does not pause or stop the
                    // service.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setPendingPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setPendingPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    break;

                case 18:
                    // Rewind the track to its start
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        // For the current track the service seeks to zero and the cache position
                        // resets. For any other row only the cache position resets, which requires
                        // the cache binding.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setPendingPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUrl(trackIndex), 0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUrl(trackIndex), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                case 19: {
                    // Remove the cached file
                    if (playlist != null) {
                        // The bound cache service deletes directly. Otherwise a DELETE intent with
                        // the URL starts the cache service.
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.url);
                                return true;
                            }
                            Intent deleteIntent = new Intent("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.FROM_URI",
                                    audioItem.url);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen in a fixed order. It inflates the controls, wires the buttons and list,
     * restores saved state, reads the autoplay extra, then chooses how the playlist arrives. An
     * expandable list loads through the manager service, which may already be expanding. A fixed
     * list is built at once from the resource arrays. Colors are applied last, once all views
     * exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio443231_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its layout instead of assigning one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppNameHelper.getAppNameRes(this);
        }
        boolean trackInfoRefreshed = false;

        // The keys here must match those written in onSaveInstanceState. The pending request
        // fields default to -1 when absent.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still pending at recreation is remembered, so the playlist loads with a zero
            // maximum age below.
            if (pendingItem != null) {
                trackInfoRefreshed = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        }

        Intent intent = getIntent();
        if (intent != null) {
            pendingPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Autoplay of the first track is never requested at creation. Only an explicit
        // AutoPlayTrack index starts playback.
        pendingAutoPlay = false;

        if (!Audio443231_PlaylistManager.isExpanding(this)) {

            // canExpand inspects the track type and file arrays. A true result makes the manager
            // service the owner of the playlist and enables the refresh menu entry.
            playlistExpandable = Playlist.canExpand(this, R.array.Audio443231_track_types,
                    R.array.Audio443231_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // A max age of one day, or 0 when track info was open or being fetched before
                // recreation.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || trackInfoRefreshed) {
                    maxAge = 0;
                }

                loadPlaylistAsync(maxAge);
            } else {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays and shown at once. No manager broadcast is involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio443231/playlist_868652_679314_443231";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio443231_track_files,
                        R.array.Audio443231_track_titles,
                        R.array.Audio443231_track_descriptions,
                        R.array.Audio443231_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.ownerClass = this.getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        } else {

            // While the manager is already expanding, no new load starts. A fresh start computes
            // the flags, a recreated screen keeps its restored ones, and the running expansion's
            // broadcast will deliver the playlist.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.canExpand(this, R.array.Audio443231_track_types,
                        R.array.Audio443231_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio443231_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Builds the managed dialogs: 2 is the track info dialog and 3 is the progress dialog for a
     * running fetch. A managed dialog is built once per id until removeDialog, while
     * onPrepareDialog runs on every showDialog. Cancelling the progress dialog cancels the fetch
     * and discards the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                alertBuilder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = alertBuilder.create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share item becomes an always-visible action when enabled. The refresh item is kept only
     * for expandable playlists, and a refresh animation requested before the menu existed is
     * started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Cancels a running info fetch and drops the service reference. The binding itself is released
     * earlier, in onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Options that a branch does not fully consume set handled to false and are passed to the
     * superclass. The shuffle items apply the mode and still pass through, and the repeat items
     * pass through when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {

            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                break;
            }

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.share: {

                String trackInfo = "";

                // With a loaded track the text comes from the service title, unless it is
                // no_track, plus the URL when showsUrl is true. Otherwise it comes from the
                // playlist's current item, and the app name is used when both give nothing.
                if (audioService != null && audioService.hasTrack()) {

                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {

                            trackInfo = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUrl()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += audioItem.url;
                    }
                } else {
                    if (playlist != null && playlist.currentIndex() != -1) {
                        trackInfo = buildShareText(playlist.currentItem());
                    }
                }

                if (trackInfo.length() == 0) {
                    String appName = AppNameHelper.getAppName(this, appNameRes);
                    trackInfo = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(intent);
                break;
            }

            case R.id.stop:

                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Scrolls to the service's track while it plays this playlist, else to the playlist's
            // current index.
            case R.id.goto_current_track: {
                int index = (playlist != null ? playlist.currentIndex() : -1);
                if (isPlayingCurrentPlaylist() && audioService.hasTrack()) {
                    index = playlist.indexOf(audioService.getCurrentItem());
                }
                // A negative index means there is no playlist, no current index, or the playing
                // item is not in this playlist, and a toast is shown instead of scrolling.
                if (index >= 0) {
                    layoutManager.scrollToPosition(index);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }

            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position is saved on every pause, so refreshPlaylistView restores it after a
        // reload or recreation.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. For dialog 2, every section is shown
     * with its text when non-empty and hidden together with its heading and divider otherwise. For
     * dialog 3, the fetch for the pending item starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                        if (titleTextView != null) {
                            String trackTitle = trackInfoTitle;
                            // A missing or empty title shows the track_has_no_title text rather
                            // than a blank heading.
                            if (trackTitle == null || trackTitle.length() == 0) {
                                trackTitle = getString(R.string.track_has_no_title);
                            }

                            titleTextView.setText(trackTitle);
                        }

                        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.GONE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.GONE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }

                        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        View albumLineView = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.GONE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.GONE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }

                        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = trackInfoView.findViewById(R.id.year_text);

                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.GONE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.GONE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);

                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.GONE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.GONE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);

                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null) {

                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);

                                // The scroll restore is posted so it runs after the description
                                // text has been laid out. Scrolling earlier would be clamped to
                                // the old content height.
                                final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                                if (scroll != null) {
                                    scroll.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.GONE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.GONE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case 3:
                if (pendingItem != null) {

                    // Live streams fetch stream status from their URL unless the URL equals the
                    // last invalid page text, in which case empty info is shown at once. Assets
                    // read their file descriptor, and other items fetch from the URL.
                    if (pendingItem.kind.isLive()) {

                        if (!isNewTrackInfo(pendingItem.url)) {

                            showTrackInfo(pendingItem, TrackInfo.empty());
                            return;
                        }

                        final AudioItem audioItem = pendingItem;
                        TrackInfoLoadTask.OnTrackInfoLoadListener listener =
                                new TrackInfoLoadTask.OnTrackInfoLoadListener() {

                                    @Override
                                    public void onLoadTrackInfo(TrackInfo info) {
                                        showTrackInfo(audioItem, info);
                                    }

                                    @Override
                                    public void onInvalidPage(String text) {
                                        lastBadHtml = text;
                                    }
                                };

                        UrlTrackInfoLoadTask task = new UrlTrackInfoLoadTask(listener);
                        pendingTask = task;
                        task.execute(audioItem.url);

                    } else {
                        final AudioItem audioItem = pendingItem;

                        TrackInfoLoadTask.OnTrackInfoLoadListener listener =
                                new TrackInfoLoadTask.OnTrackInfoLoadListener() {

                                    @Override
                                    public void onLoadTrackInfo(TrackInfo info) {
                                        showTrackInfo(audioItem, info);
                                    }

                                    @Override
                                    public void onInvalidPage(String text) {
                                        lastBadHtml = text;
                                    }
                                };

                        if (audioItem.isAsset()) {

                            AssetInfoLoadTask task = new AssetInfoLoadTask(listener);
                            pendingTask = task;
                            try {
                                String path = audioItem.url;

                                String folder = playlist != null ? playlist.folder : null;

                                // An asset path gets the playlist folder as prefix when one is
                                // set. For example, folder "music" and url "a.mp3" open
                                // "music/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                task.execute(fd);
                            } catch (IOException e) {
                                // When the asset cannot be opened, the pending fields clear and a
                                // posted runnable closes the progress dialog and shows a toast
                                // naming the URL.
                                e.printStackTrace();

                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            String text = getString(R.string.unable_to_get_track_info,
                                                    audioItem.url);
                                            Toast.makeText(Audio443231.this, text, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        } else {

                            UrlInfoLoadTask task = new UrlInfoLoadTask(listener);
                            pendingTask = task;
                            task.execute(audioItem.url);
                        }
                    }

                } else {

                    // Without a pending item, such as after recreation without a fetch in flight,
                    // only an error toast is shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Audio443231.this, R.string.error_no_pending_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored modes. Any repeat mode other than ONE_TRACK
     * or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request. The track comes from pendingTrackIndex stored before
     * the prompt. A denial does nothing, and the pending fields are cleared after every code,
     * including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only an expandable playlist is refreshed on restart. The manager's status decides: EXPANDED
     * expands again, SAVED reloads with a one-day age, and any other status leaves the current
     * playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refreshAd();

            PlaylistStatus status = Audio443231_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();
            } else {

                if (status == PlaylistStatus.SAVED) {

                    loadPlaylistAsync(DateUtils.DAY_IN_MILLIS);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing. Otherwise the saved
     * offset keeps the last value held in trackInfoScrollY.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {

            if (trackInfoView != null) {

                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStarted);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingRequestCode", pendingRequestCode);
        savedInstanceState.putInt("PendingTrackIndex", pendingTrackIndex);
    }

    /**
     * Binds the playback service once per visible period with the START action, starts and binds
     * the cache service, and registers the three receivers only when their fields are null. Each
     * of these is undone in onStop. Controls are refreshed at the end with whatever service state
     * is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStartRequested) {

            serviceStartRequested = true;

            Intent intent = new Intent("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // Started as well as bound, so a download still running when the screen stops is
            // recorded once it ends.
            startService(new Intent("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.AudioCache.action.START",
                    null, this, AudioCacheService.class));
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.broadcast.STATE_CHANGED");
            filter.addAction("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.broadcast.POSITION_CHANGED");
            filter.addAction("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.broadcast.TRACK_CHANGED");
            filter.addAction("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.Audio443231.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.Audio443231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.Audio443231.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.Audio443231.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.Audio443231.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateMediaControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on stop unless the manager is already saving, which avoids two
        // writes of the same file.
        if (playlistExpandable) {
            if (!Audio443231_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // The background reconciliation is cancelled before the cache binding is released. Its
        // loop checks isCancelled, and onPostExecute skips the redraw.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // A binding still waiting for its connection is released too; onStart binds the cache
        // every time.
        if (serviceBound || serviceStartRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        unbindService(cacheConnection);
        cacheBound = false;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped, so the first updateMediaControls after a restart looks
        // them up again and rewrites the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A header color of -1 leaves the controls background unchanged. The body color goes to
     * applyThemeColors, where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int headerColor, int bodyColor) {

        if (headerColor != -1) {
            toolbarColor = headerColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies playback broadcasts to the controls. Every broadcast is ignored while the service
     * works on another playlist. Preparing shows the title and the pause button, Stopped resets
     * and blanks the title, Playing refreshes everything, including the progress chain, and Paused
     * starts the blink. Position, now-playing text and errors update their single views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.broadcast.STATE_CHANGED".equals(action)) {

                String playbackState = intent.getStringExtra("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.STATE");

                // The state arrives as an enum name and is parsed with valueOf, so the sender must
                // use the exact PlaybackState names.
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getTrackTitle();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:

                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    case Playing:
                        updateMediaControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }

                // The list is redrawn after each state change so the rows reflect the new playback
                // state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. Non-empty text arriving while the service is stopped
                // blanks the title instead, unless the title already reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {

                                    text = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(text);

            } else if ("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED adopt the manager's shared playlist
     * with the stored modes, hand it to the service, redraw, and update the service when it had no
     * list or the old one matched. LOADED also saves it. NOT_LOADED falls back to expansion, and
     * ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.Audio443231.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is computed before the playlist field is replaced, so it tests the
                // service against the list shown until now.
                boolean updateService = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist shared = Audio443231_PlaylistManager.getSharedPlaylist();
                if (shared != null) {
                    playlist = shared;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    handToService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateMediaControls();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.Audio443231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // A load that fails, for example because the saved file is missing or too old,
                // rebuilds the playlist from the resource arrays instead.
                expandPlaylist();

            } else if ("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.Audio443231.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean updateService = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist shared = Audio443231_PlaylistManager.getSharedPlaylist();
                if (shared != null) {
                    playlist = shared;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    handToService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // EXPANDED does not call savePlaylist, because expandPlaylist asks the manager
                    // to save after expanding.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();

            } else if ("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.Audio443231.PlaylistManager.broadcast.ERROR".equals(action)) {

                // This local variable shadows the statusText field and holds only the manager's
                // status name.
                String statusText = intent.getStringExtra("com.torravex.russianpopsinger.pupularsong.egorkreednewsong.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }

        /**
         * Gives the service the newly loaded playlist while keeping its place. If the service
         * holds a different instance that matches, the service's current track is carried into the
         * new list. The list's own index is used when it still points at the playing item, and
         * otherwise the item is found in the new list by item, then by URL. A service on an
         * unrelated list returns early and keeps it.
         */
        private void handToService(Playlist shared) {

            if (audioService != null && shared != null) {

                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null) {
                    // Callers have already pointed the playlist field at shared, so this equality
                    // check asks whether the service already holds that same playlist.
                    if (!servicePlaylist.equals(playlist)) {

                        if (!servicePlaylist.matches(shared)) {
                            return;
                        }

                        int currentIndex = servicePlaylist.currentIndex();

                        // For example, if the service list's index 3 no longer holds the playing
                        // item but the new list has it at 7, the new list's current index becomes
                        // 7. A track that cannot be found leaves the index unchanged.
                        if (currentIndex == -1 || !AudioItem.isSameTrack(
                                servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                currentIndex = shared.indexOf(item);
                                if (currentIndex == -1) {
                                    currentIndex = shared.indexOf(item.url);
                                }
                            } else {
                                currentIndex = -1;
                            }
                        }

                        if (shared.isValidIndex(currentIndex)) {
                            shared.setCurrentIndex(currentIndex);
                        }
                    }

                    shared.playbackState = audioService.getState();
                }

                audioService.setPlaylist(shared);
                audioService.startIndex = 0;
            }
        }
    }

    /**
     * Reconciles cache records with the playlist on a background thread, reading the activity's
     * fields directly. For each tracked URL it drops keep marks whose files are gone, keeps or
     * resets downloaded entries, starts queued downloads, and marks playing or streaming entries
     * that are no longer current as STOPPED. It then records the current track's live state. The
     * result says whether anything changed.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {

        Audio443231 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean updated = false;
            Playlist playlist = activity.playlist;
            // Nothing is done without both a playlist and a cache service, and the result is then
            // false, so no redraw happens.
            if (playlist != null && activity.audioCacheService != null) {

                boolean autoKeep = SettingsHelper.isAutoKeepEnabled();

                boolean autoCache = SettingsHelper.isQueueCacheEnabled();

                if (activity.audioService != null) {
                    boolean curList = activity.playlist.matches(activity.audioService.getPlaylist());

                    // With another list playing, a placeholder item is compared instead. Every use
                    // of curTrack below is gated by curList, so no row is treated as current.
                    AudioItem curItem = (curList ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            String url = item.url;

                            boolean curTrack = AudioItem.isSameTrack(item, curItem);

                            if (activity.audioCacheService.isTracked(url)) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // A keep mark survives only when auto keep is on, the record has a
                                // path and the file exists. For example, with auto keep off every
                                // keep mark is cleared and the row is redrawn.
                                if (cacheItem.keep) {

                                    boolean keep = false;
                                    if (autoKeep) {
                                        if (activity.audioCacheService != null) {
                                            String path = cacheItem.path;
                                            if (path != null && path.length() > 0) {

                                                File f = new File(activity.audioCacheService.getPath(url));
                                                keep = f.exists();
                                            }
                                        }
                                    }

                                    if (keep == false) {

                                        activity.audioCacheService.setKeep(url, false);
                                        updated = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    boolean keep = false;
                                    if (autoKeep) {
                                        if (activity.audioCacheService != null) {
                                            String path = cacheItem.path;
                                            if (path != null && path.length() > 0) {

                                                File f = new File(activity.audioCacheService.getPath(url));
                                                keep = f.exists();
                                            }
                                        }
                                    }

                                    if (keep) {
                                        activity.audioCacheService.setKeep(url, true);

                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued entries start downloading only when queue caching is
                                // enabled and the item is cacheable and not live.
                                if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.kind.isLive()) {

                                        activity.audioCacheService.startDownload(item.url);
                                    }

                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!curList || !curTrack) {

                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, and PAUSED while paused. A stopped service leaves
                            // the record as set above.
                            if (curList && curTrack) {

                                if (activity.audioService.isPlaying()) {

                                    if (activity.audioService.isStreaming()) {

                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {

                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without a playback service only the keep and download reconciliation runs.
                    // Queue starts and playback states are left for a run with the service bound.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            String url = item.url;

                            if (activity.audioCacheService.isTracked(url)) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.keep) {

                                    boolean keep = false;
                                    if (autoKeep) {
                                        if (activity.audioCacheService != null) {
                                            String path = cacheItem.path;
                                            if (path != null && path.length() > 0) {

                                                File f = new File(activity.audioCacheService.getPath(url));
                                                keep = f.exists();
                                            }
                                        }
                                    }

                                    if (keep == false) {

                                        activity.audioCacheService.setKeep(url, false);
                                        updated = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    boolean keep = false;
                                    if (autoKeep) {
                                        if (activity.audioCacheService != null) {
                                            String path = cacheItem.path;
                                            if (path != null && path.length() > 0) {

                                                File f = new File(activity.audioCacheService.getPath(url));
                                                keep = f.exists();
                                            }
                                        }
                                    }

                                    if (keep) {
                                        activity.audioCacheService.setKeep(url, true);

                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            // A cancelled task never redraws, and the adapter is refreshed only when some record
            // changed.
            if (!isCancelled()) {

                if (updated) {
                    if (activity.playlistView != null) {
                        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
