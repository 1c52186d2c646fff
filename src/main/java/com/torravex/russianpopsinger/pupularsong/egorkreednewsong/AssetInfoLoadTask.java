package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset. An asset is a slice of the APK, so the descriptor's offset and
 * length are passed along. The descriptor is closed when done.
 */
public class AssetInfoLoadTask extends TrackInfoLoadTask<AssetFileDescriptor> {

    public AssetInfoLoadTask(OnTrackInfoLoadListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException for a source it cannot open.
            e.printStackTrace();
            return TrackInfo.empty();
        } finally {
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
