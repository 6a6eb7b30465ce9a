/*
 * Keeps one CacheItem per source URI in insertion order and answers the AudioCache queries from
 * it. The setters create an item on first use; the queries never do, and fall back to empty values
 * for unknown URIs. Only status changes reach the listener. Items pass between processes through
 * two matching layouts: writeToParcel with the Parcel constructor, and writeTo with readFrom for
 * the stream. The listener is in neither layout.
 */
package com.pritarex.hawksounds;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache items by source URI. It is parcelled to and from the saver and loader services,
 * and stored by them with writeTo and readFrom.
 */
public class AudioCacheMap implements AudioCache, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps the order in which URIs were first touched, so both serialised forms
     * list items in that order and reading them back restores it.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Neither serialised form carries the listener, so a map from readFrom or a parcel has none
     * until setStatusListener is called.
     */
    private StatusListener statusListener;

    public AudioCacheMap() {
    }

    /**
     * The item for the uri, created when absent, so the shared empty item is never written to.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void notifyStatus(String uri, CacheItem.Status status) {
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    @Override
    public final CacheItem getCacheItem(String uri) {
        CacheItem item = items.get(uri);
        // Unknown uris get the shared empty item and are not added to the map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public final String getCachePath() {
        // Example: external root "/storage/x" gives "/storage/x/com.pritarex.hawksounds/cache".
        return new File(Environment.getExternalStorageDirectory(), "com.pritarex.hawksounds/cache").getPath();
    }

    @Override
    public final void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    @Override
    public final void setItemProgress(String uri, int progress) {
        // Progress alone notifies no one; only the two status setters call the listener.
        item(uri).progress = progress;
    }

    @Override
    public final void setItemStatusWithProgress(String uri, int progress, CacheItem.Status status) {
        CacheItem item = item(uri);
        item.progress = progress;
        item.status = status;
        // The listener runs after both fields are set, so it sees the item's new progress and
        // status together.
        notifyStatus(uri, status);
    }

    @Override
    public final void setItemStatus(String uri, CacheItem.Status status) {
        item(uri).status = status;
        notifyStatus(uri, status);
    }

    @Override
    public final void setItemPath(String uri, String path) {
        item(uri).path = path;
    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    @Override
    public final void setPlaybackPosition(String uri, int position) {
        item(uri).playbackPosition = position;
    }

    @Override
    public final boolean hasItem(String uri) {
        // An item that exists but is not marked downloaded makes this true while isCached stays
        // false.
        return items.containsKey(uri);
    }

    @Override
    public final boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    @Override
    public final CacheItem.Status getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    @Override
    public final String getFilePath(String uri) {
        String name = getFileName(uri);
        // Uses the stored name, not generateFileName. Example: stored "ab12.mp3" gives cache path
        // + "/ab12.mp3"; an unknown uri or an empty name gives "".
        return name != null && name.length() > 0 ? getCachePath() + "/" + name : "";
    }

    @Override
    public final String getFileName(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.path : "";
    }

    /**
     * The MD5 of the uri in hex, plus the extension of the uri's last path segment, if it has one
     * made of letters and digits only.
     */
    @Override
    public final String generateFileName(String uri) {
        StringBuilder name = new StringBuilder();
        try {
            // MD5 always gives 16 bytes, so the hex part is 32 characters long.
            byte[] digest = MessageDigest.getInstance("MD5").digest(uri.getBytes(StandardCharsets.UTF_8));
            for (byte b : digest) {
                // High nibble first, then low; the mask drops sign extension. Example: byte -1
                // gives (-1 >> 4) & 0xf = 15 for both nibbles, so "ff".
                name.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has MD5.
            throw new IllegalStateException(e);
        }

        String path = uri;
        int end = path.indexOf('?');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        end = path.indexOf('#');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        String segment = path.substring(path.lastIndexOf('/') + 1);
        int dot = segment.lastIndexOf('.');
        if (dot >= 0) {
            String extension = segment.substring(dot + 1);
            // Example: segment "v1.0-beta" has extension "0-beta", which fails the pattern, so
            // only the hex digest is returned; a segment with no dot gets no suffix either.
            if (extension.length() > 0 && extension.matches("[A-Za-z0-9]+")) {
                name.append('.').append(extension);
            }
        }
        return name.toString();
    }

    /**
     * Writes every item as uri, status name, progress, path, downloaded and playback position,
     * after the item count.
     */
    final void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // The count comes first so readFrom knows how many records follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // The status is stored by name, so reordering the enum's constants does not change
            // stored data.
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            // writeUTF takes at most 65535 encoded bytes per string and throws
            // UTFDataFormatException past that.
            out.writeUTF(item.path);
            out.writeBoolean(item.downloaded);
            out.writeInt(item.playbackPosition);
        }
        // Flushes without closing; the caller owns the stream and closes it.
        out.flush();
    }

    /**
     * Reads what writeTo wrote. An unknown status name is an IOException.
     */
    static AudioCacheMap readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        AudioCacheMap map = new AudioCacheMap();
        // A negative count runs no iterations and yields an empty map. A stream that ends early
        // throws EOFException, which is an IOException.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            try {
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                // Wrapping turns a bad status into the IOException the loader treats as
                // unreadable.
                throw new IOException(e);
            }
            item.progress = in.readInt();
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
            item.playbackPosition = in.readInt();
            map.items.put(uri, item);
        }
        return map;
    }

    protected AudioCacheMap(Parcel in) {
        // Field order must stay the same as in writeToParcel, or every later field is misread.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String uri = in.readString();
            CacheItem item = new CacheItem();
            item.status = CacheItem.Status.valueOf(in.readString());
            item.progress = in.readInt();
            item.path = in.readString();
            // The boolean travels as an int, 1 or 0, as written by writeToParcel.
            item.downloaded = in.readInt() != 0;
            item.playbackPosition = in.readInt();
            items.put(uri, item);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.status.name());
            dest.writeInt(item.progress);
            dest.writeString(item.path);
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeInt(item.playbackPosition);
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
