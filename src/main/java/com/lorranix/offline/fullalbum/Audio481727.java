/*
 * Runs a playlist screen that shows tracks in a RecyclerView, plays them through a bound
 * AudioService and tracks their downloads through a bound AudioCacheService. onStart binds both
 * services and registers three local broadcast receivers. onStop saves an expandable playlist
 * unless a save is already running, cancels the cache sync task, unbinds and unregisters, so the
 * service fields are only meant for use between those two calls. The shared playlist field is
 * filled from resource arrays in onCreate, or by Audio481727_PlaylistManager, whose LOAD, EXPAND
 * and SAVE requests answer with broadcasts that replace the field and push it to the audio
 * service. Playback broadcasts drive the seek bar, time labels, title and play/pause buttons,
 * repeat and shuffle choices persist in shared preferences, and context menu groups lead to
 * ringtone setting, sharing, track info dialogs, downloads and player commands.
 */
package com.lorranix.offline.fullalbum;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Handles clicks on the control buttons, track row clicks and row context menus. refreshAdapter
 * passes this activity as the first three PlaylistAdapter constructor arguments, so the adapter
 * reaches these callbacks through it.
 */
public class Audio481727 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Name of the shared preferences file holding repeat and shuffle modes. Renaming it drops the
     * stored choices. List scroll state is kept separately in the activity-private file from
     * getPreferences(Context.MODE_PRIVATE).
     */
    private static final String AUDIO_SETTINGS = "com.lorranix.offline.fullalbum.AudioActivity";

    // Request code used when asking the user for the write settings permission.
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean enabled = true;

    /**
     * Set from the binder in serviceConnection.onServiceConnected and set to null only in
     * onDestroy. onStop unbinds without clearing it, so code that runs after a stop can still see
     * the old reference, and nearly every caller checks for null first.
     */
    private AudioService audioService;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while it is registered. onStart creates and
     * registers a receiver only when its field is null, and onStop unregisters it and nulls the
     * field, so repeated start and stop cycles never register one twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * serviceBound becomes true on connection, and bindRequested becomes true as soon as
     * bindService is called. onStart skips binding while either is set, and onStop unbinds while
     * either is set, so a bind that has not yet connected is still released on stop.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Shared by every instance because it is static, and used only by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper sAndromoHelper = new AndromoActivity.NavigationHelper();

    /**
     * Set when cacheConnection connects and cleared in onStop. Every download, cancel and delete
     * path checks it and falls back to sending an intent to AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Takes the return value of bindService in onStart and becomes true again on connection.
     * onStop unbinds only when it is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheApi cacheItemHolder;

    /**
     * Reconciles each tracked cache record with the files on disk and with what the audio service
     * is playing, on a background thread. It reports through its result whether any record
     * changed, so the list is redrawn only when needed. The activity field has to be set before
     * execute, as startCacheSync does, because doInBackground dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio481727 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Becomes true the first time any record is rewritten. onPostExecute reads it to
            // decide whether the rows need a redraw.
            boolean changed = false;
            // Without a playlist or a connected cache service the task does nothing and returns
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                // Both policy flags are read once per run, so a policy change during the loop is
                // picked up on the next sync.
                boolean cacheAllowed = ConnectionPolicy.isCacheAllowed();
                boolean downloadAllowed = ConnectionPolicy.isDownloadAllowed();

                // With a bound audio service the loop also fixes the playing markers. The else
                // branch further down only fixes the downloaded flags.
                if (activity.audioService != null) {
                    // When the service holds a different playlist, currentItem is the empty item,
                    // so no row of this list counts as current and every PLAYING or STREAMING
                    // marker below is demoted.
                    boolean playlistMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int items = activity.playlist.size();
                    // isCancelled is checked on every item, so a cancel from startCacheSync or
                    // onStop ends the scan at the next row.
                    for (int i = 0; i < items && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        boolean current = item.isSameAs(currentItem);
                        if (activity.cacheService.isItemTracked(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            CacheItem.CacheState cacheState;
                            // A record keeps its downloaded flag only while caching is allowed and
                            // its cached file still exists. In any other case the flag is cleared
                            // and the row is marked as changed.
                            if (cacheItem.downloaded) {
                                if (!(cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.cacheService.setItemDownloaded(url, false);
                                    changed = true;
                                }
                            } else {
                                // A record in DOWNLOADED state without the flag gets the flag when
                                // its file is present. Otherwise it is reset to NONE, and either
                                // way it counts as a change.
                                cacheState = cacheItem.state;
                                if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                            // QUEUED records are handed to the download queue only when downloads
                            // are allowed and the item is downloadable and not live. Records still
                            // marked PLAYING or STREAMING that are not the current item of the
                            // service's playlist become STOPPED.
                            cacheState = cacheItem.state;
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.trackType.isLive()) {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!playlistMatches || !current) {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // Runs for every item, tracked or not, so the current track always gets a
                        // STREAMING, PLAYING or PAUSED state that mirrors the service. A stopped
                        // service leaves the state as the steps above set it.
                        if (playlistMatches && current) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int items = activity.playlist.size();
                    for (int i = 0; i < items && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        if (activity.cacheService.isItemTracked(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.downloaded) {
                                if (!(cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.cacheService.setItemDownloaded(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setItemDownloaded(url, true);
                                } else {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * Left empty because the list is only redrawn in onPostExecute, so a cancelled run has no
         * UI work to undo.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Runs on the UI thread. A cancelled run or a run with no changes skips the redraw.
            // Otherwise the whole adapter is refreshed, because the task does not record which
            // rows changed.
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Holds the latest sync run so that startCacheSync and onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Runs once the cache service is connected, and again when the playlist manager hands over
     * the list, which for this screen usually comes after the connection.
     */
    private void startCacheSync() {
        if (this.cacheService == null) {
            return;
        }
        // Cancels the previous run before starting another, so two scans never rewrite the same
        // records at once. The old task still finishes its current item, because it only checks
        // isCancelled between rows.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        // The activity has to be assigned before execute, since doInBackground reads it right
        // away.
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    /**
     * Returns false for a null or empty file name, or when no cache service is connected.
     * Otherwise it checks whether the path returned by getCachedFilePath exists on disk.
     */
    private boolean isCachedFileAvailable(String filename) {
        return this.cacheService != null && filename != null && filename.length() > 0
                && new File(this.cacheService.getCachedFilePath(filename)).exists();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Binding order matters here. The cache file is switched first, then this screen's own cache
     * file is merged, and only then does the sync run, so the sync reads records after both calls.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder, and serviceRef supplies the service instance.
            Audio481727.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio481727.this.cacheServiceBound = true;
            Audio481727.this.cacheService.switchCacheFile("audio_cache.dat");
            Audio481727.this.cacheService.mergeCacheFile("Audio481727_cache.dat");
            Audio481727.this.startCacheSync();
        }

        // Only the bound flag and cacheItemHolder are cleared. cacheService keeps its reference
        // until onStop nulls it.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio481727.this.cacheServiceBound = false;
            Audio481727.this.cacheItemHolder = null;
        }
    };

    private int displayRotation = -1;

    /**
     * Created with the no-argument constructor while the activity is being built, so it posts to
     * the main thread's looper. Metadata callbacks use it to run dialog work on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the options menu existed.
     * onCreateOptionsMenu replays it once refreshMenuItem is found, and it is also saved in
     * instance state.
     */
    private boolean progressRefreshPending;
    /**
     * Decides whether the refresh menu item is kept. It is set when the playlist can be expanded,
     * and it is saved and restored across recreation.
     */
    private boolean needRefreshAction;

    /**
     * The list shown on screen. It is replaced by playlist manager broadcasts, by the service's
     * own instance when both name the same playlist, and by a resource-built list in onCreate.
     */
    private Playlist playlist;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. It is
     * used once, by refreshAdapter or by onServiceConnected, and then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Asks for track 0 to start once both the playlist and the service are present. It is cleared
     * after use, and onCreate sets it to false.
     */
    private boolean autoPlayPending;
    private boolean playlistExpandable;
    private boolean shareMenuVisible = true;

    /**
     * These four flags gate both the context menu entries and their handlers in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    /**
     * Tells whether the track info dialog (id 2) is open. It is saved in instance state and
     * becomes false when that dialog is closed with OK or cancelled.
     */
    boolean showingTrackInfo;
    /**
     * View inflated for dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Item whose metadata is being fetched while progress dialog 3 is showing. It is parcelled
     * into instance state so the fetch restarts after recreation, and nulled once a result or
     * failure arrives.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task. It is cancelled when dialog 3 is cancelled and in onDestroy.
     */
    MetadataTask pendingTask;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Stream status text built by fillTrackInfo. It is empty for non-live tracks, which hides its
     * section in dialog 2.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog. It is saved in onSaveInstanceState and reapplied by a
     * post in onPrepareDialog, and a fresh result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * URI of a live stream whose metadata lookup failed with code -3 or -1. hasNewTrackInfo skips
     * refetching it. volatile makes a write from another thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Mirrors the title text even when the title view is missing. Several places compare it with
     * the no_track string to decide whether to overwrite the title, and it is saved in instance
     * state.
     */
    private String statusText;

    /**
     * These views are looked up lazily and cached. onStop nulls trackTitleView and seekBar so the
     * next use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each tick flips the elapsed-time label between visible and invisible. resetBlink forces
     * it visible again, so a stop never leaves the label hidden.
     */
    private boolean blinkVisible = false;
    /**
     * blinkVisible starts false, so the first run of this Runnable hides the label and the next
     * one shows it. resetBlink does not reset the flag, so a later start continues from wherever
     * it was left.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            int visibility;
            if (currentTimeView != null) {
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Background colour for the music controls, taken from onToolbarSwatchReady when it is not -1.
     */
    private int toolbarColor;
    /**
     * Fallback tint values until applyThemeColors replaces them. textColor is used for the
     * controls and labels, and darkColor for the inactive shuffle and repeat indicators.
     */
    private int textColor = -536870913;
    private int darkColor = -536870913;

    /**
     * Set to true when a non-configuration instance is retained, and back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Reused for every showToast call, so a new message replaces the text of the toast already on
     * screen instead of queueing another toast.
     */
    private Toast toast = null;

    /**
     * Resolved once in onCreate, then used for the app-name fallback in shared text.
     */
    int appNameResId = -1;

    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The playing flag is honoured only while the service plays this screen's playlist, so another
     * playlist's playback shows the play button here. The views are looked up once and cached, and
     * exactly one of play and pause is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = false;
        if (playing && isPlayingThisPlaylist()) {
            isPlaying = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton == null) return;
        if (isPlaying) {
            pauseButton.setVisibility(View.VISIBLE);
        } else {
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Despite its name, this returns true whenever the service's playlist matches this one under
     * isSamePlaylist, whether it is playing, paused or stopped. It returns false with no service
     * or no playlist.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null) {
            return false;
        }
        if (playlist == null) {
            return false;
        }
        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stops blinking and forces the elapsed time visible. It does nothing until currentTimeView
     * has been found, and setCurrentTimeText is what fills that field in.
     */
    private void resetBlink() {
        if (blinkTimer == null || currentTimeView == null) {
            return;
        }
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * statusText is recorded before the view lookup, so the saved state keeps the title even when
     * the view is not inflated yet.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Caches the view on first use and ignores the call while the view is missing.
     * setTotalTimeText below follows the same pattern.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView == null) return;
        this.currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView == null) return;
        this.totalTimeView.setText(text);
    }

    /**
     * Rebuilds the player area from the service state. With no service, or a service on another
     * playlist, it shows an idle player with zeroed times, the no_track title and a redrawn list.
     * Otherwise it sets the seek range, position, times and title from the service, installs the
     * seek listener and sets the buttons.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        // The seek bar is looked up again on each call, so this method also recovers the view
        // after onStop has nulled it.
        if (this.audioService == null || !isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            // Relies on recyclerView having been set in onCreate, because it is dereferenced here
            // without a check.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            // From here on the service holds this playlist. A track is required before the range
            // and position mean anything; without one only the progress is zeroed.
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when it is unset or shows no_track, so a title or
                // error message set by a broadcast is kept.
                if (this.trackTitleView == null
                        || this.statusText == null
                        || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                // Position and duration share the units returned by the service. A value of -1 is
                // treated as unknown and shown as zero progress and "0:00".
                int position = this.audioService.getPosition();
                String positionText;
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    positionText = "0:00";
                }
                setCurrentTimeText(positionText);
                int duration = this.audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // Starts the progressUpdater chain only while the service is playing. The updater
                // then re-posts itself every 1000 ms until playback stops.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A new listener is installed on each call. User drags always update the time label,
            // but they seek the service only when it plays this playlist.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio481727.this.audioService != null) {
                        if (Audio481727.this.isPlayingThisPlaylist()) {
                            Audio481727.this.audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Called last, so the buttons reflect the playing flag after the title and times are
            // set.
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Creates the adapter on first use and swaps in the current playlist afterwards. It then
     * restores the saved scroll and handles any pending auto-play once both the playlist and the
     * service exist.
     */
    private void refreshAdapter() {
        RecyclerView.Adapter adapter;
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is built once. Later calls only hand it the new playlist, so the rows update
        // without a new adapter.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, this.playlist, R.layout.audio_list_row_audio481727));
        } else {
            adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(this.playlist);
            }
        }
        // Scroll is restored before the early return, so it happens even before the service binds.
        restoreListScroll();
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        // stillValid is true when the service already holds this playlist. The next condition uses
        // it so that a paused service on the same list is not restarted.
        boolean stillValid = false;
        if (this.autoPlayTrackIndex >= 0) {
            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                stillValid = true;
            }
            // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
            // !stillValid). A paused service already holding this playlist is left alone, while
            // a stopped service starts the requested track.
            if (this.audioService.isStopped() || this.audioService.isPaused() && !stillValid) {
                playTrackAt(this.autoPlayTrackIndex);
            }
            // The index is used up whether or not playback started, so a later refresh does not
            // replay it.
            this.autoPlayTrackIndex = -1;
        } else if (this.autoPlayPending) {
            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                stillValid = true;
            }
            if (this.audioService.isStopped() || this.audioService.isPaused() && !stillValid) {
                playTrackAt(0);
            }
        } else {
            return;
        }
        // Cleared only after one of the two branches ran. The final else returns early, leaving
        // the flag untouched.
        this.autoPlayPending = false;
    }

    /**
     * The local current index is moved even when no service is bound. trackTitleView is nulled so the
     * next title update looks the view up again.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // The track comes from the adapter, not the playlist. If the adapter yields no item, or no
        // service is bound, only the local index has moved.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(index) : null;
        if (track == null || this.audioService == null) {
            return;
        }
        // The service gets this playlist with a zeroed error count and auto-play off before the
        // play intent, so the TRACK_INDEX extra refers to this list.
        this.audioService.setPlaylist(this.playlist);
        this.audioService.errorCount = 0;
        this.audioService.setAutoPlay(false);
        // Sent through startService rather than a direct call, so the service is started and not
        // only bound, and it keeps running after this activity unbinds.
        Intent intent = new Intent(this.audioService.getPlayAction(),
                null, this, this.audioService.getClass());
        intent.putExtra("com.lorranix.offline.fullalbum.extra.TRACK_INDEX", index);
        startService(intent);
        this.trackTitleView = null;
        // When not bound yet, it binds with the same intent and returns. onServiceConnected then
        // calls updatePlayerUi.
        if (!this.serviceBound) {
            this.bindRequested = true;
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updatePlayerUi();
    }

    /**
     * The intent carries only the file name, so the playlist itself is handed over through the
     * static setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.lorranix.offline.fullalbum.Audio481727.PlaylistManager.action.SAVE",
                null, this, Audio481727_PlaylistManager.class);
        saveIntent.putExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.FILENAME",
                "Audio481727_playlist.json");
        Audio481727_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays, save it afterwards
     * and reply with PLAYLIST_EXPANDED. Refresh progress is shown until that broadcast, or an
     * ERROR with status ERROR_EXPANDING, hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorranix.offline.fullalbum.Audio481727.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio481727_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio481727/playlist_913220_647135_481727";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleModeOrDefault();
        playlistBuilder.repeatMode = getRepeatModeOrDefault();
        playlistBuilder.activityClassName = this.getClass().getName();

        // This builder gets no tracks; it carries the id, modes and activity class. The track
        // arrays travel as resource ids in the intent extras below.
        Audio481727_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio481727_track_files);
        intent.putExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio481727_track_titles);
        intent.putExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio481727_track_descriptions);
        intent.putExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio481727_track_types);
        intent.putExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.FILENAME",
                "Audio481727_playlist.json");
        // Requests a save once expansion finishes.
        intent.putExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The progress may only be recorded as pending when the menu item does not exist yet.
        showRefreshItem();
    }

    /**
     * maxAgeMillis bounds how old the saved file may be before the load gives up. onCreate and
     * onRestart pass DateUtils.DAY_IN_MILLIS.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which the
        // receiver turns into an expandPlaylist call.
        Intent intent = new Intent("com.lorranix.offline.fullalbum.Audio481727.PlaylistManager.action.LOAD",
                null, this, Audio481727_PlaylistManager.class);
        intent.putExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.FILENAME",
                "Audio481727_playlist.json");
        intent.putExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * File named by AUDIO_SETTINGS, private to this app. It holds REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(AUDIO_SETTINGS, Context.MODE_PRIVATE);
    }

    /**
     * A missing key yields OFF. valueOf throws IllegalArgumentException when the stored text is
     * not a RepeatMode constant name.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return null;
        }
        String playlistModeName = prefs.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
        // Because a missing key already yields OFF, the playlist and service fallbacks in
        // getRepeatModeOrDefault only apply when the preferences object is null.
        return Playlist.RepeatMode.valueOf(playlistModeName);
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return null;
        }
        String playlistModeName = prefs.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
        return Playlist.ShuffleMode.valueOf(playlistModeName);
    }

    /**
     * The stored preference wins, then the local playlist's mode, then the service's, then OFF.
     * The shuffle version below uses the same order with SEQUENTIAL as the last resort.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode != null) {
            return repeatMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Returns false for a null URI or for the URI last recorded in lastBadHtml. For example, after
     * a stream lookup for uri U fails with code -1, opening info for U again shows the basic
     * dialog at once instead of fetching.
     */
    private boolean hasNewTrackInfo(String uri) {
        if (uri == null || uri.equals(this.lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator and persists
     * the choice. The options menu passes null as the message, so no toast appears on that path.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the new value is on disk before the toast shows.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Setting SHUFFLE reshuffles the local playlist each time, even when it was already shuffled.
     * The service's playlist gets the mode too.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is shuffled only when there is no local playlist, or when
            // hasSameOrder reports that its order differs from the local one.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in darkColor and SHUFFLE tints the existing drawable with
     * textColor. Any other value resets the icon with the dark tint and returns.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon == null) {
            return;
        }
        int color;
        // The SHUFFLE case keeps the current drawable and changes only the tint, applied after the
        // switch.
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.darkColor;
                break;
            case SHUFFLE:
                color = this.textColor;
                break;
            default:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(this.darkColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * OFF shows the repeat icon in darkColor. ONE_TRACK shows the repeat-one icon and ALL_TRACKS
     * the repeat icon, both in textColor. Any other value resets the icon with the dark tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon == null) {
            return;
        }
        int color;
        switch (repeatMode) {
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.darkColor;
                break;
            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = this.textColor;
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                color = this.textColor;
                break;
            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(this.darkColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        // The shared tint call runs after the switch for the three named modes and sets the final
        // colour.
        repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * NO_POSITION from findFirstCompletelyVisibleItemPosition, meaning no row is fully visible, is stored
     * as 0. The playback state is saved by enum name and the track by index.
     */
    private void saveListState() {
        if (this.layoutManager == null) {
            return;
        }
        // Saved under the key listIndex, which restoreListScroll reads back with a default of 0.
        int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        // Uses the activity's own preferences file, not AUDIO_SETTINGS, so scroll and player state
        // stay separate from the repeat and shuffle choices.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor edit = prefs.edit();
        if (edit == null) {
            return;
        }
        edit.putInt("listIndex", listIndex);
        if (this.playlist != null) {
            // The player state is stored by its enum name and the track by index. The shown code
            // only reads back listIndex.
            edit.putString("playerState", this.playlist.playerState.name());
            edit.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        edit.commit();
    }

    /**
     * OK and Cancel share one listener, so the listener has to switch on the button value.
     * Dismissing the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * A type and track pair held across permission prompts and the settings screen, with -1
     * meaning nothing pending. Every outcome resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Records the request, then either sets the sound at once when storage permission is held,
     * shows a rationale dialog first, or requests the permission directly. The request code is the
     * menu group (1 to 3), which onRequestPermissionsResult maps back to a ringtone type.
     */
    private void runWithStoragePermission(final int type, final int trackIndex) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // type is the context-menu group (1 ringtone, 2 notification, 3 alarm), not a
            // RingtoneManager constant, and is translated here. Group 1 becomes
            // RingtoneManager.TYPE_RINGTONE; group 3 becomes TYPE_ALARM, which is 4.
            switch (type) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingPermissionType = -1;
            this.pendingPermissionTrack = -1;
            return;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The rationale dialog asks for the permission only on OK. Cancel and dismiss clear
            // the pending pair.
            showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored type as the request code, which still holds
                                    // 1, 2 or 3 at this point.
                                    ActivityCompat.requestPermissions(Audio481727.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            Audio481727.this.pendingPermissionType);
                                    return;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    Audio481727.this.pendingPermissionType = -1;
                                    Audio481727.this.pendingPermissionTrack = -1;
                                    return;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            Audio481727.this.pendingPermissionType = -1;
                            Audio481727.this.pendingPermissionTrack = -1;
                        }
                    });
            return;
        } else {
            // A direct request with the group number as the code, matching the cases in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }
    }

    /**
     * Before Android M this always returns true. From M on it reflects whether the user has
     * granted the write settings permission to this app.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            return false;
        }
        return true;
    }

    /**
     * Explains why the permission is needed. OK opens the system screen for this package, and
     * onActivityResult with REQUEST_WRITE_SETTINGS then continues with the storage permission step
     * when writing is allowed.
     */
    private void runWithWriteSettingsPermission(final int type, final int track) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package scheme with the app id makes the settings screen
                                // open on this app's own entry.
                                settingsIntent.setData(Uri.parse("package:com.lorranix.offline.fullalbum"));
                                Audio481727.this.startActivityForResult(settingsIntent,
                                        Audio481727.REQUEST_WRITE_SETTINGS);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio481727.this.pendingPermissionType = -1;
                                Audio481727.this.pendingPermissionTrack = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio481727.this.pendingPermissionType = -1;
                        Audio481727.this.pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * True when there is no TelephonyManager or the phone type is not PHONE_TYPE_NONE. The
     * ringtone menu entry and the ringtone path both depend on it.
     */
    private boolean isTelephonyAvailable() {
        boolean available = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            available = false;
        }
        return available;
    }

    /**
     * Setting a sound needs external storage in the MEDIA_MOUNTED state. Read-only or absent
     * storage fails this test.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expects RingtoneManager type values (TYPE_RINGTONE = 1, TYPE_NOTIFICATION = 2, TYPE_ALARM = 4), not menu
     * group numbers. Passing group 3 here would throw, because 3 is not one of the accepted
     * values.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Checks in this order: storage mounted, playlist present, valid index, track not live, and
     * telephony present for the ringtone type. Each failure shows its own toast. On success,
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Each branch inside returns, so the no-playlist toast at the end is shown only when
        // playlist is null.
        if (this.playlist != null) {
            AudioItem item;
            // An invalid index leads to the could-not-get-item toast rather than an exception.
            if (this.playlist.isValidIndex(trackIndex)) {
                item = this.playlist.getItem(trackIndex);
            } else {
                item = null;
            }
            if (item != null) {
                if (item.trackType.isLive()) {
                    Toast.makeText(
                            this,
                            getString(
                                    R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                } else if (isTelephonyAvailable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    // The service gets everything it needs through extras. Its RINGTONE_SET and
                    // ERROR broadcasts are registered for in onStart.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lorranix.offline.fullalbum.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lorranix.offline.fullalbum.SetRingtoneService.AUDIO_FOLDER",
                            this.playlist.folder);
                    intent.putExtra("com.lorranix.offline.fullalbum.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                    return;
                } else {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
        }
        Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
    }

    /**
     * Null or empty messages are ignored. The single toast is created lazily and its text replaced
     * on each call.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) return;
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast == null) return;
        this.toast.setText(message);
        this.toast.show();
    }

    /**
     * -1 means no toolbar colour was given. The text colour is then taken from the toolbar theme's
     * primary colour, and if the theme attribute is 0 the previous textColor stays. darkColor
     * defaults to textColor and is replaced by the theme's secondary colour when a toolbar theme
     * exists.
     */
    private void applyThemeColors(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int resId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                toolbarTextColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.getThemeAttributes(this, resId));
                this.textColor = toolbarTextColor;
            }
        } else {
            this.textColor = toolbarTextColor;
        }
        // The shuffle and repeat indicators get darkColor here. Their update methods later switch
        // an active mode to textColor.
        this.darkColor = this.textColor;
        int themeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.darkColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.getThemeAttributes(this, themeId), this.textColor);
        }

        // Every control and label is tinted individually. A view missing from the layout is simply
        // skipped.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.textColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.textColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.darkColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.darkColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.textColor);
        }
    }

    /**
     * Re-posts itself on the seek bar every 1000 ms while the service is playing. The chain ends
     * once the service stops playing, or once audioService or seekBar is null; onStop nulls
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio481727.this.audioService == null) {
                return;
            }
            if (Audio481727.this.seekBar == null) {
                return;
            }
            // A position of -1 is shown as "0:00" rather than formatted.
            int position = Audio481727.this.audioService.getPosition();
            if (position != -1) {
                Audio481727.this.seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                Audio481727.this.seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            // Checked after the update, so the last tick before a pause still shows the final
            // position.
            if (Audio481727.this.audioService.isPlaying()) {
                Audio481727.this.seekBar.postDelayed(Audio481727.this.progressUpdater, 1000L);
            }
        }
    };

    /**
     * Handles AudioService binding: it refreshes the player, starts the blink when paused on this
     * playlist, reconciles the playlists, runs any pending auto-play and redraws the indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // The service instance comes from the binder's serviceRef and is set before
            // serviceBound, so the updatePlayerUi call that follows sees the service.
            Audio481727.this.audioService =
                    (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            Audio481727.this.serviceBound = true;
            Audio481727.this.updatePlayerUi();
            // A paused service on this playlist starts the blink here, because no Paused broadcast
            // arrives just for binding.
            if (Audio481727.this.audioService != null
                    && Audio481727.this.isPlayingThisPlaylist()
                    && Audio481727.this.audioService.getPlaybackState()
                    == AudioService.PlaybackState.Paused) {
                if (Audio481727.this.blinkTimer != null) {
                    Audio481727.this.blinkTimer.start();
                }
            }
            // Without a local playlist, or if the service reference is null, the reconciliation
            // and auto-play steps are skipped entirely.
            if (!(Audio481727.this.playlist == null || Audio481727.this.audioService == null)) {
                Playlist servicePlaylist = Audio481727.this.audioService.getPlaylist();
                // A non-empty service playlist that matches this one replaces the local object, so
                // the screen and the service share one instance with one current index. A service
                // playlist for a different list is left alone.
                if (!(servicePlaylist == null || servicePlaylist.size() == 0)) {
                    if (Audio481727.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio481727.this.playlist = servicePlaylist;
                        Audio481727.this.audioService.errorCount = 0;
                        Audio481727.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio481727.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by this screen's list, so
                    // play and next commands have something to act on.
                    Audio481727.this.audioService.setPlaylist(Audio481727.this.playlist);
                    Audio481727.this.audioService.errorCount = 0;
                    Audio481727.this.audioService.setAutoPlay(false);
                }
                // An explicit index wins over autoPlayPending, and both are cleared after use so a
                // reconnect does not replay them.
                if (Audio481727.this.autoPlayTrackIndex >= 0) {
                    Audio481727.this.playTrackAt(Audio481727.this.autoPlayTrackIndex);
                    Audio481727.this.autoPlayTrackIndex = -1;
                    Audio481727.this.autoPlayPending = false;
                } else if (Audio481727.this.autoPlayPending) {
                    Audio481727.this.playTrackAt(0);
                    Audio481727.this.autoPlayPending = false;
                }
            }
            // Redrawn after binding because the service's modes can now serve as fallbacks.
            Audio481727.this.updateShuffleIndicator(getShuffleModeOrDefault());
            Audio481727.this.updateRepeatIndicator(getRepeatModeOrDefault());
        }

        // Only the flag is cleared, so audioService keeps its last reference.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio481727.this.serviceBound = false;
        }
    };

    /**
     * Updates the player area from AudioService broadcasts. Every action is ignored unless the
     * service is on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingThisPlaylist returns false without a bound service, so nothing here runs
            // before binding.
            if (!isPlayingThisPlaylist()) return;
            if ("com.lorranix.offline.fullalbum.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.lorranix.offline.fullalbum.extra.STATE");
                // valueOf throws when the STATE extra is missing or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title, the pause button and zeroed progress before
                    // any position is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The seek bar is looked up again here because onStop may have nulled it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // A title already showing no_track is kept. Any other title is blanked on
                        // stop.
                        if (statusText == null
                                || statusText.equals(getString(R.string.no_track))) {
                            break;
                        }
                        setTrackTitle("");
                        break;
                    // Playing rebuilds the whole player, which also restarts the progress chain,
                    // then forces the pause button and stops the blink.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // Paused shows the play button and blinks the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the row markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorranix.offline.fullalbum.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored while the seek bar is not found. A missing extra
                // counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lorranix.offline.fullalbum.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.lorranix.offline.fullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. While stopped, a non-empty text is blanked unless
                // the title already shows no_track, matching the Stopped case above.
                String nowPlayingText = intent.getStringExtra(
                        "com.lorranix.offline.fullalbum.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() ==
                        AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.lorranix.offline.fullalbum.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lorranix.offline.fullalbum.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch, and its message becomes the title. TRACK_CHANGED
                // matches no branch and is ignored.
                String errorMessage = intent.getStringExtra("com.lorranix.offline.fullalbum.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's results and installs loaded or expanded playlists. It falls
     * back to expansion when nothing could be loaded and hides the refresh progress on expansion
     * errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorranix.offline.fullalbum.Audio481727.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // wasCurrent is computed against the playlist held before it is replaced below. It
                // is also true when the service has no playlist at all, so a freshly loaded list
                // is pushed to an idle service.
                boolean wasCurrent = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        wasCurrent = true;
                    }
                }
                // The modes are read before the playlist is replaced, so the loaded list takes the
                // stored choices instead of whatever it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                // The list travels through the manager's static current playlist, not through the
                // intent. A null there leaves the screen unchanged.
                Playlist loadedPlaylist = Audio481727_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist runs before refreshAdapter, so the service's current track is
                    // already copied into the new list when auto-play is checked.
                    applyPlaylist(playlist);
                    refreshAdapter();
                    startCacheSync();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());
                    // Writes the list back right after loading it.
                    savePlaylist();
                    // wasCurrent can only be true with a bound service, so audioService is
                    // non-null here. The list is handed over even when applyPlaylist already did
                    // so.
                    if (wasCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    // Refreshed last so the buttons and times reflect the list the service now
                    // holds.
                    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            } else if ("com.lorranix.offline.fullalbum.Audio481727.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The same steps as for a load, except that nothing is saved here, since the
                // expand request asked the manager to save.
                boolean wasCurrent = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        wasCurrent = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                Playlist expandedPlaylist = Audio481727_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshAdapter();
                    startCacheSync();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());
                    if (wasCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Hides the refresh progress even when no expanded list was available.
                hideRefreshItem();
            } else if ("com.lorranix.offline.fullalbum.Audio481727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing could be loaded, so the list is rebuilt from resources, which also shows
                // the refresh progress.
                expandPlaylist();
            } else if (!"com.lorranix.offline.fullalbum.Audio481727.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.lorranix.offline.fullalbum.Audio481727.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // PLAYLIST_SAVED matches no branch. For ERROR, only ERROR_EXPANDING causes an
                // action, and valueOf throws on an unknown status name.
                String statusName = intent.getStringExtra(
                        "com.lorranix.offline.fullalbum.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Also clears the pending flag, so a later menu creation does not show progress again.
     */
    private void hideRefreshItem() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressRefreshPending = false;
    }

    /**
     * Without the menu item yet, the request is stored for onCreateOptionsMenu to replay.
     */
    private void showRefreshItem() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressRefreshPending = false;
        } else {
            this.progressRefreshPending = true;
        }
    }

    /**
     * Reads listIndex with a default of 0, so a first run scrolls to the top.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) return;
        int listIndex = prefs.getInt("listIndex", 0);
        if (this.layoutManager != null) {
            this.layoutManager.scrollToPosition(listIndex);
        }
    }

    // Hands the given playlist to the audio service, keeping the currently playing track selected.
    private void applyPlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. A service with no playlist simply
        // receives the new one.
        if (this.audioService == null || newPlaylist == null) return;
        Playlist servicePlaylist = this.audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.beginUpdate();
            // When the service's list is the local one under isIdentical, the index step is
            // skipped and only the player state is copied.
            if (!servicePlaylist.isIdentical(this.playlist)) {
                // If the service plays a different playlist, it returns without handing anything
                // over.
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // The current index is trusted only when the item at that index is the service's
                // current item. Otherwise the item is searched in the new list, by item first and
                // then by URI.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1
                        || !AudioItem.areSameTrack(
                                servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                    // Example: the service list has current index 3, but the service is playing
                    // item X, which the new list holds at 5. indexOf finds 5, so the new list's
                    // current index becomes 5. If neither search finds X, the index stays -1 and
                    // is not applied.
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                // Only valid indexes are applied, so -1 leaves the new list's own current index.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // Copies the service's playback state, which saveListState later stores by name.
            newPlaylist.playerState = this.audioService.getPlaybackState();
        }
        this.audioService.setPlaylist(newPlaylist);
        this.audioService.errorCount = 0;
    }

    /**
     * Negative positions, such as the no-position value -1, are ignored. Otherwise the tapped row
     * starts playing.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names its action and its item id carries the row position, which
     * onContextItemSelected reads back. Rows with invalid positions get no entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 opens the track info flow. It is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony. Notification, alarm and share depend only
            // on their flags.
            if (ringtoneAllowed && isTelephonyAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (audioItem != null) {
                addPlayerAndCacheItems(menu, position, audioItem);
            }
        }
    }

    /**
     * Groups 11 to 19 are offered only where onContextItemSelected can act on them: downloads for
     * remote files that are not live and neither kept nor downloading, cancel and delete for what
     * the cache service holds, and the player entries while the audio service is bound.
     */
    private void addPlayerAndCacheItems(ContextMenu menu, int position, AudioItem audioItem) {
        // Without a cache service, no row counts as downloading or downloaded.
        CacheItem cacheItem = this.cacheService != null ? this.cacheService.getCacheItem(audioItem.uri) : null;
        // QUEUED counts as downloading, so a queued row offers cancel instead of download.
        boolean downloading = cacheItem != null && (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING);
        boolean downloaded = cacheItem != null && cacheItem.downloaded;
        // Download entries appear only for downloadable, non-live rows that are neither in
        // progress nor kept.
        if (audioItem.isDownloadable() && !audioItem.trackType.isLive() && !downloading && !downloaded) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        if (downloaded) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
        // The player entries need a bound service. Without one, only the cache entries above are
        // offered.
        if (this.audioService == null) {
            return;
        }
        // A row is current only when the service plays this playlist and the row is the playlist's
        // current index.
        boolean current = isPlayingThisPlaylist() && this.playlist.isCurrentIndex(position);
        // A stopped or paused service offers Play on every row. While playing, other rows offer
        // Play now and the current row offers Pause.
        if (!this.audioService.isPlaying()) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        } else if (!current) {
            menu.add(15, position, 0, R.string.audio_context_menu_play_now);
        } else {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        // Stop is offered only on the current row, and only while the service is not stopped.
        if (current && !this.audioService.isStopped()) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Restart needs the current row or a cache record for the item, because those are the two
        // cases where onContextItemSelected can reset progress.
        if (current || this.cacheService != null && this.cacheService.isItemTracked(audioItem.uri)) {
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
    }

    /**
     * The activity title string is reported as the analytics title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio481727_activity_title);
    }

    /**
     * Example: "Audio".toLowerCase() gives "audio", so the result is "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The class names come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared helper with the "material" style key.
     */
    @Override
    protected boolean isParentReachable() {
        return sAndromoHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After the write settings screen returns, a pending request continues to the storage
     * permission step when writing is now allowed. Otherwise the pending pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // Both pending values must be set, so a request cleared in the meantime does not
                // resume.
                if (canWriteSettings()) {
                    if (this.pendingPermissionType != -1
                            && this.pendingPermissionTrack != -1) {
                        runWithStoragePermission(this.pendingPermissionType, this.pendingPermissionTrack);
                    }
                } else {
                    this.pendingPermissionType = -1;
                    this.pendingPermissionTrack = -1;
                }
                break;
            default:
                break;
        }
        // Other request codes, and this one as well, still reach the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play, pause and stop need a bound service and do nothing
     * without one.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        switch (view.getId()) {
            case R.id.play:
                if (audioService == null) return;
                // Play hands the local playlist to the service first, so TRACK_INDEX refers to
                // this list.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // Sends the playlist's current index, or 0 when there is no playlist.
                intent.putExtra("com.lorranix.offline.fullalbum.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lorranix.offline.fullalbum.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.pause:
                if (audioService == null) return;
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
                break;
            case R.id.stop:
                if (audioService == null) return;
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                break;
            case R.id.prev:
                // While the service plays this playlist, previous and next go to the service.
                // Otherwise only the local cursor moves and the rows are redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Any mode other than SEQUENTIAL counts as on, so the button always toggles
                // between the two modes.
                if (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF, with a toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of INVALID_POSITION carries no track position, so it goes to super.
        int index = item.getItemId();
        if (index == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        }
        // Group ids match those added in onCreateItemContextMenu and addPlayerAndCacheItems.
        // Unknown groups fall through to the superclass.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneAllowed) {
                    // When settings are already writable, only storage permission remains.
                    // Otherwise the write settings prompt comes first, and onActivityResult
                    // continues with storage later. Groups 2 and 3 follow the same route.
                    if (canWriteSettings()) {
                        runWithStoragePermission(1, index);
                    } else {
                        runWithWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(2, index);
                    } else {
                        runWithWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(3, index);
                    } else {
                        runWithWriteSettingsPermission(3, index);
                    }
                }
                break;
            // Shares the row as plain text through an ACTION_SEND chooser target.
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            // describeItem returns an empty string for items without a title or
                            // URI, and the app-name sentence replaces it.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppName.getName(this, this.appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Stores the item and shows progress dialog 3. onPrepareDialog then starts the
            // metadata fetch for it.
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        this.pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download and play. A PLAY intent for AudioService is wrapped in a PendingIntent,
            // carrying the track, the playlist id, the manager prefix and a pending LOAD intent
            // for the saved playlist, and the cache is told to fire it when the download ends.
            case 11:
                if (this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(index);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.trackType.isLive()) {
                        // A fresh request code from IdGenerator makes each PendingIntent distinct,
                        // so an earlier one with equal content is not reused in its place.
                        int requestCode = IdGenerator.nextId();
                        Playlist downloadPlaylist = this.playlist;
                        String titleExtra = downloadItem.title;
                        Intent downloadIntent = new Intent("com.lorranix.offline.fullalbum.audio.action.PLAY",
                                null, this, AudioService.class);
                        downloadIntent.putExtra("com.lorranix.offline.fullalbum.extra.TRACK_INDEX", index);
                        downloadIntent.putExtra("com.lorranix.offline.fullalbum.extra.PLAYER_TYPE", 0);
                        if (downloadPlaylist != null) {
                            downloadIntent.putExtra("com.lorranix.offline.fullalbum.extra.PLAYLIST_ID",
                                    downloadPlaylist.id);
                        }
                        downloadIntent.putExtra("com.lorranix.offline.fullalbum.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio481727_PlaylistManager.getPrefix());
                        if (titleExtra != null && !titleExtra.isEmpty()) {
                            downloadIntent.putExtra("com.lorranix.offline.fullalbum.extra.TITLE", titleExtra);
                        }
                        // The nested LOAD intent gets its own fresh request code, for the same
                        // reason.
                        Intent loadIntent = Audio481727_PlaylistManager.newLoadIntent(
                                this,
                                "Audio481727_playlist.json");
                        downloadIntent.putExtra(
                                "com.lorranix.offline.fullalbum.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        IdGenerator.nextId(),
                                        loadIntent,
                                        0));
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode,
                                downloadIntent,
                                0);
                        // A null PendingIntent skips the download and shows the toast below. The
                        // break above is reached only on success.
                        if (pendingIntent != null) {
                            if (this.cacheService != null) {
                                this.cacheService.download(downloadItem.uri, false, true, pendingIntent);
                            } else {
                                // Without a bound cache service, the download is requested through
                                // an intent, with AUTOPLAY set and the PendingIntent attached.
                                Intent cacheIntent = new Intent("com.lorranix.offline.fullalbum.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.lorranix.offline.fullalbum.extra.FROM_URI",
                                        downloadItem.uri);
                                cacheIntent.putExtra("com.lorranix.offline.fullalbum.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.lorranix.offline.fullalbum.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        // Reached only when getService returned null.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Queues a download without auto-play. It goes through the bound service when
            // available and through a DOWNLOAD intent otherwise.
            case 12:
                if (this.playlist != null) {
                    AudioItem queueDownloadItem = this.playlist.getItem(index);
                    if (queueDownloadItem != null && queueDownloadItem.isDownloadable()
                            && !queueDownloadItem.trackType.isLive()) {
                        if (this.cacheService == null) {
                            Intent cacheIntent = new Intent("com.lorranix.offline.fullalbum.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.lorranix.offline.fullalbum.extra.FROM_URI",
                                    queueDownloadItem.uri);
                            cacheIntent.putExtra("com.lorranix.offline.fullalbum.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            this.cacheService.queueDownload(queueDownloadItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service. There is no intent fallback here.
            case 13:
                if (!(this.playlist == null || this.cacheService == null)) {
                    AudioItem cancelDownloadItem = this.playlist.getItem(index);
                    if (cancelDownloadItem != null) {
                        this.cacheService.cancelDownload(cancelDownloadItem.uri);
                    }
                }
                break;
            // Play and Play now share one path. playTrackAt hands over the playlist and starts the
            // chosen track.
            case 14:
            case 15:
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the service's playlist.
            // Otherwise the menu choice does nothing.
            case 16:
                if (!(this.audioService == null || this.playlist == null
                        || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(index))) {
                    this.audioService.errorCount = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (!(this.audioService == null || this.playlist == null
                        || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(index))) {
                    this.audioService.errorCount = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            // Restart on the current row seeks the service to 0 and zeroes the cached progress. On
            // any other row only the cached progress is zeroed, which needs a cache service.
            // Either case redraws the rows.
            case 18:
                boolean updateAdapter = false;
                if (!(this.audioService == null || this.playlist == null)) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.errorCount = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getTrackUri(index), 0);
                        }
                        updateAdapter = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getTrackUri(index), 0);
                        updateAdapter = true;
                    }
                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file. It goes through the bound service when available and
            // through a DELETE intent otherwise.
            case 19:
                if (this.playlist != null) {
                    AudioItem deleteItem = this.playlist.getItem(index);
                    if (deleteItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(deleteItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.lorranix.offline.fullalbum.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.lorranix.offline.fullalbum.extra.FROM_URI",
                                    deleteItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Only unknown groups reach the superclass. Handled groups return true even when their
            // checks left nothing to do.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the views, restores the dialog and menu state, then either waits for the playlist
     * manager or builds the playlist from resources. It finishes with the ad, the display rotation
     * and the theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showingInfo = false;
        super.onCreate(savedInstanceState);
        // The broadcast manager is needed by onStart, which registers the three receivers.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio481727_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of View.NO_ID means the inflated root keeps the id from its own
            // layout instead of taking the stub's id.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // recyclerView is assumed present. Several later methods dereference it without a check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once per instance, since -1 marks it as unset.
        if (this.appNameResId == -1) {
            this.appNameResId = AppName.resolveId(this);
        }
        // Restores the info dialog fields, the title, the refresh flags and the expandable flag.
        // showingInfo also becomes true when a fetch was in progress, which affects the load age
        // below.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfo = this.showingTrackInfo;
            // The key LastBad7Html must match the one written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                showingInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The title is restored right away, so it is there before the service binds.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressRefreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // AutoPlayTrack is -1 when absent, so no track starts without it.
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        this.autoPlayPending = false;
        // While the manager is already loading, no second load is requested. A fresh create
        // computes only the expandable and refresh flags, and progress is shown if the manager
        // reports an expansion.
        if (Audio481727_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio481727_track_types,
                        R.array.Audio481727_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio481727_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        } else {
            // Expandable playlists always come through the manager. Other playlists are built from
            // resources right here.
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio481727_track_types,
                    R.array.Audio481727_track_files);
            if (this.playlistExpandable) {
                long maxAge;
                this.needRefreshAction = true;
                // A restored info dialog or fetch passes a maximum age of 0. Otherwise the saved
                // file may be up to DateUtils.DAY_IN_MILLIS old.
                if (this.showingTrackInfo || showingInfo) {
                    maxAge = 0L;
                } else {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                startPlaylistLoad(maxAge);
            } else {
                // Built synchronously from the four resource arrays with the stored modes, then
                // shown at once by refreshAdapter.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio481727/playlist_913220_647135_481727";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio481727_track_files,
                        R.array.Audio481727_track_titles,
                        R.array.Audio481727_track_descriptions,
                        R.array.Audio481727_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleModeOrDefault();
                resourceBuilder.repeatMode = getRepeatModeOrDefault();
                resourceBuilder.activityClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }
        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the rotation at creation time.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // Starts from the theme colours. onToolbarSwatchReady later applies the toolbar's own
        // colours.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info from the trackInfo fields, and dialog 3 is the indeterminate fetch
     * progress. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                this.trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                Audio481727.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio481727.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Cancelling the progress dialog cancels the fetch and removes the dialog, so it is
            // rebuilt on the next request.
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Nothing is cleared when no task is pending.
                        if (Audio481727.this.pendingTask != null) {
                            Audio481727.this.pendingTask.cancel(true);
                            Audio481727.this.pendingTask = null;
                            Audio481727.this.pendingTrackItem = null;
                            Audio481727.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the menu, pins or removes share, and keeps refresh only when the playlist can be
     * expanded. A progress request stored before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With share visible, it is always shown as an action with the share icon.
        if (this.shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept only while the refresh action is needed, and a null value makes
        // showRefreshItem store its request.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressRefreshPending) {
                showRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the superclass variant that takes the inflater and a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the fetch and drops the service reference before the superclass is destroyed.
     */
    @Override
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrackItem = null;
        // Unbinding has already happened in onStop. This only drops the reference.
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Only cases that set handled stop here. The shuffle items do not set it, so they also reach
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String message = "";
        // The repeat items act only when a playlist exists, and otherwise fall through to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // The shuffle items work without a playlist, because the mode is still stored and sent
            // to the service.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Builds the text from the service's now-playing title and a shareable URI. Without a
            // track, it uses the playlist's current item, and failing both it uses the app name.
            case R.id.share:
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    message = describeItem(this.playlist.getCurrentItem());
                }
                // Example: with no track and no current index, the text becomes the listening_to
                // string with the app name.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppName.getName(this, this.appNameResId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            // Sends the stop action when bound. The item counts as handled either way.
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (handled) {
            return handled;
        }
        handled = super.onOptionsItemSelected(item);
        return handled;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                shuffleMode = getShuffleModeOrDefault();
                MenuItem subItem = subMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatModeOrDefault();
                // Starts as off, and only ONE_TRACK and ALL_TRACKS change it.
                int whichItem = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        whichItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        whichItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(whichItem);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the scroll and player state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        this.retainingInstance = false;
    }

    /**
     * Builds a share sentence from the title with artist, album and year in parentheses, then a
     * shareable URI. Example: title "Song", artist "A", no album, year "1999" gives "Song (A,
     * 1999)". Without a title, only a non-empty URI is used. An empty result returns "" rather
     * than a sentence.
     */
    private String describeItem(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            String itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                title = itemTitle;
                // The parentheses are added only when at least one of artist, album or year is
                // present, and the parts are joined with ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    title = itemTitle + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // The URI is appended after a space only when hasShareableUri allows it.
                if (audioItem.hasShareableUri()) {
                    title = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
            } else {
                // A titleless item falls back to its URI, and a null or empty URI leaves the text
                // empty.
                String url = audioItem.uri;
                title = "";
                if (url != null) {
                    title = "";
                    if (url.length() > 0) {
                        title = audioItem.uri;
                    }
                }
            }
        }
        // Wraps the text in the listening_to string, or returns "" so the callers can substitute
        // their own fallback.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the metadata fetch behind dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The superclass runs first, for both ids.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section (artist, album, year, stream, description) has its heading, divider
                // and text hidden when its value is empty and shown
                // otherwise.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    // An empty title shows the track_has_no_title string instead of leaving the
                    // field blank.
                    TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                            textView.setText(getString(R.string.track_has_no_title));
                        } else {
                            textView.setText(this.trackInfoTitle);
                        }
                    }
                    // The same three views are looked up again for each following section, reusing
                    // the variables.
                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    View text = this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            ((TextView) text).setText(this.trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    text = this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            ((TextView) text).setText(this.trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    text = this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            ((TextView) text).setText(this.trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    text = this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            ((TextView) text).setText(this.trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    text = this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                            return;
                        }
                        return;
                    }
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        ((TextView) text).setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the dialog has laid out its
                        // text. Scrolling before layout would have no content to move.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio481727.this.trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            // Starts the fetch that matches the track type. Live streams use StreamMetadataTask
            // unless the URI failed before, local assets use AssetMetadataTask, and everything
            // else uses HttpMetadataTask.
            case 3:
                AudioItem trackItem = this.pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.trackType.isLive()) {
                        // A stream that failed with code -3 or -1 before goes straight to basic
                        // info with the empty resolved item.
                        if (hasNewTrackInfo(trackItem.uri)) {
                            StreamCallback callback = new StreamCallback(this, trackItem);
                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            this.pendingTask = task;
                            task.execute(trackItem.uri);
                            return;
                        }
                        showTrackInfo(trackItem, ResolvedItem.empty());
                        return;
                    }
                    // The asset and HTTP fetches share one callback, which opens dialog 2 with the
                    // result.
                    TrackInfoCallbackAdapter callback = new TrackInfoCallbackAdapter(this, trackItem);
                    if (trackItem.isLocalAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        this.pendingTask = task;
                        try {
                            String assetPath;
                            String storagePath = trackItem.uri;
                            // The asset path is the URI alone when the playlist has no folder or
                            // an empty one. Otherwise it is folder + "/" + URI.
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder == null || "".equals(folder)) {
                                assetPath = storagePath;
                            } else {
                                assetPath = folder + "/" + storagePath;
                            }
                            task.execute(getAssets().openFd(assetPath));
                            return;
                        } catch (IOException e) {
                            // On a failed asset open, the pending state is cleared and basic info
                            // is shown through the UI handler.
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingTrackItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new AssetFailureRunnable(this, trackItem));
                            }
                            return;
                        }
                    }
                    // Any non-live track that is not a local asset is fetched by URI.
                    HttpMetadataTask task = new HttpMetadataTask(callback);
                    this.pendingTask = task;
                    task.execute(trackItem.uri);
                    return;
                }
                // Without a pending item, the progress dialog is removed and a failure toast is
                // shown.
                if (this.uiHandler != null) {
                    this.uiHandler.post(new NoTrackRunnable(this));
                }
                return;
            default:
                return;
        }
    }

    /**
     * Request codes 1 to 3 are menu groups, and each maps to a RingtoneManager type. A denial does
     * nothing, and the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * When returning to an expandable playlist, it re-expands if the manager's stored status is
     * EXPANDED, or reloads a file up to a day old if the status is SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Non-expandable playlists are built from resources and need no refresh here.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio481727_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks the instance as retained. onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog fields, the fetch item, the title and the refresh flags under the keys
     * onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is stored only while a fetch is pending, and its presence makes onCreate reload
        // the list with a maximum age of 0.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        View scrollView;
        // The scroll position is read from the live dialog view, so a reopened dialog lands at the
        // same place.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressRefreshPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services, registers the three receivers and refreshes the player. Guards keep
     * each step from repeating while it is still in effect.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Read on each start, so a preference change takes effect when the screen is next shown.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action only when no bind is active or pending. onServiceConnected
        // does the rest.
        if (!(this.serviceBound || this.bindRequested)) {
            this.bindRequested = true;
            Intent startIntent = new Intent("com.lorranix.offline.fullalbum.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.lorranix.offline.fullalbum.extra.PLAYER_TYPE", 0);
            bindService(startIntent, this.serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // A false return from bindService leaves the flag false, so the next onStart tries again.
        if (!this.cacheServiceBound) {
            this.cacheServiceBound = bindService(new Intent(this, AudioCacheService.class),
                    this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The filter lists every action AudioServiceReceiver handles or ignores.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorranix.offline.fullalbum.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lorranix.offline.fullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lorranix.offline.fullalbum.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lorranix.offline.fullalbum.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lorranix.offline.fullalbum.broadcast.ERROR");
            // All three filters add CATEGORY_DEFAULT, so broadcasts must carry it to match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringIntentFilter = new IntentFilter(
                    "com.lorranix.offline.fullalbum.SetRingtoneService.RINGTONE_SET");
            ringIntentFilter.addAction("com.lorranix.offline.fullalbum.SetRingtoneService.ERROR");
            ringIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringIntentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter(
                    "com.lorranix.offline.fullalbum.Audio481727.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.lorranix.offline.fullalbum.Audio481727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.lorranix.offline.fullalbum.Audio481727.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.lorranix.offline.fullalbum.Audio481727.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.lorranix.offline.fullalbum.Audio481727.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistIntentFilter);
            }
        }
        // Usually runs before the service connects, so it shows the idle player until
        // onServiceConnected refreshes it.
        updatePlayerUi();
    }

    /**
     * Releases what onStart acquired, in the reverse direction.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Saves an expandable list unless the manager reports a save already running.
        if (this.playlistExpandable) {
            if (!Audio481727_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // The sync is cancelled before the cache service is unbound and nulled, so an unfinished
        // run stops at its next item.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinds for both a live binding and one still pending, then clears both flags.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        // cacheService is nulled here, unlike audioService, so the cache paths fall back to
        // intents after a stop.
        if (this.cacheServiceBound) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.cacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Views are looked up again on the next start. hideRefreshItem also drops any stored
        // progress request.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshItem();
    }

    /**
     * A primary colour of -1 leaves the control background unchanged. The title text colour is
     * passed to applyThemeColors as is, where -1 means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleTextColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        // Tints are applied even when no primary colour was given.
        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets the fields behind dialog 2 from the item and any resolved stream data. Artist, album
     * and year are cleared every time, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, ResolvedItem resolvedItem) {
        String shoutcastText;
        // An empty or null resolved item gives only the title, the description and an empty stream
        // section.
        if (resolvedItem != null && resolvedItem != ResolvedItem.empty()) {
            // Uses the platform line separator, so the layout matches the device's line endings.
            String lineFeed = System.getProperty("line.separator");
            if (resolvedItem.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title
                        + lineFeed
                        + lineFeed
                        + resolvedItem.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            // A non-zero status counts as online. The lines give current and unique listeners,
            // peak, max and bitrate, each from a format string.
            shoutcastText = getString(resolvedItem.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineFeed
                    + getString(R.string.metadata_current_listeners,
                        resolvedItem.currentListeners,
                        resolvedItem.uniqueListeners)
                    + lineFeed
                    + getString(R.string.metadata_peak_listeners, resolvedItem.peakListeners)
                    + lineFeed
                    + getString(R.string.metadata_max_listeners, resolvedItem.maxListeners)
                    + lineFeed
                    + getString(R.string.metadata_bitrate, resolvedItem.bitrate);
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the pending fetch at once, then posts the dialog switch to the UI thread, since a
     * resolver callback may arrive on another thread.
     */
    private void showTrackInfo(final AudioItem item, final ResolvedItem resolvedItem) {
        this.pendingTask = null;
        this.pendingTrackItem = null;
        if (this.uiHandler != null) {
            // The posted Runnable removes progress dialog 3, fills the fields, resets the scroll
            // and shows dialog 2, in that order.
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio481727.this.removeDialog(3);
                    Audio481727.this.fillTrackInfo(item, resolvedItem);
                    Audio481727.this.trackInfoScrollY = 0;
                    Audio481727.this.showingTrackInfo = true;
                    Audio481727.this.showDialog(2);
                }
            });
        }
    }

    /**
     * Holds the activity and item for a stream lookup. A resolved result opens the info dialog,
     * and a failure with code -3 or -1 records the URI.
     */
    static final class StreamCallback implements StreamMetadataTask.ResolverCallback {

        final Audio481727 audio;
        final AudioItem item;

        StreamCallback(Audio481727 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        /**
         * Passes the result on to showTrackInfo, which does its UI work through a post.
         */
        @Override
        public final void onResolved(ResolvedItem resolvedItem) {
            audio.showTrackInfo(item, resolvedItem);
        }

        @Override
        public final void onFailed(String uri, int code) {
            // Only codes -3 and -1 keep the uri in lastBadHtml. Other error codes are ignored.
            if (code == -3 || code == -1) {
                audio.lastBadHtml = uri;
            }
        }
    }

    /**
     * Receives asset or HTTP track info and fills the fields directly, then opens dialog 2.
     */
    static final class TrackInfoCallbackAdapter implements TrackInfoCallback {

        final Audio481727 audio;
        final AudioItem item;

        TrackInfoCallbackAdapter(Audio481727 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Runs without a post, so the task delivering this callback must call it on the UI
            // thread.
            audio.removeDialog(3);
            audio.pendingTask = null;
            audio.trackInfoTitle = item.title;
            // A null trackInfo sets artist, album and year to empty strings instead of leaving
            // earlier values in place.
            if (trackInfo != null) {
                audio.trackInfoArtist = trackInfo.artist;
                audio.trackInfoAlbum = trackInfo.album;
                audio.trackInfoYear = trackInfo.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.pendingTrackItem = null;
            audio.showDialog(2);
        }
    }

    /**
     * Posted after an asset fails to open. It shows the dialog with the item's title and
     * description only.
     */
    static final class AssetFailureRunnable implements Runnable {

        final Audio481727 audio;
        final AudioItem item;

        AssetFailureRunnable(Audio481727 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            audio.pendingTask = null;
            audio.pendingTrackItem = null;
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
    }

    /**
     * Posted when dialog 3 is prepared without a pending item. It removes the progress dialog and
     * shows a failure toast.
     */
    static final class NoTrackRunnable implements Runnable {

        final Audio481727 audio;

        NoTrackRunnable(Audio481727 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
