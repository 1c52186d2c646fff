package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file. The headers variant of setDataSource is the one that takes a
 * URL; the single-string one takes a file path.
 */
public class UrlInfoLoadTask extends TrackInfoLoadTask<String> {

    public UrlInfoLoadTask(OnTrackInfoLoadListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException for a source it cannot open.
            e.printStackTrace();
            return TrackInfo.empty();
        } finally {
            release(retriever);
        }
    }
}
