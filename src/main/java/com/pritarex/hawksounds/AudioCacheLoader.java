package com.pritarex.hawksounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an audio cache map from a file in the app's private files and broadcasts it with LOADED,
 * or broadcasts ERROR when the file is unreadable. A file not saved yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.pritarex.hawksounds.extra.FILENAME");
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            InputStream in = null;
            try {
                in = openFileInput(filename);
                cache = AudioCacheMap.readFrom(in);
            } catch (FileNotFoundException e) {
                cache = new AudioCacheMap();
            } catch (IOException e) {
                // reported as ERROR below
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // nothing more to do
                    }
                }
            }
        }

        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.pritarex.hawksounds.extra.FILENAME", filename);
        if (cache != null) {
            result.setAction("com.pritarex.hawksounds.AudioCacheLoader.broadcast.LOADED");
            result.putExtra("com.pritarex.hawksounds.extra.AUDIO_CACHE", cache);
        } else {
            result.setAction("com.pritarex.hawksounds.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(result);
    }
}
