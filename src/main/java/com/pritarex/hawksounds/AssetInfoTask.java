package com.pritarex.hawksounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the title tag of a track shipped in the assets. The descriptor is closed when done. The
 * result is null when the track cannot be read.
 */
final class AssetInfoTask extends InfoTask<AssetFileDescriptor> {
    AssetInfoTask(InfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfoResult doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return new TrackInfoResult(0, 0, 0, 0, 0, 0, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // release() declares IOException on newer platforms only, hence the broad catches.
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                fd.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
