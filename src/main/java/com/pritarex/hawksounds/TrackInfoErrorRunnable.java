/*
 * Runnable that removes dialog 3 from the Audio164790 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.pritarex.hawksounds;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio164790 audio;

    TrackInfoErrorRunnable(Audio164790 audio){ this.audio = audio; }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
