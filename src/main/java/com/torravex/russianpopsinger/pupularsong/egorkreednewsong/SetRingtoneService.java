package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track to shared storage, registers it with the media store and makes it the default
 * ringtone, notification sound or alarm sound. The work runs on the IntentService's own thread,
 * because an asset copy or a download can take a while; the outcome comes back as a local
 * broadcast, RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.SetRingtoneService.";

    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // The directory is null when the storage state is unknown; either way there is nowhere
        // to copy to.
        File dir = Environment.getExternalStoragePublicDirectory(typeDirectory(type));
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            sendError();
            return;
        }
        String name = fileName(item);
        File file = new File(dir, name);

        try {
            InputStream in;
            if (item.isAsset()) {
                // A non-empty playlist folder prefixes the asset path, as it does for playback.
                String path = item.url;
                if (folder != null && folder.length() > 0) {
                    path = folder + "/" + path;
                }
                in = getAssets().open(path);
            } else {
                HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
                in = connection.getInputStream();
            }
            copy(in, file);
        } catch (IOException e) {
            e.printStackTrace();
            // A half-written file would otherwise show up in the sound pickers.
            file.delete();
            sendError();
            return;
        }

        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.US) : "";

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // The pickers show TITLE, so the item's own title is kept as it is, not as the file name.
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0)
                ? item.title : (dot > 0 ? name.substring(0, dot) : name));
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        // The file is in a public directory of external storage, so it belongs to the external
        // volume. A null uri means the media store refused the row, and without a row there is
        // nothing the default setting could point to.
        Uri uri = null;
        try {
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            }
        } catch (RuntimeException e) {
            // A SecurityException here means WRITE_SETTINGS or storage access was withdrawn.
            e.printStackTrace();
            uri = null;
        }
        if (uri == null) {
            sendError();
            return;
        }

        Intent result = new Intent(ACTION_RINGTONE_SET);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The title names the file when there is one, otherwise the last part of the url does; the
     * extension always comes from the url, so the media scanner and MimeTypeMap see the real
     * format. Characters that are not allowed in file names become underscores.
     */
    private static String fileName(AudioItem item) {
        String last = item.isAsset() ? item.url : Uri.parse(item.url).getPath();
        last = last == null ? "" : last.substring(last.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        String extension = dot >= 0 ? last.substring(dot) : "";
        String base = (item.title != null && item.title.length() > 0)
                ? item.title : (dot >= 0 ? last.substring(0, dot) : last);
        return base.replaceAll("[\\\\/:*?\"<>|]", "_") + extension;
    }

    /**
     * Closes both streams when done, also after a failure.
     */
    private static void copy(InputStream in, File file) throws IOException {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
    }

    private static String typeDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private void sendError() {
        Intent intent = new Intent(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
