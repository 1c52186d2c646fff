/*
 * Holds an ordered list of tracks and moves a current index through them, stepping along either
 * the list order or a cached random permutation. PlaylistExpander builds a Playlist from parallel
 * resource arrays, opening each m3u list from assets or over HTTP and putting its entries in its
 * place. PlaylistLoader writes a playlist's fields and items as JSON to a private file and reads
 * them back. Both helpers keep a volatile state that another thread may set to CANCELLED. Their
 * read loops check it after every line or buffer, so a cancel takes effect between reads.
 */
package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index and a play order. The play order is the list
 * order, or a shuffled order while shuffleMode is SHUFFLE.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /**
     * MANUAL is a user's next, which always moves on. TRACK_ENDED is the end of a track, which
     * follows repeatMode.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * Used by matches() and required on load, where a missing "id" key fails the whole file.
     */
    public String id;
    public String title;
    public String description;
    public String category;
    public String author;
    public String artwork;
    /**
     * build() never sets this; it is only carried through save() and load().
     */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Saved by its enum name and restored with valueOf, so renaming a constant makes older files
     * fail to load.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; previous() and advance() treat any index missing from the play
     * order the same way.
     */
    private int currentIndex = -1;
    // The shuffled play order, made on the first need and by shuffle().
    private List<Integer> shuffledOrder;

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    public int currentIndex() {
        return currentIndex;
    }

    /**
     * No range check here. An out-of-range index makes currentItem() return null.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /**
     * Without the -1 test, a playlist with no current track would call index -1 current.
     */
    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem currentItem() {
        return getItem(currentIndex);
    }

    /**
     * Steps back along the play order, wrapping to its end.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = playOrder();
        // An index not in the order gives indexOf -1, so position becomes -2. With four tracks
        // that wraps to order.get(3), the last one.
        int position = order.indexOf(currentIndex) - 1;
        currentIndex = order.get(position < 0 ? order.size() - 1 : position);
        return true;
    }

    /**
     * Returns false, leaving the index alone, only when a track ended on the last of the play order
     * with repeat off.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK repeats by keeping the same index. A MANUAL advance skips this branch and
        // moves on even in ONE_TRACK mode.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // An index not in the order gives -1 + 1 = 0, so playback starts at the head of the play
        // order.
        int position = order.indexOf(currentIndex) + 1;
        // With three tracks, current position 2 gives 3. TRACK_ENDED with repeat OFF stops there;
        // ALL_TRACKS, or any MANUAL advance, wraps to 0.
        if (position >= order.size()) {
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    public void shuffle() {
        // Builds a fresh permutation of every index, so calling it while a track plays changes
        // what next and previous reach from there.
        shuffledOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffledOrder.add(i);
        }
        Collections.shuffle(shuffledOrder);
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A permutation whose length differs from the item count is stale and is remade before
            // use.
            if (shuffledOrder == null || shuffledOrder.size() != items.size()) {
                shuffle();
            }
            return shuffledOrder;
        }
        // In sequential mode the identity order is built anew on each call and never cached.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Two instances of the same playlist, such as a reloaded copy, share the id.
     */
    public boolean matches(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first item that AudioItem.isSameTrack accepts, or -1.
            if (AudioItem.isSameTrack(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null url are skipped; the comparison is exact, and the first match
            // wins.
            if (items.get(i).url != null && items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A list that names an m3u file has to be expanded, which reads that file, so it is done by the
     * playlist manager rather than on the main thread.
     */
    public static boolean canExpand(Context context, int typesRes, int filesRes) {
        // Only the types array is looked at; one M3U type is enough to return true.
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (AudioItem.Kind.of(type) == AudioItem.Kind.M3U) {
                return true;
            }
        }
        return false;
    }

    /**
     * PENDING until addTracks runs and RUNNING while it reads. DONE, FAILED or CANCELLED once it
     * stops.
     */
    private enum Progress { PENDING, RUNNING, DONE, FAILED, CANCELLED }

    /**
     * Builds a playlist from parallel arrays of files, titles, descriptions and track types. Each
     * m3u entry is read and replaced by the tracks it lists.
     */
    public static class PlaylistExpander {
        // Asset lists are read through the application's context. The manager builds its expander
        // without one, after the activity's expander has stored it.
        private static Context appContext;

        public String key;
        public String title;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;
        public String description;
        public String category;
        public String author;
        public String artwork;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile Progress progress = Progress.PENDING;

        /**
         * Leaves key and title null and stores the application context that later asset lists are
         * read through.
         */
        public PlaylistExpander(Context context) {
            appContext = context.getApplicationContext();
        }

        public PlaylistExpander(String id, String title) {
            this.key = id;
            this.title = title;
        }

        /**
         * The titles, descriptions and types arrays are indexed by position in files, so each must
         * be at least as long as files.
         */
        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            return addTracks(context.getResources().getStringArray(filesRes),
                    context.getResources().getStringArray(titlesRes),
                    context.getResources().getStringArray(descriptionsRes),
                    context.getResources().getStringArray(typesRes));
        }

        /**
         * A list file that cannot be read marks the expansion failed, so build() gives null.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            progress = Progress.RUNNING;
            // The loop stops after a list fails or after cancel() is called, and keeps whatever
            // tracks were added before that.
            for (int i = 0; i < files.length && progress == Progress.RUNNING; i++) {
                AudioItem.Kind kind = AudioItem.Kind.of(types[i]);
                if (kind != AudioItem.Kind.M3U) {
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], kind));
                    continue;
                }
                try {
                    addListEntries(files[i], descriptions[i]);
                } catch (IOException e) {
                    e.printStackTrace();
                    progress = Progress.FAILED;
                }
            }
            // Only an uninterrupted run becomes DONE. A cancelled one stays CANCELLED, and build()
            // still accepts it with the partial tracks.
            if (progress == Progress.RUNNING) {
                progress = Progress.DONE;
            }
            return this;
        }

        /**
         * Reads an m3u list: "#EXTINF:seconds,title" names the next entry, and a length of -1
         * marks a live stream. A remote entry is a URL; any other entry is an asset beside the
         * list. Every entry takes the list's description.
         */
        private void addListEntries(String file, String listDescription) throws IOException {
            // Whether the list is remote is decided by its scheme prefix alone; anything else is
            // opened as an asset.
            boolean remote = file.startsWith("http://") || file.startsWith("https://");
            InputStream in = remote ? new URL(file).openStream() : appContext.getAssets().open(file);
            // Keeps everything through the last slash, so "lists/pop.m3u" gives "lists/". A name
            // with no slash gives "", since -1 + 1 is 0.
            String folder = file.substring(0, file.lastIndexOf('/') + 1);
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String entryTitle = null;
                boolean live = false;
                String line;
                while ((line = reader.readLine()) != null && progress == Progress.RUNNING) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // substring(8) skips "#EXTINF:". For "#EXTINF:-1,Radio" the length is
                        // "-1", so live is true and the title is "Radio". With no comma the whole
                        // rest is the length and the title is null.
                        live = line.substring(8, comma < 0 ? line.length() : comma).trim().equals("-1");
                        entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        boolean remoteEntry = line.startsWith("http://") || line.startsWith("https://");
                        // A relative entry in an asset list is an ASSET. Any entry in a remote
                        // list, or any absolute entry, is LIVE after a -1 length and URL
                        // otherwise.
                        AudioItem.Kind kind = !remoteEntry && !remote ? AudioItem.Kind.ASSET
                                : live ? AudioItem.Kind.LIVE : AudioItem.Kind.URL;
                        String url = remoteEntry ? line : remote ? new URL(new URL(file), line).toString() : folder + line;
                        tracks.add(new AudioItem(url, entryTitle != null ? entryTitle : line, listDescription, kind));
                        // Reset so that a title and live flag apply only to the one entry that
                        // follows them.
                        entryTitle = null;
                        live = false;
                    }
                }
            } finally {
                in.close();
            }
        }

        public Playlist build() {
            // Only FAILED is refused; a pending or cancelled expander still builds a playlist.
            if (progress == Progress.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = key;
            playlist.title = title;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The built playlist starts with currentIndex -1 and no folder.
            playlist.items.addAll(tracks);
            return playlist;
        }

        /**
         * Set from another thread and read by the reading loops through the volatile field, so the
         * next line or entry check sees it.
         */
        public void cancel() {
            progress = Progress.CANCELLED;
        }

        public boolean isPending() {
            return progress == Progress.PENDING;
        }

        public boolean isRunning() {
            return progress == Progress.RUNNING;
        }

        public boolean isCancelled() {
            return progress == Progress.CANCELLED;
        }
    }

    /**
     * Reads or writes a playlist as JSON in the app's private files, with the time it was saved.
     * The manager sets state to CANCELLED from another thread to stop a running load.
     */
    public static class PlaylistLoader {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        /**
         * Filled only by load() from the file. save() writes the current time into the JSON but
         * leaves this field as it was.
         */
        public long savedTimeMillis;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException. A file that is not a saved playlist fails
         * the load without throwing.
         */
        public void load(Context context, String file) throws IOException {
            state = State.RUNNING;
            InputStream in = context.openFileInput(file);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The state is checked after each 8 KB read, so a CANCELLED set by the manager
                // stops the copy early.
                while ((count = in.read(buffer)) != -1 && state == State.RUNNING) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            // A cancelled load returns here, leaving the earlier playlist and the CANCELLED state
            // unchanged.
            if (state != State.RUNNING) {
                return;
            }
            try {
                // getString and getJSONArray throw JSONException for missing keys, and valueOf
                // throws IllegalArgumentException for unknown names; both end in FAILED. The
                // optional fields fall back to null.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist();
                loaded.id = json.getString("id");
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.category = json.optString("category", null);
                loaded.author = json.optString("author", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.folder = json.optString("folder", null);
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject entry = items.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.getString("url"), entry.optString("title", null),
                            entry.optString("description", null), AudioItem.Kind.valueOf(entry.getString("kind")));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    loaded.items.add(item);
                }
                // The saved index is restored with no range check. The shuffled order is not
                // saved, so a SHUFFLE playlist gets a new permutation on first use.
                loaded.currentIndex = json.getInt("currentIndex");
                savedTimeMillis = json.getLong("savedTimeMillis");
                // The playlist is replaced only after every field and item has parsed, so a failed
                // load keeps the earlier one.
                playlist = loaded;
                state = State.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                state = State.FAILED;
            }
        }

        public void save(Context context, String file) throws IOException {
            state = State.RUNNING;
            try {
                JSONObject json = new JSONObject();
                json.put("savedTimeMillis", System.currentTimeMillis());
                json.put("id", playlist.id);
                // org.json drops a key whose value is null, so null fields are omitted here and
                // load's optString turns them back into null.
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("category", playlist.category);
                json.put("author", playlist.author);
                json.put("artwork", playlist.artwork);
                json.put("folder", playlist.folder);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("playbackState", playlist.playbackState.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // An item with a null url is written without a "url" key, and load() then
                    // fails on getString("url").
                    items.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("kind", item.kind.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                json.put("items", items);
                // MODE_PRIVATE replaces any earlier file of the same name.
                OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = State.DONE;
            } catch (JSONException e) {
                // JSON errors are rethrown as IOException so callers handle a single exception
                // type, with the state left at FAILED.
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Returns null until a load succeeds, unless the loader was constructed with a playlist.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }
    }
}
