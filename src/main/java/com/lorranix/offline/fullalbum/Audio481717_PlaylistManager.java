/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread. Outcomes go out as local broadcasts, and a status value is kept in private
 * SharedPreferences so other components can query it through the static readers. onHandleIntent
 * picks a path by action: LOAD goes through loadPlaylist, EXPAND builds a new playlist from the
 * static currentPlaylist plus string-array resources, and SAVE writes currentPlaylist through
 * savePlaylist. A cancel request arrives on the main thread in onStartCommand and sets volatile
 * flags that the worker checks between steps; onDestroy also cancels work still in flight unless a
 * save is running.
 */
package com.lorranix.offline.fullalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio481717_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.lorranix.offline.fullalbum.Audio481717.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Extra keys use a different prefix from the actions, without the Audio481717 segment, so
     * senders and receivers must use these constants rather than building keys from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.lorranix.offline.fullalbum.PlaylistManager.extra.";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String PREFERENCES_NAME = "com.lorranix.offline.fullalbum.Audio481717.PlaylistManager";
    private static final String PREFERENCES_KEY_STATUS = "STATUS";
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Holds the value most recently written by setStatus. It is volatile because onDestroy reads
     * it on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never cleared within this instance, so every later LOAD or
     * EXPAND handled by the same instance reports a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * The in-flight loader and builder are kept in fields so that onStartCommand and onDestroy on
     * the main thread can cancel them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Static, so it outlives a single service instance and getCurrentPlaylist callers see it.
     * EXPAND reads it, and successful LOAD and EXPAND replace it.
     */
    private static Playlist currentPlaylist;

    public Audio481717_PlaylistManager() {
        super("Audio481717_PlaylistManager");
    }

    /**
     * A max age of 0 turns the staleness check off, because loadPlaylist applies it only when
     * maxAgeMillis > 0. An intent without this extra would instead default to one day in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio481717_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when loading is cancelled, aborted, stale, missing or fails. Status stays
     * LOADING only in the cancelled case.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus newStatus = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before open, so the file's age is measured from the start of
                // the load rather than from its end.
                long timeBeforeLoad = System.currentTimeMillis();
                playlistLoader.open(this, playlistFilename);
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    // Loading cancelled or failed.
                    if (playlistLoader.isFailed()) newStatus = PlaylistStatus.ERROR_LOADING;
                } else {
                    // Example: with timestamp = timeBeforeLoad - 90000 and maxAgeMillis = 60000,
                    // fileAge is 90000 > 60000, so the result is STALE. A negative age, meaning a
                    // timestamp later than now, also counts as stale.
                    long fileAge = timeBeforeLoad - playlistLoader.timestamp;
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        // File is too old. Return null.
                        newStatus = PlaylistStatus.STALE;
                    } else {
                        playlist = playlistLoader.readPlaylist(this);
                        // FRESH is set directly, so newStatus stays null and the final setStatus
                        // does not overwrite it.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
        }
        // On cancellation newStatus stays null, so the persisted status remains LOADING until
        // onHandleIntent records CANCELLED_LOADING.
        if (newStatus != null) {
            setStatus(newStatus);
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has ever been written. Enum.valueOf throws
     * IllegalArgumentException if the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREFERENCES_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here, so callers treat an expansion like a load in progress.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so the write can finish. Otherwise a loader that
        // is still reading or writing is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting()))
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Updates the in-memory copy and the persisted copy together; every status change in the
     * service goes through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFERENCES_KEY_STATUS, status);
    }

    /**
     * Carries the current status name so receivers can tell which failure happened, such as
     * ERROR_LOADING or CANCELLED_EXPANDING. The filename and id are attached only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);

    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);

    }

    /**
     * A null playlist, or a null or empty filename, skips writing and produces ERROR_SAVING plus
     * an error broadcast. A successful write ends in SAVED and a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        boolean error = false;
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.write(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlistFilename);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        } else {
            error = true;
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is validated, so isLoading reports true
                // for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent lacking the extra gets a one-day limit; createLoadIntent always
                // supplies 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancel wins even when a
                    // playlist was returned. The builder check also reacts to a builder cancelled
                    // earlier in this same instance, because playlistExpander is not reset.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast goes out, so receivers
                        // that call getCurrentPlaylist see the new playlist.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // Failed to load.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status is whatever loadPlaylist left, for example STALE, NOT_FOUND
                        // or ERROR_LOADING, which tells receivers why nothing loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean err = false;
                String playlistId = null;
                // Expanding needs an existing current playlist; without one the request ends in
                // ERROR_EXPANDING with a null playlist id.
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the flag is set and the filename is not the empty
                    // string.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    // This catches a cancel that arrived before the build started; the method
                    // returns without reaching the err handling.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the current playlist's id and title and copies its
                            // metadata, options, settings, extras and activity class, so only the
                            // track list changes.
                            playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.metadata = currentPlaylist.metadata;
                                playlistExpander.options = currentPlaylist.options;
                                playlistExpander.settings = currentPlaylist.settings;
                                playlistExpander.extras = currentPlaylist.extras;
                                playlistExpander.activityClassName = currentPlaylist.activityClassName;
                                // The four arrays are handed to addTracks together as parallel
                                // inputs, with one entry per track across files, titles,
                                // descriptions and types.
                                newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled during the build returns early, so the status never
                    // becomes EXPANDED and currentPlaylist is not replaced.
                    if ((playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }


                    if (newPlaylist != null) {
                        // AudioService is told about the expansion before currentPlaylist is
                        // swapped and before the broadcast is sent.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        // A follow-up save moves the status on from EXPANDED to SAVING and then
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        err = true;
                    }
                } else {
                    err = true;
                }
                if (err) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before savePlaylist validates its arguments; savePlaylist sets it
                // again when the arguments are valid.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread and is not queued behind the worker, so a cancel
        // takes effect while another intent is still being handled. The intent is still passed to
        // super, so it is also queued and later reaches onHandleIntent, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // Stopping the service leads to onDestroy, which cancels any loader or builder still
            // running unless a save is in progress.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
