/*
 * A soundboard playback service built on the shared audio base class. It supplies the intent
 * action strings and state codes that the base uses. Each start intent is routed by its action to
 * play, pause, skip, stop, rewind, URL playback, or a conditional pause or play. When the player
 * finishes preparing, the service marks the state Playing, updates the notification and starts
 * playback. Most track and playback callbacks are empty, and clients bind through a local binder
 * wrapping this instance.
 */
package com.pritarex.hawksounds;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    @Override
    public final String getPlayAction() {
        return "com.example.hawksounds.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.example.hawksounds.soundboard.action.PAUSE";
    }

    @Override
    public final String getSkipAction() {
        return "com.example.hawksounds.soundboard.action.SKIP";
    }

    @Override
    public final String getStopAction() {
        return "com.example.hawksounds.soundboard.action.STOP";
    }

    @Override
    public final String getRewindAction() {
        return "com.example.hawksounds.soundboard.action.REWIND";
    }

    @Override
    final int getPauseStateCode() {
        return 2;
    }

    @Override
    final int getPlayingStateCode() {
        return 1;
    }

    @Override
    final void onPlaybackEnded() {
        // Focus is requested only when it is not already held and a helper exists, and the state
        // becomes Focused only if the request succeeds.
        if (this.focusState != AudioService.FocusState.Focused && this.focusHelper != null && this.focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            this.focusState = AudioService.FocusState.Focused;
        }

    }

    @Override
    protected final void onTrackChanged(String name) {
    }

    @Override
    protected final void onTrackProgress(String name, long time) {
    }

    @Override
    protected final void onPlaybackStarted() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackResumed() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        this.setState(AudioService.PlaybackState.Playing);
        // For a title "Hawk", the notification reads "Hawk (" plus the localized playing string
        // plus ")".
        this.updateNotification(this.getCurrentTitle() + " (" + this.getString(R.string.audio_notification_playing) + ")");
        this.startPlayback();
    }

    @Override
    final void play(Intent intent) {
        // Restart the current sound from the beginning if it is already playing
        if(state == AudioService.PlaybackState.Playing && controller != null && controller.supports(PlayerFeatures.Feature.SEEK_TO)) {
            controller.seekTo(0);
        }

        super.play(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one whose action matches none of the strings below, does nothing.
        if(intent != null) {
            String action = intent.getAction();
            if("com.example.hawksounds.soundboard.action.PLAY".equals(action)) {
                this.play(intent);
            } else if("com.example.hawksounds.soundboard.action.PAUSE".equals(action)) {
                this.pause(true);
            } else if("com.example.hawksounds.soundboard.action.SKIP".equals(action)) {
                this.skip();
            } else if("com.example.hawksounds.soundboard.action.STOP".equals(action)) {
                this.stop();
            } else if("com.example.hawksounds.soundboard.action.REWIND".equals(action)) {
                this.rewind();
            } else if("com.example.hawksounds.soundboard.action.URL".equals(action)) {
                this.playUrl(intent);
            } else if("com.example.hawksounds.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                this.pauseIfPlaying();
            } else if("com.example.hawksounds.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                this.playIfPaused(intent);
            }
        }

        // The service is not recreated after the system kills it unless new start intents are
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind creates a new binder around this service.
        return new LocalBinder<>(this);
    }
}
