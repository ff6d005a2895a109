package com.lorranix.offline.fullalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into a new map and registers it with
 * AudioCacheService under that name, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * FILENAME and MERGE_AND_DELETE of the request. The file itself is left alone.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lorranix.offline.fullalbum.extra.FILENAME");
        String action = "com.lorranix.offline.fullalbum.AudioCacheLoader.broadcast.ERROR";
        try {
            // Registered before LOADED goes out: the service looks the map up by its filename
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
            action = "com.lorranix.offline.fullalbum.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.lorranix.offline.fullalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.lorranix.offline.fullalbum.extra.FILENAME", filename);
        result.putExtra("com.lorranix.offline.fullalbum.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.lorranix.offline.fullalbum.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
