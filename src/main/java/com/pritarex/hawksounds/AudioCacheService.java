/*
 * Keeps an AudioCache map of per-URI items inside an Android Service and forwards the AudioCache
 * interface to it. Slow work goes to other components through intents: FileDownloader fetches
 * files, AudioCacheSaver and AudioCacheLoader write and read the whole map, and a FileDeleteTask
 * removes files. Their result broadcasts come back to three inner receivers registered in
 * onCreate, which update item state and rebroadcast under AudioCache actions. The saving and
 * loading flags and file names filter out duplicate requests and stale results. A load requested
 * during a save waits in pendingLoadFileName until that save ends.
 */
package com.pritarex.hawksounds;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Service that runs audio cache operations (download, delete, save, load) in the background
 * and broadcasts item status changes.
 */
public class AudioCacheService extends Service implements AudioCache {


    /**
     * Name of the file the current map came from. Only a matched LOADED broadcast sets it, and
     * onDestroy saves back to it. It stays empty until then, and saveCache ignores an empty name.
     */
    String cacheFileName = "";
    /**
     * Load deferred while a save runs. It is emptied when loadCache starts that file, when its
     * LOADED result arrives, or when the saver receiver starts it.
     */
    String pendingLoadFileName = "";
    /**
     * Map that every delegate method forwards to. A successful load replaces it outright and
     * onDestroy sets it to null, which is why each delegate below checks for null.
     */
    AudioCache cache = new AudioCacheMap();
    private final Handler handler = new Handler();
    /**
     * Outside listener. It is called after the status broadcast, from the listener that this
     * service attaches to each map.
     */
    private StatusListener statusListener;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Set when a save is started and cleared by any saver result or by onDestroy. While it is
     * true, loadCache only records a pending load.
     */
    private boolean saving;
    /**
     * Compared with the FILENAME extra of saver results, so results for other names are ignored.
     * An equal name also stops a second save of the same file from starting.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    /**
     * Only a loader result naming this file is accepted. A newer load overwrites it, so results of
     * an earlier load are then dropped.
     */
    private String loadingFileName;
    private FileDownloaderReceiver downloaderReceiver;

    public AudioCacheService() {
    }

    /**
     * Each AudioCache method here forwards to the map. When the map is null, getters return an
     * empty item, an empty string, false or NONE, and setters do nothing.
     */
    @Override
    public final CacheItem getCacheItem(String uri) {
        return cache != null ? cache.getCacheItem(uri) : CacheItem.empty();
    }

    @Override
    public final String getCachePath() {
        return cache != null ? cache.getCachePath() : "";
    }

    @Override
    public final void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    @Override
    public final void setItemProgress(String uri, int progress) {
        if (cache != null) {
            cache.setItemProgress(uri, progress);
        }
    }

    @Override
    public final void setItemStatusWithProgress(String uri, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setItemStatusWithProgress(uri, progress, status);
        }
    }

    @Override
    public final void setItemStatus(String uri, CacheItem.Status status) {
        if (cache != null) {
            cache.setItemStatus(uri, status);
        }
    }

    @Override
    public final void setItemPath(String uri, String path) {
        if (cache != null) {
            cache.setItemPath(uri, path);
        }
    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(uri, downloaded);
        }
    }

    @Override
    public final void setPlaybackPosition(String uri, int position) {
        if (cache != null) {
            cache.setPlaybackPosition(uri, position);
        }
    }

    /**
     * Download an audio file, checking first if it is in the cache directory.
     *
     * @param overwriteCache if false, an existing cached file is reported as already in cache,
     *                       otherwise it is downloaded again.
     * @param autoplay       passed along with the request so the file can be played afterwards.
     * @return true if the file was already in cache or the download was started, false otherwise.
     */
    public final boolean download(String uri, boolean overwriteCache, boolean autoplay) {
        // With no map, or a null or empty uri, nothing changes and false is returned.
        if (cache != null && uri != null && uri.length() > 0) {
            // Unless overwriteCache is set, a cached entry whose file still exists is reported at
            // once: status READY and an ALREADY_IN_CACHE broadcast with the same uri, path and
            // autoplay extras as a finished download. If the file has vanished from disk, control
            // falls through to a fresh download.
            if (!overwriteCache && cache.isCached(uri)) {
                String toPath = cache.getFilePath(uri);
                File file = new File(toPath);
                if (file.exists()) {
                    cache.setItemStatus(uri, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.pritarex.hawksounds.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.pritarex.hawksounds.extra.FROM_URI", uri);
                    intent.putExtra("com.pritarex.hawksounds.extra.TO_PATH", toPath);
                    intent.putExtra("com.pritarex.hawksounds.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }

            // A download is queued only when the network check passes. Otherwise false is returned
            // and the item status is left unchanged.
            if (NetworkUtils.isNetworkAvailable()) {
                cache.setItemStatus(uri, CacheItem.Status.QUEUED);
                // Creates the cache directory, including parents, before the downloader writes
                // into it. An existing directory is left as it is.
                new File(cache.getCachePath()).mkdirs();
                String path = cache.generateFileName(uri);
                // The generated name must be stored before the intent is built, because the
                // TO_PATH extra is read back through getFilePath.
                cache.setItemPath(uri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.pritarex.hawksounds.extra.FROM_URI", uri);
                intent.putExtra("com.pritarex.hawksounds.extra.TO_PATH", cache.getFilePath(uri));
                intent.putExtra("com.pritarex.hawksounds.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.pritarex.hawksounds.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.pritarex.hawksounds.extra.OVERWRITE", false);
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.pritarex.hawksounds.extra.UNACCEPTABLE_MIME_TYPES", list);
                // True here means only that FileDownloader was started. Progress and the outcome
                // arrive later through FileDownloaderReceiver.
                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Generic ERROR with an empty FILE extra and no message. It is used when no specific message
     * is available: loader and saver errors, and downloader errors without text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.pritarex.hawksounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritarex.hawksounds.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name, for example "DOWNLOADING", so receivers rebuild it by
     * name.
     */
    final void broadcastStatusChange(String uri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.pritarex.hawksounds.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritarex.hawksounds.extra.STATUS", status.name());
        intent.putExtra("com.pritarex.hawksounds.extra.FILE", uri);
        sendBroadcast(intent);
    }

    @Override
    public final boolean hasItem(String uri) {
        return cache != null ? cache.hasItem(uri) : false;
    }

    @Override
    public final boolean isCached(String uri) {
        return cache != null ? cache.isCached(uri) : false;
    }

    @Override
    public final CacheItem.Status getStatus(String uri) {
        return cache != null ? cache.getStatus(uri) : CacheItem.Status.NONE;
    }

    @Override
    public final String getFilePath(String uri) {
        return cache != null ? cache.getFilePath(uri) : "";
    }

    @Override
    public final String getFileName(String uri) {
        return cache != null ? cache.getFileName(uri) : "";
    }

    @Override
    public final String generateFileName(String uri) {
        return cache != null ? cache.generateFileName(uri) : "";
    }

    /**
     * Sends the whole map to AudioCacheSaver. A null map or an empty name is ignored, and so is a
     * name already being saved. A different name starts another save and replaces savingFileName.
     * Example: saveCache("a") then saveCache("a") starts the saver once, while a following
     * saveCache("b") starts it again, and a later SAVED for "a" no longer matches.
     */
    final void saveCache(String filename) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The cast requires the map to be an AudioCacheMap, which is then put into the
                // intent as a Parcelable extra.
                intent.putExtra("com.pritarex.hawksounds.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                intent.putExtra("com.pritarex.hawksounds.extra.FILENAME", filename);
                // Set before the service starts, so any loadCache call from here until a result
                // arrives is deferred.
                saving = true;
                savingFileName = filename;
                startService(intent);
            }
        }
    }

    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && cache != null) {
            // A load during a save waits as the pending load, which the saver receiver starts.
            if (saving) {
                pendingLoadFileName = filename;
            } else if (!filename.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.pritarex.hawksounds.extra.FILENAME", filename);
                loading = true;
                loadingFileName = filename;
                startService(intent);
                // Clears the pending name when this call is the one that starts it, for example
                // when the saver receiver runs the deferred load.
                if (filename.equals(pendingLoadFileName)) {
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * Delete file if it is in the cache directory.
     *
     * Sets the item to downloaded=false, status=READY and, if a file was deleted,
     * broadcasts that the file has been deleted.
     *
     * @return true if the item is cached and was handled, false if this is not able to delete.
     */
    public final boolean deleteFile(final String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            // Returns false and changes nothing when the network check fails or the item is not
            // cached, even if a local file exists.
            if (NetworkUtils.isNetworkAvailable() && cache.isCached(uri)) {
                final String path = cache.getFilePath(uri);
                // A cached item with a null or empty path is left untouched, yet true is still
                // returned.
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // Deletion finishes asynchronously. The cache update and the DELETED or
                        // ERROR broadcast happen in the callback, after this method has already
                        // returned true. The callback keeps this map, as onDestroy may null cache.
                        final AudioCache items = cache;
                        new FileDeleteTask(new FileDeleteTask.Callback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    items.setDownloaded(uri, false);
                                    items.setItemStatus(uri, CacheItem.Status.READY);
                                    Intent intent = new Intent();
                                    intent.setAction("com.pritarex.hawksounds.AudioCache.broadcast.DELETED");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra("com.pritarex.hawksounds.extra.FROM_URI", uri);
                                    intent.putExtra("com.pritarex.hawksounds.extra.TO_PATH", path);
                                    AudioCacheService.this.sendBroadcast(intent);
                                } else {
                                    // Builds the message from a string resource, with the path as
                                    // its format argument.
                                    String errorMessage = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                                    Intent intent = new Intent();
                                    intent.setAction("com.pritarex.hawksounds.AudioCache.broadcast.ERROR");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra("com.pritarex.hawksounds.extra.ERROR_MESSAGE", errorMessage);
                                    intent.putExtra("com.pritarex.hawksounds.extra.FILE", uri);
                                    AudioCacheService.this.sendBroadcast(intent);
                                }
                            }
                        }).execute(path);
                    } else {
                        // When the file is already gone, the item is reset at once and no DELETED
                        // broadcast is sent.
                        cache.setDownloaded(uri, false);
                        cache.setItemStatus(uri, CacheItem.Status.READY);
                    }
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Used by the loader and saver receivers. It echoes the file name from their result.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pritarex.hawksounds.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritarex.hawksounds.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a LocalBinder holding this instance, through which bound clients call download,
        // deleteFile and the AudioCache methods directly.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // A null map, or the AudioCacheMap.EMPTY instance, is replaced by a new AudioCacheMap
        // before a listener is attached, so the listener is never set on EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Each status change is broadcast first and then passed to the outside listener. The
        // loader receiver attaches an identical listener to every loaded map, so the two must be
        // kept in step.
        cache.setStatusListener(new StatusListener() {
            @Override
            public void onStatusChanged(String uri, CacheItem.Status status) {
                broadcastStatusChange(uri, status);
                if (statusListener != null) {
                    statusListener.onStatusChanged(uri, status);
                }
            }
        });
        // The null checks register each receiver only once per instance. onDestroy sets the
        // receivers back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritarex.hawksounds.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.pritarex.hawksounds.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.pritarex.hawksounds.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.pritarex.hawksounds.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerLocalReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritarex.hawksounds.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.pritarex.hawksounds.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.pritarex.hawksounds.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerLocalReceiver(saverReceiver, filter);
                // Registering the saver receiver also resets the save state, so the service starts
                // with no save in progress.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritarex.hawksounds.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.pritarex.hawksounds.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.pritarex.hawksounds.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, filter);
                // Registering the loader receiver likewise resets the load state.
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From Android 13 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED, so
     * broadcasts from other apps do not reach it. Earlier versions use the overload without flags.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered and their flags cleared before the final save. No further
        // downloader, saver or loader results are handled here after this point.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // savingFileName was just cleared, so this save is not skipped as a duplicate of a running
        // one. If nothing was ever loaded, cacheFileName is empty and no save happens.
        saveCache(cacheFileName);
        if (cache != null) {
            // Detaches the listener before the map is dropped, so later changes to that map object
            // no longer reach this service's broadcasts.
            cache.setStatusListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. START and SET_ITEM do no work here. Starting the
        // service with them still runs onCreate when the service was not yet created.
        final String action = intent.getAction();
        if (action.equals("com.pritarex.hawksounds.AudioCache.action.START")) {
            // do nothing
        } else if (action.equals("com.pritarex.hawksounds.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.pritarex.hawksounds.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // A missing or empty FILENAME extra falls back to this default, both when saving
                // and when loading.
                filename = "com.pritarex.hawksounds_cache.dat";
            }
            saveCache(filename);
        } else if (action.equals("com.pritarex.hawksounds.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.pritarex.hawksounds.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.pritarex.hawksounds_cache.dat";
            }
            loadCache(filename);
        } else if (action.equals("com.pritarex.hawksounds.AudioCache.action.SET_ITEM")) {
            // do nothing
        } else if (action.equals("com.pritarex.hawksounds.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.pritarex.hawksounds.extra.FROM_URI");
            boolean overwriteCache = intent.getBooleanExtra("com.pritarex.hawksounds.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.pritarex.hawksounds.extra.AUTOPLAY", false);
            // The return value is dropped, so a refused download, with no network or an empty uri,
            // sends no broadcast.
            download(uri, overwriteCache, autoplay);
        } else if (action.equals("com.pritarex.hawksounds.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.pritarex.hawksounds.extra.FROM_URI");
            deleteFile(uri);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        // Pending work is not redelivered.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }


    /**
     * Turns FileDownloader broadcasts into item state and AudioCache broadcasts. A result is
     * handled only when its uri is non-empty and the current map holds that uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // DOWNLOADING sets the status and forwards the uri and local path under the AudioCache
            // action.
            if ("com.pritarex.hawksounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.pritarex.hawksounds.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {
                    String localFile = intent.getStringExtra("com.pritarex.hawksounds.extra.TO_PATH");
                    cache.setItemStatus(uri, CacheItem.Status.DOWNLOADING);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.pritarex.hawksounds.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.pritarex.hawksounds.extra.FROM_URI", uri);
                    broadcast.putExtra("com.pritarex.hawksounds.extra.TO_PATH", localFile);
                    sendBroadcast(broadcast);
                }
            } // handle DOWNLOADING
            // The downloaded flag is set before the status, and the autoplay flag from the
            // download request is echoed, so receivers of DOWNLOADED can choose whether to play
            // the file.
            if ("com.pritarex.hawksounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.pritarex.hawksounds.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {
                    String localFile = intent.getStringExtra("com.pritarex.hawksounds.extra.TO_PATH");
                    cache.setDownloaded(uri, true);
                    cache.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
                    boolean playFile = intent.getBooleanExtra("com.pritarex.hawksounds.extra.AUTOPLAY", false);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.pritarex.hawksounds.AudioCache.broadcast.DOWNLOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.pritarex.hawksounds.extra.FROM_URI", uri);
                    broadcast.putExtra("com.pritarex.hawksounds.extra.TO_PATH", localFile);
                    broadcast.putExtra("com.pritarex.hawksounds.extra.AUTOPLAY", playFile);
                    sendBroadcast(broadcast);
                }
            } else if ("com.pritarex.hawksounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.pritarex.hawksounds.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {
                    cache.setItemStatus(uri, CacheItem.Status.CANCELLED);
                }
            } else if ("com.pritarex.hawksounds.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.pritarex.hawksounds.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.hasItem(uri)) {
                    cache.setItemStatus(uri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.pritarex.hawksounds.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.pritarex.hawksounds.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.pritarex.hawksounds.extra.ERROR_MESSAGE", errorMessage);
                        broadcast.putExtra("com.pritarex.hawksounds.extra.FILE", uri);
                        sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }


    /**
     * Accepts a loader result only when its file name equals loadingFileName, so results from a
     * replaced or earlier load are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pritarex.hawksounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.pritarex.hawksounds.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    cacheFileName = filename;
                    // The loaded map replaces the current one. cacheFileName is recorded first, so
                    // onDestroy later saves back to the same file.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.pritarex.hawksounds.extra.AUDIO_CACHE");
                    if (filename.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }
                    // Same listener as in onCreate. Without it, status changes on the loaded map
                    // would produce neither broadcasts nor outside callbacks.
                    cache.setStatusListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(String uri, CacheItem.Status status) {
                            broadcastStatusChange(uri, status);
                            if (statusListener != null) {
                                statusListener.onStatusChanged(uri, status);
                            }
                        }
                    });
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.pritarex.hawksounds.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.pritarex.hawksounds.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    // The load state is cleared only after the LOADED broadcast has been sent.
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.pritarex.hawksounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pritarex.hawksounds.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    // A cancelled or failed load leaves the current map and cacheFileName as they
                    // were.
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.pritarex.hawksounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pritarex.hawksounds.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }


    /**
     * For SAVED, CANCELLED and ERROR alike, a matching result clears the save state and then
     * starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pritarex.hawksounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.pritarex.hawksounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.pritarex.hawksounds.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.pritarex.hawksounds.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    // saving must be false before loadCache runs, otherwise the pending load would
                    // just be deferred again. Example: loadCache("b") during a save of "a" sets
                    // pending to "b". SAVED for "a" clears saving, and loadCache("b") then starts
                    // the loader.
                    saving = false;
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.pritarex.hawksounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pritarex.hawksounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.pritarex.hawksounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pritarex.hawksounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }
}
