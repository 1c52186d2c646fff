package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Loads a TrackInfo in the background and hands it to the listener on the main thread. A
 * cancelled task reports nothing, because AsyncTask then skips onPostExecute.
 */
public abstract class TrackInfoLoadTask<Params> extends AsyncTask<Params, Void, TrackInfo> {

    public interface OnTrackInfoLoadListener {
        void onLoadTrackInfo(TrackInfo info);

        void onInvalidPage(String text);
    }

    protected final OnTrackInfoLoadListener listener;

    protected TrackInfoLoadTask(OnTrackInfoLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onLoadTrackInfo(info);
    }

    /**
     * Reads the tags of the retriever's data source. A source with none of title, artist, album
     * and year gives TrackInfo.empty().
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info.description().length() > 0 ? info : TrackInfo.empty();
    }

    /**
     * Newer SDKs declare IOException on release(); there is nothing to do about it here.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
