package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. It is Parcelable because a saved-state Bundle and SetRingtoneService's
 * intent carry it.
 */
public class AudioItem implements Parcelable {

    /**
     * What the url names: a file under assets/, a remote file, a live stream, or a list file that
     * expands into its entries. The names are the words of the track types array, upper-cased.
     */
    public enum Kind {
        ASSET, URL, LIVE, M3U;

        public boolean isLive() {
            return this == LIVE;
        }

        static Kind of(String word) {
            return valueOf(word.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Kind.ASSET);

    public String title;
    public String url;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Kind kind;

    public AudioItem(String url, String title, String description, Kind kind) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.kind = kind;
    }

    /**
     * Only a remote item's url means something to another person, so only it is shared.
     */
    public boolean showsUrl() {
        return kind == Kind.URL || kind == Kind.LIVE;
    }

    /**
     * A live stream has no end and an asset is already on the device, so only remote files are
     * downloaded to the cache.
     */
    public boolean isCacheable() {
        return kind == Kind.URL;
    }

    public boolean isAsset() {
        return kind == Kind.ASSET;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.kind == b.kind && a.url != null && a.url.equals(b.url);
    }

    /**
     * One shared instance, so callers may compare with it by identity.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(kind.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Kind.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
