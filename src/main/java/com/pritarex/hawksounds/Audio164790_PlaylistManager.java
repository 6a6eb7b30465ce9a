/*
 * Background service that loads, expands and saves the current playlist, one intent at a time on
 * its worker thread. LOAD reads a saved playlist file and treats it as stale past a maximum age.
 * EXPAND rebuilds the current playlist from string-array resources named in the intent and can
 * chain into a save, while SAVE writes the current playlist to private storage. Each step records
 * a PlaylistStatus in a field and in shared preferences, which the static queries read, and
 * reports its outcome by broadcast. CANCEL is caught in onStartCommand so it can flag work already
 * in progress.
 */
package com.pritarex.hawksounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio164790_PlaylistManager extends IntentService {
    /**
     * Static so the loaded or expanded playlist outlives this service instance and is visible to
     * other components in the process.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are written on the worker thread and read by onStartCommand and onDestroy on
     * the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * Set by a CANCEL intent and never cleared, so later LOAD and EXPAND requests handled by this
     * same instance report cancellation.
     */
    private volatile boolean cancelled;

    public Audio164790_PlaylistManager() {
        super("Audio164790_PlaylistManager");
    }

    /***
     * @return current {@link Playlist }
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Load a {@link Playlist } from file in the app's storage.
     *
     * @param playlistFilename the filename for the {@link Playlist } to load
     * @return {@link Playlist } or null if it could not be loaded or is stale
     */
    private Playlist loadPlaylist(final String playlistFilename, final long maxAge) {
        Playlist playlist = null;
        // Each load replaces the field, so onStartCommand and onDestroy act on the file currently
        // being read.
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // The time is taken before reading, so a slow read does not add to the computed
                // age.
                final long now = System.currentTimeMillis();

                playlistFile.load(this, playlistFilename);

                // A cancelled or failed read returns null without setting a status, leaving the
                // LOADING set by onHandleIntent.
                if (!playlistFile.isCancelled() && playlistFile.state != Playlist.PlaylistFile.State.FAILED) {
                    final long age = now - playlistFile.lastModified;
                    // A maxAge of 0 or less disables the age check, and a negative age (a file
                    // time ahead of now) counts as stale. E.g. with a one-day maxAge, a file
                    // written 25 hours ago yields STALE and null.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Return {@link PlaylistStatus } from shared preferences.
     *
     * @return {@link PlaylistStatus }
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Reads the value persisted by setStatus, so it reflects the last step taken even when no
        // service instance is running; a missing key yields UNKNOWN.
        final SharedPreferences preferences = context.getSharedPreferences(
                "com.pritarex.hawksounds.Audio164790.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * @param playlist new current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistFile(playlist);
            try {
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.SAVING;

                    DataOutputStream dos = null;
                    try {
                        // openFileOutput in private mode replaces any earlier content of the file
                        // rather than appending.
                        dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                        playlistFile.write(dos);
                        playlistFile.state = Playlist.PlaylistFile.State.SAVED;
                    } catch (IOException e) {
                        playlistFile.state = Playlist.PlaylistFile.State.FAILED;
                        // Rethrown after marking the file FAILED so control reaches the outer
                        // catch and then ERROR_SAVING, not the success broadcast.
                        throw e;
                    } finally {
                        // flush has its own try so close runs even if flushing throws; a flush or
                        // close failure also ends in the outer catch.
                        if (dos != null) {
                            try {
                                dos.flush();
                            } finally {
                                dos.close();
                            }
                        }
                    }

                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.pritarex.hawksounds.Audio164790.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.pritarex.hawksounds.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }
                // Returning here skips the error status; only a thrown IOException falls through
                // to it.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // commit writes synchronously, so a getStatus call made after this returns sees the new
        // value.
        final SharedPreferences preferences = getSharedPreferences(
                "com.pritarex.hawksounds.Audio164790.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra carries whatever status was set last, so callers set the error status
     * before calling this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pritarex.hawksounds.Audio164790.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pritarex.hawksounds.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.pritarex.hawksounds.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra("com.pritarex.hawksounds.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted status, not the field, so any component can call them with
     * its own context.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a file still LOADING or SAVING is marked
        // CANCELLED, while a running or stopping builder is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null &&
                    (playlistFile.state == Playlist.PlaylistFile.State.LOADING
                            || playlistFile.state == Playlist.PlaylistFile.State.SAVING)) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }

        if (playlistBuilder != null &&
                (playlistBuilder.state == Playlist.PlaylistBuilder.State.RUNNING
                        || playlistBuilder.state == Playlist.PlaylistBuilder.State.STOPPING)) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.pritarex.hawksounds.Audio164790.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String playlistFilename = intent.getStringExtra("com.pritarex.hawksounds.PlaylistManager.extra.FILENAME");
                // Default max age is a day.
                final long maxAge = intent.getLongExtra("com.pritarex.hawksounds.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    final Playlist playlist = loadPlaylist(playlistFilename, maxAge);

                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just as CANCEL arrived is discarded.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.pritarex.hawksounds.Audio164790.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.pritarex.hawksounds.PlaylistManager.extra.FILENAME", playlistFilename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Uncancelled failure: the status extra carries what loadPlaylist left,
                        // such as STALE, NOT_FOUND or ERROR_LOADING, or LOADING after a failed
                        // read.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.pritarex.hawksounds.Audio164790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.pritarex.hawksounds.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.pritarex.hawksounds.PlaylistManager.extra.FILENAME", playlistFilename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            }
            else if ("com.pritarex.hawksounds.Audio164790.PlaylistManager.action.EXPAND".equals(action)) {
                boolean saveAfterExpanding = false;
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra("com.pritarex.hawksounds.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.pritarex.hawksounds.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.pritarex.hawksounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.pritarex.hawksounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.pritarex.hawksounds.PlaylistManager.extra.FILENAME");
                    // Saving afterwards needs the flag and a non-empty filename; a null filename
                    // is left for savePlaylist to reject.
                    saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.pritarex.hawksounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the current playlist's id, title and
                            // metadata, and its tracks come from four parallel resource arrays.
                            playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (playlistBuilder != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistBuilder.description = playlist.description;
                                playlistBuilder.imageUrl = playlist.imageUrl;
                                playlistBuilder.thumbnailUrl = playlist.thumbnailUrl;
                                playlistBuilder.ordering = playlist.ordering;
                                playlistBuilder.setTracks(files, titles, descriptions, trackTypes);
                                expandedPlaylist = playlistBuilder.build();
                            }
                        }
                    }

                    // CANCEL can reach the builder from onStartCommand mid-build, so its flag is
                    // checked after build returns.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.pritarex.hawksounds.Audio164790.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current before the broadcast, and any
                            // save below writes this same object.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra("com.pritarex.hawksounds.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.pritarex.hawksounds.Audio164790.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this intent is reached; a null current
                // playlist ends as ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.pritarex.hawksounds.PlaylistManager.extra.FILENAME"));
            } else if ("com.pritarex.hawksounds.Audio164790.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancel requests are handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread while the worker may be busy, so CANCEL takes
            // effect at once by flagging the file and builder in use; the intent is still queued
            // and does nothing when onHandleIntent reaches it.
            if ("com.pritarex.hawksounds.Audio164790.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
