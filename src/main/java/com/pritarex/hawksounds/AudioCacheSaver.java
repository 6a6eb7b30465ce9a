/*
 * Runs on the IntentService worker thread, one intent at a time. It takes the file name and the
 * parcelled map from the intent's extras, writes the map with writeTo, and echoes the file name in
 * the result broadcast so receivers can tell which save it reports. A missing or empty name, a
 * missing map or any IOException is reported as ERROR.
 */
package com.pritarex.hawksounds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an audio cache map to a file in the app's private files and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            // A null intent sends no broadcast at all.
            return;
        }
        String filename = intent.getStringExtra("com.pritarex.hawksounds.extra.FILENAME");
        AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra("com.pritarex.hawksounds.extra.AUDIO_CACHE");
        // Starts as ERROR and becomes SAVED only once the write and the close have both succeeded.
        String action = "com.pritarex.hawksounds.AudioCacheSaver.broadcast.ERROR";
        if (filename != null && filename.length() > 0 && cache != null) {
            OutputStream out = null;
            try {
                out = openFileOutput(filename, Context.MODE_PRIVATE);
                cache.writeTo(out);
                // Closing here lets a failure to flush on close count as ERROR; setting out to
                // null then stops the finally block from closing it again.
                out.close();
                out = null;
                action = "com.pritarex.hawksounds.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                // reported as ERROR below
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // nothing more to do
                    }
                }
            }
        }

        Intent result = new Intent();
        result.setAction(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.pritarex.hawksounds.extra.FILENAME", filename);
        // The extra is null when the intent carried no file name.
        sendBroadcast(result);
    }
}
