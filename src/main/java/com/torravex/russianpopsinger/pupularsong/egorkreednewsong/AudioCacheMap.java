package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by track url. The service changes it on the main
 * thread while the loader, saver and updater work on it from their own threads, so the entries
 * are held in a ConcurrentHashMap. A null key is never tracked, because that map rejects it.
 */
public class AudioCacheMap {
    public interface MapListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    // Stands for "no map yet"; the service replaces it with a map of its own.
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public MapListener listener;
    public StatusCallback statusListener;

    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(MapListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the entry for the key, adding an empty one first when it is untracked. putIfAbsent
     * keeps two threads from adding different entries for the same key.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            CacheItem old = items.putIfAbsent(key, item);
            if (old != null) item = old;
        }
        return item;
    }

    public void setState(String key, CacheItem.CacheState state) {
        if (key == null) return;
        obtain(key).state = state;
        // Read once, since the service may clear the listener from another thread.
        StatusCallback callback = statusListener;
        if (callback != null) callback.onStatusChanged(key, state);
    }

    public void setAvailable(String key, boolean available) {
        if (key != null) obtain(key).available = available;
    }

    public void setProgress(String key, int progress) {
        if (key != null) obtain(key).progress = progress;
    }

    public void setPath(String key, String path) {
        if (key != null) obtain(key).path = path;
    }

    public void setKeep(String key, boolean keep) {
        if (key != null) obtain(key).keep = keep;
    }

    public void setPosition(String key, int position) {
        if (key != null) obtain(key).position = position;
    }

    /**
     * True when the key has a file in the cache: it is tracked and its file was downloaded and
     * not deleted since.
     */
    public boolean contains(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && (item.available || item.state == CacheItem.CacheState.DOWNLOADED);
    }

    public boolean isTracked(String key) {
        return key != null && items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /**
     * The map has no Context, so the folder is worked out from Environment: audio/ inside the
     * folder getExternalFilesDir(null) names for this app, which needs no storage permission from
     * API 19 on and goes away with the app.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.torravex.russianpopsinger.pupularsong.egorkreednewsong/files/audio").getPath();
    }

    /**
     * The hash keeps the name short and free of url characters.
     */
    public String buildPath(String key) {
        return new File(getDirectory(), Integer.toHexString(key.hashCode())).getPath();
    }

    /**
     * Takes the other map's entries; where both hold a key, the other map's entry wins.
     */
    public void merge(AudioCacheMap other) {
        items.putAll(other.items);
    }

    /**
     * Reads a map saved by writeTo from the app's private file. Returns null when there is no such
     * file, so callers can tell a missing file from a broken one.
     */
    static AudioCacheMap readFrom(Context context, String filename) throws IOException, JSONException {
        if (!context.getFileStreamPath(filename).exists()) return null;
        StringBuilder text = new StringBuilder();
        Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
        try {
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) > 0) text.append(buffer, 0, count);
        } finally {
            reader.close();
        }
        // One JSON object per key, holding the fields of its CacheItem.
        AudioCacheMap map = new AudioCacheMap(null);
        JSONObject json = new JSONObject(text.toString());
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.keep = entry.optBoolean("keep");
            item.path = entry.optString("path");
            item.state = CacheItem.CacheState.valueOf(entry.optString("state", "NONE"));
            item.available = entry.optBoolean("available");
            item.progress = entry.optInt("progress");
            item.position = entry.optInt("position");
            map.items.put(key, item);
        }
        return map;
    }

    /**
     * Synchronized because the saver and the updater may save at the same time.
     */
    static synchronized void writeTo(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject value = new JSONObject();
            value.put("keep", item.keep);
            value.put("path", item.path);
            value.put("state", item.state.name());
            value.put("available", item.available);
            value.put("progress", item.progress);
            value.put("position", item.position);
            json.put(entry.getKey(), value);
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
