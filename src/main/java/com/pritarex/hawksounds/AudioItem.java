package com.pritarex.hawksounds;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its type, read from the values of the track types array, tells assets,
 * local files, web URLs and live streams apart.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        ASSET("asset"), FILE("file"), WEB_URL("url"), LIVE_STREAM("stream");

        final String value;

        Type(String value) {
            this.value = value;
        }

        /**
         * Unknown or empty values are read as assets, the type of the tracks the app ships.
         */
        static Type fromValue(String value) {
            for (Type type : values()) {
                if (type.value.equalsIgnoreCase(value) || type.name().equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return ASSET;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        public boolean isAsset() {
            return this == ASSET;
        }

        public boolean isWebUrl() {
            return this == WEB_URL || this == LIVE_STREAM;
        }

        public boolean isDownloadable() {
            return this == WEB_URL;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public final Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type.isAsset();
    }

    public boolean isWebUrl() {
        return type.isWebUrl();
    }

    public boolean isDownloadable() {
        return type.isDownloadable();
    }

    /**
     * Trims the uri and drops a file:// scheme and a trailing slash, so the same track written in
     * different ways compares equal (ignoring case).
     */
    public static String normalizeUri(String uri) {
        String normalized = uri == null ? "" : uri.trim();
        if (normalized.regionMatches(true, 0, "file://", 0, 7)) {
            normalized = normalized.substring(7);
        }
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * True when both are null, or both have the same type and normalized uri.
     */
    public static boolean same(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.type == b.type && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        type = Type.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
