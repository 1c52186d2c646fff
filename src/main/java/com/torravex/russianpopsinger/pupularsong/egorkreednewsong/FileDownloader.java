package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one url at a time to a file and reports each step as a local broadcast, which
 * AudioCacheService turns into cache states.
 */
public class FileDownloader extends IntentService {
    private final static String CancelAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.FileDownloader.action.CANCEL";
    private final static String DownloadedAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.FileDownloader.broadcast.DOWNLOADED";
    private final static String DownloadingAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.FileDownloader.broadcast.DOWNLOADING";
    private final static String ProgressAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.FileDownloader.broadcast.PROGRESS";
    private final static String CancelledAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.FileDownloader.broadcast.CANCELLED";
    private final static String ErrorAction = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.FileDownloader.broadcast.ERROR";

    private final static String AudioCacheFilenameExtra = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.AUDIO_CACHE_FILENAME";
    private final static String FromUriExtra = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.FROM_URI";
    private final static String ToPathExtra = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.TO_PATH";
    private final static String AcceptHeaderExtra = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.ACCEPT_HEADER";
    private final static String AutoplayExtra = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.AUTOPLAY";
    private final static String AutoplayIntentExtra = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.AUTOPLAY_INTENT";
    private final static String UnacceptableMimeTypesExtra = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.UNACCEPTABLE_MIME_TYPES";
    private final static String ErrorMessageExtra = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.ERROR_MESSAGE";
    private final static String ProgressBytesExtra = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.PROGRESS_BYTES";
    private final static String TotalBytesExtra = "com.torravex.russianpopsinger.pupularsong.egorkreednewsong.extra.TOTAL_BYTES";

    // Each progress update redraws the notification, so they are spaced at least this far apart.
    private static final long ProgressIntervalMillis = 500;

    // Urls asked to stop. Added on the main thread and read by the download on the worker thread.
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel has to reach the download that holds the worker thread now, so it is noted here on
     * the main thread instead of waiting in the queue behind that download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CancelAction.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(FromUriExtra);
            if (fromUri != null) cancelled.add(fromUri);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fromUri = intent.getStringExtra(FromUriExtra);
        if (fromUri == null) return;
        if (CancelAction.equals(intent.getAction())) {
            // Every download queued before this cancel has ended by now, so the note must not
            // stop a later download of the same url.
            cancelled.remove(fromUri);
            return;
        }
        // cancelled before it started
        if (cancelled.remove(fromUri)) {
            send(reply(CancelledAction, intent));
            return;
        }
        send(reply(DownloadingAction, intent));

        File target = new File(intent.getStringExtra(ToPathExtra));
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(AcceptHeaderExtra);
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                sendError(intent, getString(R.string.download_http_error, code));
                return;
            }
            // A server may answer with an HTML page instead of the file; only the base type
            // before any ";" parameters is compared.
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(UnacceptableMimeTypesExtra);
            if (type != null && refused != null) {
                String baseType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (refused.contains(baseType)) {
                    sendError(intent, getString(R.string.download_not_audio, baseType));
                    return;
                }
            }
            // 0 when the server gives no length, as the service reads a missing total
            long total = Math.max(connection.getContentLength(), 0);
            target.getParentFile().mkdirs();
            in = connection.getInputStream();
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            long done = 0;
            // so the first chunk is always reported
            long lastProgress = SystemClock.uptimeMillis() - ProgressIntervalMillis;
            int count;
            while ((count = in.read(buffer)) != -1) {
                if (cancelled.remove(fromUri)) {
                    out.close();
                    out = null;
                    target.delete();
                    send(reply(CancelledAction, intent));
                    return;
                }
                out.write(buffer, 0, count);
                done += count;
                long now = SystemClock.uptimeMillis();
                if (now - lastProgress >= ProgressIntervalMillis) {
                    lastProgress = now;
                    Intent progress = reply(ProgressAction, intent);
                    progress.putExtra(ProgressBytesExtra, done);
                    progress.putExtra(TotalBytesExtra, total);
                    send(progress);
                }
            }
            out.close();
            out = null;
            send(reply(DownloadedAction, intent));
        } catch (IOException e) {
            // nothing of a failed download is kept
            close(out);
            out = null;
            target.delete();
            sendError(intent, getString(R.string.download_failed));
        } finally {
            close(in);
            close(out);
            if (connection != null) connection.disconnect();
        }
    }

    private static void close(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // nothing more to do with it
            }
        }
    }

    /**
     * Every broadcast names the download and echoes the cache file and autoplay extras, which the
     * service needs to act on it.
     */
    private Intent reply(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FromUriExtra, request.getStringExtra(FromUriExtra));
        intent.putExtra(ToPathExtra, request.getStringExtra(ToPathExtra));
        intent.putExtra(AudioCacheFilenameExtra, request.getStringExtra(AudioCacheFilenameExtra));
        intent.putExtra(AutoplayExtra, request.getBooleanExtra(AutoplayExtra, false));
        PendingIntent autoplayIntent = request.getParcelableExtra(AutoplayIntentExtra);
        intent.putExtra(AutoplayIntentExtra, autoplayIntent);
        return intent;
    }

    private void sendError(Intent request, String message) {
        Intent intent = reply(ErrorAction, request);
        intent.putExtra(ErrorMessageExtra, message);
        send(intent);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
