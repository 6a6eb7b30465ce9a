package com.pritarex.hawksounds;

import android.media.MediaMetadataRetriever;

/**
 * Reads the title tag of a track given by its path. The result is null when the track cannot be
 * read.
 */
final class FileInfoTask extends InfoTask<String> {
    FileInfoTask(InfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfoResult doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0]);
            return new TrackInfoResult(0, 0, 0, 0, 0, 0, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // release() declares IOException on newer platforms only, hence the broad catch.
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
