/*
 * Drives the audio list screen end to end under Robolectric. Each test calls open(), which reaches
 * the screen the way a user does: it builds the launcher, clicks its first row and builds the
 * activity from the intent that click started. Background work is held back rather than run.
 * AsyncTask jobs queue in tasks until runTasks() drains them, and services.run() or
 * AppServices.idle() is called after each action that posts work. The other helpers re-read views
 * through the screen controller after every step, so they still work once recreate() has replaced
 * the activity.
 */
package com.pritarex.hawksounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The audio list screen opened from the launcher: its menus, buttons, share and track info. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * Collects every AsyncTask job that open() routes here. A track-info lookup stays pending,
     * with its progress dialog up, until runTasks() runs it.
     */
    private final List<Runnable> tasks = new ArrayList<>();
    /**
     * A fresh instance per open(). The tests call its run() after each action that starts
     * something on the screen.
     */
    private AppServices services;
    /**
     * Kept so that helpers always reach the current activity, including the new one after
     * recreate().
     */
    private ActivityController<Audio164790> screen;

    /**
     * The executor override comes first so that tasks started while the screen is being set up are
     * queued as well. The launcher's row 0 is the entry that starts Audio164790.
     */
    private Audio164790 open() {
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        services = new AppServices();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.list)).performItemClick(null, 0, 0);
        screen = Robolectric.buildActivity(Audio164790.class, shadowOf(main).getNextStartedActivity()).setup();
        services.run();
        return screen.get();
    }

    /**
     * Edits the tests make to the playlist show only after notifyDataSetChanged and a fresh
     * measure and layout. The 480x800 box holds every row, so getChildAt(i) is row i.
     */
    private RecyclerView rows() {
        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
        list.getAdapter().notifyDataSetChanged();
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * Tests change this playlist's items and fields directly, and later rows() and menu calls see
     * those changes.
     */
    private Playlist playlist() {
        return ((PlaylistAdapter) rows().getAdapter()).playlist;
    }

    /**
     * Invalidating and then idling rebuilds the toolbar menu, so checked states reflect the latest
     * toggles instead of a stale menu.
     */
    private Menu menu() {
        screen.get().invalidateOptionsMenu();
        AppServices.idle();
        return ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Chooses the item by id from a freshly built menu, then runs whatever the choice posted.
     */
    private void select(int id) {
        menu().performIdentifierAction(id, 0);
        services.run();
    }

    /**
     * The loop has no bound. It ends only when an item with that title is found or getItem fails,
     * and each pass rebuilds the menu through menu().
     */
    private int itemTitled(String title) {
        for (int i = 0; ; i++) {
            if (title.equals(menu().getItem(i).getTitle().toString())) {
                return menu().getItem(i).getItemId();
            }
        }
    }

    /**
     * Action and type are checked as one string so that a mismatch shows both values at once.
     * Reading the intent also consumes it, so the next call sees the next start.
     */
    private String shared() {
        Intent send = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " text/plain", send.getAction() + " " + send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Long-presses a row and picks the context menu's item of that group. */
    private void contextItem(int row, int group) {
        // Every item in the group is clicked. The tests use group 4 before reading a share intent
        // and group 6 to open track info.
        assertTrue(rows().getChildAt(row).performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getGroupId() == group) {
                items.performItemClick(null, i, i);
            }
        }
        AppServices.idle();
    }

    /**
     * Loops until the list is empty because a task may queue further tasks. Idling after each one
     * lets its posted result reach the screen before the dialog is read.
     */
    private Dialog runTasks() {
        while (!tasks.isEmpty()) {
            tasks.remove(0).run();
            AppServices.idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Builds the same SRC_IN filter the views apply, so assertEquals can compare it with a view's
     * color filter.
     */
    private static PorterDuffColorFilter tint(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /** A text of the shown dialog, null when hidden. */
    private static String text(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // A view that is not VISIBLE counts as absent, so hidden sections of the track-info dialog
        // assert as null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void opensFromTheLauncherWithTitleRowsAndTintedControls() {
        Audio164790 activity = open();
        assertEquals("Sounds", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = rows();
        assertEquals(3, list.getChildCount());
        assertEquals("High beep", ((TextView) list.getChildAt(2).findViewById(R.id.track_row_title)).getText().toString());
        // The controls bar is checked by its background ColorDrawable and the buttons by their
        // filters, which is how the screen's tinting shows.
        assertEquals(0xFF1565C0, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(tint(Color.WHITE), ((ImageView) activity.findViewById(R.id.play)).getColorFilter());
        assertEquals(tint(Color.rgb(138, 178, 223)), ((ImageView) activity.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    @Test
    public void optionsMenuSharesNowPlayingElseTrackElseScreenAndGoesToCurrentTrack() {
        open();
        // The artist is set before anything plays. This shows that the now-playing share below
        // leaves it out and only the track share after stop includes it.
        playlist().getItem(1).artist = "Band";
        select(R.id.share);
        // Nothing has played yet, so the share falls back to the screen's title.
        assertEquals("Listening to Sounds", shared());
        rows().getChildAt(1).performClick();
        services.run();
        select(R.id.share);
        assertEquals("Listening to Middle beep", shared());
        select(R.id.stop);
        select(R.id.share);
        // After stop the track is still chosen, so its full label with the artist is shared.
        // goto_current_track, however, finds no current track.
        assertEquals("Listening to Middle beep (Band)", shared());
        select(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatButtonsToastAndAreStoredForTheNextScreen() {
        Audio164790 activity = open();
        activity.findViewById(R.id.indicator_shuffle).performClick();
        // Repeat cycles through three states on each click: off, then the current track, then all
        // tracks, then off again, as this test and its second half show.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        // Destroying the screen and opening a new one checks that shuffle and repeat are stored,
        // not kept only in the activity.
        screen.pause().stop().destroy();

        activity = open();
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(tint(Color.WHITE), ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        // The menu's radio items change the same setting as the buttons, so choosing shuffle off
        // checks shuffle_mode_off.
        select(R.id.shuffle_mode_off);
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void contextMenuSharesTheTrackLabel() {
        open();
        AudioItem full = new AudioItem("a.wav", "A", "", AudioItem.Type.ASSET);
        full.artist = "Art";
        full.album = "Alb";
        full.year = "1999";
        AudioItem albumYear = new AudioItem("b.wav", "B", "", AudioItem.Type.ASSET);
        albumYear.album = "Alb";
        albumYear.year = "1999";
        AudioItem web = new AudioItem("http://example.org/c.mp3", "C", "", AudioItem.Type.WEB_URL);
        web.year = "1999";
        List<AudioItem> items = playlist().items;
        // The three demo rows are replaced by items built to cover each label form.
        items.clear();
        items.addAll(Arrays.asList(full, albumYear, web, new AudioItem("d.wav", "", "", AudioItem.Type.ASSET)));
        // The label is the title followed by the non-empty artist, album and year in parentheses.
        // A web URL is appended after them, and an empty title falls back to the uri alone, as
        // with d.wav.
        String[] expected = {"A (Art, Alb, 1999)", "B (Alb, 1999)", "C (1999) http://example.org/c.mp3", "d.wav"};
        for (int row = 0; row < expected.length; row++) {
            contextItem(row, 4);
            assertEquals("Listening to " + expected[row], shared());
        }
    }

    @Test
    public void trackInfoShowsProgressThenTitleStreamBlockAndDescription() throws Exception {
        // Robolectric keys metadata for a file descriptor by this transform. Mapping an asset's
        // descriptor to "asset" plus its start offset lets the tag below be registered for
        // beep_low.wav.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset" + offset);
        Audio164790 activity = open();
        ShadowMediaMetadataRetriever.addMetadata("asset" + activity.getAssets().openFd("beep_low.wav").getStartOffset(),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        contextItem(0, 6);
        // The progress dialog shows first, and the info dialog appears only once the queued task
        // runs.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        runTasks();
        String n = System.lineSeparator();
        // The title block is the playlist title, a blank line, then the tag read from the file.
        assertEquals("Low beep" + n + n + "Tagged", text(R.id.title_text));
        assertEquals("Status: offline" + n + "Listeners: 0 (0 unique)" + n + "Peak listeners: 0" + n + "Max listeners: 0" + n + "Bitrate: 0 kbps", text(R.id.shoutcast_text));
        assertEquals("A short low tone.", text(R.id.description_text));
        assertNull(text(R.id.artist_text));
    }

    @Test
    public void trackInfoCanBeCancelledAndReadsAnUnopenableAssetAndAFile() {
        Audio164790 activity = open();
        contextItem(0, 6);
        // Cancelling before the task runs leaves that task queued. runTasks() runs it afterwards,
        // and the checks show that no info dialog replaces the hidden progress one.
        ShadowDialog.getLatestDialog().cancel();
        AppServices.idle();
        Dialog progress = runTasks();
        assertTrue(progress instanceof ProgressDialog);
        assertFalse(progress.isShowing());
        assertFalse(activity.showingTrackInfo);

        playlist().items.add(new AudioItem("missing.wav", "Missing", "", AudioItem.Type.ASSET));
        contextItem(3, 6);
        // No runTasks() call is made here, yet the info dialog already shows the playlist title
        // alone, and the stream block stays hidden.
        assertEquals("Missing", text(R.id.title_text));
        assertNull(text(R.id.shoutcast_text));

        playlist().items.add(new AudioItem("/tmp/f.wav", "File", "", AudioItem.Type.FILE));
        ShadowMediaMetadataRetriever.addMetadata("/tmp/f.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        contextItem(4, 6);
        runTasks();
        // The host re-shows dialog 2 without onPrepareDialog, so the screen's state is read.
        assertEquals("File" + System.lineSeparator() + System.lineSeparator() + "Tagged", activity.trackInfoTitle);
    }

    /**
     * The toolbar's up arrow is found as its ImageButton child, because the test has no id to look
     * it up by.
     */
    @Test
    public void upReturnsToTheLauncherAndTheSharedItemsOpenPreferencesAndAbout() {
        Audio164790 activity = open();
        select(itemTitled("Preferences"));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        select(itemTitled("About"));
        assertEquals(AndromoAboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationKeepsTheTrackInfoAndStatus() {
        open();
        playlist().items.add(new AudioItem("missing.wav", "Missing", "", AudioItem.Type.ASSET));
        // Row 3 is the unopenable missing.wav. Playing it sets the status line that must survive
        // recreation.
        rows().getChildAt(3).performClick();
        services.run();
        contextItem(0, 6);
        runTasks();
        // Info for row 1 is requested but its task never runs. The recreated screen must therefore
        // keep both the info already shown for row 0 and the pending request.
        contextItem(1, 6);
        screen.recreate();
        services.run();
        Audio164790 activity = screen.get();
        assertEquals("missing.wav", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertTrue(activity.showingTrackInfo);
        assertEquals("Low beep A short low tone.", activity.trackInfoTitle + " " + activity.trackInfoDescription);
        assertEquals("beep_mid.wav", activity.gettingTrackInfo.uri);
    }

    @Test
    public void liveStreamInfoReadsItsServerStatusAndABadPageIsNotAskedAgain() throws Exception {
        // A page whose sixth field is not a number ("fast") yields no stream info at all.
        assertNull(StreamInfoTask.parse("<html><body>3,1,10,100,2,fast,Song</body></html>"));
        // An array is used so the server lambda reads the page the test swaps in later. Text past
        // the sixth comma stays one title, commas included.
        String[] page = {"<html><body>3,1,10,100,2,128,Song, with comma</body></html>"};
        AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the system pick a free port. The handler counts hits so the test can prove a
        // bad page is not fetched again.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The screen asks for /7.html on the live stream's host and port, although the stream
        // URL's path is /live.
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            open();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            playlist().items.add(new AudioItem(url, "Radio", "On air", AudioItem.Type.LIVE_STREAM));
            contextItem(3, 6);
            runTasks();
            String n = System.lineSeparator();
            assertEquals("Radio" + n + n + "Song, with comma", text(R.id.title_text));
            // Fields map as follows: 3 current listeners, 1 meaning online, peak 10, max 100, 2
            // unique, 128 kbps, then the song that fills the title.
            assertEquals("Status: online" + n + "Listeners: 3 (2 unique)" + n + "Peak listeners: 10" + n + "Max listeners: 100" + n + "Bitrate: 128 kbps", text(R.id.shoutcast_text));

            // A page with only three fields is treated as bad, and the screen records its URL in
            // lastBadHtml.
            page[0] = "<html><body>3,1,10</body></html>";
            contextItem(3, 6);
            runTasks();
            assertEquals(url, screen.get().lastBadHtml);
            screen.recreate();
            services.run();
            contextItem(3, 6);
            runTasks();
            // Two hits: the first lookup and the bad page. After recreate() the third lookup skips
            // the request, so the recorded URL outlives the activity and only the title is shown.
            assertEquals(2, hits.get());
            assertEquals("Radio", text(R.id.title_text));
            assertNull(text(R.id.shoutcast_text));
        } finally {
            // Runs in finally so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }
}
