/*
 * Runs AudioCacheService under Robolectric against a local HTTP server on a free port. The server
 * answers every path with the same four bytes, sends status 500 for paths starting with /broken,
 * and gives .html paths a text/html type. Each test sends actions through AppServices, which runs
 * started intents and idles the looper. It then checks the statuses the cache reports to its
 * listener, the broadcasts sent under the cache's action prefix, and the files on disk. AsyncTasks
 * run inline and external storage is mounted, so downloads, saves and loads finish before each
 * assertion.
 */
package com.pritarex.hawksounds;

import static com.pritarex.hawksounds.CacheItem.Status.DOWNLOADED;
import static com.pritarex.hawksounds.CacheItem.Status.DOWNLOADING;
import static com.pritarex.hawksounds.CacheItem.Status.ERROR;
import static com.pritarex.hawksounds.CacheItem.Status.QUEUED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The audio cache service's download, delete, save and load, and the screen's use of it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String ACTION = "com.pritarex.hawksounds.AudioCache.";
    private static final String EXTRA = "com.pritarex.hawksounds.extra.";
    /**
     * The body of every response; a downloaded file is compared with it byte for byte.
     */
    private static final byte[] SOUND = {82, 73, 70, 70};
    /**
     * Statuses in the order the listener got them; the failure test clears the list before each
     * uri.
     */
    private final List<CacheItem.Status> statuses = new ArrayList<>();
    private HttpServer server;
    private String site;
    private AppServices services;
    private AudioCacheService cache;

    @Before
    public void start() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into site.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/x-wav");
            // The declared length is the body's length, so the body is sent even with status 500.
            exchange.sendResponseHeaders(path.startsWith("/broken") ? 500 : 200, SOUND.length);
            exchange.getResponseBody().write(SOUND);
            exchange.close();
        });
        server.start();
        site = "http://127.0.0.1:" + server.getAddress().getPort();
        // AsyncTasks run on the calling thread, so their background work ends before send returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        services = new AppServices();
        cache = services.get(AudioCacheService.class);
        cache.setStatusListener((uri, status) -> statuses.add(status));
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void send(String action, String extra, String value) {
        Intent intent = new Intent(ACTION + "action." + action, null, services.app, AudioCacheService.class);
        // The intent is started directly; run then delivers broadcasts and runs any services the
        // action started in turn.
        services.start(intent.putExtra(EXTRA + extra, value));
        services.run();
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(services.app).getBroadcastIntents()) {
            if (intent.getAction().startsWith(ACTION)) {
                // The extra 10 characters are "broadcast.", so ACTION + "broadcast.DOWNLOADED"
                // with no FILENAME extra gives "DOWNLOADED null".
                actions.add(intent.getAction().substring(ACTION.length() + 10) + " " + intent.getStringExtra(EXTRA + "FILENAME"));
            }
        }
        return actions;
    }

    private String lastBroadcast() {
        List<String> actions = broadcasts();
        return actions.get(actions.size() - 1);
    }

    @Test
    public void downloadOfANewUriThenAgainFromTheCache() throws IOException {
        String uri = site + "/a.wav";
        send("DOWNLOAD", "FROM_URI", uri);
        // A new uri reports queued, downloading and downloaded in that order.
        assertEquals(Arrays.asList(QUEUED, DOWNLOADING, DOWNLOADED), statuses);
        assertTrue(cache.getCacheItem(uri).downloaded);
        assertArrayEquals(SOUND, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
        assertEquals("DOWNLOADED null", lastBroadcast());

        send("DOWNLOAD", "FROM_URI", uri);
        // A second download of the same uri is answered from the cache.
        assertEquals("ALREADY_IN_CACHE null", lastBroadcast());
    }

    @Test
    public void failedDownloadsAreErrorsAndWithoutNetworkNothingStarts() {
        // The html page should fail on its content type, and the broken path on its HTTP status.
        for (String uri : new String[]{site + "/page.html", site + "/broken.wav"}) {
            statuses.clear();
            send("DOWNLOAD", "FROM_URI", uri);
            assertEquals(Arrays.asList(QUEUED, ERROR), statuses);
            assertEquals("ERROR null", lastBroadcast());
            List<Intent> sent = shadowOf(services.app).getBroadcastIntents();
            Intent error = sent.get(sent.size() - 1);
            assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
            // The message must take one of two forms, one for each uri.
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").matches("Unacceptable content type text/html|HTTP 500 .*"));
            // A failed download leaves no file at its cache path.
            assertFalse(new File(cache.getFilePath(uri)).exists());
        }

        // With no active network, download returns false, adds no item and starts no service.
        shadowOf(services.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(cache.download(site + "/a.wav", false, false));
        assertFalse(cache.hasItem(site + "/a.wav"));
        assertNull(shadowOf(services.app).getNextStartedService());
    }

    @Test
    public void deleteOfADownloadedItem() {
        String uri = site + "/a.wav";
        send("DOWNLOAD", "FROM_URI", uri);
        File file = new File(cache.getFilePath(uri));
        send("DELETE", "FROM_URI", uri);
        assertFalse(file.exists());
        assertEquals("DELETED null", lastBroadcast());
        assertFalse(cache.getCacheItem(uri).downloaded);

        // the service may be destroyed before a deletion ends
        send("DOWNLOAD", "FROM_URI", uri);
        // deleteFile returns true when the deletion starts; idling after onDestroy lets the
        // pending deletion finish and broadcast.
        assertTrue(cache.deleteFile(uri));
        cache.onDestroy();
        AppServices.idle();
        assertFalse(file.exists());
        assertEquals("DELETED null", lastBroadcast());
    }

    @Test
    public void savedItemsComeBackInANewService() {
        // Items are set up directly, without downloading, so their values can be compared after
        // the reload.
        cache.setItemPath("x.wav", "x1.wav");
        cache.setDownloaded("x.wav", true);
        cache.setPlaybackPosition("x.wav", 1500);
        send("SAVE_CACHE", "FILENAME", "saved.dat");
        assertEquals("SAVED saved.dat", lastBroadcast());

        // A fresh instance outside AppServices, so its items can only come from the saved file.
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.onStartCommand(new Intent(ACTION + "action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "saved.dat"), 0, 1);
        // run executes the loader the load started and delivers its LOADED broadcast.
        services.run();
        assertEquals("LOADED saved.dat", lastBroadcast());
        CacheItem item = next.getCacheItem("x.wav");
        assertEquals("x1.wav", item.path);
        assertTrue(item.downloaded);
        assertEquals(1500, item.playbackPosition);

        // a load asked for while that file is being saved starts once the save has ended
        cache.setPlaybackPosition("x.wav", 2500);
        // The save and the load of the same file are both started before anything runs.
        services.start(new Intent(ACTION + "action.SAVE_CACHE", null, services.app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "saved.dat"));
        services.start(new Intent(ACTION + "action.LOAD_CACHE", null, services.app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "saved.dat"));
        Intent saver = shadowOf(services.app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        // Only the saver is queued; the load has started nothing yet.
        assertNull(shadowOf(services.app).peekNextStartedService());
        // Running the saver ends the save, which lets the waiting load start during run.
        services.start(saver);
        services.run();
        assertEquals("LOADED saved.dat", lastBroadcast());
        // 2500 shows the load read the file written by the second save, not the first.
        assertEquals(2500, cache.getCacheItem("x.wav").playbackPosition);
    }

    @Test
    public void theScreenLoadsItsCacheAfterTheSaveAndSyncsRemovedFiles() throws IOException {
        // Loading other.dat first means that file is saved before the screen's own cache loads.
        send("LOAD_CACHE", "FILENAME", "other.dat");
        ActivityController<Audio164790> screen = Robolectric.buildActivity(Audio164790.class).setup();
        // The screen's load is held here until the save ends.
        assertEquals("Audio164790_cache.dat", cache.pendingLoadFileName);
        services.run();
        assertEquals(Arrays.asList("SAVED other.dat", "LOADED Audio164790_cache.dat"),
                broadcasts().subList(broadcasts().size() - 2, broadcasts().size()));
        assertEquals("Audio164790_cache.dat", cache.cacheFileName);

        // The file gone.wav is never created, while kept.wav is created below.
        cache.setItemPath("beep_low.wav", "gone.wav");
        cache.setDownloaded("beep_low.wav", true);
        cache.setItemPath("beep_mid.wav", "kept.wav");
        cache.setDownloaded("beep_mid.wav", true);
        new File(cache.getCachePath()).mkdirs();
        new File(cache.getCachePath(), "kept.wav").createNewFile();
        // After the restart, the item whose file is missing must no longer count as cached, and
        // the one with a file must still be cached.
        screen.stop().restart().start();
        services.run();
        assertFalse(cache.isCached("beep_low.wav"));
        assertTrue(cache.isCached("beep_mid.wav"));
    }

    @Test
    public void receiversIgnoreUnknownUrisAndOtherFiles() {
        // A DOWNLOADED broadcast for a uri the cache never queued must not add an item.
        services.app.sendBroadcast(new Intent("com.pritarex.hawksounds.FileDownloader.broadcast.DOWNLOADED").putExtra(EXTRA + "FROM_URI", site + "/unknown.wav"));
        cache.loadCache("mine.dat");
        services.app.sendBroadcast(new Intent("com.pritarex.hawksounds.AudioCacheLoader.broadcast.LOADED")
                .putExtra(EXTRA + "FILENAME", "other.dat").putExtra(EXTRA + "AUDIO_CACHE", new AudioCacheMap()));
        cache.saveCache("mine.dat");
        // Likewise, a SAVED broadcast for another file must not end this save.
        services.app.sendBroadcast(new Intent("com.pritarex.hawksounds.AudioCacheSaver.broadcast.SAVED")
                .putExtra(EXTRA + "FILENAME", "other.dat"));
        AppServices.idle();
        assertFalse(cache.hasItem(site + "/unknown.wav"));
        // None of the foreign broadcasts made the cache broadcast anything under its own prefix.
        assertEquals(0, broadcasts().size());
    }
}
