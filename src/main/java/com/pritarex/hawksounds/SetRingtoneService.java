/*
 * Handles one request per intent on the IntentService worker thread. It reads the sound type and
 * AudioItem from extras, picks the matching shared folder, and opens the source from assets or a
 * file path. It then finds or creates the media store row for the target file and copies the bytes
 * into it. That row's URI becomes the system default for the type and is broadcast as RINGTONE_SET
 * with the type. Any exception, including a missing item or an unknown type, ends in an ERROR
 * broadcast with the exception's message or, when that is null, its toString.
 */
package com.pritarex.hawksounds;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Copies a track into the shared folder for its kind of sound, adds it to the media store and
 * makes it the default ringtone, notification or alarm sound. The outcome is broadcast as
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixes every extra and broadcast action this service reads or sends.
     */
    private static final String PREFIX = "com.pritarex.hawksounds.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing type reads as 0, which matches no case below and ends as an "Unknown sound
        // type 0" error.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0);
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            if (item == null) {
                throw new IllegalArgumentException("No audio item");
            }

            String directory;
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    directory = Environment.DIRECTORY_RINGTONES;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    directory = Environment.DIRECTORY_NOTIFICATIONS;
                    break;
                case RingtoneManager.TYPE_ALARM:
                    directory = Environment.DIRECTORY_ALARMS;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown sound type " + type);
            }

            // Assets are opened under the playlist folder when one is set.
            InputStream source;
            if (item.isAsset()) {
                String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
                // With folder "sounds" and uri "beep.wav" the asset opened is "sounds/beep.wav"; a
                // null or empty folder opens the uri as it is.
                source = this.getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
            } else {
                source = new FileInputStream(item.uri);
            }

            // Only the last path segment is kept: "sounds/beep.wav" becomes "beep.wav", so items
            // with the same file name map to the same target row and file.
            String fileName = new File(item.uri).getName();
            String name = fileName.toLowerCase(Locale.US);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, name.endsWith(".wav") ? "audio/x-wav" : name.endsWith(".mp3") ? "audio/mpeg" : "audio/*");
            // Exactly one of the three flags is true, the one for the type that passed the switch.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            // From Android 10 apps may not set the file path: the media store places the file by
            // folder and name, and the sound is written through the entry's URI.
            File file = null;
            String selection;
            String[] selectionArgs;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                selection = MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?";
                selectionArgs = new String[]{directory + "/", fileName};
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result is ignored; if the folder can't be made, the FileOutputStream below
                // throws and the error is broadcast.
                dir.mkdirs();
                file = new File(dir, fileName);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                selection = MediaStore.MediaColumns.DATA + "=?";
                selectionArgs = new String[]{file.getAbsolutePath()};
            }

            // A row already holding this file is updated, so setting the same sound twice does
            // not add a second entry.
            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri uri = null;
            // The selection uses the same path, or the same folder and name pair, that is written
            // into the row, so it finds the row an earlier run made.
            Cursor cursor = this.getContentResolver().query(contentUri, new String[]{MediaStore.MediaColumns._ID}, selection, selectionArgs, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        // Only the first match is used; column 0 is _ID, the only column asked
                        // for.
                        uri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
                    }
                } finally {
                    cursor.close();
                }
            }
            if (uri != null) {
                this.getContentResolver().update(uri, values, null, null);
            } else {
                uri = this.getContentResolver().insert(contentUri, values);
                if (uri == null) {
                    throw new IOException("Could not add " + fileName + " to the media store");
                }
            }

            // Before Android 10 the bytes go straight to the path stored in DATA; from Android 10
            // they go through the row's URI. Both streams are closed even when the copy fails.
            try (InputStream in = source; OutputStream out = file != null ? new FileOutputStream(file) : this.getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                int count;
                // Copies in 8 KiB chunks until read returns -1 at end of stream.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }

            // This runs only after the copy has finished, so a failed copy leaves the default
            // sound unchanged.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            Intent result = new Intent(PREFIX + "RINGTONE_SET");
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(PREFIX + "RINGTONE_TYPE", type);
            result.putExtra(PREFIX + "RINGTONE_URI", uri.toString());
            this.sendBroadcast(result);
        } catch (Exception e) {
            e.printStackTrace();
            Intent error = new Intent(PREFIX + "ERROR");
            error.addCategory(Intent.CATEGORY_DEFAULT);
            // Some exceptions have no message; toString then gives at least the class name.
            error.putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            this.sendBroadcast(error);
        }
    }
}
