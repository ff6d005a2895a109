package com.lorranix.offline.fullalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks item KEY as downloaded to PATH in cache file AUDIO_CACHE_FILENAME, a file
 * other than the service's current one, and saves that file. The map registered for it, if any,
 * is the one updated, so it does not go stale. Broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED =
            "com.lorranix.offline.fullalbum.AudioCacheUpdater.action.SET_DOWNLOADED";

    // Apart from AudioCacheService's download notification, so each worker keeps its own
    private static final int NOTIFICATION_ID = 1002;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: this must not wait behind earlier updates
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this,
                intent.getStringExtra("com.lorranix.offline.fullalbum.extra.AUDIO_CACHE_FILENAME")));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.lorranix.offline.fullalbum.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lorranix.offline.fullalbum.extra.KEY");
        String action = "com.lorranix.offline.fullalbum.AudioCacheUpdater.broadcast.ERROR";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // Never saved yet: the file starts with this item
                    cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            cacheMap.setPath(key, intent.getStringExtra("com.lorranix.offline.fullalbum.extra.PATH"));
            cacheMap.setDownloaded(key, true);
            cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
            cacheMap.save(this, filename);
            action = "com.lorranix.offline.fullalbum.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoes KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
