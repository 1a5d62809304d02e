/*
 * Track data that travels between components in a Parcel. The url, title, description and type
 * come from the constructor; the artist, album and year tags are filled in later. The type decides
 * how the player opens the track and whether the cache and now-playing text use its url. isSame
 * treats two items as one track when type and url match, whatever their tags.
 */
package com.mivorio.dev452380.app468728;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. url is an asset name (under the playlist's folder), a file path or a
 * URL, and is also the track's key in the offline cache.
 */
public class AudioItem implements Parcelable {
    /** The kinds of track, as named by the screens' track_types arrays. */
    public enum TrackType {
        ASSET, FILE, STREAM;

        public boolean isLive() {
            return this == STREAM;
        }

        static TrackType parse(String name) {
            // A null or empty name means ASSET. Otherwise the name is trimmed and upper-cased with
            // Locale.US, so case mapping does not depend on the device language; " stream " gives
            // STREAM. An unknown name throws IllegalArgumentException.
            return name == null || name.length() == 0 ? ASSET : valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * empty() returns this one instance every time, so a change to its fields is seen by all
     * callers.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String url;
    public TrackType type;

    public AudioItem(String url, String title, String description, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** Its URL is worth showing, in shared and now-playing text. */
    public boolean isUrl() {
        return type != TrackType.ASSET;
    }

    /** A downloadable file that the offline cache may keep. */
    public boolean isCacheable() {
        return type == TrackType.FILE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isSame(AudioItem other) {
        // Title, description and tags are ignored, and two null urls of the same type count as the
        // same.
        return other != null && type == other.type && (url == null ? other.url == null : url.equals(other.url));
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a single null does not.
        return a == b || (a != null && a.isSame(b));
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
        // The type is written by name, so it must not be null. The read side must take the strings
        // in exactly this order.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first three reads line up with url,
            // title and description as they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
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
