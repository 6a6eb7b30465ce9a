/*
 * Shows a resource-defined sound playlist in a scrolling list with a play/pause/seek control bar,
 * plays it through a bound audio service, and keeps per-track cache and download state through a
 * bound cache service. onStart binds both services and registers three broadcast receivers, and
 * onStop undoes all of that, so service references and receivers are only live between those two
 * calls. The playlist is either built at once from string-array resources or loaded or expanded by
 * the playlist manager service, whose broadcasts replace the playlist field and hand the new
 * instance to the audio service. Shuffle and repeat modes are stored in shared preferences and
 * copied into both the local and the service playlists. Context-menu actions cover setting a track
 * as a system sound, which passes through a write-settings and a storage-permission step, sharing,
 * cache downloads and a track-info dialog.
 */
package com.pritarex.hawksounds;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio164790 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Created in the static initializer at the bottom of the class and used only by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker sParentChecker;
    private static boolean sEnabled;
    /**
     * Set from a valid toolbar swatch in onToolbarSwatchReady and painted as the background of the
     * control bar.
     */
    private int toolbarColor;
    /**
     * Last text written to the title view by setStatusText. It is saved and restored with the
     * instance state, and several handlers compare it with the no_track string to decide whether
     * to blank it.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Nearly every caller null-checks it,
     * because it stays null until the first connection arrives after onStart.
     */
    private AudioService audioService;
    /**
     * Set to true in onStart as soon as bindService is called, before the connection callback
     * runs, so it also means a bind was requested. onStop uses it to decide whether to unbind.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * A new task is created each time the cache service connects. onStop cancels it, and the
     * task's loop checks isCancelled between tracks.
     */
    private Audio164790.CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2, then read by onPrepareDialog to fill the info
     * sections and by onSaveInstanceState to save the scroll offset.
     */
    private View trackInfoView;
    /**
     * True when the playlist manager service owns the playlist, through loading or expanding. It
     * gates the save in onStop and the reload in onRestart, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as both a playlist and the audio service are
     * available, then the flag is cleared. onCreate resets it to false.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh action. It is null until onCreateOptionsMenu runs or when that action
     * was removed, which is why the refresh spinner can be deferred.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh spinner that was asked for before the menu existed, so onCreateOptionsMenu
     * can start it later. It is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action. It is true only for a
     * manager-owned, expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * The playlist this screen shows. The manager receiver may replace it with a new instance, and
     * onServiceConnected may replace it with the service's instance when both describe the same
     * list.
     */
    private Playlist playlist;
    private StatusListener cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index of this class in the activity_000_classes array, or -1 when it is not listed. It picks
     * the fallback label used in share texts.
     */
    int classIndex = -1;
    /**
     * Sound type waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, and -1 for
     * none. It doubles as the permission request code.
     */
    private int pendingType = -1;
    /**
     * Playlist row waiting to be set as a sound, or -1. It is always set and cleared together with
     * pendingType.
     */
    private int pendingTrack = -1;
    /**
     * Refreshed from the podcast preferences on every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * A single Toast that is created lazily and reused, so a new message replaces the one on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Starting tint for the controls. applyThemeColors replaces it at the end of onCreate and
     * again when the toolbar swatch is ready.
     */
    private int normalColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their idle states. It starts equal to
     * normalColor and is then derived from the toolbar theme.
     */
    private int activeColor = -536870913;
    /**
     * Set by the audio connection callbacks. Together with bindingInProgress it keeps onStart from
     * binding twice and lets onStop unbind a bind that is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * These permission flags gate both which context-menu entries are added and whether the
     * matching handler acts. In this class they are only ever initialised to true.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareActionShown = true;
    /**
     * Phase of the paused-time blink. Each blinker tick applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so it posts onto the main thread. The dialog code
     * uses it to move UI work out of task callbacks and out of onPrepareDialog.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs when the audio service binds. It first refreshes the seek bar and the pause blink,
        // then reconciles playlists. If the service already holds a non-empty playlist that
        // isSameAs the local one, the service's instance is adopted so both sides share its
        // current index and state. If the service holds nothing or an empty list, it is given the
        // local playlist. If it is playing a different playlist, that playlist is left alone.
        // Resume is turned off in both sync cases.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio164790.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio164790.this.serviceBound = true;
            Audio164790.this.updateSeekBar();
            if (Audio164790.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio164790.this.startBlinking();
            }

            if (Audio164790.this.playlist != null && Audio164790.this.audioService != null) {
                Playlist servicePlaylist = Audio164790.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance, rather than pushing the local one, keeps
                    // the track the service is currently on. The adapter is pointed at the same
                    // object so its rows show that track.
                    if (Audio164790.this.playlist.isSameAs(servicePlaylist)) {
                        Audio164790.this.playlist = servicePlaylist;
                        Audio164790.this.audioService.resumeOffset = 0;
                        Audio164790.this.audioService.setResumeEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio164790.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio164790.this.audioService.setPlaylist(Audio164790.this.playlist);
                    Audio164790.this.audioService.resumeOffset = 0;
                    Audio164790.this.audioService.setResumeEnabled(false);
                }

                // A refresh that happened before the service was bound finishes here by starting
                // the first track.
                if (Audio164790.this.refreshPending) {
                    Audio164790.this.playTrackAt(0);
                    Audio164790.this.refreshPending = false;
                }
            }

            // The indicators are drawn from the stored preferences, not from either playlist, so
            // they match what setShuffleMode and setRepeatMode last saved.
            Audio164790.this.updateShuffleIndicator(Audio164790.this.getShuffleMode());
            Audio164790.this.updateRepeatIndicator(Audio164790.this.getRepeatMode());
        }

        // Only the bound flag is cleared. The audioService reference stays until onDestroy, so
        // later callers can still reach the old object.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio164790.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Runs when the cache service binds. It points that service at this screen's cache file:
        // with no file loaded, the file is loaded at once. With a different file loaded, this file
        // is recorded as pending and the other file is saved first. With the same file, any
        // pending name is cleared. A new CacheSyncTask then brings cache entries in line with disk
        // and playback.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio164790.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio164790.this.cacheServiceBound = true;
            AudioCacheService cacheService = Audio164790.this.audioCacheService;
            String fileName = "Audio164790_cache.dat";
            if (fileName.length() > 0) {
                if (cacheService.cacheFileName != null && cacheService.cacheFileName.length() != 0) {
                    if (!fileName.equals(cacheService.cacheFileName)) {
                        cacheService.pendingLoadFileName = fileName;
                        cacheService.saveCache(cacheService.cacheFileName);
                    } else {
                        cacheService.pendingLoadFileName = "";
                    }
                } else {
                    cacheService.loadCache(fileName);
                }
            }

            // The activity field has to be set before execute, because doInBackground reads
            // everything through it.
            Audio164790.this.cacheSyncTask = Audio164790.this.new CacheSyncTask();
            Audio164790.this.cacheSyncTask.activity = Audio164790.this;
            Audio164790.this.cacheSyncTask.execute();

        }

        // The cache service reference itself is kept. Only the bound flag and the listener are
        // dropped.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio164790.this.cacheServiceBound = false;
            Audio164790.this.cacheListener = null;
        }
    };
    /**
     * True while the track-info dialog is meant to be visible. Its OK button and its cancel
     * listener clear it, and onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's scroll view. onSaveInstanceState captures it and
     * onPrepareDialog restores it.
     */
    int trackInfoScrollY;
    /**
     * These texts fill the sections of dialog 2. An empty or null value hides that section's
     * heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched, non-null while progress dialog 3 runs. It is saved across
     * recreation, and if it is present on restore the cached playlist is not trusted (max age 0).
     */
    AudioItem gettingTrackInfo;
    /**
     * The running info task. It is cancelled by the progress dialog's cancel and by onDestroy, and
     * cleared when its result arrives.
     */
    InfoTask trackInfoTask;
    /**
     * Written by the stream task's bad-HTML callback, which may run off the main thread. Volatile
     * makes the new value visible to the main thread.
     */
    volatile String lastBadHtml;

    // Toggles the current time text on and off while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        // Each run applies the current phase and then flips it. The first run after startBlinking,
        // with the phase false, hides the time text and the next shows it again. A missing time
        // view skips the run without changing the phase.
        @Override
        public final void run() {
            if (Audio164790.this.currentTimeView != null) {
                if (Audio164790.this.blinkVisible) {
                    Audio164790.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio164790.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio164790.this.blinkVisible = !Audio164790.this.blinkVisible;
            }
        }
    });

    /**
     * Pulls the position from the service into the seek bar and time text. It posts itself again
     * every 1000 ms only while the service reports playing, so a pause or stop ends the chain
     * after at most one more tick. A position of -1 means the service has none and shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio164790.this.audioService != null) {
                if (Audio164790.this.seekBar != null) {
                    int position = Audio164790.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Audio164790.this.seekBar.setProgress(position);
                        Audio164790.this.setCurrentTimeText(TimeFormat.formatMillis(position));
                    } else {
                        Audio164790.this.seekBar.setProgress(position);
                        Audio164790.this.setCurrentTimeText("0:00");
                    }

                    if (Audio164790.this.audioService.isPlaying()) {
                        Audio164790.this.seekBar.postDelayed(Audio164790.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * These receivers are created and registered in onStart and unregistered and nulled in onStop.
     * A null field means not registered.
     */
    private Audio164790.AudioServiceReceiver audioServiceReceiver;
    private Audio164790.PlaylistManagerReceiver playlistManagerReceiver;
    private Audio164790.SetRingtoneReceiver setRingtoneReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles audio service broadcasts only when the service is playing this screen's playlist, as
     * checked by isPlayingCurrentPlaylist, so playback started from another screen cannot change
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio164790.this.isPlayingCurrentPlaylist()) {
                if ("com.pritarex.hawksounds.broadcast.STATE_CHANGED".equals(action)) {
                    String value = intent.getStringExtra("com.pritarex.hawksounds.extra.STATE");
                    // The STATE extra must hold the exact name of a PlaybackState constant.
                    // Enum.valueOf throws for an unknown name and for null.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(value);
                    switch (playbackState) {
                        // A new track is starting: show its text, show the pause button, stop any
                        // pause blink and reset the position to zero before the service reports
                        // real progress.
                        case Preparing:
                            if (Audio164790.this.audioService != null) {
                                Audio164790.this.setStatusText(Audio164790.this.audioService.getNowPlayingText());
                            }

                            Audio164790.this.updatePlayPauseButtons(true);
                            if (Audio164790.this.blinker != null && Audio164790.this.currentTimeView != null) {
                                Blinker blinker = Audio164790.this.blinker;
                                // The blinker is stopped by hand here, by removing its callback
                                // and clearing running so a later startBlinking can post again.
                                // The time text is forced visible because the last tick may have
                                // hidden it.
                                blinker.handler.removeCallbacks(blinker.runnable);
                                blinker.running = false;
                                Audio164790.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Audio164790.this.seekBar != null) {
                                Audio164790.this.seekBar.setProgress(0);
                            }

                            Audio164790.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // onStop nulls the cached seek bar, so it may need to be looked up
                            // again before it can be reset.
                            if (Audio164790.this.seekBar == null) {
                                Audio164790.this.seekBar = (SeekBar) Audio164790.this.findViewById(R.id.seekbar);
                            }

                            if (Audio164790.this.seekBar != null) {
                                Audio164790.this.seekBar.setProgress(0);
                            }

                            Audio164790.this.setCurrentTimeText("0:00");
                            Audio164790.this.updatePlayPauseButtons(false);
                            if (Audio164790.this.blinker != null && Audio164790.this.currentTimeView != null) {
                                Blinker blinker = Audio164790.this.blinker;
                                blinker.handler.removeCallbacks(blinker.runnable);
                                blinker.running = false;
                                Audio164790.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The status is blanked on stop unless it already shows the no-track
                            // message, which stays visible.
                            if (Audio164790.this.statusText != null && !Audio164790.this.statusText.equals(Audio164790.this.getString(R.string.no_track))) {
                                Audio164790.this.setStatusText("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar re-reads the duration and position and restarts the
                            // one-second progress updater.
                            Audio164790.this.updateSeekBar();
                            Audio164790.this.updatePlayPauseButtons(true);
                            if (Audio164790.this.blinker != null && Audio164790.this.currentTimeView != null) {
                                Blinker blinker = Audio164790.this.blinker;
                                blinker.handler.removeCallbacks(blinker.runnable);
                                blinker.running = false;
                                Audio164790.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            Audio164790.this.updatePlayPauseButtons(false);
                            Audio164790.this.startBlinking();
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after each state change so the list's per-row indicators
                    // follow the player. This relies on recyclerView having been set in onCreate.
                    RecyclerView.Adapter adapter = Audio164790.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.pritarex.hawksounds.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio164790.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.pritarex.hawksounds.extra.SEEK_POSITION", 0);
                        Audio164790.this.seekBar.setProgress(seekPosition);
                        Audio164790.this.setCurrentTimeText(TimeFormat.formatMillis(seekPosition));
                    }
                } else if ("com.pritarex.hawksounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.pritarex.hawksounds.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Audio164790.this.audioService != null && Audio164790.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio164790.this.statusText != null && !Audio164790.this.statusText.equals(Audio164790.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Audio164790.this.getString(R.string.no_track);
                    }

                    Audio164790.this.setStatusText(nowPlayingText);
                } else if ("com.pritarex.hawksounds.broadcast.TRACK_CHANGED".equals(action)) {
                    ;
                } else if ("com.pritarex.hawksounds.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.pritarex.hawksounds.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio164790.this.setStatusText(errorMessage);
                    }
                }

            }
        }
    }

    /**
     * Registered for both of the ringtone service's result actions, but takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pritarex.hawksounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if ("com.pritarex.hawksounds.SetRingtoneService.ERROR".equals(action)) {
                ;
            }

        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the local
     * one, a load miss triggers an expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playingCurrent = false;

            String status;
            String action = intent.getAction();
            if ("com.pritarex.hawksounds.Audio164790.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist.ShuffleMode shuffleMode;
                Playlist currentPlaylist;
                // Checked before the field is replaced, against the old playlist. A service with
                // no playlist at all also counts, so the new list is handed to it.
                if (Audio164790.this.audioService != null && (Audio164790.this.audioService.getPlaylist() == null || Audio164790.this.audioService.getPlaylist().isSameAs(Audio164790.this.playlist))) {
                    playingCurrent = true;
                }

                // The modes are read from the stored preferences before the swap, so the loaded
                // playlist carries the user's current choices rather than the ones saved in the
                // file.
                Playlist.RepeatMode repeatMode = Audio164790.this.getRepeatMode();
                shuffleMode = Audio164790.this.getShuffleMode();
                // The manager hands the result over through its static current-playlist slot. A
                // null there leaves the screen unchanged.
                if ((currentPlaylist = Audio164790_PlaylistManager.getCurrentPlaylist()) != null) {
                    Audio164790.this.playlist = currentPlaylist;
                    Audio164790.this.playlist.repeatMode = repeatMode;
                    Audio164790.this.playlist.shuffleMode = shuffleMode;
                    Audio164790.this.setPlaylistFromManager(Audio164790.this.playlist);
                    Audio164790.this.refreshPlaylistView();
                    Audio164790.this.updateShuffleIndicator(Audio164790.this.getShuffleMode());
                    Audio164790.this.updateRepeatIndicator(Audio164790.this.getRepeatMode());
                    // The loaded list is written back at once, so the file reflects the modes that
                    // were just applied.
                    Audio164790.this.savePlaylist();
                    if (playingCurrent) {
                        Audio164790.this.audioService.setPlaylist(Audio164790.this.playlist);
                        Audio164790.this.audioService.resumeOffset = 0;
                    }

                    Audio164790.this.updateSeekBar();
                    if (Audio164790.this.audioService != null && Audio164790.this.isPlayingCurrentPlaylist() && Audio164790.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio164790.this.startBlinking();
                    }
                }
            } else if ("com.pritarex.hawksounds.Audio164790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio164790.this.expandPlaylist();
            } else if ("com.pritarex.hawksounds.Audio164790.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio164790.this.audioService != null && (Audio164790.this.audioService.getPlaylist() == null || Audio164790.this.audioService.getPlaylist().isSameAs(Audio164790.this.playlist))) {
                    playingCurrent = true;
                }

                Playlist.RepeatMode repeatMode = Audio164790.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio164790.this.getShuffleMode();
                Playlist currentPlaylist;
                if ((currentPlaylist = Audio164790_PlaylistManager.getCurrentPlaylist()) != null) {
                    Audio164790.this.playlist = currentPlaylist;
                    Audio164790.this.playlist.repeatMode = repeatMode;
                    Audio164790.this.playlist.shuffleMode = shuffleMode;
                    Audio164790.this.setPlaylistFromManager(Audio164790.this.playlist);
                    Audio164790.this.refreshPlaylistView();
                    Audio164790.this.updateShuffleIndicator(Audio164790.this.getShuffleMode());
                    Audio164790.this.updateRepeatIndicator(Audio164790.this.getRepeatMode());
                    if (playingCurrent) {
                        Audio164790.this.audioService.setPlaylist(Audio164790.this.playlist);
                        Audio164790.this.audioService.resumeOffset = 0;
                    }
                }

                Audio164790.this.stopRefreshAnimation();
            } else if ("com.pritarex.hawksounds.Audio164790.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if ("com.pritarex.hawksounds.Audio164790.PlaylistManager.broadcast.ERROR".equals(action) && (status = intent.getStringExtra("com.pritarex.hawksounds.PlaylistManager.extra.STATUS")) != null) {
                PlaylistStatus s = PlaylistStatus.valueOf(status);
                switch (s) {
                    case ERROR_EXPANDING:
                        Audio164790.this.stopRefreshAnimation();
                        break;
                    default:
                        break;
                }
            }

        }
    }


    /**
     * Background pass that reconciles cache entries with the files on disk and with what the audio
     * service is playing. It returns a Boolean that is true when any entry changed, and
     * onPostExecute redraws the list in that case. It reads activity fields from the worker
     * thread, and the activity must be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio164790 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                String path;
                String state = Environment.getExternalStorageState();
                // A read-only mount still allows the existence checks, so both mount states count
                // as available.
                boolean storageAvailable = "mounted".equals(state) || "mounted_ro".equals(state);
                boolean autoDownload = AutoDownloadSettings.isEnabled();
                AudioItem playingItem;
                if (this.activity.audioService != null) {
                    // True only when the service plays this playlist. Otherwise the empty item
                    // stands in for the playing track, so no row is marked as current.
                    boolean playingThisPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    if (playingThisPlaylist) {
                        playingItem = this.activity.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }

                    int count = this.activity.playlist.size();

                    AudioItem track;

                    for (int index = 0; index < count && !this.isCancelled(); ++index) {
                        track = this.activity.playlist.getItem(index);
                        if (track != null) {
                            path = track.uri;
                            boolean equalItems = false;
                            // Items match when their URIs, after AudioItem.normalizeUri, are equal
                            // ignoring case. If either URI is null they never match.
                            if (playingItem != null && track.uri != null && playingItem.uri != null) {
                                if (AudioItem.normalizeUri(track.uri).equalsIgnoreCase(AudioItem.normalizeUri(playingItem.uri))) {
                                    equalItems = true;
                                }
                            }

                            if (this.activity.audioCacheService.hasItem(path)) {
                                CacheItem item = this.activity.audioCacheService.getCacheItem(path);
                                boolean exists;
                                // A downloaded flag is checked against the file on disk. When
                                // storage is not available, exists stays false, so every
                                // downloaded entry is marked not downloaded and changed becomes
                                // true.
                                if (item.downloaded) {
                                    exists = false;
                                    if (storageAvailable && this.activity.audioCacheService != null && path != null && path.length() > 0) {
                                        exists = (new File(this.activity.audioCacheService.getFilePath(path))).exists();
                                    }

                                    if (!exists) {
                                        this.activity.audioCacheService.setDownloaded(path, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.Status status = item.status;
                                // With auto-download on, a queued entry starts downloading, but
                                // only for downloadable tracks that are not live streams.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(track.uri, false, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!playingThisPlaylist || !equalItems)) {
                                    this.activity.audioCacheService.setItemStatus(path, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's status follows the service: STREAMING or PLAYING
                            // while it plays and PAUSED while it is paused. This runs whether or
                            // not the track already had a cache entry.
                            if (playingThisPlaylist && equalItems) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(path, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(path, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(path, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the downloaded flags are checked. Playback
                    // statuses are left as they are.
                    int count = this.activity.playlist.size();

                    for (int index = 0; index < count && !this.isCancelled(); ++index) {
                        playingItem = this.activity.playlist.getItem(index);
                        if (playingItem != null) {
                            path = playingItem.uri;
                            if (this.activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    if (storageAvailable && this.activity.audioCacheService != null && path != null && path.length() > 0) {
                                        exists = (new File(this.activity.audioCacheService.getFilePath(path))).exists();
                                    }

                                    if (!exists) {
                                        this.activity.audioCacheService.setDownloaded(path, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The result is cast back to Boolean. A cancelled pass never redraws, even if it changed
         * entries before being stopped.
         */
        @Override
        protected final void onPostExecute(Object object) {
            Boolean changed = (Boolean) object;
            if (!this.isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Builds the share text for one track. The title comes first, then any of artist, album and
     * year in brackets joined by commas, then the URI for web tracks, all wrapped in the
     * listening_to string. For example, title Call with artist Bird and album Wild gives "Call
     * (Bird, Wild)". With no title the URI alone is used, and with no URI or a null item the inner
     * text is empty.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackTitle;
        if (item != null) {
            trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String audioArtist = item.artist;
                String audioAlbum = item.album;
                String audioYear = item.year;
                boolean hasArtist = audioArtist != null && audioArtist.length() > 0;
                boolean hasAlbum = audioAlbum != null && audioAlbum.length() > 0;
                boolean hasYear = audioYear != null && audioYear.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle = trackTitle + " (";
                    if (hasArtist) {
                        trackTitle = trackTitle + audioArtist;
                        if (hasAlbum) {
                            trackTitle = trackTitle + ", " + audioAlbum;
                        }

                        if (hasYear) {
                            trackTitle = trackTitle + ", " + audioYear;
                        }
                    } else if (hasAlbum) {
                        trackTitle = trackTitle + audioAlbum;
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + audioYear;
                        }
                    } else if (hasYear) {
                        trackTitle = trackTitle + audioYear;
                    }

                    trackTitle = trackTitle + ")";
                }

                if (item.isWebUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }

                    trackTitle = trackTitle + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                trackTitle = item.uri;
            } else {
                trackTitle = "";
            }
        } else {
            trackTitle = "";
        }

        return this.getString(R.string.listening_to, trackTitle);
    }

    /**
     * Stores the request so it can be finished once permission is granted. The type, 1 to 3,
     * doubles as the permission request code. If the permission is already held, the sound is set
     * right away. Type 3 maps to RingtoneManager.TYPE_ALARM, the value getSoundTypeName accepts for
     * alarms.
     */
    private void requestWriteStoragePermission(int type, int track) {
        this.pendingType = type;
        this.pendingTrack = track;
        // Once storage permission is held, the sound is set right away, as the javadoc above says.
        // Otherwise the rationale dialog is shown first if the system asks for one, and the system
        // prompt comes up directly if not.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Every outcome except the positive button drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio164790.this.pendingType = -1;
                                Audio164790.this.pendingTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type is reused as the request code, so
                                // onRequestPermissionsResult can tell which kind of sound to set.
                                ActivityCompat.requestPermissions(Audio164790.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio164790.this.pendingType);
                                break;
                            default:
                                Audio164790.this.pendingType = -1;
                                Audio164790.this.pendingTrack = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio164790.this.pendingType = -1;
                        Audio164790.this.pendingTrack = -1;
                    }
                };
                this.showConfirmDialog(message, positiveListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            switch (type) {
                case 1:
                    this.setItemAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setItemAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setItemAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.pendingType = -1;
            this.pendingTrack = -1;
        }

    }

    /**
     * Asks the playlist manager to load this screen's playlist file, passing the maximum age. The
     * outcome arrives as a LOADED or NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.pritarex.hawksounds.Audio164790.PlaylistManager.action.LOAD", null, this, Audio164790_PlaylistManager.class);
        intent.putExtra("com.pritarex.hawksounds.PlaylistManager.extra.FILENAME", "Audio164790_playlist.json");
        intent.putExtra("com.pritarex.hawksounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Called by an info task's listener, or directly when no fetch is needed. It drops the task
     * and item references, then posts to the main thread to close progress dialog 3, fill the info
     * fields and open dialog 2, which onPrepareDialog then fills. With a real result, the stream's
     * song title is appended under the track title and a status, listener, peak, maximum and
     * bitrate block is built. A null or empty result gives the bare title and no stream block.
     */
    void showTrackInfo(final AudioItem item, final TrackInfoResult result) {
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio164790.this.removeDialog(3);
                    if (result != null && result != TrackInfoResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            Audio164790.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            Audio164790.this.trackInfoTitle = item.title;
                        }

                        // A nonzero serverStatus reads as online and zero as offline. The lines
                        // are joined with the platform line separator.
                        Audio164790.this.trackInfoShoutcast = (result.serverStatus != 0 ? Audio164790.this.getString(R.string.metadata_status_online) : Audio164790.this.getString(R.string.metadata_status_offline)) + lineSeparator + Audio164790.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator + Audio164790.this.getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator + Audio164790.this.getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator + Audio164790.this.getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        Audio164790.this.trackInfoTitle = item.title;
                        Audio164790.this.trackInfoShoutcast = "";
                    }

                    // This path never fills artist, album or year, so those sections are hidden
                    // unless the values came from restored state.
                    Audio164790.this.trackInfoArtist = "";
                    Audio164790.this.trackInfoAlbum = "";
                    Audio164790.this.trackInfoYear = "";
                    Audio164790.this.trackInfoDescription = item.description;
                    Audio164790.this.trackInfoScrollY = 0;
                    Audio164790.this.showingTrackInfo = true;
                    Audio164790.this.showDialog(2);
                    Audio164790.this.isDifferentFromLastBad(item.uri);
                }
            });
        }

    }

    /**
     * Applies a shuffle mode to the local playlist, reshuffling it when shuffle is turned on, and
     * then to the service's playlist. The service copies the local shuffle order when its sizes
     * match, so both play in the same order. For example, a local order of 12 entries with 12
     * service items is copied, while 10 service items get their own reshuffle. An empty service
     * list also takes the copy. The mode is stored under PLAYLIST_MODE, and a toast shows only for
     * non-empty text.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        SharedPreferences preferences = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        } else {
            playlist = null;
        }

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean listSet = false;
                if (this.playlist != null) {
                    Playlist compareTo = this.playlist;
                    if (compareTo != null && compareTo.shuffleOrder != null) {
                        if (playlist.items != null && playlist.items.size() != 0) {
                            if (compareTo.shuffleOrder.size() == playlist.items.size()) {
                                listSet = true;
                            }
                        } else {
                            listSet = true;
                        }
                    }

                    if (listSet) {
                        playlist.shuffleOrder = new ArrayList<>(compareTo.shuffleOrder);
                    }
                }

                if (!listSet) {
                    playlist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(mode);
        preferences = this.getSharedPreferences("com.pritarex.hawksounds.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the getShuffleMode calls that follow see the new
                // value.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            this.showToast(toast);
        }

    }

    /**
     * Shuffle on tints the icon with normalColor and keeps the current drawable. Sequential and
     * any other mode restore the shuffle icon with activeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Unlike shuffle, repeat is delegated to the service's own setter before the local playlist is
     * updated. The mode is stored under REPEAT_MODE and read back by getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        SharedPreferences preferences = null;
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        preferences = this.getSharedPreferences("com.pritarex.hawksounds.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            this.showToast(toast);
        }

    }

    /**
     * One-track repeat swaps in the repeat-one icon. All-tracks repeat shows the plain repeat icon
     * in normalColor, and off shows it in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Both buttons share one listener, which must switch on the button id. Dismissing by back or
     * by touching outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(android.R.string.ok, listener);
        dialogBuilder.setNegativeButton(android.R.string.cancel, listener);
        AlertDialog dialog = dialogBuilder.setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when highlighting is asked for
     * and the service is on this playlist, so a service playing another screen's list still shows
     * play here.
     */
    private void updatePlayPauseButtons(boolean highlight) {
        boolean playingThis = highlight && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (playingThis) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playingThis) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * False for a null URL and for one equal to the last stored bad-HTML value. The stream-info
     * path uses it to skip a fetch.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Empty or null text is ignored. Otherwise the shared toast's text is replaced and it is shown
     * again.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(s);
                this.toast.show();
            }
        }

    }

    /**
     * First step for setting a sound on devices that restrict system settings. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult carries on
     * from there with the pending type and track. Cancel, other buttons or dismissal clear the
     * pending request.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        this.pendingType = type;
        this.pendingTrack = track;
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio164790.this.pendingType = -1;
                        Audio164790.this.pendingTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.pritarex.hawksounds"));
                        Audio164790.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio164790.this.pendingType = -1;
                        Audio164790.this.pendingTrack = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio164790.this.pendingType = -1;
                Audio164790.this.pendingTrack = -1;
            }
        };
        String message = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(message, okListener, cancelListener);
    }

    /**
     * Hands a newly loaded playlist to the service without losing the service's place in it.
     * Callers have already stored p in the playlist field, so the comparison is between p and the
     * service's instance. If the two differ and the service's list is not isSameAs p, the method
     * returns without touching the service. Otherwise p's index follows the playing item: the
     * service's own index when it still points at that item, or else p is searched, first by
     * equals and then by URI ignoring case.
     */
    private void setPlaylistFromManager(Playlist p) {
        if (this.audioService != null && p != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                Playlist current = this.playlist;
                boolean same;
                if (current == servicePlaylist) {
                    same = true;
                } else if (current instanceof Playlist) {
                    same = ObjectUtils.areEqual(servicePlaylist.id, current.id) && ObjectUtils.areEqual(servicePlaylist.title, current.title)
                            && ObjectUtils.areEqual(servicePlaylist.activityClassName, current.activityClassName) && ObjectUtils.areEqual(servicePlaylist.folder, current.folder)
                            && ObjectUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode) && ObjectUtils.areEqual(servicePlaylist.sourceType, current.sourceType)
                            && ObjectUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode) && ObjectUtils.areEqual(servicePlaylist.lastUpdated, current.lastUpdated)
                            && ObjectUtils.areEqual(servicePlaylist.items, current.items) && ObjectUtils.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder);
                } else {
                    same = false;
                }

                if (!same) {
                    if (!servicePlaylist.isSameAs(p)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // For example, a service index of 4 whose item is the playing one carries over
                    // as 4. If it points elsewhere and the playing URI matches p's item 7, p gets
                    // index 7. If nothing matches, p's index is left alone.
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem playingTrack = this.audioService.getCurrentItem();
                        index = -1;
                        if (playingTrack != null) {
                            // Look for the playing item first by identity, then by its URI.
                            if (p.items != null) {
                                int size = p.items.size();
                                for (int k = 0; k < size; k++) {
                                    if (playingTrack.equals(p.items.get(k))) {
                                        index = k;
                                        break;
                                    }
                                }
                            }

                            if (index == -1) {
                                String playingUri = playingTrack.uri;
                                if (p.items != null && playingUri != null) {
                                    int size = p.items.size();
                                    for (int k = 0; k < size; k++) {
                                        // A null URI in p never matches, since equalsIgnoreCase
                                        // returns false for null.
                                        if (playingUri.equalsIgnoreCase(p.items.get(k).uri)) {
                                            index = k;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (p.isValidIndex(index)) {
                        p.setCurrentIndex(index);
                    }
                }

                // The player state is copied too, so savePlaylistPosition stores the service's
                // real state.
                p.playerState = this.audioService.getState();
            }

            // Reached for a fresh service with no playlist as well, which simply takes p.
            this.audioService.setPlaylist(p);
            this.audioService.resumeOffset = 0;
        }

    }

    /**
     * Clears the track-info fields before new values are filled in.
     */
    void resetTrackInfo() {
        this.trackInfoTitle = this.trackInfoArtist = this.trackInfoAlbum = this.trackInfoYear = null;
        this.trackInfoShoutcast = this.trackInfoDescription = null;
        this.trackInfoScrollY = 0;
    }

    /**
     * The info views are filled from the fields in onPrepareDialog when dialog 2 shows.
     */
    void refreshTrackInfoViews() {
    }

    /**
     * Closes progress dialog 3 and discards it, so the next showDialog(3) creates it again and
     * runs onPrepareDialog, which starts a new fetch.
     */
    void hideProgressIndicator() {
        this.removeDialog(3);
    }

    /**
     * The view is looked up lazily and cached. Without a total-time view the call does nothing.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * Tints the control bar. A textColor of -1 means the colour is derived from the primary colour
     * of the toolbar theme, and if that attribute is missing normalColor keeps its previous value.
     * activeColor starts equal to normalColor and becomes a secondary text colour from the same
     * primary when the theme resolves. Transport controls and time texts take normalColor, and the
     * two mode indicators take activeColor.
     */
    private void applyThemeColors(int textColor) {
        int toolbarThemeResId;

        if (textColor == -1) {
            int themeResId = ThemeHelper.resolveThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.normalColor = ThemeHelper.getTextColor(ThemeHelper.getPrimaryColor(this, themeResId));
            }
        } else {
            this.normalColor = textColor;
        }

        this.activeColor = this.normalColor;
        toolbarThemeResId = ThemeHelper.resolveThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            int swatchColor = ThemeHelper.getPrimaryColor(this, toolbarThemeResId);
            this.activeColor = ThemeHelper.getSecondaryTextColor(swatchColor, this.normalColor);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) this.findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(this.normalColor);
        }

        TextView currentTextView = (TextView) this.findViewById(R.id.time_current);
        if (currentTextView != null) {
            currentTextView.setTextColor(this.normalColor);
        }

        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTextView = (TextView) this.findViewById(R.id.time_total);
        if (totalTextView != null) {
            totalTextView.setTextColor(this.normalColor);
        }

    }

    /**
     * Setting a sound needs storage mounted read-write. A read-only mount is refused here. Live
     * streams are refused, and a ringtone is refused on devices without telephony. The
     * item, the playlist folder and the type are passed to SetRingtoneService.
     */
    private void setItemAsSound(int index, int soundType) {
        // Only a read-write mount passes. Anything else shows the no-storage toast naming the
        // sound type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem track = null;
            if (this.playlist != null) {
                // An out-of-range index leaves track null and shows the could-not-get-item toast.
                if (this.playlist.isValidIndex(index)) {
                    track = this.playlist.getItem(index);
                }

                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pritarex.hawksounds.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.pritarex.hawksounds.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.pritarex.hawksounds.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The current-time view is looked up lazily and cached. The blinker and the receivers rely on
     * it having been found.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Plays one row of the list. The local playlist's index is set, the item is fetched through
     * the adapter's playlist, and if that exists and the service is bound the playlist is handed
     * over and the service started with the play action and the track index. This needs
     * recyclerView to be set. With a null item or no service, only the local index changes.
     */
    private void playTrackAt(int index) {
        AudioItem track;
        PlaylistAdapter adapter;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        track = null;
        adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null && adapter.playlist != null) {
            track = adapter.playlist.getItem(index);
        }

        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumeOffset = 0;
            this.audioService.setResumeEnabled(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.pritarex.hawksounds.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes the next updateSeekBar call look it up again
            // and write the service's now-playing text.
            this.titleView = null;
            // startService alone does not connect. If there is no binding yet, one is made with
            // the same intent so the seek bar can follow playback once connected.
            if (!this.serviceBound) {
                this.bindingInProgress = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }

        }

    }

    /**
     * Only the ringtone, notification and alarm types are valid. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return name;
    }

    /**
     * Rebuilds the playlist from resources through the playlist manager. An empty playlist with
     * this screen's key, modes and class name is placed in the manager's static slot, and the
     * manager is asked to fill it from the four track arrays and save it to the JSON file. The
     * spinner runs until an EXPANDED or ERROR broadcast stops it.
     */
    private void expandPlaylist() {
        String key = "Audio164790/playlist_636699_548695_164790";
        Intent intent = new Intent("com.pritarex.hawksounds.Audio164790.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio164790_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = key;
        builder.sourceType = Playlist.SourceType.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Playlist playlist = builder.build();
        Audio164790_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.pritarex.hawksounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio164790_track_files);
        intent.putExtra("com.pritarex.hawksounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio164790_track_titles);
        intent.putExtra("com.pritarex.hawksounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio164790_track_descriptions);
        intent.putExtra("com.pritarex.hawksounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio164790_track_types);
        intent.putExtra("com.pritarex.hawksounds.PlaylistManager.extra.FILENAME", "Audio164790_playlist.json");
        intent.putExtra("com.pritarex.hawksounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * The text is stored even when no title view exists, so it can be saved and restored and
     * compared later.
     */
    private void setStatusText(String text) {
        this.statusText = text;

        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(text);
        }

    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use with this activity as
     * both the click listener and the menu listener. It then scrolls to the row saved by
     * savePlaylistPosition. A pending refresh plays the first track when the service is stopped,
     * or paused on a different playlist. Because && binds tighter than ||, a service paused on
     * this same playlist is left alone, as is one that is playing.
     */
    private void refreshPlaylistView() {
        PlaylistAdapter adapter;
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                adapter = new PlaylistAdapter(this, this, this, this.playlist);
                this.recyclerView.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            if (this.refreshPending && this.playlist != null && this.audioService != null) {
                boolean isSame = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                    this.playTrackAt(0);
                }

                // Cleared only once a service is available, so a refresh before binding waits for
                // onServiceConnected.
                this.refreshPending = false;
            }

        }
    }

    /**
     * Reads the stored repeat mode with OFF as the default. Enum.valueOf throws on a stored name
     * that is not a constant. The chain through the playlist, then the service, then OFF applies
     * only while mode is still null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = this.getSharedPreferences("com.pritarex.hawksounds.AudioActivity", Context.MODE_PRIVATE);
        Playlist.RepeatMode mode = null;
        if (preferences != null) {
            String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = this.getSharedPreferences("com.pritarex.hawksounds.AudioActivity", Context.MODE_PRIVATE);
        Playlist.ShuffleMode mode = null;
        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, with -1 (no such row) saved as 0, in the activity's
     * private preferences, which refreshPlaylistView reads back. With a playlist it also stores
     * the player state name and the current index, and playerState must be non-null for name() to
     * succeed.
     */
    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    /**
     * False whenever the service is unbound or there is no playlist. Playlist identity is decided
     * by isSameAs, not by object identity.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no separate write-settings grant, so the check always passes.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService("phone");
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh action with an indeterminate progress view. If the menu has not been
     * built yet, the request is remembered in progressPending and onCreateOptionsMenu starts the
     * spinner later.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }

    }

    /**
     * Restores the refresh icon and drops any deferred request.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }

        this.progressPending = false;
    }

    /**
     * The running flag keeps repeated calls, such as a paused broadcast followed by a reconnect,
     * from posting the tick twice. The first tick comes after the blinker's interval.
     */
    private void startBlinking() {
        if (this.blinker != null) {
            Blinker blinker = this.blinker;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    /**
     * Re-syncs the seek bar with the service. The bar is looked up every time because onStop drops
     * the reference. It is enabled only when the service is on this playlist. With a loaded track
     * the maximum is the duration in milliseconds, so a 185000 ms track gives 185000
     * one-millisecond steps. The position and total time are shown with -1 read as zero, and the
     * progress updater starts if playing. The listener forwards only user drags, and seeks only
     * while the service is still on this playlist.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                int durationMillisecs;
                if (this.audioService.isTrackLoaded()) {
                    durationMillisecs = this.audioService.getDuration();
                    this.seekBar.setMax(durationMillisecs);
                    // playTrackAt clears the cached title view, so the first update after a new
                    // track writes the now-playing text.
                    if (this.titleView == null) {
                        this.setStatusText(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormat.formatMillis(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    durationMillisecs = this.audioService.getDuration();
                    if (durationMillisecs != -1) {
                        this.setTotalTimeText(TimeFormat.formatMillis(durationMillisecs));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio164790.this.audioService != null) {
                            if (Audio164790.this.isPlayingCurrentPlaylist()) {
                                Audio164790.this.audioService.seekTo(progress);
                            }

                            Audio164790.this.setCurrentTimeText(TimeFormat.formatMillis(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }

        }
    }

    /**
     * The intent carries only the file name. The playlist itself goes through the manager's static
     * current-playlist slot, which is set just before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pritarex.hawksounds.Audio164790.PlaylistManager.action.SAVE", null, this, Audio164790_PlaylistManager.class);
        intent.putExtra("com.pritarex.hawksounds.PlaylistManager.extra.FILENAME", "Audio164790_playlist.json");
        Audio164790_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView's -1 for a row no longer in the adapter, are
     * ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            this.playTrackAt(position);
        }
    }

    /**
     * The group id encodes the action and the item id carries the row position, and
     * onContextItemSelected switches on the group. This menu adds group 6 (info) only when the row
     * has an item, group 1 (ringtone) only on devices with telephony, and groups 2 to 4 when their
     * flags allow.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem track = this.playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the static checker with the material style name.
     */
    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the return from the write-settings screen. The grant is judged by
     * canWriteSettings, not by resultCode. If it was granted and a request is pending, the flow
     * moves on to the storage-permission step, and otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingTrack != -1) {
                    this.requestWriteStoragePermission(this.pendingType, this.pendingTrack);
                }
            } else {
                this.pendingType = -1;
                this.pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control bar buttons. Play hands the local playlist to the service and starts it
     * at the local current index. Pause and stop simply send actions and return without a service.
     * Previous and next go to the service when it is on this playlist, and otherwise only move the
     * local index and redraw, without starting playback. Shuffle toggles between its two modes,
     * and repeat cycles off, then one track, then all tracks, then off again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent = null;
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumeOffset = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // With no playlist the index falls back to 0, although a null playlist was
                    // handed to the service just above.
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.pritarex.hawksounds.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.pritarex.hawksounds.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService == null) {
                    return;
                }

                intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            } else if (id == R.id.stop) {
                if (this.audioService == null) {
                    return;
                }

                intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            } else if (id == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * The item id is the row position, and -1 is passed to the superclass. Groups 1 to 3 set a
     * sound after the write-settings check and then the storage check, group 4 shares, and group 6
     * fetches info through dialog 3. Groups 11 and 12 download with and without autoplay, 13
     * cancels a download, 14 and 15 play, 16 and 17 pause or stop only the row the service is on,
     * 18 rewinds, and 19 deletes the cached file. Unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int position = item.getItemId();
        if (position != -1) {
            String uri;

            Intent intent;
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneAllowed) {
                        // Where settings cannot be written yet, the write-settings step runs first
                        // and onActivityResult later continues to the storage step with the same
                        // type and row.
                        if (this.canWriteSettings()) {
                            this.requestWriteStoragePermission(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestWriteStoragePermission(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestWriteStoragePermission(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (this.shareAllowed) {
                        intent = null;
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.getItem(position);

                            if (track != null) {
                                String text = this.buildTrackLabel(track);

                                String defaultText = text;
                                // This guards an empty label, and then the share text falls back
                                // to this screen's activity label.
                                if (text.length() == 0) {
                                    defaultText = this.getString(R.string.listening_to, ActivityLabels.getLabel(this, this.classIndex));
                                }

                                Intent sendIntent = new Intent("android.intent.action.SEND");
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra("android.intent.extra.TEXT", defaultText);
                                intent = sendIntent;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);

                        if (track != null) {
                            this.gettingTrackInfo = track;
                            // showDialog(3) leads to onPrepareDialog, which starts the fetch for
                            // gettingTrackInfo, so that field must be set first.
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);

                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // A bound cache service is called directly. Otherwise an intent starts
                            // the cache service with the URI and the same autoplay choice.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(track.uri, false, true);
                            } else {
                                intent = new Intent("com.pritarex.hawksounds.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pritarex.hawksounds.extra.FROM_URI", track.uri);
                                intent.putExtra("com.pritarex.hawksounds.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);

                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(track.uri, false, false);
                            } else {
                                intent = new Intent("com.pritarex.hawksounds.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pritarex.hawksounds.extra.FROM_URI", track.uri);
                                intent.putExtra("com.pritarex.hawksounds.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem track = this.playlist.getItem(position);

                        if (track != null) {
                            AudioCacheService audioCacheService = this.audioCacheService;
                            uri = track.uri;

                            if (audioCacheService.cache != null && uri != null && uri.length() > 0) {
                                CacheItem.Status status = audioCacheService.cache.getStatus(uri);
                                // Only an entry whose status is DOWNLOADING gets a cancel request,
                                // sent to the file downloader with the entry's URI.
                                if (status != CacheItem.Status.QUEUED && status == CacheItem.Status.DOWNLOADING) {
                                    intent = new Intent("com.pritarex.hawksounds.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);

                                    intent.putExtra("com.pritarex.hawksounds.extra.FROM_URI", uri);
                                    audioCacheService.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 14:
                    this.playTrackAt(position);
                    break;

                case 15:
                    this.playTrackAt(position);
                    break;
                case 16:
                    // Pause acts only when the service is on this playlist and this row is its
                    // current item, so pausing another row does nothing.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.resumeOffset = 0;
                        this.audioService.setResumeEnabled(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.resumeOffset = 0;
                        this.audioService.setResumeEnabled(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean itemAffected = false;
                        // On the playing row the service seeks to zero and the stored position is
                        // reset. On any other row only the cache service's stored position is
                        // reset, and the list is redrawn if either happened.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.resumeOffset = 0;
                            this.audioService.setResumeEnabled(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setPlaybackPosition(this.playlist.getItemUri(position), 0);
                            }
                            itemAffected = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setPlaybackPosition(this.playlist.getItemUri(position), 0);
                            itemAffected = true;
                        }

                        if (itemAffected) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);

                        if (track != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteFile(track.uri);
                            } else {
                                intent = new Intent("com.pritarex.hawksounds.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pritarex.hawksounds.extra.FROM_URI", track.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the screen and chooses where the playlist comes from. With the manager idle, an
     * expandable playlist is loaded from its JSON file and anything else is built at once from the
     * track arrays and shown. With the manager busy, the screen waits for its broadcasts, which
     * the receiver registered in onStart delivers. Saved state restores the info dialog fields,
     * the status text and the refresh flags before that choice is made, because the choice reads
     * them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio164790_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout, which
            // onToolbarSwatchReady later looks up.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton playerButton = (ImageButton) this.findViewById(R.id.prev);
        if (playerButton != null) {
            playerButton.setOnClickListener(this);
        }

        playerButton = (ImageButton) this.findViewById(R.id.next);
        if (playerButton != null) {
            playerButton.setOnClickListener(this);
        }

        playerButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (playerButton != null) {
            playerButton.setOnClickListener(this);
        }

        playerButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (playerButton != null) {
            playerButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // classIndex starts at -1, so this search runs on every creation.
        if (this.classIndex == -1) {
            String[] classes = this.getResources().getStringArray(R.array.activity_000_classes);
            String className = this.getClass().getName();
            String packageName = this.getPackageName();
            String prefix = packageName + ".";

            int i;
            for (i = 0; i < classes.length; ++i) {
                // Entries are class names relative to the package. For example,
                // com.pritarex.hawksounds plus "." plus Audio164790 matches this class. No match
                // leaves classIndex at -1.
                if (className.equals(prefix + classes[i])) {
                    break;
                }
            }

            if (i == classes.length) {
                i = -1;
            }

            this.classIndex = i;
        }

        boolean needDialog = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys here must match the ones written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfo != null) {
                needDialog = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.refreshPending = false;
        // Starting a load while the manager is already loading or expanding is avoided. That case
        // is handled in the else branch.
        if (!Audio164790_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillisecs;
                if (!this.showingTrackInfo && !needDialog) {
                    // A maximum age of 0 is passed instead while the info dialog is showing or
                    // still loading.
                    maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAgeMillisecs = 0L;
                }

                this.loadPlaylist(maxAgeMillisecs);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                String key = "Audio164790/playlist_636699_548695_164790";

                builder.key = key;
                builder.state = Playlist.PlaylistBuilder.State.FROM_RESOURCES;
                Resources resources = this.getResources();
                String[] files = resources.getStringArray(R.array.Audio164790_track_files);
                String[] titles = resources.getStringArray(R.array.Audio164790_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio164790_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio164790_track_types);
                builder.setTracks(files, titles, descriptions, types);
                builder.sourceType = Playlist.SourceType.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.activityClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshPlaylistView();
            }
        } else {
            // After recreation the restored flags are kept. Only a fresh start works them out
            // again, and a running expansion gets its spinner back.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio164790_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The hardware volume keys change the music stream's volume, the one playback uses, on
        // this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        PlayerRegistry.attach(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) this.getSystemService("window");
        // The rotation is recorded when the screen is created.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        this.applyThemeColors(-1);
    }

    /**
     * Dialogs 2 and 3 are managed dialogs: each is built once here, and onPrepareDialog runs on
     * every show. Both ways of closing dialog 2 clear showingTrackInfo, so a recreated screen will
     * not reopen it. Cancelling dialog 3 cancels the running info task, clears the fetch state and
     * discards the dialog, so the next showDialog(3) builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio164790.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio164790.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(this.getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio164790.this.trackInfoTask != null) {
                            Audio164790.this.trackInfoTask.cancel(true);
                            Audio164790.this.trackInfoTask = null;
                            Audio164790.this.gettingTrackInfo = null;
                            Audio164790.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The share action is always shown as an icon when enabled. The refresh action is kept only
     * when needRefreshAction is set, and a spinner deferred before the menu existed starts now
     * that the item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        if (this.shareActionShown) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The info task is cancelled so its callback cannot post dialog work to a destroyed screen.
     * The service reference is dropped here, not on unbind.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.gettingTrackInfo = null;
        this.audioService = null;
    }

    /**
     * Share uses the service's now-playing text when a track is loaded, dropping the no-track
     * message, and appends the URI for web tracks. Otherwise it uses the label of the local
     * current item, and with nothing usable it falls back to this screen's activity label. Refresh
     * saves the scroll position before expanding, so refreshPlaylistView can restore it. The
     * shuffle items act and then report unhandled, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    shareText = this.audioService.getNowPlayingText();

                    if (shareText != null && shareText.length() > 0 && !shareText.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, shareText);
                    } else {
                        shareText = "";
                    }

                    AudioItem track = this.audioService.getCurrentItem();

                    if (track != null && track.isWebUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + track.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildTrackLabel(this.playlist.getCurrentItem());
                }

                String defaultText = shareText;
                if (shareText.length() == 0) {
                    defaultText = this.getString(R.string.listening_to, ActivityLabels.getLabel(this, this.classIndex));
                }

                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", defaultText);
                this.startActivity(sendIntent);
                break;
            case R.id.goto_current_track:
                // This item always answers with the no-current-track toast.
                String noTrack = this.getString(R.string.no_current_track);
                Toast.makeText(this, noTrack, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                this.savePlaylistPosition();
                this.expandPlaylist();
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on each pause, so a later refresh or recreation can scroll
        // back to it.
        this.savePlaylistPosition();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, each of the artist, album, year, stream and description sections is shown only
     * with non-empty text, and otherwise its heading, divider and text are hidden. For dialog 3
     * the info fetch for gettingTrackInfo starts: a live stream uses StreamInfoTask, an asset uses
     * AssetInfoTask on a descriptor from the assets, and any other item uses FileInfoTask on its
     * URI. With no item, the progress dialog closes itself.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView text = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text.setText(this.trackInfoTitle);
                    } else {
                        text.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description is laid
                            // out, when the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio164790.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.gettingTrackInfo;

            if (item != null) {
                InfoTask.Listener listener;
                if (item.type.isLiveStream()) {
                    // The stream fetch is skipped, and an empty result shown, only when the stored
                    // bad-HTML value equals this URI.
                    if (this.isDifferentFromLastBad(item.uri)) {
                        this.gettingTrackInfo = item;
                        listener = new InfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(TrackInfoResult result) {
                                Audio164790.this.showTrackInfo(item, result);
                            }

                            @Override
                            public final void onBadHtml(String html) {
                                Audio164790.this.lastBadHtml = html;
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        this.showTrackInfo(item, TrackInfoResult.empty());
                    }
                } else {
                    this.gettingTrackInfo = item;
                    listener = new InfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(TrackInfoResult result) {
                            Audio164790.this.showTrackInfo(item, result);
                        }

                        @Override
                        public final void onBadHtml(String html) {
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        this.trackInfoTask = task;

                        try {
                            String fileName = item.uri;
                            String folder = this.playlist.folder;
                            // Assets sit under the playlist folder when it has one. For example,
                            // folder sounds with URI hawk.mp3 opens sounds/hawk.mp3.
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }

                            AssetFileDescriptor fileDescriptor = this.getAssets().openFd(fileName);
                            task.execute(fileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackInfo = null;
                            // Posted instead of run at once because this is still inside
                            // showDialog(3). The result is shown with a null result, which gives
                            // the title and description only.
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio164790.this.removeDialog(3);
                                        Audio164790.this.showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio164790.this.removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens, so changes made through the indicator buttons also show here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        SubMenu subShuffleMenu = null;
        MenuItem shuffleMode = null;
        if (shuffleMenu != null) {
            subShuffleMenu = shuffleMenu.getSubMenu();
            if (subShuffleMenu != null) {
                int elementId = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                shuffleMode = subShuffleMenu.findItem(elementId);
                if (shuffleMode != null) {
                    shuffleMode.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        SubMenu subRepeatMenu = null;
        MenuItem repeatMode = null;
        int elementId;
        if (repeatMenu != null) {
            subRepeatMenu = repeatMenu.getSubMenu();
            if (subRepeatMenu != null) {

                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case OFF:
                        elementId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        elementId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        elementId = R.id.repeat_mode_all;
                        break;
                    default:
                        elementId = R.id.repeat_mode_off;
                }

                repeatMode = subRepeatMenu.findItem(elementId);
                if (repeatMode != null) {
                    repeatMode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the pending types. Type 3 again maps to TYPE_ALARM. The pending
     * request is cleared whether or not the permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }


        this.pendingType = -1;
        this.pendingTrack = -1;
    }

    /**
     * A playlist that the manager had expanded is expanded again, and one that was saved is
     * reloaded with a one-day maximum age. Any other manager status, and a resource-built
     * playlist, is left as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            PlayerRegistry.refresh();
            PlaylistStatus currentStatus = Audio164790_PlaylistManager.getStatus(this);
            if (currentStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (currentStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is kept across a configuration change and reset in onPause.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info dialog's scroll is read live only while that dialog shows, and otherwise the last
     * stored offset is saved. Every key here matches the read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        View scrollView;
        if (this.showingTrackInfo && this.trackInfoView != null) {
            scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service unless a binding exists or is pending, binds the cache service, and
     * registers the three receivers, each guarded by its null field so a repeated onStart cannot
     * register twice. The final updateSeekBar usually finds no service yet and disables the bar,
     * and onServiceConnected enables it once connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayMode(this);

        Intent intent;
        if (!this.serviceBound && !this.bindingInProgress) {
            this.bindingInProgress = true;
            // The bind intent names the START action and player type 0, the same player type the
            // play button sends.
            intent = new Intent("com.pritarex.hawksounds.audio.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.pritarex.hawksounds.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheServiceBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
            this.cacheServiceBound = true;
        }

        IntentFilter filter;
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.pritarex.hawksounds.broadcast.STATE_CHANGED");
            filter.addAction("com.pritarex.hawksounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pritarex.hawksounds.broadcast.POSITION_CHANGED");
            filter.addAction("com.pritarex.hawksounds.broadcast.TRACK_CHANGED");
            filter.addAction("com.pritarex.hawksounds.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio164790.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.pritarex.hawksounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pritarex.hawksounds.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Audio164790.SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.pritarex.hawksounds.Audio164790.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pritarex.hawksounds.Audio164790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pritarex.hawksounds.Audio164790.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pritarex.hawksounds.Audio164790.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pritarex.hawksounds.Audio164790.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Audio164790.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.updateSeekBar();
    }

    /**
     * Mirrors onStart. A manager-owned playlist is saved unless the manager is busy, the cache
     * sync is cancelled, both services are unbound (including a bind still pending), the receivers
     * are unregistered, and cached views are dropped so they are looked up again after the next
     * start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio164790_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound || this.bindingInProgress) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindingInProgress = false;
        }

        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the control bar background unchanged, but the text colours are still
     * applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The activity supplies its layout here and does not inflate it in onCreate.
        this.setContentView(R.layout.audio_main);
    }

    static {
        // Runs once when the class loads, before any instance, so isParentReachable always has a
        // checker.
        sParentChecker = new AndromoActivity.ParentChecker();
        sEnabled = true;
    }

}
