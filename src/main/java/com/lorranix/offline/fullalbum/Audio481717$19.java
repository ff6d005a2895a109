package com.lorranix.offline.fullalbum;

import android.widget.Toast;

final class Audio481717$19 implements Runnable {
    final Audio481717 audio;

    Audio481717$19(Audio481717 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Closes dialog 3 and reports failure. 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
