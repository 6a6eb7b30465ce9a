/*
 * Checks SoundboardService playback and the Audio164790 screen's play controls by opening the
 * screen from the first row of MainActivity's list and acting only through its views, menu and
 * service intents. The setup keeps the screen, the service instance and a list of every state
 * broadcast received after the screen opened. Each action helper performs a click, menu choice or
 * row tap and then calls services.run() before returning, so assertions follow it directly. idle
 * moves the main looper's clock, which is how the tests let a track play on, reach its end or let
 * the paused time text blink.
 */
package com.pritarex.hawksounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playback service and the audio screen's play controls, driven from the screen. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private AppServices services;
    private Audio164790 screen;
    private SoundboardService service;
    /**
     * STATE extras of each state broadcast in arrival order, compared through toString, for
     * example "[Preparing, Playing]".
     */
    private final List<String> states = new ArrayList<>();

    @Before
    public void openScreen() {
        services = new AppServices();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The screen is built from the very intent MainActivity started on the row click, so it
        // gets the same extras a real tap would give.
        screen = Robolectric.buildActivity(Audio164790.class, shadowOf(main).getNextStartedActivity()).setup().get();
        services.run();
        service = services.get(SoundboardService.class);
        // Registered only after the screen is up, so states holds just what the tests cause; in
        // stateRules a PAUSE with nothing playing leaves it empty.
        services.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("com.pritarex.hawksounds.extra.STATE"));
            }
        }, new IntentFilter("com.pritarex.hawksounds.broadcast.STATE_CHANGED"));
    }

    /**
     * Forces a measure and layout pass at a fixed 480x800 so the adapter's rows exist as children;
     * with nothing scrolled, child index equals track position.
     */
    private View row(int position) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.getChildAt(position);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        services.run();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        services.run();
    }

    /**
     * Runs the main looper's tasks due within millis; with the 2000 ms tracks, idle(2000) from the
     * start of a track reaches its end.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void play(int position) {
        row(position).performClick();
        services.run();
    }

    /** Robolectric's clock moves a few frames while views lay out. */
    private static void assertNear(int expected, int actual) {
        // Tolerance of 100 ms: a position of 1250 against an expected 1200 passes, 1300 fails.
        assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) < 100);
    }

    /**
     * Starts the service with an explicit intent whose action ends in the given suffix, for
     * example PAUSE or URL, and then drains with AppServices.idle() instead of services.run().
     */
    private void send(String action, Uri data) {
        services.start(new Intent("com.example.hawksounds.soundboard.action." + action, data, screen, SoundboardService.class));
        AppServices.idle();
    }

    /**
     * State and title joined by a space, for example "Playing Low beep", so one assertion checks
     * both.
     */
    private String playing() {
        return service.getState() + " " + service.getCurrentTitle();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    /**
     * Row 1 is Middle beep; the seek bar's maximum and the total time are the same 2000 ms track
     * length, once raw and once as "0:02".
     */
    @Test
    public void tapRowPlaysIt() {
        play(1);
        assertEquals("[Preparing, Playing]", states.toString());
        assertEquals("Middle beep", text(R.id.track_title));
        assertEquals(2000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.track_row_state).getVisibility());
        assertEquals(true, row(1).isActivated());
    }

    /**
     * Plays Low beep for 1200 ms, pauses, and checks that the paused title reaches the foreground
     * notification and that the current time blinks: hidden 500 ms after the pause, shown again at
     * 1000 ms.
     */
    @Test
    public void pausePlayAndStop() {
        play(0);
        idle(1200);
        click(R.id.pause);
        int paused = service.getCurrentPosition();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals("Low beep (Paused)", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
        idle(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        idle(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Resuming continues from the paused position rather than from zero, within assertNear's
        // 100 ms.
        assertNear(paused, service.getCurrentPosition());
        // Stop comes from the options menu and clears the seek bar, the time text and the title.
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    /**
     * Tracks are Low (0), Middle (1), High (2). Previous from Middle after 1000 ms goes back to
     * Low; previous on Low, the first track, restarts it at 0. Three nexts reach High and then
     * stop there, as repeat is off. With repeat all, next from High wraps to Low and previous
     * wraps back to High.
     */
    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        play(0);
        click(R.id.next);
        assertEquals("Playing Middle beep", playing());
        idle(1000);
        click(R.id.pause);
        click(R.id.prev);
        assertEquals("Playing Low beep", playing());
        assertNear(0, service.getCurrentPosition());
        idle(1000);
        click(R.id.prev);
        assertEquals("Playing Low beep", playing());
        assertNear(0, service.getCurrentPosition());
        click(R.id.next);
        click(R.id.next);
        click(R.id.next);
        assertEquals("Stopped High beep", playing());
        menu(R.id.repeat_mode_all);
        play(2);
        click(R.id.next);
        assertEquals("Playing Low beep", playing());
        click(R.id.prev);
        assertEquals("Playing High beep", playing());
        menu(R.id.shuffle_mode_on);
        // Fixes the shuffled order: High is index 2, which sits at order position 1, so the next
        // position holds index 1, Middle beep.
        service.getPlaylist().shuffleOrder = new ArrayList<>(Arrays.asList(0, 2, 1));
        click(R.id.next);
        assertEquals("Playing Middle beep", playing());
    }

    @Test
    public void dragSeeksAndTappingThePlayingRowRestartsIt() {
        play(0);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag (fromUser true) to 1500 ms; the time text shows "0:01"
        // since whole seconds are kept.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        services.run();
        assertNear(1500, service.getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));
        // Tapping the row that is already playing restarts it from 0 rather than pausing it.
        play(0);
        assertEquals("Playing Low beep", playing());
        assertNear(0, service.getCurrentPosition());
    }

    /**
     * Middle beep is 2000 ms long, so idle(2000) runs it out and play moves on to High beep.
     */
    @Test
    public void trackEndAdvancesAsRepeatSays() {
        play(1);
        idle(2000);
        assertEquals("Playing High beep", playing());
        menu(R.id.repeat_mode_single);
        // Cleared so the replay under single-track repeat shows exactly one Preparing and Playing
        // pair.
        states.clear();
        idle(2000);
        assertEquals("Playing High beep", playing());
        assertEquals("[Preparing, Playing]", states.toString());
        menu(R.id.repeat_mode_off);
        // With repeat off, the end of the last track stops playback and keeps its title.
        idle(2000);
        assertEquals("Stopped High beep", playing());
    }

    @Test
    public void playerErrorsEndPlaybackAndShowTheirMessage() {
        // Every track set after this reports 2000 ms and fails 100 ms in with what 1 and extra
        // -1004, which the title then shows as "(1, -1004)".
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
            info.scheduleErrorAtOffset(100, 1, -1004);
            return info;
        });
        play(0);
        idle(100);
        assertEquals("Stopped Low beep", playing());
        assertEquals("Unable to play the track (1, -1004)", text(R.id.track_title));
        assertTrue(shadowOf(service).isForegroundStopped());
        // Restores error-free media so the next row plays; foreground resumes after the earlier
        // stop.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        play(1);
        assertEquals("Playing Middle beep", playing());
        assertFalse(shadowOf(service).isForegroundStopped());
        // Setting this data source throws, and the exception's message becomes the title, while
        // the URL itself stands as the track title in playing().
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:9/bad"), new IOException("bad source"));
        send("URL", Uri.parse("http://127.0.0.1:9/bad"));
        assertEquals("Stopped http://127.0.0.1:9/bad", playing());
        assertEquals("bad source", text(R.id.track_title));
        assertTrue(shadowOf(service).isForegroundStopped());
        // A failed source does not block the next row tap.
        play(2);
        assertEquals("Playing High beep", playing());
    }

    /**
     * PAUSE with nothing loaded broadcasts nothing. While playing, PLAY_IF_PAUSED changes nothing,
     * and two PAUSE_IF_PLAYING pause only once, so the whole run broadcasts just Paused then
     * Playing.
     */
    @Test
    public void stateRules() {
        send("PAUSE", null);
        assertEquals("[]", states.toString());
        play(0);
        states.clear();
        send("PLAY_IF_PAUSED", null);
        send("PAUSE_IF_PLAYING", null);
        send("PAUSE_IF_PLAYING", null);
        assertEquals("Paused Low beep", playing());
        send("PLAY_IF_PAUSED", null);
        assertEquals("Playing Low beep", playing());
        assertEquals("[Paused, Playing]", states.toString());
        // A URL intent plays the address as a stream, with the address as its title.
        send("URL", Uri.parse("http://127.0.0.1:9/live"));
        assertEquals("Playing http://127.0.0.1:9/live", playing());
        assertTrue(service.isStreaming());
    }
}
