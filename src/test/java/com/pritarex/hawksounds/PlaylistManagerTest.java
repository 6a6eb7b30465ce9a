/*
 * Exercises Audio164790_PlaylistManager through the LOAD, SAVE, EXPAND and CANCEL intents the
 * screen sends, and the screen's reaction to the results. Every intent carries the manager's
 * action prefix and its extras under the EXTRA prefix, mainly a FILENAME inside the app's private
 * files. Results are read back from the app's broadcasts, reduced by broadcasts() to the action's
 * last segment plus any STATUS extra, in the order sent. The manager's current playlist is static,
 * so setUp clears it before each test, and the save helper sets it before sending SAVE, as the
 * screen does.
 */
package com.pritarex.hawksounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The playlist manager's jobs, run by the intents the screen sends, and the screen receiving them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.pritarex.hawksounds.Audio164790.PlaylistManager.";
    private static final String EXTRA = "com.pritarex.hawksounds.PlaylistManager.extra.";
    private static final String FILE = "Audio164790_playlist.json";
    /**
     * The id the screen's own playlist carries; the expanded playlist must have it, and stored
     * playlists use it to match the screen.
     */
    private static final String KEY = "Audio164790/playlist_636699_548695_164790";
    private AppServices services;
    private File file;

    @Before
    public void setUp() {
        services = new AppServices();
        // The file the manager reads and writes, in the app's private files directory, so tests
        // can change its timestamp or contents directly.
        file = services.app.getFileStreamPath(FILE);
        // Static state outlives a test, so it is reset here.
        Audio164790_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Stored preferences ask for repeat all and shuffle. The screen first shows its three shipped
     * tracks; after a two-track playlist is saved and loaded, the screen shows it, while repeat
     * and shuffle still come from the preferences rather than the stored file.
     */
    @Test
    public void screenShowsItsTracksThenTheLoadedPlaylist() {
        services.app.getSharedPreferences("com.pritarex.hawksounds.AudioActivity", 0).edit()
                .putString("REPEAT_MODE", "ALL_TRACKS").putString("PLAYLIST_MODE", "SHUFFLE").commit();
        Audio164790 screen = openScreen();
        assertEquals("[Low beep, Middle beep, High beep]", rows(screen).toString());

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(KEY, "Stored");
        builder.setTracks(new String[]{"a.wav", "b.wav"}, new String[]{"One", "Two"}, null, null);
        save(builder.build());
        // A one-day limit (86400000 ms), which the just-written file is well within.
        services.start(load(86400000L));
        // Asked before services.run(), so it reflects the file alone, not the screen's reaction to
        // the load.
        assertEquals(PlaylistStatus.FRESH, Audio164790_PlaylistManager.getStatus(services.app));
        services.run();

        assertEquals("[One, Two]", rows(screen).toString());
        Playlist shown = services.get(SoundboardService.class).getPlaylist();
        assertEquals("Stored", shown.title);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, shown.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, shown.shuffleMode);
        // The first save is the helper's; the second follows once the screen has taken the loaded
        // playlist.
        assertEquals("[PLAYLIST_SAVED, PLAYLIST_LOADED, PLAYLIST_SAVED]", broadcasts().toString());
    }

    /**
     * With no file the load reports NOT_FOUND, the screen expands its track arrays and saves, and
     * the service plays that same expanded object.
     */
    @Test
    public void missingFileMakesTheScreenExpandAndSave() throws Exception {
        openScreen();
        services.app.startService(load(86400000L));
        services.run();

        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts().toString());
        Playlist expanded = Audio164790_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, services.get(SoundboardService.class).getPlaylist());
        assertEquals(KEY, expanded.id);
        assertEquals("High beep", expanded.getItem(2).title);
        // The saved file holds all three shipped tracks.
        assertEquals(3, loaded().size());
    }

    /** The shipped tracks are fixed; this screen is made expandable, as web tracks would make it. */
    @Test
    public void expandableScreenRefreshesFromItsMenuAndReloadsOnRestart() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.list)).performItemClick(null, 0, 0);
        ActivityController<Audio164790> controller = Robolectric.buildActivity(Audio164790.class,
                shadowOf(main).getNextStartedActivity()).setup();
        services.run();
        // Sets two private fields by reflection; renaming either makes getDeclaredField throw and
        // the test fail.
        for (String name : new String[]{"playlistExpandable", "needRefreshAction"}) {
            java.lang.reflect.Field field = Audio164790.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setBoolean(controller.get(), true);
        }
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        services.run();
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts().toString());

        // Per the expected list, stopping and restarting adds a save, then a load, then another
        // save, and the rows remain the shipped tracks.
        controller.stop().restart();
        services.run();
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_SAVED, PLAYLIST_LOADED, PLAYLIST_SAVED]",
                broadcasts().toString());
        assertEquals("[Low beep, Middle beep, High beep]", rows(controller.get()).toString());
    }

    /**
     * Sets every builder field plus per-item artist, album, year, current index and player state,
     * writes through the manager, reads the file directly and compares the two serialised forms.
     */
    @Test
    public void saveThenLoadKeepsEveryField() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(KEY, "Title");
        builder.description = "Description";
        builder.imageUrl = "http://127.0.0.1/i.png";
        builder.thumbnailUrl = "http://127.0.0.1/t.png";
        builder.ordering = 2;
        builder.folder = "Folder";
        builder.activityClassName = "Screen";
        builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.setTracks(new String[]{"a.wav", "http://127.0.0.1/b.mp3"}, new String[]{"A", "B"},
                new String[]{"About a", "About b"}, new String[]{"asset", "url"});
        Playlist saved = builder.build();
        saved.items.get(1).artist = "Artist";
        saved.items.get(1).album = "Album";
        saved.items.get(1).year = "1999";
        saved.setCurrentIndex(1);
        saved.playerState = AudioService.PlaybackState.Paused;
        save(saved);
        Playlist loaded = loaded();

        assertEquals(json(saved), json(loaded));
        // The "url" track type comes back as a web URL item.
        assertEquals(AudioItem.Type.WEB_URL, loaded.getItem(1).type);
        // Only the save broadcasts, as loaded() bypasses the manager.
        assertEquals("[PLAYLIST_SAVED]", broadcasts().toString());
    }

    /**
     * Per the expected list: a zero max age still loads a two-day-old file; a one-day max age
     * rejects it as STALE; a timestamp one hour ahead is STALE too; a truncated JSON body reports
     * ERROR_LOADING.
     */
    @Test
    public void loadRejectsStaleFutureAndCorruptFiles() throws Exception {
        save(new Playlist.PlaylistBuilder(KEY, "Old").build());
        long now = System.currentTimeMillis();
        file.setLastModified(now - 2 * 86400000L);
        services.start(load(0));
        services.start(load(86400000L));
        file.setLastModified(now + 3600000L);
        services.start(load(86400000L));
        // Overwrites the file with an unfinished object so parsing fails.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("{\"id\":".getBytes("UTF-8"));
        }
        services.start(load(86400000L));
        AppServices.idle();

        assertEquals("[PLAYLIST_SAVED, PLAYLIST_LOADED, PLAYLIST_NOT_LOADED STALE, PLAYLIST_NOT_LOADED STALE,"
                + " PLAYLIST_NOT_LOADED ERROR_LOADING]", broadcasts().toString());
    }

    /**
     * Pauses the manager's own looper, fetched by reflection, so LOAD and EXPAND stay queued while
     * CANCEL arrives with start id 3; both queued jobs then report being cancelled, and the expand
     * never saves its file.
     */
    @Test
    public void cancelStopsQueuedLoadAndExpansion() throws Exception {
        Audio164790_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(KEY, "Old").build());
        IntentService manager = services.get(Audio164790_PlaylistManager.class);
        java.lang.reflect.Field field = IntentService.class.getDeclaredField("mServiceLooper");
        field.setAccessible(true);
        Looper looper = (Looper) field.get(manager);
        shadowOf(looper).pause();
        manager.onStartCommand(load(86400000L), 0, 1);
        manager.onStartCommand(expand(), 0, 2);
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, services.app, Audio164790_PlaylistManager.class), 0, 3);
        shadowOf(looper).unPause();
        shadowOf(looper).idle();
        AppServices.idle();

        assertEquals("[ERROR CANCELLED_LOADING, ERROR CANCELLED_EXPANDING]", broadcasts().toString());
        assertFalse(file.exists());
    }

    /**
     * LOAD lacks a FILENAME; EXPAND and SAVE have their extras but there is no current playlist,
     * cleared in setUp; each reports its own error status.
     */
    @Test
    public void jobsWithoutTheirInputReportErrors() {
        services.start(new Intent(PREFIX + "action.LOAD", null, services.app, Audio164790_PlaylistManager.class));
        services.start(expand());
        services.start(new Intent(PREFIX + "action.SAVE", null, services.app, Audio164790_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE));
        AppServices.idle();

        assertEquals("[ERROR ERROR_LOADING, ERROR ERROR_EXPANDING, ERROR ERROR_SAVING]", broadcasts().toString());
    }

    private Audio164790 openScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.list)).performItemClick(null, 0, 0);
        Audio164790 screen = Robolectric.buildActivity(Audio164790.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        services.run();
        return screen;
    }

    /**
     * measure(0, 0) passes unspecified sizes, then the fixed layout creates row views whose titles
     * are read in child order.
     */
    private static List<String> rows(Audio164790 screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(((TextView) recycler.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
        }
        return rows;
    }

    /**
     * maxAge is in milliseconds and sent as the MAX_AGE_MILLISECS extra.
     */
    private Intent load(long maxAge) {
        return new Intent(PREFIX + "action.LOAD", null, services.app, Audio164790_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * Points at the screen's four track arrays and asks for a save to FILE once expanded.
     */
    private Intent expand() {
        return new Intent(PREFIX + "action.EXPAND", null, services.app, Audio164790_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio164790_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio164790_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio164790_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio164790_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Saves a playlist as the screen does: as the manager's current one, then SAVE. */
    private void save(Playlist playlist) {
        Audio164790_PlaylistManager.setCurrentPlaylist(playlist);
        services.start(new Intent(PREFIX + "action.SAVE", null, services.app, Audio164790_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE));
    }

    /**
     * Reads and parses FILE without the manager, so no broadcast results.
     */
    private Playlist loaded() throws Exception {
        Playlist.PlaylistFile playlistFile = new Playlist.PlaylistFile();
        playlistFile.load(services.app, FILE);
        return new Playlist(playlistFile, services.app);
    }

    /**
     * The serialised JSON is the comparison form, covering every stored field at once.
     */
    private static String json(Playlist playlist) {
        return new Playlist.PlaylistFile(playlist).json.toString();
    }

    /** The manager's broadcasts: action, and the status where one is sent. */
    private List<String> broadcasts() {
        // Scans every broadcast the app sent; for example, action PREFIX + "PLAYLIST_NOT_LOADED"
        // with STATUS "NOT_FOUND" becomes "PLAYLIST_NOT_LOADED NOT_FOUND".
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(services.app).getBroadcastIntents()) {
            String action = intent.getAction();
            if (action.startsWith(PREFIX)) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                sent.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }
        return sent;
    }
}
