/*
 * Plays one track at a time through a MediaPlayer that load creates and releasePlayer tears down.
 * load sets the data source, moves to Preparing, broadcasts the track change and now-playing text,
 * and prepares asynchronously. When preparation ends, a PlayerFeatures controller is installed and
 * the service's own onPrepared handler runs. Every state change goes through setState, which
 * mirrors it into the playlist and broadcasts it with the current item. A finished track advances
 * the playlist or stops the service. Losing focus pauses without abandoning it, and stop releases
 * the player and focus and ends the foreground notification.
 */
package com.pritarex.hawksounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with one MediaPlayer, holds audio focus while playing, keeps a
 * foreground notification and broadcasts its state, position, now-playing text and errors.
 * Subclasses name the actions they handle in onStartCommand.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    enum FocusState { NoFocus, Focused }

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "playback";

    /**
     * Changed only through setState, so each change is also mirrored and broadcast.
     */
    PlaybackState state = PlaybackState.Stopped;
    /**
     * Set to Focused by startPlayback or resume when a request is granted, and set by FocusHelper
     * when focus is abandoned or changes.
     */
    FocusState focusState = FocusState.NoFocus;
    FocusHelper focusHelper;
    /**
     * Set while a prepared track is loaded, null otherwise.
     */
    PlayerFeatures controller;
    /**
     * Where a paused track resumes when it has to be loaded again; used only while resume is on.
     */
    int resumeOffset;
    private boolean resumeEnabled;
    /**
     * A new instance for each load, null after releasePlayer. It can exist before preparation
     * ends, which is why position queries check controller instead.
     */
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getSkipAction();

    public abstract String getStopAction();

    public abstract String getRewindAction();

    abstract int getPauseStateCode();

    abstract int getPlayingStateCode();

    /**
     * Called when the last track ended and nothing follows it.
     */
    abstract void onPlaybackEnded();

    protected abstract void onTrackChanged(String name);

    protected abstract void onTrackProgress(String name, long time);

    protected abstract void onPlaybackStarted();

    protected abstract void onPlaybackPaused();

    protected abstract void onPlaybackResumed();

    protected abstract void onPlaybackStopped();

    /**
     * Defaults to the skip action; subclasses may name a different one.
     */
    public String getNextAction() {
        return getSkipAction();
    }

    public String getPreviousAction() {
        return getRewindAction();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new FocusHelper();
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        focusHelper.abandonFocus();
        super.onDestroy();
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResumeEnabled(boolean enabled) {
        resumeEnabled = enabled;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the defaults OFF and SEQUENTIAL are reported, and setRepeatMode does
        // nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public String getCurrentTitle() {
        if (currentItem == null) {
            return "";
        }
        // Example: an item with title "" and uri "a.mp3" gives "a.mp3".
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.isWebUrl();
    }

    public boolean isTrackLoaded() {
        return controller != null;
    }

    public int getDuration() {
        // Returns -1 while preparing, since controller is set only after preparation, so an
        // unprepared player is never queried.
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int millis) {
        if (isTrackLoaded()) {
            player.seekTo(millis);
            // Broadcasts the requested millis, not a position read back from the player; while no
            // track is loaded nothing is sent.
            Intent intent = broadcastIntent("com.pritarex.hawksounds.broadcast.POSITION_CHANGED");
            intent.putExtra("com.pritarex.hawksounds.extra.SEEK_POSITION", millis);
            sendBroadcast(intent);
            onTrackProgress(getCurrentTitle(), millis);
        }
    }

    /**
     * Plays the track at TRACK_INDEX (the playlist's current one without it). The track already
     * loaded keeps playing, or resumes when paused.
     */
    void play(Intent intent) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // An invalid index falls back to 0. Example: TRACK_INDEX 5 on a three-track playlist plays
        // track 0.
        int index = intent.getIntExtra("com.pritarex.hawksounds.extra.TRACK_INDEX", playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // Compares item objects, not uris. A matching item that is Preparing or Stopped is loaded
        // again from the start.
        if (item == currentItem && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        load(item);
    }

    /**
     * Plays the URL in the intent's data, outside the playlist.
     */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null && url.length() > 0) {
            // The item is not in the playlist, so when it ends onCompletion finds it is not the
            // playlist's current item and stops.
            load(new AudioItem(url, url, "", AudioItem.Type.WEB_URL));
        }
    }

    void pause(boolean releaseFocus) {
        if (state == PlaybackState.Playing) {
            player.pause();
            // This position becomes resumeOffset when resume is enabled and the track is loaded
            // again.
            resumeOffset = player.getCurrentPosition();
            // The focus listener passes false: focus is already lost there, and the request stays
            // registered so a later gain is reported.
            if (releaseFocus) {
                focusHelper.abandonFocus();
            }
            setState(PlaybackState.Paused);
            updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
            onPlaybackPaused();
        }
    }

    void pauseIfPlaying() {
        if (state == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (state == PlaybackState.Paused) {
            resume();
        }
    }

    /**
     * Next track; past the last one with repeat off playback stops.
     */
    void skip() {
        // MANUAL tells the playlist the user asked to advance. The Stopped check keeps stop's
        // callbacks and stopSelf from running twice.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
            load(playlist.getCurrentItem());
        } else if (state != PlaybackState.Stopped) {
            stop();
        }
    }

    /**
     * Previous track; before the first one with repeat off the current track restarts.
     */
    void rewind() {
        if (playlist != null && playlist.moveToPrevious()) {
            load(playlist.getCurrentItem());
        } else {
            // When no track is loaded the seek is ignored.
            seekTo(0);
        }
    }

    void stop() {
        // The player is released before the Stopped broadcast, so listeners that query duration or
        // position get -1.
        releasePlayer();
        focusHelper.abandonFocus();
        // true also removes the notification.
        stopForeground(true);
        setState(PlaybackState.Stopped);
        onPlaybackStopped();
        stopSelf();
    }

    void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = broadcastIntent("com.pritarex.hawksounds.broadcast.STATE_CHANGED");
        intent.putExtra("com.pritarex.hawksounds.extra.STATE", state.name());
        intent.putExtra("com.pritarex.hawksounds.extra.CURRENT_ITEM", currentItem);
        intent.putExtra("com.pritarex.hawksounds.extra.PLAYER_TYPE", 0);
        sendBroadcast(intent);
    }

    /**
     * Starts the prepared track, from the resume offset when resume is on.
     */
    void startPlayback() {
        // The request is made only when not already focused. The player starts even when the
        // request is refused; focusState then stays NoFocus.
        if (focusState != FocusState.Focused && focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            focusState = FocusState.Focused;
        }
        // resumeEnabled is cleared after each start, so only the first start after
        // setResumeEnabled(true) seeks. Example: paused at 42000 ms, then resume enabled and the
        // track loaded again, it starts at 42000 ms.
        if (resumeEnabled && resumeOffset > 0) {
            player.seekTo(resumeOffset);
        }
        resumeEnabled = false;
        player.start();
        onPlaybackStarted();
    }

    /**
     * Shows the playback notification with this text, in the foreground while a track is loaded.
     */
    void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on. Creating one on every call is allowed; the system
        // keeps one channel per id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // Tapping the notification opens Audio164790.
        Intent open = new Intent(this, Audio164790.class);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play_arrow_black_24dp)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .build();
        // The same id replaces the notification already shown instead of adding another.
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The finished item must still be the playlist's current one, so a track started by
        // playUrl, or one the playlist has moved away from, ends playback instead of advancing.
        if (playlist != null && currentItem == playlist.getCurrentItem()
                && playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED)) {
            load(playlist.getCurrentItem());
        } else {
            // stop runs first, so onPlaybackEnded sees the Stopped state and a released player.
            stop();
            onPlaybackEnded();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        stop();
        broadcastError(getString(R.string.audio_player_error, what, extra));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * No seek here: the paused player keeps its own position.
     */
    private void resume() {
        if (focusState != FocusState.Focused && focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            focusState = FocusState.Focused;
        }
        player.start();
        setState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        onPlaybackResumed();
    }

    /**
     * Opens the item in a new player and prepares it; onPrepared starts it. Assets open under the
     * playlist's folder, files and web URLs are data sources as they are.
     */
    private void load(AudioItem item) {
        // Releasing first also clears controller, so position queries return -1 until the new
        // track is prepared.
        releasePlayer();
        currentItem = item;
        nowPlayingText = getCurrentTitle();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // Example: folder "tracks" and uri "hawk.mp3" open "tracks/hawk.mp3"; with no
                // folder the uri is the asset path.
                String fileName = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // MediaPlayer lets the caller close the descriptor once setDataSource has
                // returned.
                descriptor.close();
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException | RuntimeException e) {
            // stop broadcasts Stopped and calls stopSelf before the error message goes out; a null
            // exception message falls back to toString.
            stop();
            broadcastError(e.getMessage() != null ? e.getMessage() : e.toString());
            return;
        }
        // Captured so the callback passes on the player it was attached to, not whatever player
        // holds at that later time.
        final MediaPlayer loading = player;
        controller = null;
        // Listeners get Preparing before TRACK_CHANGED and the now-playing text.
        setState(PlaybackState.Preparing);
        sendBroadcast(broadcastIntent("com.pritarex.hawksounds.broadcast.TRACK_CHANGED"));
        Intent text = broadcastIntent("com.pritarex.hawksounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra("com.pritarex.hawksounds.extra.NOW_PLAYING_TEXT", nowPlayingText);
        sendBroadcast(text);
        onTrackChanged(nowPlayingText);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                controller = new PlayerFeatures() {
                    @Override
                    public boolean supports(Feature feature) {
                        // For web URLs and live streams only PAUSE is reported as supported; other
                        // tracks support every feature.
                        return !isStreaming() || feature == Feature.PAUSE;
                    }

                    @Override
                    public void seekTo(int millis) {
                        AudioService.this.seekTo(millis);
                    }
                };
                AudioService.this.onPrepared(loading);
            }
        });
        // Returns at once; the listener above runs once preparation ends, and onError runs on
        // failure.
        player.prepareAsync();
    }

    private void releasePlayer() {
        controller = null;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private Intent broadcastIntent(String action) {
        Intent intent = new Intent(action);
        // Every broadcast carries CATEGORY_DEFAULT, so receivers filtering on that category match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcastError(String message) {
        Intent intent = broadcastIntent("com.pritarex.hawksounds.broadcast.ERROR");
        intent.putExtra("com.pritarex.hawksounds.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    /**
     * Requests and gives up audio focus; losing it pauses playback.
     */
    final class FocusHelper implements AudioManager.OnAudioFocusChangeListener {
        boolean requestFocus(int streamType) {
            AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // True only on AUDIOFOCUS_REQUEST_GRANTED; the caller then updates focusState.
            return manager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            manager.abandonAudioFocus(this);
            // NoFocus is set whatever the abandon call returns.
            focusState = FocusState.NoFocus;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // A gain only marks focus as held; it does not resume a paused track.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.Focused;
            } else {
                focusState = FocusState.NoFocus;
                // Any other change, transient or permanent, pauses; pause does nothing unless the
                // state is Playing.
                pause(false);
            }
        }
    }
}
