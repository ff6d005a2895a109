package com.lorranix.offline.fullalbum;

import android.widget.Toast;

final class Audio481727$19 implements Runnable {

    final Audio481727 audio;

    Audio481727$19(Audio481727 audio1) {
        audio = audio1;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, 1);
        toast.show();
    }
}
