/*
 * Downloads run on the single IntentService worker thread, and callers learn each outcome only
 * through broadcasts that carry the same source URI and target path they sent. Cancelling is split
 * across two threads. onStartCommand sets cancelUri at once on the main thread. The running
 * download and any queued requests for that URI check it and stop. The cancel intent itself
 * reaches onHandleIntent after them and clears the mark. An existing target file counts as already
 * downloaded unless the request asks to overwrite.
 */
package com.pritarex.hawksounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one URI per request into a file, through a temporary file beside it, and broadcasts
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService {
    /**
     * The URI being cancelled. Volatile because onStartCommand sets it on the main thread while
     * onHandleIntent reads it on the worker thread.
     */
    private volatile String cancelUri;

    /**
     * The name is given to the worker thread that runs onHandleIntent.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Each broadcast carries both the source URI and the target path, so a receiver can match it
     * to the request that caused it.
     */
    private Intent broadcastIntent(String action, String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritarex.hawksounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.pritarex.hawksounds.extra.TO_PATH", toPath);
        return intent;
    }

    /**
     * Passes on the request's autoplay flag unchanged, so the receiver gets it with the finished
     * file.
     */
    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = broadcastIntent("com.pritarex.hawksounds.FileDownloader.broadcast.DOWNLOADED", fromUri, toPath);
        intent.putExtra("com.pritarex.hawksounds.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String toPath, String errorMessage) {
        Intent intent = broadcastIntent("com.pritarex.hawksounds.FileDownloader.broadcast.ERROR", fromUri, toPath);
        intent.putExtra("com.pritarex.hawksounds.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may pass a null intent, for example when the service is restarted; there
        // is nothing to download then.
        if (intent == null) {
            return;
        }
        final String fromUri = intent.getStringExtra("com.pritarex.hawksounds.extra.FROM_URI");
        if ("com.pritarex.hawksounds.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Every request for this URI queued before the cancel has now been skipped or stopped,
            // so later requests for it are downloaded again.
            if (fromUri != null && fromUri.equals(cancelUri)) {
                // The mark is cleared only if it still names this URI. A later cancel for another
                // URI may have replaced it, and that mark must stay set until its own cancel
                // intent arrives.
                cancelUri = null;
            }
            return;
        }
        final String toPath = intent.getStringExtra("com.pritarex.hawksounds.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.pritarex.hawksounds.extra.ACCEPT_HEADER");
        boolean overwrite = intent.getBooleanExtra("com.pritarex.hawksounds.extra.OVERWRITE", false);
        boolean autoplay = intent.getBooleanExtra("com.pritarex.hawksounds.extra.AUTOPLAY", false);
        // When this list is null, no content type is rejected.
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.pritarex.hawksounds.extra.UNACCEPTABLE_MIME_TYPES");

        // A request queued before the cancel gets here while the mark is still set. It is reported
        // CANCELLED without opening a connection or touching any file.
        if (fromUri.equals(cancelUri)) {
            sendBroadcast(broadcastIntent("com.pritarex.hawksounds.FileDownloader.broadcast.CANCELLED", fromUri, toPath));
            return;
        }

        File target = new File(toPath);
        // Without overwrite, an existing file is reported as DOWNLOADED at once, with the
        // request's autoplay flag, and no connection is made.
        if (!overwrite && target.exists()) {
            broadcastDownloaded(fromUri, toPath, autoplay);
            return;
        }

        // Bytes go to a .part file next to the target, so the target only appears when complete.
        // For example, track.mp3 is written as track.mp3.part and renamed at the end.
        File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // The Accept header is set only when the request gives a non-empty value.
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Only 2xx codes count as success. A 404, for example, is reported with its code and
            // the server's reason phrase.
            if (code < 200 || code > 299) {
                broadcastError(fromUri, toPath, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after the semicolon are dropped and whitespace is trimmed before a
                // case-insensitive match, so "Text/HTML; charset=utf-8" matches "text/html".
                int semicolon = contentType.indexOf(';');
                String mimeType = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        broadcastError(fromUri, toPath, "Unacceptable content type " + mimeType);
                        return;
                    }
                }
            }

            // DOWNLOADING is sent only after the status and type checks pass, so a rejected
            // request goes straight from nothing to ERROR.
            sendBroadcast(broadcastIntent("com.pritarex.hawksounds.FileDownloader.broadcast.DOWNLOADING", fromUri, toPath));
            in = connection.getInputStream();
            out = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            int count;
            boolean cancelled = false;
            // The mark is checked after each read of up to 8192 bytes. A cancel therefore stops
            // the copy within one buffer, and the bytes of that last read are not written.
            while ((count = in.read(buffer)) != -1) {
                if (fromUri.equals(cancelUri)) {
                    cancelled = true;
                    break;
                }
                out.write(buffer, 0, count);
            }
            // The stream is closed before the rename so every byte reaches the temp file. Setting
            // it to null keeps the finally block from closing it a second time.
            out.close();
            out = null;

            if (cancelled) {
                sendBroadcast(broadcastIntent("com.pritarex.hawksounds.FileDownloader.broadcast.CANCELLED", fromUri, toPath));
            } else if (temp.renameTo(target)) {
                broadcastDownloaded(fromUri, toPath, autoplay);
            } else {
                broadcastError(fromUri, toPath, "Unable to rename " + temp.getPath() + " to " + toPath);
            }
        } catch (IOException e) {
            // This catches connect, read and write failures and malformed URLs. The message passed
            // on may be null.
            broadcastError(fromUri, toPath, e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            // Left only by a failed or cancelled download.
            temp.delete();
        }
    }

    /**
     * Runs on the main thread for each start, before the intent is added to the worker's queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.pritarex.hawksounds.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                // Handled here because onHandleIntent runs queued intents one at a time, so a
                // queued cancel would only arrive after the running download.
                cancelUri = intent.getStringExtra("com.pritarex.hawksounds.extra.FROM_URI");
            }
        }

        // The cancel intent is still passed on and queued; onHandleIntent then clears the flag.
        return super.onStartCommand(intent, flags, startId);
    }
}
