/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time: loading a
 * playlist from a file, expanding the current playlist with tracks from string-array resources,
 * and saving it to a file. Each step records a PlaylistStatus in a volatile field and mirrors it
 * into private SharedPreferences under "STATUS", which the static query helpers read. Results go
 * out as local broadcasts: loaded or not loaded, expanded, saved, or an error carrying the status
 * name. The loaded or expanded playlist is kept in a static field that later expand and save
 * intents read. A cancel intent is handled in onStartCommand so it can flag work that is already
 * running.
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

public class Audio548721_PlaylistManager extends IntentService {

  private static final String PREFIX = "com.lorranix.offline.fullalbum.Audio548721.PlaylistManager.";
  private static final String PREFERENCES_NAME = "com.lorranix.offline.fullalbum.Audio548721.PlaylistManager";
  private static final String ACTION_LOAD = PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

  // Extras use a prefix without the "Audio548721" part
  private static final String EXTRA_PREFIX = "com.lorranix.offline.fullalbum.PlaylistManager.";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

  private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
  private static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

  private static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";

  /**
   * Static, so it outlives each service instance. It is set by a successful load, an expand or
   * setCurrentPlaylist, and it is the input for EXPAND and SAVE.
   */
  private static Playlist currentPlaylist = null;

  private LocalBroadcastManager broadcaster;
  /**
   * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a cancel intent and never cleared. The instance calls stopSelf right after setting
   * it.
   */
  private volatile boolean cancelled;
  /**
   * The loader and builder in use are kept in fields so that onStartCommand and onDestroy can
   * cancel them from the main thread.
   */
  private volatile Playlist.PlaylistLoader store;
  private volatile Playlist.PlaylistBuilder expander;

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
   * maxAgeMillis > 0. Without this extra, onHandleIntent would default to one day.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio548721_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a PlaylistStatus
   * constant name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      if (settings.contains("STATUS")) {
        status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }

    return status;
  }

  public static String getPrefix() {
    return PREFIX;
  }

  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Audio548721_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);

    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);

    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as both loading and saving in these helpers because an expand can end in a
   * save when EXTRA_SAVE_AFTER_EXPANDING is set.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);

    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  public Audio548721_PlaylistManager() {
    super("Audio548721_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();

    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  /**
   * The loader is marked cancelled only when not saving, so destroying the service does not mark
   * an in-progress write as cancelled.
   */
  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING && store != null) {
      if (store.isReading() || store.isWriting()) {
        store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }

    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Used only when the intent has no max-age extra; createLoadIntent always supplies 0.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // If any of the three cancellation sources is set, the loaded result is discarded and
          // reported as CANCELLED_LOADING instead.
          if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) {
            if (playlist != null) {
              final Intent i = new Intent();
              i.setAction(ACTION_PLAYLIST_LOADED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              i.putExtra(EXTRA_FILENAME, filename);
              i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(i);
            }
            else {
              final Intent i = new Intent();
              i.setAction(ACTION_PLAYLIST_NOT_LOADED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              i.putExtra(EXTRA_STATUS, status.name());
              i.putExtra(EXTRA_FILENAME, filename);
              broadcaster.sendBroadcast(i);
            }
          }
          else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Reads the shared playlist once, so the whole expand uses the same input.
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          int filesResId = 0;
          int titlesResId = 0;
          int descriptionsResId = 0;
          int trackTypesResId = 0;
          Resources resources = null;
          String filename = null;
          boolean saveAfterExpanding = false;
          Playlist expanded;

          final String playlistId = playlist.id;
          // Missing resource-id extras default to 0, yet all four arrays are read unconditionally
          // below.
          filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes the empty-string test. savePlaylist then rejects it and reports
          // ERROR_SAVING.
          saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // A cancel that arrived before this point stops the expand before any resources are
          // read.
          if (!cancelled) {
            resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.author = playlist.author;
                expander.artwork = playlist.artwork;
                expander.description = playlist.description;
                expander.category = playlist.category;
                expander.activityClassName = playlist.activityClassName;

                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else {
                expanded = null;
              }
            }
            else {
              expanded = null;
            }
          }
          else {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            expanded = null;
            return;
          }

          // Cancellation is checked after build and wins over any result it produced.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService receives the expanded playlist before the broadcast goes out.
            AudioService.onPlaylistExpanded(expanded);

            Intent i = new Intent();
            i.setAction(ACTION_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expanded;
            i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            broadcaster.sendBroadcast(i);

            // The save runs in the same intent after the EXPANDED broadcast, so status then moves
            // to SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expanded, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // With no current playlist, savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action)) {
        // nothing to do here
      }
    }
  }

  /**
   * Returns a playlist only when the file opens and is fresh enough. In every other case it
   * returns null and leaves the reason in status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;

    store = new Playlist.PlaylistLoader();
    if (store == null) {
      return playlist;
    }
    try {
      final long now = System.currentTimeMillis();

      store.open(this, filename);

      if (!store.isCancelled() && !store.isFailed()) {
        final long ageMillis = now - store.timestamp;
        // Example with maxAgeMillis 86400000 (one day) and a timestamp two days old: ageMillis is
        // 172800000, which exceeds the limit, so the result is STALE and null is returned. A
        // timestamp in the future gives a negative age, which also counts as stale.
        if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);
        }
        else {
          playlist = store.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
      }
      else if (store.isFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return playlist;
  }

  /**
   * Each path that does not reach the early return after a successful write ends with ERROR_SAVING
   * and an error broadcast: null playlist, null or empty filename, or an IOException.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !("".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);

      store = new Playlist.PlaylistLoader(playlist);
      if (store == null) {
        return;
      }

      try {
        store.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (store != null) {
          store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null) {
          expander.cancel();
        }

        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * commit writes synchronously, so a readStatus call made after this returns sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    putPreference("STATUS", status);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent i = new Intent();
    i.setAction(ACTION_PLAYLIST_SAVED);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(i);
  }

  private void putPreference(String key, PlaylistStatus value) {
    SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  /**
   * The broadcast carries the current status field, so callers set the status first.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent i = new Intent();
    i.setAction(ACTION_ERROR);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      i.putExtra(EXTRA_FILENAME, filename);
    }

    if (playlistId != null) {
      i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcaster.sendBroadcast(i);
  }
}
