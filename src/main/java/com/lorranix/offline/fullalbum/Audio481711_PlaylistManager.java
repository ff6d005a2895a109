/*
 * Loads, expands and saves playlists on the IntentService worker thread, one request intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action: a load reads a file through loadPlaylist, an expand rebuilds the current playlist with
 * tracks from string-array resources, and a save writes it out through savePlaylist. The last
 * playlist loaded or expanded is kept in the static currentPlaylist, which the expand and save
 * actions read. Expand and save therefore need an earlier successful load or a call to
 * setCurrentPlaylist. Each step's status goes both into a field and into shared preferences, so
 * other components can query it through the static helpers. A cancel request is handled in
 * onStartCommand on the main thread: it flags the loader and expander, and the worker checks those
 * flags after its work.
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

public class Audio481711_PlaylistManager extends IntentService {

    /**
     * Replaced by every load and save; onStartCommand and onDestroy mark it cancelled from the
     * main thread while the worker uses it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by an expand; cancelled from the main thread the same way as the loader.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent. The load path checks it after reading; the expand path checks it
     * before building.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast method can
     * use it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Mirrors the last setStatus call; the error and not-loaded broadcasts copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared by every instance of the service. A successful load, a successful
     * expand and setCurrentPlaylist write it; expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Matched against the incoming action in onHandleIntent and onStartCommand.
     */
    private static final String ACTION_LOAD_PLAYLIST =
            "com.lorranix.offline.fullalbum.Audio481711.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST =
            "com.lorranix.offline.fullalbum.Audio481711.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST =
            "com.lorranix.offline.fullalbum.Audio481711.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "com.lorranix.offline.fullalbum.Audio481711.PlaylistManager.action.CANCEL";

    /**
     * Sent only through the local broadcaster, each with CATEGORY_DEFAULT, so receivers registered
     * through LocalBroadcastManager get them.
     */
    public static final String
            BROADCAST_PLAYLIST_LOADED =
            "com.lorranix.offline.fullalbum.Audio481711.PlaylistManager.broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED =
                    "com.lorranix.offline.fullalbum.Audio481711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED =
                    "com.lorranix.offline.fullalbum.Audio481711.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED =
                    "com.lorranix.offline.fullalbum.Audio481711.PlaylistManager.broadcast.PLAYLIST_SAVED",
            BROADCAST_ERROR =
                    "com.lorranix.offline.fullalbum.Audio481711.PlaylistManager.broadcast.ERROR";

    private static final String
            EXTRA_FILENAME =
            "com.lorranix.offline.fullalbum.PlaylistManager.extra.FILENAME",
            EXTRA_MAX_AGE_MILLISECS =
                    "com.lorranix.offline.fullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_FILES_RES_ID =
                    "com.lorranix.offline.fullalbum.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID =
                    "com.lorranix.offline.fullalbum.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID =
                    "com.lorranix.offline.fullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID =
                    "com.lorranix.offline.fullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_PLAYLIST_ID =
                    "com.lorranix.offline.fullalbum.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_SAVE_AFTER_EXPANDING =
                    "com.lorranix.offline.fullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_STATUS =
                    "com.lorranix.offline.fullalbum.PlaylistManager.extra.STATUS";

    /**
     * Preferences file holding the persisted status, shared by the instance writer and the static
     * readers.
     */
    private static final String PREFERENCES_NAME =
            "com.lorranix.offline.fullalbum.Audio481711.PlaylistManager";

    /**
     * Holds a PlaylistStatus constant name, written by saveStatus and parsed back by getStatus.
     */
    private static final String STATUS_PREFERENCE = "STATUS";

    public Audio481711_PlaylistManager() {
        super("Audio481711_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        // A max age of zero accepts a saved playlist of any age.
        Intent result = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio481711_PlaylistManager.class);

        result.putExtra(EXTRA_FILENAME, filename);
        // Because this extra is always present, the one-day default in onHandleIntent never
        // applies to intents built here.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns null unless the playlist was read. The status records STALE, NOT_FOUND or
     * ERROR_LOADING, and is left as it was on cancel.
     */
    private Playlist loadPlaylist(
            String filename,
            long maxAgeMillis) {
        Playlist result = null;

        // Stored in the field before open so that a cancel arriving mid-load can reach it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before the header is read, so age is measured from the start of the
                // load.
                long
                        now = System.currentTimeMillis(),
                        age;
                // After open, the loader's cancelled and failed flags decide whether to read
                // further, and its timestamp feeds the age check.
                loader.open(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    // Cancelled or failed: nothing to return.
                    if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // A maxAgeMillis of zero or less accepts any age.
                    age = now - loader.timestamp;
                    // Example: maxAgeMillis 86,400,000 (one day) and a timestamp 90,000,000 ms
                    // before now give age 90,000,000 > max, so STALE; a timestamp after now gives
                    // a negative age, also STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // Playlist too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the persisted status, so it works without a running instance; a missing key gives
     * UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_PREFERENCE)) {
            result =
                    PlaylistStatus.valueOf(
                            prefs.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name())
                    );
        }
        return result;
    }

    /**
     * Matches the common prefix of the action and broadcast strings, not of the extra keys.
     */
    public static String getPackagePrefix() {
        return "com.lorranix.offline.fullalbum.Audio481711.PlaylistManager.";
    }

    /**
     * Lets a caller seed the playlist that expand and save act on without loading a file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null list, a null or empty filename, or an IOException from write all fall through to
     * ERROR_SAVING plus an error broadcast; only success returns early after the saved broadcast.
     */
    private void savePlaylist(Playlist list, String filename) {
        if (list != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(list);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the preference in step, so the static getters and this instance see the
     * same value.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        saveStatus(STATUS_PREFERENCE, s);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the new status is readable by getStatus as soon as this
     * returns.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers tell failures apart by EXTRA_STATUS; the filename and playlist id are added only
     * when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two helpers below, it reflects the last status any instance persisted, not just
     * this one.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = getStatus(ctx);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = getStatus(ctx);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we're in the SAVING state, just let it finish. Otherwise interrupt it.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isReading() || loader.isWriting())) {

            // The loader's state is set directly; the load path sees it through isCancelled after
            // loadPlaylist returns.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is persisted before the filename is checked; a null or empty name then
                // turns it into ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day only when the intent lacks the extra.
                long maxAgeMillisecs =
                        intent.getLongExtra(
                                EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS
                        );
                Playlist loadedPlaylist = null;

                if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any cancel signal wins over a result, so even a playlist that was read is
                    // dropped and reported as an error.
                    if (cancelled ||
                            loader != null && loader.isCancelled() ||
                            expander != null && expander.isCancelled()) {

                        // Forget it.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        Intent outputIntent = new Intent();

                        outputIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Updated before the broadcast, so a receiver calling getCurrentPlaylist
                        // gets the new playlist.
                        currentPlaylist = loadedPlaylist;

                        outputIntent.putExtra(EXTRA_FILENAME, filename);
                        outputIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcaster.sendBroadcast(outputIntent);
                    } else {
                        // Reached when loadPlaylist returned null without a cancel, so the status
                        // sent is STALE, NOT_FOUND or ERROR_LOADING.
                        Intent outputIntent = new Intent();

                        outputIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outputIntent.putExtra(EXTRA_STATUS, status.name());
                        outputIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(outputIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist, result = null;
                String
                        playlistId = (playlist != null ? playlist.id : null),
                        filename = null;
                boolean saveAfterExpanding = false;

                if (playlist != null) {
                    // Each id must name a string-array resource; a missing extra yields 0, which
                    // getStringArray cannot resolve.
                    int
                            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Even if it's provided, we won't save it if it's an empty string
                    saveAfterExpanding =
                            (
                                    !"".equals(filename) &&
                                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                            );

                    // Checked before any resources are read; the return skips the result handling
                    // below.
                    if (cancelled) {
                        // Forget it.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // Only the id and title come through the constructor; the rest of the
                            // metadata is copied field by field below.
                            expander =
                                    new Playlist.PlaylistBuilder(
                                            playlist.id,
                                            playlist.title
                                    );
                            if (expander != null) {
                                String[]
                                        tracks = res.getStringArray(filesResId),
                                        titles = res.getStringArray(titlesResId),
                                        descrs = res.getStringArray(descriptionsResId),
                                        types = res.getStringArray(trackTypesResId);

                                // Only metadata and the activity class are copied from the
                                // current playlist. Its tracks come solely from the resource arrays.
                                expander.description = playlist.description;
                                expander.activityClassName = playlist.activityClassName;
                                expander.genre = playlist.genre;
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;

                                // Builds the expanded playlist from the four parallel resource
                                // arrays; a cancel during this call is detected just after.
                                result =
                                        expander.
                                                addTracks(tracks, titles, descrs, types).
                                                build();
                            }
                        }
                    }
                    // A cancelled builder outranks any result it produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(result);

                        Intent outputIntent = new Intent();

                        outputIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one before the broadcast, and
                        // later saves write this version.
                        currentPlaylist = result;

                        outputIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcaster.sendBroadcast(outputIntent);
                        // Saving comes after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) savePlaylist(result, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again; whatever is in currentPlaylist at this moment is
                // what gets written.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME)
                );
            } else if (ACTION_CANCEL.equals(action)) {
                // Dealt with in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel can
        // reach a load or expand the worker is still running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) expander.cancel();
            // stopSelf leads to onDestroy, which also cancels any reading, writing or running work
            // it finds.
            stopSelf();
        }
        // The cancel intent is still handed to the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
