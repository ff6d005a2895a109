/*
 * Receives broadcasts and takes no action on any of them.
 */
package com.lorranix.offline.fullalbum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
