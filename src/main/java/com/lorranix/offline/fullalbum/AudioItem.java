package com.lorranix.offline.fullalbum;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path (relative to the playlist's folder) for bundled
 * tracks and an http(s) URL otherwise; it is also the key of the track in the cache.
 */
public class AudioItem implements Parcelable {

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String fileName;
    public String uri;
    public TrackType trackType;

    AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
        this.fileName = uri != null ? uri.substring(uri.lastIndexOf('/') + 1) : null;
    }

    /** A placeholder that is never the same track as a real item (it has no uri). */
    static AudioItem empty() {
        return new AudioItem(null, null, null, TrackType.ASSET);
    }

    static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    boolean isDownloadable() {
        return trackType == TrackType.REMOTE;
    }

    boolean isLocalAsset() {
        return trackType == TrackType.ASSET;
    }

    boolean hasShareableUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(fileName);
        out.writeString(uri);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(null, null, null, null);
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.fileName = in.readString();
            item.uri = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
