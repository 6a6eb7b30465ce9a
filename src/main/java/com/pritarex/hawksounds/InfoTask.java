package com.pritarex.hawksounds;

import android.os.AsyncTask;

/**
 * Looks up a track's info in the background and hands the result to its listener on the main
 * thread. A cancelled task never reaches onPostExecute, so its listener is not called.
 */
abstract class InfoTask<P> extends AsyncTask<P, Void, TrackInfoResult> {
    interface Listener {
        void onTrackInfo(TrackInfoResult result);

        void onBadHtml(String html);
    }

    final Listener listener;

    InfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackInfoResult result) {
        listener.onTrackInfo(result);
    }
}
