/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports
 * progress two ways: a PlaylistStatus persisted in private SharedPreferences and local broadcasts.
 * onHandleIntent dispatches on the LOAD, EXPAND and SAVE actions. LOAD reads a file through a
 * PlaylistLoader and stores the result in the static currentPlaylist. EXPAND rebuilds that current
 * playlist with tracks from four string-array resources and may then save it, and SAVE writes
 * currentPlaylist to a file, so both need an earlier LOAD or setCurrentPlaylist call. A CANCEL
 * action is caught in onStartCommand on the main thread and flags the running loader and builder
 * through volatile fields, while the static readers let other components poll the persisted
 * status.
 */
package com.lorranix.offline.fullalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio481727_PlaylistManager extends IntentService {

    /**
     * Shared by every instance of the service. It is set by a successful LOAD, a successful EXPAND
     * or setCurrentPlaylist, and read as the input of EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    public Audio481727_PlaylistManager() {
        super("Audio481727_PlaylistManager");
    }

    /**
     * Writes through a new loader that wraps the playlist; because it replaces this.loader, a
     * CANCEL arriving during the write targets this loader. A null playlist, a null or empty file
     * name, or an IOException all end in ERROR_SAVING plus an ERROR broadcast carrying the file
     * name. Success sets SAVED and broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null) {
            if (!"".equals(fileName)) {
                setStatus(PlaylistStatus.SAVING);
                this.loader = new Playlist.PlaylistLoader(playlist);
                if (this.loader != null) {
                    try {
                        this.loader.write(this, fileName);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastSaved(fileName);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. The stored text must be a PlaylistStatus
     * constant name, as saveStatus writes it, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences("com.lorranix.offline.fullalbum.Audio481727.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String value = prefs.getString("STATUS", status.name());
            status = PlaylistStatus.valueOf(value);
        }
        return status;
    }

    /**
     * Returns null unless a fresh playlist was read. A cancelled loader leaves the status at
     * LOADING; a failed one sets ERROR_LOADING. A missing file sets NOT_FOUND and other I/O
     * errors set ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The clock is read before open, so a playlist's age is measured from the start of
                // this request, not from when the header finished reading.
                long time = System.currentTimeMillis();
                this.loader.open(this, fileName);
                if (!this.loader.isCancelled()) {
                    if (!this.loader.isFailed()) {
                        // Example with the one-day default maxAge of 86,400,000 ms: a timestamp
                        // two hours old gives diff 7,200,000, which is FRESH. A timestamp two days
                        // old gives 172,800,000, which is STALE. A timestamp later than the clock
                        // gives a negative diff, which is also STALE whenever maxAge is positive.
                        long diff = time - this.loader.timestamp;
                        // a non-positive max age accepts a playlist of any age
                        if (0 >= maxAge || (diff >= 0 && diff <= maxAge)) {
                            playlist = this.loader.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService hears of the playlist before onHandleIntent assigns it
                            // to currentPlaylist and sends PLAYLIST_LOADED.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Sets the max age to 0, which loadPlaylist treats as accepting any age. Without this extra,
     * onHandleIntent falls back to one day.
     */
    static Intent newLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.lorranix.offline.fullalbum.Audio481727.PlaylistManager.action.LOAD", null, context, Audio481727_PlaylistManager.class);
        intent.putExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * True only for EXPANDING, read from the persisted status rather than the instance field, so
     * it works from any component holding a context.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        boolean expanding = false;
        PlaylistStatus status = readStatus(wrapper);
        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        if (status == PlaylistStatus.LOADING) {
            return true;
        }
        if (status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * EXPANDING also counts as saving here, alongside SAVING.
     */
    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        if (status == PlaylistStatus.SAVING) {
            return true;
        }
        if (status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * Common prefix of this class's action and broadcast names. The extra keys do not start with
     * it, because they lack the Audio481727 segment.
     */
    public static String getPrefix() {
        return "com.lorranix.offline.fullalbum.Audio481727.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager. It is ready before any intent is handled
        // because onCreate runs before onStartCommand queues the first one.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone so a write can finish. Otherwise a
        // reading or writing loader is marked CANCELLED so its own loop can observe the flag.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null)) {
            if (this.loader.isReading()) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            } else if (this.loader.isWriting()) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (this.builder != null) {
            if (this.builder.isPending()) {
                this.builder.cancel();
            } else if (this.builder.isRunning()) {
                this.builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.lorranix.offline.fullalbum.Audio481727.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent.
                long maxAge = intent.getLongExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist loaded = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked after loading and takes priority over a result. A
                    // playlist read just before a CANCEL is therefore neither published nor made
                    // current. The builder check can also match a builder left from an earlier
                    // EXPAND in the same instance.
                    if (this.isCancelled || ((this.loader != null && this.loader.isCancelled()) || (this.builder != null && this.builder.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (loaded != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.lorranix.offline.fullalbum.Audio481727.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = loaded;
                        loadedIntent.putExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                        this.broadcaster.sendBroadcast(loadedIntent);
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.lorranix.offline.fullalbum.Audio481727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.FILENAME", fileName);
                        this.broadcaster.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if ("com.lorranix.offline.fullalbum.Audio481727.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever playlist is current at this moment and fails with
                // ERROR_EXPANDING when there is none.
                Playlist source = currentPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = source.id;
                // Each id must name a string array. Resources.getStringArray throws
                // NotFoundException otherwise, and that exception is not caught here.
                int filesResId = intent.getIntExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionResId = intent.getIntExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypeResId = intent.getIntExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String savePath = intent.getStringExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.FILENAME");
                // Example: a null save path passes the empty-string test, so with the flag set
                // savePlaylist runs and reports ERROR_SAVING. An empty path disables saving.
                boolean saveAfterExpanding = !"".equals(savePath) && intent.getBooleanExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expanded = null;
                // A CANCEL that arrived before building started stops the work here, without
                // touching resources.
                if (this.isCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new builder keeps the source's id and title and takes over its
                        // attributes, options, settings, extras and activity class, so the
                        // expanded playlist differs only in its tracks.
                        this.builder = new Playlist.PlaylistBuilder(source.id, source.title);
                        if (this.builder != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionResId);
                            String[] trackTypes = resources.getStringArray(trackTypeResId);
                            this.builder.attributes = source.attributes;
                            this.builder.options = source.options;
                            this.builder.settings = source.settings;
                            this.builder.extras = source.extras;
                            this.builder.activityClassName = source.activityClassName;
                            expanded = this.builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A builder cancelled during build reports CANCELLED_EXPANDING. A null builder,
                // which happens only when resources was null, leaves expanded null and reports
                // ERROR_EXPANDING.
                if (this.builder == null || !this.builder.isCancelled()) {
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // currentPlaylist switches to the expanded one only just before the
                        // broadcast.
                        AudioService.onPlaylistExpanded(expanded);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.lorranix.offline.fullalbum.Audio481727.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        expandedIntent.putExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcaster.sendBroadcast(expandedIntent);
                        // The save runs after the EXPANDED broadcast, so listeners then see the
                        // status move on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, savePath);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.lorranix.offline.fullalbum.Audio481727.PlaylistManager.action.SAVE".equals(action)) {
                // A null current playlist or a missing file name ends in ERROR_SAVING inside
                // savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.lorranix.offline.fullalbum.Audio481727.PlaylistManager.action.CANCEL".equals(action)) {
                this.isCancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.builder != null) {
                    this.builder.cancel();
                }
                // Asks the system to stop the service, which leads to onDestroy cancelling the
                // loader and builder again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field feeds the STATUS extra of later broadcasts, so status must be set before each
     * broadcast. The preference value serves readStatus in other components.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus("STATUS", playlistStatus);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.lorranix.offline.fullalbum.Audio481727.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a receiver of the next broadcast that calls readStatus
     * already sees this value.
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences preferences = getSharedPreferences("com.lorranix.offline.fullalbum.Audio481727.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * FILENAME and PLAYLIST_ID are added only when non-null. The STATUS extra comes from the
     * current field, so callers set the error status first.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.lorranix.offline.fullalbum.Audio481727.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean isCancelled;
    private LocalBroadcastManager broadcaster;
}
