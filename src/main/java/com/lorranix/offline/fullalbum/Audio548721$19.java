package com.lorranix.offline.fullalbum;

import android.widget.Toast;

final class Audio548721$19 implements Runnable {
    final /* synthetic */ Audio548721 this$0;

    Audio548721$19(Audio548721 audio548721) {
        this.this$0 = audio548721;
    }

    /**
     * Closes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG). Dialog 2 is not opened.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
