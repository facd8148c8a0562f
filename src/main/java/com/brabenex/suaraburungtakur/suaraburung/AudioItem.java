package com.brabenex.suaraburungtakur.suaraburung;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is an asset file name (relative to the playlist's folder) or an
 * http(s) URL, and is also the cache key. Parcelable, so screens and services pass it in intents.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track. A type string from the resource arrays names one of these, in any case.
     */
    public enum StreamType {
        ASSET, REMOTE, LIVE;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /**
         * An empty or unknown type is REMOTE when the uri contains "://", otherwise ASSET.
         */
        static StreamType fromTrackType(String type, String uri) {
            if (type != null) {
                try {
                    return valueOf(type.trim().toUpperCase(Locale.US));
                } catch (IllegalArgumentException e) {
                    // falls back to the uri below
                }
            }
            return (uri != null && uri.contains("://")) ? REMOTE : ASSET;
        }
    }

    public final String uri;
    public final String title;
    public final String description;
    public final String album;
    public final String artist;
    public final String year;
    public final StreamType streamType;

    public AudioItem(String uri, String title, String description, StreamType streamType,
                     String album, String artist, String year) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.streamType = streamType;
        this.album = album;
        this.artist = artist;
        this.year = year;
    }

    /**
     * Stands for "the service plays another list": an empty uri, which matches no real track.
     */
    public static AudioItem empty() {
        return new AudioItem("", null, null, StreamType.ASSET, null, null, null);
    }

    public boolean isLocalAsset() {
        return streamType == StreamType.ASSET;
    }

    public boolean hasShareableUrl() {
        return streamType == StreamType.REMOTE || streamType == StreamType.LIVE;
    }

    public boolean isCacheable() {
        return streamType == StreamType.REMOTE || streamType == StreamType.LIVE;
    }

    public boolean isSameTrackAs(AudioItem o) {
        return o != null && (this == o || (uri != null && !uri.isEmpty() && uri.equals(o.uri)));
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrackAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(streamType.name());
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    StreamType.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
