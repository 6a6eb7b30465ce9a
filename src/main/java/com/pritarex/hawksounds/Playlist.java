/*
 * Holds the tracks and the playback position. currentIndex is either -1 or an item index. In
 * shuffle mode, moving between tracks walks shuffleOrder, a permutation of item indexes, instead
 * of walking items directly. Volatile state fields let a cancel from another thread stop setTracks
 * or PlaylistFile.load partway through. PlaylistFile writes each field under a JSON key and the
 * file constructor reads the same keys back, so the two must stay in step.
 */
package com.pritarex.hawksounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, repeat and shuffle modes. Built from the
 * resource arrays by {@link PlaylistBuilder} and stored as JSON by {@link PlaylistFile}.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum SourceType { AUTOMATIC }

    /**
     * MANUAL is a skip by the user; TRACK_ENDED repeats the track under ONE_TRACK.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * One instance is shared by all playlists and created lazily by ensureInitialized.
     */
    private static Random random;

    public final String id;
    public final String title;
    public String description;
    public String imageUrl;
    public String thumbnailUrl;
    public int ordering;
    public String folder;
    public String activityClassName;
    public SourceType sourceType;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public long lastUpdated;
    public final List<AudioItem> items;
    /**
     * A permutation of 0..size-1 that gives play order in shuffle mode. It is rebuilt whenever its
     * size stops matching items.
     */
    public ArrayList<Integer> shuffleOrder;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track. setCurrentIndex keeps it at -1 or a valid index, but the JSON
     * constructor takes the stored value as it is.
     */
    private int currentIndex = -1;

    private Playlist(PlaylistBuilder builder) {
        id = builder.key;
        title = builder.title;
        description = builder.description;
        imageUrl = builder.imageUrl;
        thumbnailUrl = builder.thumbnailUrl;
        ordering = builder.ordering;
        folder = builder.folder;
        activityClassName = builder.activityClassName;
        sourceType = builder.sourceType;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        lastUpdated = System.currentTimeMillis();
        // Copied, so tracks added to the builder afterwards do not change this playlist.
        items = new ArrayList<>(builder.items);
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    /**
     * Reads a playlist that {@link PlaylistFile#load} has read.
     */
    Playlist(PlaylistFile file, Context context) {
        JSONObject json = file.json;
        id = json.optString("id");
        title = json.optString("title");
        description = json.optString("description");
        imageUrl = json.optString("imageUrl");
        thumbnailUrl = json.optString("thumbnailUrl");
        ordering = json.optInt("ordering");
        folder = json.optString("folder");
        activityClassName = json.optString("activityClassName");
        // A missing key falls back to its default, but an unknown enum name makes valueOf throw
        // IllegalArgumentException.
        sourceType = SourceType.valueOf(json.optString("sourceType", SourceType.AUTOMATIC.name()));
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        // The fallback is the field initializer's Stopped, because field initializers run before
        // the constructor body.
        playerState = AudioService.PlaybackState.valueOf(json.optString("playerState", playerState.name()));
        lastUpdated = json.optLong("lastUpdated");
        items = new ArrayList<>();
        JSONArray array = json.optJSONArray("items");
        // A missing items array gives an empty playlist.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            AudioItem audioItem = new AudioItem(item.optString("uri"), item.optString("title"),
                    item.optString("description"), AudioItem.Type.fromValue(item.optString("type")));
            audioItem.artist = item.optString("artist");
            audioItem.album = item.optString("album");
            audioItem.year = item.optString("year");
            items.add(audioItem);
        }
        // Without a stored order, shuffleOrder stays null, and isShuffled builds one the first
        // time a shuffled playlist moves.
        JSONArray order = json.optJSONArray("shuffleOrder");
        if (order != null) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < order.length(); i++) {
                shuffleOrder.add(order.optInt(i));
            }
        }
        currentIndex = json.optInt("currentIndex", -1);
    }

    /**
     * True when the track arrays hold web entries, whose list may change and so is loaded and
     * expanded through the playlist manager.
     */
    static boolean isExpandable(Context context) {
        // One track type that is a web URL is enough.
        for (String type : context.getResources().getStringArray(R.array.Audio164790_track_types)) {
            if (AudioItem.Type.fromValue(type).isWebUrl()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronized so that two threads calling this at the same time create only one Random.
     */
    static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index, such as size() or -5, clears the current track to -1 instead of
        // throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even though currentIndex is -1 when no track is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The same source playlist: the same id, whatever its tracks and state.
     */
    public boolean isSameAs(Playlist other) {
        // Ids are compared null-safely, so two playlists that both have null ids count as the
        // same.
        return other != null && ObjectUtils.areEqual(id, other.id);
    }

    /**
     * A new random play order over all tracks.
     */
    public void shuffle() {
        ensureInitialized();
        // For example, three tracks may give [2, 0, 1]: play item 2, then 0, then 1. currentIndex
        // itself is left unchanged.
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder, random);
    }

    /**
     * Moves to the next track in play order. Past the last one it wraps unless repeat is OFF, when
     * it stays and returns false. A track that ended stays current under ONE_TRACK.
     */
    public boolean moveToNext(AdvanceReason reason) {
        // An empty playlist never moves and reports false.
        if (items.isEmpty()) {
            return false;
        }
        // Only a valid current track can be repeated. With no current track, a track that ended
        // falls through and the first track in play order is picked.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track, orderPosition is -1 (indexOf finds no -1 in shuffleOrder), so
        // position 0 picks the first track in play order. Example: sequential order, three items,
        // current 2, ALL_TRACKS. Position 3 wraps to 0.
        int position = orderPosition() + 1;
        if (position >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first it wraps to the last unless
     * repeat is OFF, when it stays and returns false.
     */
    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track this gives -2. Under OFF the move fails; otherwise it goes to the
        // last track in play order.
        int position = orderPosition() - 1;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // An order restored from JSON or left stale after the items changed is replaced with a
        // fresh shuffle. This changes the play order but not currentIndex.
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return true;
    }

    private int orderPosition() {
        // In shuffle mode this is a linear search of shuffleOrder for the current item index.
        return isShuffled() ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    private int indexAt(int position) {
        // The inverse of orderPosition: the item index that plays at a given position in play
        // order.
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /**
     * Builds a playlist from the four resource arrays (files, titles, descriptions, types).
     */
    public static class PlaylistBuilder {
        public enum State { IDLE, FROM_RESOURCES, RUNNING, STOPPING, CANCELLED, FINISHED }

        /**
         * Volatile so that a cancel on one thread is seen by the setTracks loop running on
         * another.
         */
        public volatile State state = State.IDLE;
        public String key;
        public String title;
        public String description;
        public String imageUrl;
        public String thumbnailUrl;
        public int ordering;
        public String folder = "";
        public String activityClassName;
        public SourceType sourceType = SourceType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String key, String title) {
            this.key = key;
            this.title = title;
        }

        /**
         * Adds a track per file; a missing title, description or type is read as empty.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A builder cancelled before this call adds nothing and stays cancelled.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            // State is checked before each track. cancel() turns RUNNING into STOPPING, which ends
            // the loop before the next item.
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                items.add(new AudioItem(files[i], valueAt(titles, i), valueAt(descriptions, i),
                        AudioItem.Type.fromValue(valueAt(types, i))));
            }
            // Tracks added before a stop are kept, but the builder ends CANCELLED, so build
            // returns null.
            state = isCancelled() ? State.CANCELLED : State.FINISHED;
        }

        private static String valueAt(String[] values, int index) {
            // Null or short arrays give empty strings. For example, with three files and two
            // titles, the third track's title is "".
            return values != null && index < values.length ? values[index] : "";
        }

        /**
         * @return the playlist, or null once cancelled.
         */
        public Playlist build() {
            return isCancelled() ? null : new Playlist(this);
        }

        public void cancel() {
            // Cancelling a running builder asks setTracks to stop. From any other state, FINISHED
            // included, it cancels at once, so build returns null.
            state = state == State.RUNNING ? State.STOPPING : State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.STOPPING || state == State.CANCELLED;
        }
    }

    /**
     * A playlist stored as JSON in the app's files.
     */
    public static class PlaylistFile {
        public enum State { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        public volatile State state = State.IDLE;
        public long lastModified;
        JSONObject json;

        public PlaylistFile() {
        }

        /**
         * Every field the JSON constructor reads is written here, so a key added on one side has
         * to be added on the other.
         */
        public PlaylistFile(Playlist playlist) {
            try {
                json = new JSONObject()
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("imageUrl", playlist.imageUrl)
                        .put("thumbnailUrl", playlist.thumbnailUrl)
                        .put("ordering", playlist.ordering)
                        .put("folder", playlist.folder)
                        .put("activityClassName", playlist.activityClassName)
                        .put("sourceType", playlist.sourceType.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("playerState", playlist.playerState.name())
                        .put("lastUpdated", playlist.lastUpdated)
                        .put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("type", item.type.name()));
                }
                json.put("items", items);
                if (playlist.shuffleOrder != null) {
                    // shuffleOrder is written only when it exists. The reader then leaves it null,
                    // and a new order is shuffled on demand.
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
            } catch (JSONException e) {
                // A JSON failure is rethrown unchecked, so callers of this constructor need not
                // handle it.
                throw new IllegalStateException(e);
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Writes the JSON as UTF-8 with no length prefix; load reads to the end of the stream.
         */
        public void write(DataOutputStream dos) throws IOException {
            dos.write(json.toString().getBytes("UTF-8"));
        }

        /**
         * @throws java.io.FileNotFoundException when the file doesn't exist
         * @throws IOException when it can't be read or holds no playlist
         */
        public void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            // The File is used only for its modification time, taken after a successful parse.
            File file = context.getFileStreamPath(filename);
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads in 8192-byte chunks until the end of the stream or until another thread
                // sets CANCELLED. After a cancel nothing is parsed and the state stays CANCELLED.
                for (int count; (count = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, count);
                }
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // These two reads only check that the keys exist. A file without an id string or
                // an items array throws JSONException, which sets FAILED and becomes an
                // IOException.
                json.getString("id");
                json.getJSONArray("items");
                lastModified = file.lastModified();
                state = State.LOADED;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }
    }
}
