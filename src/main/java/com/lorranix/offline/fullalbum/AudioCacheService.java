package com.lorranix.offline.fullalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.lorranix.offline.fullalbum.AudioCacheApi.AudioCacheStatusListener;
import com.lorranix.offline.fullalbum.AudioCacheMap.DeleteListener;
import com.lorranix.offline.fullalbum.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Owns the current AudioCacheMap and hands downloads, saves, loads and updates to worker services.
 * Their results come back as local broadcasts. Maps are shared with those workers through a static
 * registry keyed by cache filename.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    // Notification handling stuff
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts startForegroundNotification calls that have not yet been matched by a finished,
     * cancelled or failed result. Every handler lowers it by one and clamps it at zero. When it
     * reaches zero, the handler saves if needed and drops the foreground notification.
     */
    private int activeDownloads;

    // Receivers for broadcasts coming from the worker services
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    private String loadingFilename;
    private String currentFilename = "";
    /**
     * When non-empty, the next handled saver result starts a load for this filename. startLoader
     * clears it once that load starts.
     */
    private String queuedFilename = "";

    // Timestamps for when the cache state was last changed or saved
    private long lastChangeTime;
    /**
     * hasUnsavedChanges compares these two values. Both start at zero, so nothing counts as
     * unsaved until a status change or a load or merge bumps lastChangeTime.
     */
    private long lastSaveTime;

    // Reference to the notification manager
    private NotificationManager notificationManager;

    /**
     * Static, so registered maps outlive a single service instance within the process. It is
     * created lazily on the first registration. ConcurrentHashMap rejects null values, which is
     * why a null map removes the entry instead.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    // Tracks downloads in progress that are wanted in the current cache
    private Set<String> pendingDownloads;
    LocalBroadcastManager localBroadcastManager; // Handles local broadcasts

    /**
     * When set, it receives every status change after the STATUS_CHANGE broadcast.
     */
    private AudioCacheStatusListener listener;

    /**
     * Passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each call must be matched by exactly one decrement in a result handler.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Stores (or, with a null map, removes) the cache map registered for the given filename.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        // Null or empty filenames are ignored entirely, for both storing and removing.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                    return;
                }
                cacheMaps.remove(filename);
            }
        }
    }

    public static AudioCacheMap getCacheMap(String filename) {
        return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    /**
     * Persists a per-file flag under "notfound_" plus the filename. apply() writes to disk
     * asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    final boolean isPendingDownload(String fromUri) {
        return (pendingDownloads != null
                && fromUri != null
                && pendingDownloads.contains(fromUri));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Get a reference to the notification manager
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Create the notification channel used for showing downloads
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a map by the time onCreate runs. This only
        // replaces it when it was cleared or is AudioCacheMap.EMPTY, so a map already in use is
        // kept.
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY)) {
            currentCache = new AudioCacheMap(
                    getDefaultCacheSize(),
                    deleteListener);
        }
        currentCache.statusListener = cacheListener;

        // Register receiver for download updates handled by the file downloader service
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.lorranix.offline.fullalbum.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.lorranix.offline.fullalbum.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.lorranix.offline.fullalbum.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.lorranix.offline.fullalbum.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.lorranix.offline.fullalbum.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        // Register receiver for audio cache save actions handled by the cache saver service
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.lorranix.offline.fullalbum.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.lorranix.offline.fullalbum.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.lorranix.offline.fullalbum.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starts empty, so the first save of any filename is not treated as a duplicate.
                savingFilename = "";
            }
        }

        // Register receiver for audio cache load actions handled by the cache loader service
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.lorranix.offline.fullalbum.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.lorranix.offline.fullalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.lorranix.offline.fullalbum.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.lorranix.offline.fullalbum.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        // Register receiver for status updates from the cache updater service
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.lorranix.offline.fullalbum.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.lorranix.offline.fullalbum.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.lorranix.offline.fullalbum.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before saveIfChanged below, so the result broadcast of that
        // save is not seen by this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save the cache before destroying the service, if needed
        saveIfChanged();
        // The map may still be held in the static registry. Clearing its listeners keeps it from
        // calling back into this destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int startFlags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.lorranix.offline.fullalbum.AudioCache.action.START")) {

        } else if (action.equals("com.lorranix.offline.fullalbum.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.lorranix.offline.fullalbum.extra.FILENAME");
            // If there is no filename given, default to the currently active filename, if any
            if ((filename == null || filename.length() == 0)
                    && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // By default, save unconditionally
            if (!(intent.getBooleanExtra("com.lorranix.offline.fullalbum.extra.ONLY_IF_CHANGED", false)) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.lorranix.offline.fullalbum.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.lorranix.offline.fullalbum.extra.FILENAME");
            // If there is no filename given, default to the currently active filename, if any
            if ((filename == null || filename.length() == 0)
                    && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            startLoader(filename);

        } else if (action.equals("com.lorranix.offline.fullalbum.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.lorranix.offline.fullalbum.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.lorranix.offline.fullalbum.extra.FROM_URI"),
                    intent.getBooleanExtra("com.lorranix.offline.fullalbum.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.lorranix.offline.fullalbum.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.lorranix.offline.fullalbum.extra.AUTOPLAY_INTENT"));

        } else if (action.equals("com.lorranix.offline.fullalbum.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.lorranix.offline.fullalbum.extra.FROM_URI"));

        }
        // With START_NOT_STICKY the system does not restart a killed service with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, on the next bind.
        return true; // Call onRebind() on next bind() call
    }

    /**
     * Returns the directory where media files are placed
     *
     * @return the absolute path (not including filename)
     */
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        } else {
            return "";
        }
    }

    /**
     * Inspects the state of a cached item identified by its URI.
     *
     * @param fromUri the URI for the cached item
     * @return a {@link CacheItem} object
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * Retrieve the cache key used for locating the download
     *
     * @param fromUri the URI for the cached item
     * @return the cache key, or empty
     */
    public final String getCacheKey(String fromUri) {
        if (currentCache != null) {
            return currentCache.getCacheKey(fromUri);
        } else {
            return "";
        }
    }

    /**
     * Update an existing cache item with current progress
     *
     * @param fromUri the URI for the cached item
     * @param progress the progress amount
     */
    public final void setItemProgress(String fromUri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri, progress);
        }
    }

    /**
     * Update an existing cache item with progress and change state
     *
     * @param fromUri the URI for the cached item
     * @param progress the progress amount
     * @param state the state to change to
     */
    public final void setItemProgressState(String fromUri, int progress, CacheState state) {
        if (currentCache != null) {
            currentCache.setProgressAndState(fromUri, progress, state);
        }
    }

    /**
     * Update the state of a cache item.
     *
     * @param fromUri the URI identifying the target media file (e.g. from the web).
     * @param state the new state to set for the file
     */
    public final void setItemState(String fromUri, CacheState state) {
        if (currentCache != null) {
            currentCache.setState(fromUri, state);
        }
    }

    /**
     * Marks a cache item as downloaded or not.
     *
     * @param fromUri the URI for the cached item
     * @param downloaded whether the item is downloaded
     */
    public final void setItemDownloaded(String fromUri, boolean downloaded) {
        if (currentCache != null) {
            currentCache.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * Issues a download request for the given file, and adds the item to the cache map.
     *
     * @param fromUri the URI identifying the target media file (e.g. from the web).
     * @param overwrite whether to download again even if already cached
     * @param autoplay whether the autoplay intent should be sent after the download
     * @param autoplayIntent the intent to send on completion, may be null
     * @return true if the file is already cached, already pending or the request was issued
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI that is already pending returns true at once. That skips the increment below, so
        // one download never raises activeDownloads twice.
        if (isPendingDownload(fromUri)) {
            return true;
        }
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // A downloaded flag alone is not enough. The file must also still exist at its path,
            // otherwise the item is downloaded again.
            if (!overwrite && currentCache.isDownloaded(fromUri)) {
                String path = currentCache.getPath(fromUri);
                if (new File(path).exists()) {
                    currentCache.setState(fromUri, CacheState.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }
            if (ConnectionPolicy.isAllowed()) {
                // Foreground is entered only here, where a download is issued and a result
                // handler will lower activeDownloads again.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                currentCache.setState(fromUri, CacheState.QUEUED);
                // The return value is not checked. An existing directory is fine.
                new File(currentCache.getDirectory()).mkdirs();
                String path = currentCache.createPath(fromUri);
                currentCache.setPath(fromUri, path);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.lorranix.offline.fullalbum.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.lorranix.offline.fullalbum.extra.TO_PATH", currentCache.getPath(fromUri));
                downloadIntent.putExtra("com.lorranix.offline.fullalbum.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.lorranix.offline.fullalbum.extra.AUTOPLAY", autoplay);
                // The downloader echoes this filename back in its broadcasts.
                // FileDownloaderReceiver compares it with currentFilename to tell results for this
                // cache from results for a cache that has since been switched away.
                downloadIntent.putExtra("com.lorranix.offline.fullalbum.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.lorranix.offline.fullalbum.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.lorranix.offline.fullalbum.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always told OVERWRITE=false. The overwrite argument only
                // controls whether the already-cached shortcut above is skipped.
                downloadIntent.putExtra("com.lorranix.offline.fullalbum.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.lorranix.offline.fullalbum.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableTypes);
                startService(downloadIntent);
                // Recorded only after the request is sent. Repeat calls for this URI then return
                // early above.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Issues a download request for the given file, and adds the item to the cache map.
     *
     * @param fromUri the URI identifying the target media file (e.g. from the web).
     * @return false only if the download request could not be issued
     */
    public final boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Checks whether we have downloaded specific media file already.
     *
     * @param fromUri the URI identifying the target media file (e.g. from the web).
     * @return whether the given file is marked as downloaded in the cache.
     */
    public final boolean hasDownloadedFile(String fromUri) {
        if (currentCache != null) {
            return currentCache.isDownloaded(fromUri);
        }
        return false;
    }

    /**
     * Retrieves the absolute path to the specified downloaded file, if present.
     *
     * @param fromUri the URI identifying the downloaded media file (e.g. from the web).
     * @return the path of the given file, or empty if there is no cache.
     */
    public final String getCachedFilePath(String fromUri) {
        if (currentCache != null) {
            return currentCache.getPath(fromUri);
        } else {
            return "";
        }
    }

    /**
     * Returns true if the given fromUri is present in the cache map, which
     * is a necessary but not always sufficient condition for being downloaded.
     *
     * @param fromUri the URI for the cached item
     * @return whether this media file was previously stored (or attempted to be stored) in the cache
     */
    public final boolean isItemTracked(String fromUri) {
        if (currentCache != null) {
            return currentCache.hasItem(fromUri);
        }
        return false;
    }

    /**
     * Asks the downloader to cancel a download that is queued or in progress.
     *
     * @param fromUri the URI for the cached item
     */
    public final void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheState state = currentCache.getState(fromUri);
            // Only QUEUED or DOWNLOADING items are cancelled; other states are ignored. The
            // outcome arrives later as a downloader CANCELLED broadcast.
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.lorranix.offline.fullalbum.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.lorranix.offline.fullalbum.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.lorranix.offline.fullalbum.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.lorranix.offline.fullalbum.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Requests the removal of a cached file from device storage.
     *
     * @param fromUri the URI for the cached item
     * @return whether the item was downloaded and its removal was handled
     */
    public final boolean deleteCachedFile(String fromUri) {
        // Deleting also requires ConnectionPolicy to allow it. Once these checks pass the method
        // returns true, even when the stored path is empty and nothing is done.
        if ((currentCache != null)
                && (fromUri != null && fromUri.length() > 0
                && ConnectionPolicy.isAllowed())
                && currentCache.isDownloaded(fromUri)) {
            /* Create a temporary async task to perform the file
             * delete, and notify us via callback once complete. */
            String key = fromUri;
            final String path = currentCache.getPath(fromUri);
            if (path != null && path.length() > 0) {
                File f = new File(path);
                if (f.exists()) {
                    // The delete runs asynchronously. The callback reads currentCache when it
                    // completes, which is whichever map is current at that time.
                    FileDeleteTask task = new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onComplete(boolean success) {
                                    // Check the result
                                    if (success) {
                                        // Leave entry but change state to notify updated
                                        currentCache.setDownloaded(key, false);
                                        currentCache.setState(key, CacheState.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }
                    );
                    task.execute(path);
                } else {
                    // The file is already gone, so the state is fixed at once. No DELETED
                    // broadcast is sent on this path.
                    currentCache.setDownloaded(key, false);
                    currentCache.setState(key, CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Registers the current cache map and starts saving it.
     */
    private void saveCurrentCache() {
        // Store a copy in case we have to use it again (e.g. on consecutive separate loads)
        registerCacheMap(currentFilename, currentCache);
        // Start the cache save service
        saveCache(currentFilename);
    }

    /**
     * Swaps in a new {@link AudioCacheMap} for the given filename.
     *
     * @param filename the new cache filename after the current one
     */
    public final void switchCacheFile(String filename) {
        // Selecting the current filename does nothing. With no current filename yet, the new name
        // is adopted and the unsaved items are carried over (copyCurrent true). Otherwise the
        // current map is saved under its old name first and the new file is selected without
        // copying. With no current map, the file is selected directly.
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                    // No current filename since we haven't saved yet, just set it.
                    selectFile(filename, true);
                    return;
                }
                // Start saving the current cache before switching
                saveCurrentCache();
            }
            selectFile(filename, false);
        }
    }

    /**
     * Loads the given cache file in the background and merges it into the
     * current cache, deleting the file afterwards.
     *
     * @param filename the cache file to merge
     */
    public final void mergeCacheFile(String filename) {
        // The result comes back as a LOADED, FILE_NOT_FOUND or ERROR broadcast with
        // MERGE_AND_DELETE set and is handled in AudioCacheLoaderReceiver. Files flagged not found
        // and the current file are skipped.
        if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.lorranix.offline.fullalbum.extra.FILENAME", filename);
            intent.putExtra("com.lorranix.offline.fullalbum.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * A load is skipped while the same filename is already loading. Merge loads from
     * mergeCacheFile bypass this method, so they never set or clear loadingFilename.
     */
    final void startLoader(String filename) {
        // Send a message to start loading that cache.
        if ((filename != null) && (filename.length() > 0)
                && (!filename.equals(loadingFilename))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.lorranix.offline.fullalbum.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // If we were waiting for this one, it has now started.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    private void saveCache(String filename) {
        // Start the cache save service for the current map
        startSaving(filename, currentCache);
    }

    /**
     * A save is skipped while the same filename is already being saved; savingFilename is cleared
     * by any saver result. The map is registered first so that getCacheMap(filename) returns this
     * map. The saver is started through startForegroundService, which on Android 8+ requires it to
     * call startForeground promptly.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0)
                && (cacheMap != null)
                && (!filename.equals(savingFilename))) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            intent.putExtra("com.lorranix.offline.fullalbum.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, currentCache);
        }
    }

    /**
     * Created once and reused for every download notification. Its channel id must match the
     * "audio_cache" channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * When no map is registered for filename, a new map is created, registered and made current at
     * once, and a background load is started. The LOADED handler then calls this again and finds
     * the loaded map. When a map is registered, it is reused and gets this service's listeners.
     * Items of the previous current map are copied in only when copyCurrent is true and it is a
     * different map.
     */
    private void selectFile(String filename, boolean copyCurrent) {
        AudioCacheMap cacheMap = null;
        // Check if a map has already been registered for this filename
        if ((cacheMap = getCacheMap(filename)) == null) {
            AudioCacheMap previous = currentCache;
            // Create a new cache map & register it for listening
            currentCache = new AudioCacheMap(
                    getDefaultCacheSize(),
                    deleteListener);
            if (copyCurrent && (previous != null)) {
                currentCache.copyFrom(previous);
            }
            currentCache.statusListener = cacheListener;
            registerCacheMap(filename, currentCache);
            // Now start an async load of the cache file
            startLoader(filename);
        } else {
            // Set the new map to be current and reset
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = cacheListener;
            // Copy the previous cache keys if requested
            if (copyCurrent && (currentCache != null) && (cacheMap != currentCache)) {
                cacheMap.copyFrom(currentCache);
            }
            currentCache = cacheMap;
        }
        // Finally set the current filename for tracking services
        currentFilename = filename;

    }

    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Handles the downloader's results. A result also applies to the current map when the map
     * already tracks the URI, even if it was started for another cache file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String downloadCacheFilename = intent.getStringExtra("com.lorranix.offline.fullalbum.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = (downloadCacheFilename != null
                    && downloadCacheFilename.equals(currentFilename));
            if ("com.lorranix.offline.fullalbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String reference = intent.getStringExtra("com.lorranix.offline.fullalbum.extra.FROM_URI");
                if (reference != null && reference.length() > 0) {
                    // Adding to pendingDownloads here also covers downloads that were not started
                    // through download(). Adding a URI twice has no effect.
                    if (isCurrentCache || currentCache.hasItem(reference)) {
                        String path = intent.getStringExtra("com.lorranix.offline.fullalbum.extra.TO_PATH");
                        currentCache.setState(reference, CacheState.DOWNLOADING);
                        addPendingDownload(reference);
                        // Broadcast the changed status
                        broadcastDownloading(reference, path);
                    }
                }
            }
            // Need to update the status of other dependent components
            if ("com.lorranix.offline.fullalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String reference = intent.getStringExtra("com.lorranix.offline.fullalbum.extra.FROM_URI");
                if (reference != null && reference.length() > 0) {
                    boolean decrement = false;
                    if (isCurrentCache || currentCache.hasItem(reference)) {
                        String path = intent.getStringExtra("com.lorranix.offline.fullalbum.extra.TO_PATH");
                        currentCache.setDownloaded(reference, true);
                        currentCache.setState(reference, CacheState.DOWNLOADED);
                        // The autoplay intent travels with the download request and is sent only
                        // on success. A CanceledException means its creator has cancelled it, so
                        // it is skipped.
                        if (intent.getBooleanExtra("com.lorranix.offline.fullalbum.extra.AUTOPLAY", false)) {
                            PendingIntent autoIntent = intent.getParcelableExtra("com.lorranix.offline.fullalbum.extra.AUTOPLAY_INTENT");
                            if (autoIntent != null) {
                                try {
                                    autoIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Only downloads started for this cache, or still tracked as pending, are
                        // counted down. Downloads of other caches never raised the counter here.
                        if (isCurrentCache || isPendingDownload(reference)) {
                            decrement = true;
                        }
                        // Remove this item from the pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(reference);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Broadcast the changed status
                        broadcastDownloaded(reference, path);
                        if (decrement) {
                            // Update the notification if needed
                            activeDownloads -= 1;
                            // The last outstanding download ends the foreground state.
                            // stopForeground(true) also removes the progress notification. Unsaved
                            // state changes are written first.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // The result belongs to a cache other than the current one. It goes to the
                    // updater with all original extras plus the cache filename, KEY and PATH, so
                    // the updater can mark the item in that file. This also runs when the current
                    // map happened to hold the same URI and was updated above.
                    if (!isCurrentCache) {
                        /* The download belongs to a cache that is not the
                         * current one. Forward this to the updater service,
                         * which will update that cache file. */
                        String path = intent.getStringExtra("com.lorranix.offline.fullalbum.extra.TO_PATH");
                        if ((downloadCacheFilename != null && !downloadCacheFilename.isEmpty())
                                && (reference != null && !reference.isEmpty())
                                && (path != null && !path.isEmpty())) {
                            Intent updaterIntent = new Intent(
                                    "com.lorranix.offline.fullalbum.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.lorranix.offline.fullalbum.extra.AUDIO_CACHE_FILENAME", downloadCacheFilename);
                            updaterIntent.putExtra("com.lorranix.offline.fullalbum.extra.KEY", reference);
                            updaterIntent.putExtra("com.lorranix.offline.fullalbum.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.lorranix.offline.fullalbum.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String reference = intent.getStringExtra("com.lorranix.offline.fullalbum.extra.FROM_URI");
                if (reference != null && reference.length() > 0) {
                    if (isCurrentCache || currentCache.hasItem(reference)) {
                        long progress = intent.getLongExtra(
                                "com.lorranix.offline.fullalbum.extra.PROGRESS_BYTES", 0L);
                        long max = intent.getLongExtra(
                                "com.lorranix.offline.fullalbum.extra.TOTAL_BYTES", 0L);
                        String path = intent.getStringExtra("com.lorranix.offline.fullalbum.extra.TO_PATH");
                        // Show only the file name part of the path
                        if (path == null) {
                            path = "";
                        } else {
                            // Keeps only the last path segment, splitting on '/' and otherwise on
                            // '\\'. For example, "/data/songs/a.mp3" becomes "a.mp3", and a path
                            // with no separator is shown as it is.
                            int pos = path.lastIndexOf('/');
                            if (pos < 0) {
                                pos = path.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                path = path.substring(pos + 1);
                            }
                        }
                        Notification note = getNotificationBuilder()
                                .setContentText(path)
                                .setProgress((int) max, (int) progress, false)
                                .build();
                        // Uses the same id as the foreground notification, so the progress
                        // replaces it in place. The shared builder keeps the last text and
                        // progress for later builds.
                        notificationManager.notify(R.id.audio_download_notification, note);
                    }
                }
            }
            if ("com.lorranix.offline.fullalbum.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String reference = intent.getStringExtra("com.lorranix.offline.fullalbum.extra.FROM_URI");
                if (reference != null && reference.length() > 0) {
                    if (isCurrentCache || currentCache.hasItem(reference)) {
                        currentCache.setState(reference, CacheState.CANCELLED);
                        if (isCurrentCache || isPendingDownload(reference)) {
                            // Remove this item from the pending downloads
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(reference);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            // Update the notification if needed
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.lorranix.offline.fullalbum.FileDownloader.broadcast.ERROR".equals(action)) {
                String reference = intent.getStringExtra("com.lorranix.offline.fullalbum.extra.FROM_URI");
                if (reference != null && reference.length() > 0) {
                    if (isCurrentCache || currentCache.hasItem(reference)) {
                        currentCache.setState(reference, CacheState.ERROR);
                        // Broadcast the changed status
                        String errorMessage = intent.getStringExtra("com.lorranix.offline.fullalbum.extra.ERROR_MESSAGE");
                        // A downloader message goes out in the FILE extra. Without one, a generic
                        // ERROR is sent with an empty FILE.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("com.lorranix.offline.fullalbum.AudioCache.broadcast.ERROR");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            resultIntent.putExtra("com.lorranix.offline.fullalbum.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(resultIntent);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentCache || isPendingDownload(reference)) {
                            // Remove this item from the pending downloads
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(reference);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            // Update the notification if needed
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    private void broadcastDownloading(String fromUri, String path) {
        // Broadcast the change in cache status for the given URI
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.lorranix.offline.fullalbum.AudioCache.broadcast.DOWNLOADING");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.lorranix.offline.fullalbum.extra.FROM_URI", fromUri);
        resultIntent.putExtra("com.lorranix.offline.fullalbum.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    final void broadcastDownloaded(String fromUri, String path) {
        // Broadcast the change in cache status for the given URI
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.lorranix.offline.fullalbum.AudioCache.broadcast.DOWNLOADED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.lorranix.offline.fullalbum.extra.FROM_URI", fromUri);
        resultIntent.putExtra("com.lorranix.offline.fullalbum.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    private void broadcastAlreadyInCache(String fromUri, String path) {
        // Broadcast a notice that this URI is already cached
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.lorranix.offline.fullalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.lorranix.offline.fullalbum.extra.FROM_URI", fromUri);
        resultIntent.putExtra("com.lorranix.offline.fullalbum.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    final void broadcastDeleted(String fromUri, String path) {
        // Broadcast the change in cache status for the given URI
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.lorranix.offline.fullalbum.AudioCache.broadcast.DELETED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.lorranix.offline.fullalbum.extra.FROM_URI", fromUri);
        resultIntent.putExtra("com.lorranix.offline.fullalbum.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    final void broadcastError() {
        // Broadcast a problem without further details
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.lorranix.offline.fullalbum.AudioCache.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.lorranix.offline.fullalbum.extra.FILE", "");
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        // Broadcast a problem with the given URI
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.lorranix.offline.fullalbum.AudioCache.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.lorranix.offline.fullalbum.extra.ERROR_MESSAGE", errorMessage);
        resultIntent.putExtra("com.lorranix.offline.fullalbum.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    final void broadcastLoaded(String filename) {
        // Broadcast the completion of cache loading
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.lorranix.offline.fullalbum.AudioCache.broadcast.LOADED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.lorranix.offline.fullalbum.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    final void broadcastCancelled(String filename) {
        // Broadcast the cancellation of cache loading or saving
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.lorranix.offline.fullalbum.AudioCache.broadcast.CANCELLED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.lorranix.offline.fullalbum.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Only results whose filename matches savingFilename are handled; stale ones are ignored.
     * Every handled outcome clears savingFilename and starts the queued load, if any. Only SAVED
     * moves lastSaveTime forward.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorranix.offline.fullalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) { // Cache map file has been stored to disk
                String filename = intent.getStringExtra("com.lorranix.offline.fullalbum.extra.FILENAME");
                // Update tracking vars if non-empty/null filenames match
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    // Broadcast that the cache has been saved
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("com.lorranix.offline.fullalbum.AudioCache.broadcast.SAVED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra("com.lorranix.offline.fullalbum.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(resultIntent);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.lorranix.offline.fullalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lorranix.offline.fullalbum.extra.FILENAME");
                // Update tracking vars if non-empty/null filenames match
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.lorranix.offline.fullalbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lorranix.offline.fullalbum.extra.FILENAME");
                // Update tracking vars if non-empty/null filenames match
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of the cache updater service
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * The updater confirms that a download for another cache file was stored. Autoplay and the
         * DOWNLOADED broadcast happen whether or not the URI is pending here. Only pending URIs
         * are counted down.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorranix.offline.fullalbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String reference = intent.getStringExtra("com.lorranix.offline.fullalbum.extra.KEY");
                // If there is no URI this message is moot
                if (reference != null && reference.length() > 0) {
                    String path = intent.getStringExtra("com.lorranix.offline.fullalbum.extra.PATH");
                    if (intent.getBooleanExtra("com.lorranix.offline.fullalbum.extra.AUTOPLAY", false)) {
                        PendingIntent autoIntent =
                                intent.getParcelableExtra("com.lorranix.offline.fullalbum.extra.AUTOPLAY_INTENT");
                        if (autoIntent != null) {
                            try {
                                autoIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPendingDownload(reference)) {
                        // Remove this item from the pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(reference);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Broadcast the resulting status
                        broadcastDownloaded(reference, path);
                        // Update the notification if needed
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(reference, path);
                    }
                }
            }
            if ("com.lorranix.offline.fullalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String reference = intent.getStringExtra("com.lorranix.offline.fullalbum.extra.KEY");
                // If there is no URI this message is moot
                if (reference != null && reference.length() > 0) {
                    // Remove this item if it was pending
                    if (isPendingDownload(reference)) {
                        // Remove this item from the pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(reference);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            if ("com.lorranix.offline.fullalbum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String reference = intent.getStringExtra("com.lorranix.offline.fullalbum.extra.KEY");
                // If there is no URI this message is moot
                if (reference != null && reference.length() > 0) {
                    // Remove this item if it was pending
                    if (isPendingDownload(reference)) {
                        // Remove this item from the pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(reference);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorranix.offline.fullalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) { // Cache map file has been loaded from disk
                String filename = intent.getStringExtra("com.lorranix.offline.fullalbum.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeResults = intent.getBooleanExtra(
                            "com.lorranix.offline.fullalbum.extra.MERGE_AND_DELETE", false);
                    // Merge result: the map loaded for filename becomes the current map. It first
                    // receives a copy of the previous current map's items and is then registered
                    // under currentFilename. The source file is then deleted, flagged as not found
                    // and dropped from the registry under its own name. Nothing happens unless the
                    // filename differs from the current one and a map is registered for it.
                    if (mergeResults) {
                        boolean sendBroadcast = false;
                        if (filename.length() > 0 && !(filename.equals(currentFilename))) {
                            AudioCacheMap cache = getCacheMap(filename);
                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = cacheListener;
                                // Copy the items from the current cache
                                if ((cache != currentCache) && (currentCache != null)) {
                                    cache.copyFrom(currentCache);
                                }
                                currentCache = cache;
                                // Store in the registry in case we reload & copy it
                                registerCacheMap(currentFilename, currentCache);
                                // Delete the merged cache file
                                File f = getFileStreamPath(filename);
                                String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onComplete(boolean success) {
                                                }
                                            });
                                    task.execute(path);
                                }
                                // The flag is stored in SharedPreferences, so it persists. From
                                // then on mergeCacheFile skips this filename.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                sendBroadcast = true;
                            }
                        }
                        if (sendBroadcast) {
                            // Marks the merged state as changed, so the next saveIfChanged writes
                            // it under currentFilename.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Update tracking vars if non-empty/null filenames match
                        if (filename.equals(currentFilename)) {
                            // Perform the final setup for the new cache
                            selectFile(filename, true);
                            // If the queued cache is the same, reset it
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.lorranix.offline.fullalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lorranix.offline.fullalbum.extra.FILENAME");
                // Update tracking vars if non-empty/null filenames match
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.lorranix.offline.fullalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.lorranix.offline.fullalbum.extra.FILENAME");
                boolean mergeResults = intent.getBooleanExtra(
                        "com.lorranix.offline.fullalbum.extra.MERGE_AND_DELETE", false);
                // A merge source that does not exist is flagged, so it is not requested again. A
                // plain load reports an error only if it matches the file being loaded.
                if (mergeResults) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // Update tracking vars if non-empty/null filenames match
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.lorranix.offline.fullalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lorranix.offline.fullalbum.extra.FILENAME");
                boolean mergeResults = intent.getBooleanExtra(
                        "com.lorranix.offline.fullalbum.extra.MERGE_AND_DELETE", false);
                // Errors while loading a merge source are ignored here.
                if (!mergeResults) {
                    // Update tracking vars if non-empty/null filenames match
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Declared here but stays null until onCreate registers it.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Given to every map this service creates or adopts. It reports the outcome of deletions that
     * the map itself performs.
     */
    private DeleteListener deleteListener = new DeleteListener() {
        @Override
        public void onDeleted(final String key, final String path, boolean success) {
            // Check the result
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // The cache for the currently loaded (or loading) file
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Every status change of the attached map bumps lastChangeTime, which is what saveIfChanged
     * and ONLY_IF_CHANGED look at. It then broadcasts STATUS_CHANGE and forwards the change to the
     * listener, if one is set.
     */
    private AudioCacheStatusListener cacheListener = new AudioCacheStatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            // Broadcast the change in cache status for the given URI
            Intent resultIntent = new Intent();
            resultIntent.setAction("com.lorranix.offline.fullalbum.AudioCache.broadcast.STATUS_CHANGE");
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra("com.lorranix.offline.fullalbum.extra.STATUS", state.name());
            resultIntent.putExtra("com.lorranix.offline.fullalbum.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(resultIntent);
            if (listener != null) {
                listener.onStatusChanged(fromUri, state);
            }
        }
    };

}
