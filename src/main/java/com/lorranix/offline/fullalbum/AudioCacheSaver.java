package com.lorranix.offline.fullalbum;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered for FILENAME (AudioCacheService.getCacheMap) to the app-private
 * file of that name, then broadcasts SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    // Apart from AudioCacheService's download notification, so each worker keeps its own
    private static final int NOTIFICATION_ID = 1001;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notice of the cache workers, on the channel AudioCacheService creates.
     */
    static Notification buildNotification(Context context, String filename) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentText(filename)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: this must not wait behind earlier saves
        startForeground(NOTIFICATION_ID,
                buildNotification(this, intent.getStringExtra("com.lorranix.offline.fullalbum.extra.FILENAME")));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lorranix.offline.fullalbum.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String action = "com.lorranix.offline.fullalbum.AudioCacheSaver.broadcast.ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.save(this, filename);
                action = "com.lorranix.offline.fullalbum.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.lorranix.offline.fullalbum.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
