/*
 * Runs the player screen for one fixed audio playlist. The screen has a track list with play,
 * pause, previous, next, shuffle, repeat and seek controls, and a context menu on each row for
 * sounds, sharing, downloads, playback and track info. In onStart it binds a playback service and
 * a cache service, and in onStop it unbinds them. The playback connection either adopts the
 * service's copy of this list or hands the service this one, and the cache connection starts a
 * background task that reconciles each row's cache state. The list comes either from resource
 * arrays directly or, when expandable, from a playlist manager service whose load and expand
 * results arrive as local broadcasts, as do player state changes that drive the seek bar, times,
 * title and buttons. Shuffle and repeat choices are stored in shared preferences and read back
 * first wherever the effective mode is needed.
 */
package com.lorranix.offline.fullalbum;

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
 * The activity is its own click listener for the control buttons. It is also the adapter's
 * listener for row clicks and row context menus, so the list adapter calls back into this class
 * for both kinds of event.
 */
public class Audio481717 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Shared by all instances and created once in the static block. It is consulted only by
     * isParentReachable, which passes the "material" key.
     */
    private static AndromoActivity.NavigationHelper parentChecker;
    private static boolean activeByDefault;
    /**
     * Taken from the binder's service reference when the connection arrives, and set to null in
     * onDestroy. Binding is asynchronous, so almost every method checks this for null before using
     * it.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true only when the connection callback runs. serviceBindRequested is
     * set as soon as bindService is called, so onStart does not bind a second time while a
     * connection is still pending, and onStop unbinds in either case.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The cache service bound in onStart. cacheBound first holds the result of bindService and is
     * set true again when the connection arrives.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheApi cacheHandle;
    /**
     * Each receiver is created and registered in onStart and is unregistered and set to null in
     * onStop. A null field therefore means the receiver is not registered at that moment.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate. All three receivers register with it, so they only receive broadcasts
     * sent inside this app's process through the same manager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The running fetch behind the track info dialog, or null when none runs. It is cancelled when
     * the progress dialog is cancelled and when the activity is destroyed, and cleared when a
     * result or error arrives.
     */
    MetadataTask trackInfoTask;
    /**
     * Started each time the cache service connects and cancelled in onStop, so at most one sync
     * runs per started period of the activity.
     */
    private CacheSyncTask cacheTask;
    /**
     * Per-kind switches for the row context menu, all true from the constructor. Each switch is
     * checked when the menu is built and checked again when its entry is chosen.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * When false, onCreateOptionsMenu removes the share action from the options menu; when true,
     * the action is kept as an always-visible icon.
     */
    private boolean shareMenuVisible;
    /**
     * The activity's own playlist. It can be replaced by the service's copy when both are the same
     * playlist, or by the manager's loaded or expanded list. Rows, sharing and the sound actions
     * all read from it.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The content view of the track info dialog. It is inflated in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState reads its scroll view to keep the scroll offset.
     */
    private View trackInfoView;
    /**
     * When true, track 0 is played once both the playlist and the service are available. onCreate
     * sets it to false, and the service connection and refreshAdapter clear it after handling
     * autoplay.
     */
    private boolean pendingAutoPlay;
    /**
     * -1 means no sound change is pending. The request code holds menu kind 1 to 3, the index a track.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * The track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed
     * once, by refreshAdapter or by the service connection, whichever first finds both a playlist
     * and a service. A request consumed by refreshAdapter is dropped without playing when the
     * service is already busy with this list.
     */
    private int autoPlayTrack;
    /**
     * True when the track resources describe a list that the manager service must expand. The list
     * is then loaded, saved and refreshed through that service instead of being built directly
     * from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether the refresh action stays in the options menu. It is saved with the instance
     * state, so a recreated activity keeps or drops the action the same way.
     */
    private boolean refreshNeeded;
    /**
     * Records a refresh animation that was requested before the menu existed. It is saved with the
     * instance state so the animation starts again after recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    private MenuItem refreshItem;
    /**
     * Read from the podcast preferences each time the activity starts.
     */
    private PlayerType playerType;
    /**
     * One toast that is made once and reused, so quick mode changes replace the shown message
     * instead of queueing a new toast each time.
     */
    private Toast toast;
    /**
     * Views that are looked up lazily and cached. onStop clears seekBar and titleView, and
     * playTrackAt clears titleView, so both are looked up again later.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The last text given to setTrackTitle. It is kept even without a view so that it can be saved
     * in the instance state, restored in onCreate and compared with the no_track string.
     */
    private String statusText;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The toolbar colour from onToolbarSwatchReady, used as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * -1 until onCreate resolves it. It is used by both share paths when no track text is
     * available, so the shared text names the app instead.
     */
    int appNameResId;
    /**
     * Colour of the active controls, and of shuffle and repeat when they are on. inactiveColor
     * colours them when off. Both start with the same fixed value, and applyColorTheme later
     * replaces them with colours from the theme.
     */
    private int iconColor;
    private int inactiveColor;
    /**
     * The scroll offset of the track info dialog. It is saved with the instance state and
     * reapplied when the dialog is prepared, and each new track info resets it to 0 so it opens at
     * the top.
     */
    int trackInfoScrollY;
    /**
     * Text for the sections of the track info dialog. A null or empty value hides that section
     * together with its heading and divider line.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose track info is being fetched. It is saved in the instance state, so after
     * recreation onPrepareDialog for dialog 3 starts the fetch again for the same item.
     */
    AudioItem pendingTrackItem;
    /**
     * The uri of the last live stream whose status lookup failed with code -3 or -1. That stream
     * is not queried again; its info dialog is built from the item alone. It is kept across
     * recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is shown. Its OK button and cancel clear it, it is saved
     * with the instance state, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Flipped by every blink tick. When a tick finds it true it shows the current-time view,
     * otherwise it hides the view, so consecutive ticks alternate.
     */
    private boolean blinkVisible;
    /**
     * A Handler made with no arguments in the constructor is tied to the creating thread's looper.
     * For an activity that is the main thread, so posted runnables can touch views and dialogs.
     */
    private final Handler handler;
    /**
     * The rotation of the default display, captured in onCreate; -1 until then.
     */
    private int displayRotation;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Drives the blinking current time while paused. It is started on a Paused state, both from
     * the broadcast and when the service connects, and stopped by resetBlink.
     */
    private BlinkTimer blinkTimer;
    /**
     * Refreshes the seek bar and time label and reposts itself each second while the service is
     * playing.
     */
    private Runnable progressUpdater;
    
    static {
        // Runs once when the class is loaded, so every instance shares the same helper.
        Audio481717.parentChecker = new AndromoActivity.NavigationHelper();
        Audio481717.activeByDefault = true;
    }
    
    /**
     * Sets the defaults and builds the callbacks used later: the two service connections, the
     * blink tick and the progress updater. No view is touched here, because the layout does not
     * exist until onCreate.
     */
    public Audio481717() {
        super();
        this.appNameResId = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Both colours start equal, so shuffle and repeat look the same as the other controls
        // until applyColorTheme derives the inactive colour from the theme.
        this.iconColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneAllowed = true;
        this.notificationAllowed = true;
        this.alarmAllowed = true;
        this.shareAllowed = true;
        this.shareMenuVisible = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // Called when the playback service connects. It reconciles the two playlists and then
        // performs any pending autoplay, so autoplay never runs before the service has a list.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                // The binder only carries a reference to the service. The null checks below allow
                // for a reference that yields null.
                Audio481717.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio481717.this.serviceBound = true;
                // The controls are redrawn first, so the seek bar and title show the service's
                // current track before the playlists are reconciled.
                Audio481717.this.updatePlayerUi();
                // When the service is paused on this same list, the time display starts blinking
                // again, as it did before the connection was lost.
                if (Audio481717.this.audioService != null && Audio481717.this.isPlayingCurrentPlaylist() && Audio481717.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (Audio481717.this.blinkTimer != null) {
                        Audio481717.this.blinkTimer.start();
                    }
                }
                if (Audio481717.this.playlist != null && Audio481717.this.audioService != null) {
                    final Playlist servicePlaylist = Audio481717.this.audioService.getPlaylist();
                    // If the service already holds a non-empty list that is the same playlist, the
                    // service's copy replaces ours, so both share one object with its current
                    // index and order, and the adapter shows it. A different non-empty list is
                    // left alone. An empty or missing service list receives ours.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio481717.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio481717.this.playlist = servicePlaylist;
                            // The error count and autoplay are reset with the hand-over, as
                            // playTrackAt does when it hands over the list.
                            Audio481717.this.audioService.errorCount = 0;
                            Audio481717.this.audioService.setAutoPlay(false);
                            final PlaylistAdapter adapter = (PlaylistAdapter) Audio481717.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        Audio481717.this.audioService.setPlaylist(Audio481717.this.playlist);
                        Audio481717.this.audioService.errorCount = 0;
                        Audio481717.this.audioService.setAutoPlay(false);
                    }
                    // A track index from the launch intent wins over the play-from-start flag.
                    // Both are cleared here, so a later reconnect does not start playback again.
                    if (Audio481717.this.autoPlayTrack >= 0) {
                        Audio481717.this.playTrackAt(Audio481717.this.autoPlayTrack);
                        Audio481717.this.autoPlayTrack = -1;
                        Audio481717.this.pendingAutoPlay = false;
                    }
                    else if (Audio481717.this.pendingAutoPlay) {
                        Audio481717.this.playTrackAt(0);
                        Audio481717.this.pendingAutoPlay = false;
                    }
                }
                // The icons use the stored preference first, so they are right even before any
                // playlist has loaded.
                Audio481717.this.updateShuffleIcon(Audio481717.this.getEffectiveShuffleMode());
                Audio481717.this.updateRepeatIcon(Audio481717.this.getEffectiveRepeatMode());
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                Audio481717.this.serviceBound = false;
            }
        };
        // Called when the cache service connects. It selects the cache file and then starts the
        // task that reconciles the rows' cache states.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                Audio481717.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio481717.this.cacheBound = true;
                // The shared cache file is selected first, and this activity's own cache file is
                // then merged into it, before the sync task reads any item state.
                Audio481717.this.audioCacheService.switchCacheFile("audio_cache.dat");
                Audio481717.this.audioCacheService.mergeCacheFile("Audio481717_cache.dat");
                // The rows' cache states are brought in line with the files and the player.
                Audio481717.this.cacheTask = new CacheSyncTask();
                // The task reads this activity's playlist and service fields through this
                // reference from its background thread.
                Audio481717.this.cacheTask.activity = Audio481717.this;
                Audio481717.this.cacheTask.execute();
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                Audio481717.this.cacheBound = false;
                Audio481717.this.cacheHandle = null;
            }
        };
        // Each tick alternates the current-time view between visible and hidden, so the time
        // blinks for as long as the timer runs.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio481717.this.currentTimeView != null) {
                    if (Audio481717.this.blinkVisible) {
                        Audio481717.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Audio481717.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    // Flipped after the visibility is set, so the next tick does the opposite.
                    Audio481717.this.blinkVisible = !Audio481717.this.blinkVisible;
                }
            }
        });
        // Updates the seek bar and current time from the service's position, then schedules itself
        // again while playback continues.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio481717.this.audioService != null) {
                    if (Audio481717.this.seekBar != null) {
                        final int position = Audio481717.this.audioService.getPosition();
                        // -1 means the service has no position. The bar still receives -1, which
                        // SeekBar clamps to its minimum, and the label shows 0:00.
                        if (position != -1) {
                            Audio481717.this.seekBar.setProgress(position);
                            Audio481717.this.setCurrentTime(TimeFormatter.format(position));
                        }
                        else {
                            Audio481717.this.seekBar.setProgress(position);
                            Audio481717.this.setCurrentTime("0:00");
                        }
                        // Reposts itself every 1000 ms only while the service plays. When playback
                        // stops, the chain ends until updatePlayerUi starts it again.
                        if (Audio481717.this.audioService.isPlaying()) {
                            Audio481717.this.seekBar.postDelayed(Audio481717.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }
    
    /**
     * Builds the share text for an item. Title "Song", artist "A", year "1999" and no album give
     * "Song (A, 1999)"; title and year alone give "Song (1999)". Items with a web link get a space and
     * their URI appended. Without a title only the URI is used.
     */
    private String describeTrack(final AudioItem audioItem) {
        // Stays empty when the item is null or has neither title nor uri, which makes the method
        // return an empty string.
        String itemName = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                boolean hasArtist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                else {
                    hasArtist = false;
                }
                boolean hasAlbum;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                else {
                    hasAlbum = false;
                }
                boolean hasYear;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                else {
                    hasYear = false;
                }
                // name starts as the bare title. The bracketed part is added only when at least
                // one of artist, album or year is present.
                String name = title;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    // The artist comes first, then the album, then the year, joined by ", ". Title
                    // "Song", artist "A", album "B" and year "1999" give "Song (A, B, 1999)".
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        name = details;
                        if (hasYear) {
                            name = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        name = details + album;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    }
                    else {
                        name = details;
                        if (hasYear) {
                            name = details + year;
                        }
                    }
                    name += ")";
                }
                // When the item has a shareable uri, it follows the name after one space, for
                // example "Song (1999) " followed by the uri.
                if (audioItem.hasShareableUri()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    itemName = name + audioItem.uri;
                }
                else {
                    itemName = name;
                }
            }
            else {
                // With no title the uri alone is used, and this branch never adds artist, album or
                // year.
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    itemName = audioItem.uri;
                }
            }
        }
        // Wrapped in the listening_to string; empty when there is nothing to describe, so the
        // caller falls back to the app name.
        return itemName.length() > 0 ? this.getString(R.string.listening_to, itemName) : "";
    }
    
    /**
     * Second step of setting a sound, once write-settings access is granted: this asks for storage
     * access. requestCode is the menu kind (1 ringtone, 2 notification, 3 alarm), which is also the
     * permission request code; trackIndex is the track index.
     */
    private void setRingtoneWithPermission(final int requestCode, final int trackIndex) {
        // The pair is stored before any dialog or request, so the dialog callbacks and
        // onRequestPermissionsResult can read it later.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // A rationale is shown first when the system asks for one, which is after an earlier
            // refusal. Otherwise the system request is made at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionRationale(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // The menu kind is the request code, so onRequestPermissionsResult
                            // can tell which kind of sound was asked for.
                            ActivityCompat.requestPermissions(Audio481717.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio481717.this.pendingRequestCode);
                            return;
                        }
                        // Any button other than OK drops the stored request, including the
                        // negative button, because both buttons share this listener.
                        Audio481717.this.pendingRequestCode = -1;
                        Audio481717.this.pendingTrackIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio481717.this.pendingRequestCode = -1;
                        Audio481717.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // The menu kind doubles as the request code, so onRequestPermissionsResult knows
                // which sound to set.
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            // Storage access is already granted, so the sound is set at once and the pair is
            // cleared, because no permission callback will follow.
            switch (requestCode) {
                case 1: {
                    this.setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }
    
    /**
     * Asks the playlist manager service to load the saved playlist file. maxAgeMillis is passed
     * along as the largest file age to accept. PlaylistManagerReceiver handles the PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast that answers it.
     */
    private void loadPlaylistFile(final long maxAgeMillis) {
        final Intent intent = new Intent("com.lorranix.offline.fullalbum.Audio481717.PlaylistManager.action.LOAD", null, this, Audio481717_PlaylistManager.class);
        intent.putExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.FILENAME", "Audio481717_playlist.json");
        intent.putExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    
    // Fills the track info fields from the stream's status data, or from the item alone when there is none.
    private void applyStreamMetadata(final AudioItem audioItem, final ResolvedItem resolvedItem) {
        String shoutcast;
        // ResolvedItem.empty() is compared by identity, so only that shared instance counts as no
        // status data.
        if (resolvedItem != null && resolvedItem != ResolvedItem.empty()) {
            final String separator = System.getProperty("line.separator");
            // With a song title, the dialog title is the item title, a blank line and then the
            // song. A station "Radio" playing "Song" shows "Radio", an empty line and "Song".
            this.trackInfoTitle = resolvedItem.getSongTitle().length() > 0 ? audioItem.title + separator + separator + resolvedItem.getSongTitle() : audioItem.title;
            // Five lines in order: online or offline (a non-zero status means online), current and
            // unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcast = new StringBuilder()
                    .append(this.getString(resolvedItem.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, resolvedItem.currentListeners, resolvedItem.uniqueListeners)).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, resolvedItem.peakListeners)).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, resolvedItem.maxListeners)).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, resolvedItem.bitrate)).toString();
        }
        else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked, which hides those sections for stream info.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }
    
    /**
     * The last step of a track info fetch. It clears the task and the pending item, then posts to
     * the handler a swap from the progress dialog (3) to the info dialog (2), so the dialog work
     * runs on the handler's thread after the caller returns.
     */
    private void showTrackInfo(final AudioItem audioItem, final ResolvedItem resolvedItem) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio481717.this.removeDialog(3);
                    Audio481717.this.applyStreamMetadata(audioItem, resolvedItem);
                    Audio481717.this.trackInfoScrollY = 0;
                    Audio481717.this.showingTrackInfo = true;
                    Audio481717.this.showDialog(2);
                }
            });
        }
    }
    
    /**
     * SEQUENTIAL draws the shuffle icon in the inactive colour, and SHUFFLE keeps the current
     * drawable in the active colour. Any other mode falls back to the inactive look and returns
     * early.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.iconColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Applies the mode to both the activity's list and the service's list. It then updates the
     * icon, stores the mode under PLAYLIST_MODE and shows the toast when one is given.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled only when hasSameOrder reports a different order. When
            // both fields refer to one object, which was shuffled just above, it is not shuffled a
            // second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the change before returning, so the next getSavedShuffleMode reads
                // the new mode.
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }
    
    /**
     * OFF and ALL_TRACKS use the plain repeat icon, and ONE_TRACK uses the repeat-one icon. OFF is
     * drawn in the inactive colour, the other two in the active colour.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.iconColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    color = this.iconColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Follows the same steps as setShuffleMode: the service first, then our list, the icon, the
     * REPEAT_MODE preference and an optional toast. The options menu passes null, so it shows no
     * toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }
    
    /**
     * Both buttons call the same click listener, which tells them apart by its which argument.
     * Back or a touch outside the dialog calls the cancel listener instead.
     */
    private void showPermissionRationale(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is on this list, so playback of another list still shows play here.
     */
    private void updatePlayPauseVisibility(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * False without a cache service or without a non-empty file name. Otherwise the result is
     * whether a file exists at the path the service gives for that name.
     */
    private boolean isCachedFilePresent(final String filename) {
        return this.audioCacheService != null && filename != null && filename.length() > 0 && new File(this.audioCacheService.getCachedFilePath(filename)).exists();
    }
    
    /**
     * True for any non-null uri other than the last failed one. A null uri gives false, so no
     * lookup starts without an address.
     */
    private boolean isDifferentBadHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }
    
    /**
     * The first step when the app may not write system settings. After the rationale, the system's
     * write-settings screen opens with request code 50, and onActivityResult continues with
     * setRingtoneWithPermission once access is granted.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionRationale(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.lorranix.offline.fullalbum"));
                    Audio481717.this.startActivityForResult(intent, 50);
                    return;
                }
                Audio481717.this.pendingRequestCode = -1;
                Audio481717.this.pendingTrackIndex = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio481717.this.pendingRequestCode = -1;
                Audio481717.this.pendingTrackIndex = -1;
            }
        });
    }
    
    // Hands the reloaded playlist to the service, keeping the service's current track when it plays the same list.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginUpdate();
                // When the service does not hold the very list we had, the new list replaces it
                // only if it is the same playlist. A different playlist in the service is left
                // untouched, and the method returns before setPlaylist.
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only when its item is the service's
                    // current item. Otherwise the current item is found in the new list, first as
                    // an item and then by uri, giving -1 if neither finds it.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new list leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so rows and saveListPosition
                // see the real state.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            // Reached when the service held our list, the same playlist, or no list at all.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.errorCount = 0;
        }
    }
    
    /**
     * The toast is made once with empty text. Later calls only replace the text and show it again,
     * so messages never pile up.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    /**
     * A color of -1 means the primary colour of the toolbar theme; any other value is used
     * directly. The inactive colour is the toolbar theme's secondary colour for that icon colour,
     * or equals the icon colour when there is no toolbar theme.
     */
    private void applyColorTheme(int color) {
        // With -1 and no toolbar theme, iconColor keeps its earlier value, so the controls keep
        // their last colours.
        if (color == -1) {
            final int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeAttributes.getPrimaryColor(ThemeAttributes.getThemeAttributes(this, toolbarTheme));
                this.iconColor = color;
            }
        }
        else {
            this.iconColor = color;
        }
        color = this.iconColor;
        this.inactiveColor = color;
        final int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.getThemeAttributes(this, toolbarTheme), this.iconColor);
        }
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.iconColor);
        }
        final TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.iconColor);
        }
        final ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.iconColor);
        }
    }
    
    /**
     * Takes a track index and a sound type of 1, 2 or 4. Checks run in order: mounted external
     * storage, a playlist, a valid index, not a live stream, and for ringtones a phone radio. Each
     * failure shows its own toast.
     */
    private void setRingtoneFromItem(final int trackIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // The toast names the sound type through getRingtoneTypeLabel, so only the
                    // three RingtoneManager types may reach this method.
                    if (audioItem.trackType.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The work is handed to SetRingtoneService with the item, the playlist
                        // folder and the sound type. SetRingtoneReceiver is registered for that
                        // service's RINGTONE_SET and ERROR broadcasts.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lorranix.offline.fullalbum.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.lorranix.offline.fullalbum.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.lorranix.offline.fullalbum.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Like setCurrentTime, the view is looked up once and cached. A missing view makes the call do
     * nothing.
     */
    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    /**
     * Sets the current index, hands the list to the service and starts it with a play intent
     * carrying the index. The item is read from the adapter, so nothing plays before the adapter
     * exists or for an index it has no item for.
     */
    private void playTrackAt(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(currentIndex);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.errorCount = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.lorranix.offline.fullalbum.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Clearing titleView makes updatePlayerUi take the service's now-playing text instead
            // of keeping the old title.
            this.titleView = null;
            // If the service is not bound yet, the same play intent is used to bind, and the
            // connection callback redraws the controls. Otherwise they are redrawn at once.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updatePlayerUi();
            }
        }
    }
    
    /**
     * The view is looked up once and cached, and onStop does not clear it, unlike seekBar and
     * titleView.
     */
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Maps TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to their labels. Any other value throws
     * IllegalArgumentException, which callers avoid by passing only those three types.
     */
    private String getRingtoneTypeLabel(final int ringtoneType) {
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }
    
    /**
     * statusText is updated even when the view is missing, so it can be saved and compared later.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }
    
    /**
     * Asks the manager service to build the full list from the four track resource arrays and to
     * save it to the playlist file afterwards. The template set as the manager's current playlist
     * carries the id and the effective modes. The refresh animation starts here and
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.lorranix.offline.fullalbum.Audio481717.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio481717_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio481717/playlist_913220_647135_481717";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getEffectiveShuffleMode();
        playlistBuilder.repeatMode = this.getEffectiveRepeatMode();
        playlistBuilder.activityClassName = this.getClass().getName();
        // The template is stored as the manager's current playlist before the intent is sent.
        Audio481717_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio481717_track_files);
        intent.putExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio481717_track_titles);
        intent.putExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio481717_track_descriptions);
        intent.putExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio481717_track_types);
        intent.putExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.FILENAME", "Audio481717_playlist.json");
        intent.putExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }
    
    /**
     * Creates the adapter once and afterwards only swaps its playlist. Autoplay runs only when the
     * service is stopped, or paused on another list, so a paused session of this list is not
     * restarted. A requested track index is dropped either way.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The activity is passed three times: as context, as row click listener and as context
            // menu listener.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio481717));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // Scrolls to the row stored by saveListPosition, after the adapter has the new list.
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Example: stopped service, play; paused on another list, play; paused on this
                // list, left paused; playing anything, not interrupted.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.pendingAutoPlay) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(0);
                }
            }
            this.pendingAutoPlay = false;
        }
    }
    
    /**
     * The named preference file that holds PLAYLIST_MODE and REPEAT_MODE, separate from this
     * activity's own preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.lorranix.offline.fullalbum.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * The stored preference wins. getSavedRepeatMode falls back to OFF whenever the key is
     * missing, so the playlist, service and default branches are reached only if getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode;
        if ((repeatMode = this.getSavedRepeatMode()) == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * Works like getEffectiveRepeatMode. A missing key reads as SEQUENTIAL, so the later branches
     * need getPrefs to return null.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        if ((shuffleMode = this.getSavedShuffleMode()) == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * valueOf throws IllegalArgumentException for a stored name that is not in the enum.
     * setRepeatMode writes only enum names, so stored values always match.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        return repeatMode;
    }
    
    /**
     * Reads PLAYLIST_MODE as an enum name with SEQUENTIAL as the default. setShuffleMode is the
     * writer.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        return shuffleMode;
    }
    
    /**
     * Scrolls to the first row stored by saveListPosition, or to row 0 when nothing is stored.
     */
    private void restoreListPosition() {
        // getPreferences is a private file for this activity alone, separate from getPrefs.
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int position = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }
    
    /**
     * Stores the first fully visible row, plus the playlist's player state and current index, in
     * this activity's own preferences. It runs in onPause and before a refresh, and nothing is
     * stored without a layout manager.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            // NO_POSITION means no row is fully visible; row 0 is stored instead.
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * True only when the service exists and its list is the same playlist as ours. The controls
     * use it to choose between acting on the service and only moving the local list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    /**
     * Before Android 6.0 (API 23) write-settings access comes with installation, so the result is
     * true. From then on Settings.System.canWrite decides.
     */
    private boolean canWriteSystemSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                canWrite = false;
            }
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }
    
    /**
     * A device without a telephony manager counts as having a phone. PHONE_TYPE_NONE means no phone
     * radio, which hides the ringtone menu entry.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Only the MEDIA_MOUNTED state counts, so storage mounted read-only also fails this check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    // Without a refresh item yet, the animation is started once the menu is created.
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }
    
    /**
     * Also clears the deferred flag, so a menu created later does not start the animation again.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }
    
    /**
     * Redraws every player control from the service. When the service is on this list, the seek
     * bar is enabled with the track's duration as its maximum and the progress updater is
     * scheduled while playing. Otherwise everything resets to 0:00, the no_track title, no
     * blinking and rebound rows.
     */
    private void updatePlayerUi() {
        // Looked up on every call, because onStop clears the field.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's now-playing text is taken only when no title view is cached or
                    // the title is missing or still no_track. playTrackAt clears titleView to
                    // force this branch.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        // Starts the progress chain. progressUpdater keeps reposting itself for as
                        // long as playback lasts.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // The listener is set again on each call, and the newest replaces any earlier one.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags seek; progress set by code calls this listener with fromUser
                        // false.
                        if (fromUser && Audio481717.this.audioService != null) {
                            if (Audio481717.this.isPlayingCurrentPlaylist()) {
                                Audio481717.this.audioService.seekTo(progress);
                            }
                            // The label follows the drag even when the service plays another list,
                            // though no seek happens then.
                            Audio481717.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseVisibility(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseVisibility(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.resetBlink();
                // All rows are rebound after the reset, so none of them keeps showing the earlier
                // playback.
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Hands this.playlist to the manager as its current playlist, then asks it to write that list
     * to the playlist file. The receiver takes no action on the PLAYLIST_SAVED broadcast.
     */
    private void savePlaylistFile() {
        final Intent intent = new Intent("com.lorranix.offline.fullalbum.Audio481717.PlaylistManager.action.SAVE", null, this, Audio481717_PlaylistManager.class);
        intent.putExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.FILENAME", "Audio481717_playlist.json");
        Audio481717_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * Stops the blinking and leaves the time visible. It does nothing until the time view has been
     * looked up.
     */
    private void resetBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public final void onTrackClick(final int position) {
        // A negative position is ignored, so no play request goes out for it.
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }
    
    /**
     * Each entry's group id is its action and its item id is the row position, which
     * onContextItemSelected reads back. Group 6 is track info, 1 to 3 the sound kinds, 4 share,
     * and 11 to 19 download and playback actions.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in
            // setRingtoneFromItem.
            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Groups 11 to 19 are offered only where onContextItemSelected can act on them.
            if (audioItem != null) {
                // Without the cache service, the state counts as NONE.
                final CacheItem.CacheState cacheState = this.audioCacheService != null ? this.audioCacheService.getCacheItem(audioItem.uri).state : CacheItem.CacheState.NONE;
                final boolean downloading = cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
                final boolean downloaded = this.audioCacheService != null && this.audioCacheService.hasDownloadedFile(audioItem.uri);
                // Download entries need a downloadable item that is not live and is neither
                // queued, downloading nor already downloaded.
                final boolean remote = audioItem.isDownloadable() && !audioItem.trackType.isLive();
                if (remote && !downloading && !downloaded) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (downloading) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                if (this.audioService != null) {
                    // Play while nothing plays, play now while another track plays, pause for the
                    // playing track.
                    final boolean current = this.isPlayingCurrentPlaylist() && this.playlist.isCurrentIndex(position);
                    if (!this.audioService.isPlaying()) {
                        menu.add(14, position, 0, R.string.audio_context_menu_play);
                    }
                    else if (!current) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play_now);
                    }
                    else {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (current && !this.audioService.isStopped()) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    // Restart is offered for the current track, or for any item the cache service
                    // tracks, whose stored progress the restart resets.
                    if (current || (this.audioCacheService != null && this.audioCacheService.isItemTracked(audioItem.uri))) {
                        menu.add(18, position, 0, R.string.audio_context_menu_restart);
                    }
                }
                if (downloaded) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio481717_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * Answers through the shared helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio481717.parentChecker.isParentReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Request 50 returns from the write-settings screen. With access now granted and a sound
     * request pending, the storage step runs next. Without access, the pending request is dropped.
     * Every result also reaches the superclass.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSystemSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Control buttons act on the service while it holds this list, and otherwise only move the
     * local current index and redraw the rows.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (this.audioService != null) {
                        // Play hands our list over first, so it starts this list even when the
                        // service held another. The track is our current index, or 0 without a
                        // list.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.errorCount = 0;
                        final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        int currentIndex;
                        if (this.playlist != null) {
                            currentIndex = this.playlist.getCurrentIndex();
                        }
                        else {
                            currentIndex = 0;
                        }
                        intent.putExtra("com.lorranix.offline.fullalbum.extra.TRACK_INDEX", currentIndex);
                        // Player type 0 is also what onStart sends when binding.
                        intent.putExtra("com.lorranix.offline.fullalbum.extra.PLAYER_TYPE", 0);
                        this.startService(intent);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return;
                    }
                    break;
                }
                case R.id.pause: {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    break;
                }
                case R.id.stop: {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    break;
                }
                case R.id.prev: {
                    // Previous and next go to the service only while it plays this list. Otherwise
                    // the local index moves, the rows are redrawn, and without a list a toast
                    // appears.
                    if (this.isPlayingCurrentPlaylist()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.previous();
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                case R.id.next: {
                    if (this.isPlayingCurrentPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // Toggles between the two shuffle modes, using the effective mode as the current
                // one, and shows the matching toast.
                case R.id.indicator_shuffle: {
                    if (this.getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    return;
                }
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                case R.id.indicator_repeat: {
                    final Playlist.RepeatMode effectiveRepeatMode = this.getEffectiveRepeatMode();
                    switch (effectiveRepeatMode) {
                        case OFF: {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            return;
                        }
                        case ALL_TRACKS: {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Dispatches on the group id set in onCreateItemContextMenu, with the item id as the row
     * position.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int position = menuItem.getItemId();
        // An item id of INVALID_POSITION carries no track index and goes to the superclass.
        if (position != AdapterView.INVALID_POSITION) {
            final int groupId = menuItem.getGroupId();
            // Group 6, track info, is handled in the else branch at the end.
            if (groupId != 6) {
                switch (groupId) {
                    case 1: {
                        // Each sound kind checks its switch again. It takes the direct path when
                        // settings may be written and otherwise goes through the settings screen
                        // first.
                        if (this.ringtoneAllowed) {
                            if (this.canWriteSystemSettings()) {
                                this.setRingtoneWithPermission(1, position);
                            }
                            else {
                                this.requestWriteSettingsPermission(1, position);
                            }
                        }
                        break;
                    }
                    case 2: {
                        if (this.notificationAllowed) {
                            if (this.canWriteSystemSettings()) {
                                this.setRingtoneWithPermission(2, position);
                            }
                            else {
                                this.requestWriteSettingsPermission(2, position);
                            }
                        }
                        break;
                    }
                    case 3: {
                        if (this.alarmAllowed) {
                            if (this.canWriteSystemSettings()) {
                                this.setRingtoneWithPermission(3, position);
                            }
                            else {
                                this.requestWriteSettingsPermission(3, position);
                            }
                        }
                        break;
                    }
                    case 4: {
                        if (this.shareAllowed) {
                            Intent intent = null;
                            if (this.playlist != null) {
                                final AudioItem audioItem = this.playlist.getItem(position);
                                if (audioItem != null) {
                                    String shareText;
                                    // An empty description falls back to the listening_to text
                                    // with the app name.
                                    if ((shareText = this.describeTrack(audioItem)).length() == 0) {
                                        shareText = this.getString(R.string.listening_to, AppName.getName(this, this.appNameResId));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                this.startActivity(intent);
                            }
                        }
                        break;
                    }
                    case 11: {
                        if (this.playlist != null) {
                            final AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLive()) {
                                // The play intent is wrapped in a PendingIntent and given to the
                                // download together with a second PendingIntent that reloads the
                                // playlist file. Fresh request codes from IdGenerator keep the two
                                // PendingIntents distinct.
                                final int playRequestCode = IdGenerator.nextId();
                                final String title = audioItem.title;
                                final Intent playIntent = new Intent("com.lorranix.offline.fullalbum.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.lorranix.offline.fullalbum.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.lorranix.offline.fullalbum.extra.PLAYER_TYPE", 0);
                                if (this.playlist != null) {
                                    playIntent.putExtra("com.lorranix.offline.fullalbum.extra.PLAYLIST_ID", this.playlist.id);
                                }
                                playIntent.putExtra("com.lorranix.offline.fullalbum.extra.PLAYLIST_MANAGER_PREFIX", Audio481717_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.lorranix.offline.fullalbum.extra.TITLE", title);
                                }
                                final Intent loadIntent = Audio481717_PlaylistManager.createLoadIntent(this, "Audio481717_playlist.json");
                                playIntent.putExtra("com.lorranix.offline.fullalbum.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                final PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                                if (playPendingIntent != null) {
                                    // A bound cache service is called directly. Otherwise the
                                    // request goes to the service as a DOWNLOAD intent with the
                                    // autoplay extras.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                    }
                                    else {
                                        final Intent downloadIntent = new Intent("com.lorranix.offline.fullalbum.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.lorranix.offline.fullalbum.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.lorranix.offline.fullalbum.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.lorranix.offline.fullalbum.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        this.startService(downloadIntent);
                                    }
                                    getEventName();
                                    this.getActivityTitleForAnalytics();
                                    break;
                                }
                                // Reached only when the play PendingIntent could not be created.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    }
                    case 12: {
                        if (this.playlist != null) {
                            final AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLive()) {
                                // Plain download: an unbound cache service gets a DOWNLOAD intent
                                // with autoplay off, a bound one queues the uri directly.
                                if (this.audioCacheService == null) {
                                    final Intent downloadIntent = new Intent("com.lorranix.offline.fullalbum.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.lorranix.offline.fullalbum.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.lorranix.offline.fullalbum.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                }
                                else {
                                    this.audioCacheService.queueDownload(audioItem.uri);
                                }
                            }
                        }
                        break;
                    }
                    case 13: {
                        if (this.playlist != null && this.audioCacheService != null) {
                            final AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                this.audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    }
                    // Play and play now both start the row's track through playTrackAt.
                    case 14:
                    case 15: {
                        this.playTrackAt(position);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        break;
                    }
                    case 16: {
                        // Pause and stop act only when the service is on this playlist and the
                        // item is its current one.
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.errorCount = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    }
                    case 17: {
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.errorCount = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    }
                    // For the service's current track, restart seeks to 0 and resets the stored
                    // progress. For any other row it only resets the stored progress. Rows are
                    // redrawn only when something was reset.
                    case 18: {
                        if (this.audioService != null && this.playlist != null) {
                            boolean refresh = false;
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                                this.audioService.errorCount = 0;
                                this.audioService.setAutoPlay(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setItemProgress(this.playlist.getTrackUri(position), 0);
                                }
                                refresh = true;
                            }
                            else if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getTrackUri(position), 0);
                                refresh = true;
                            }
                            if (refresh) {
                                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    case 19: {
                        if (this.playlist != null) {
                            final AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                if (this.audioCacheService == null) {
                                    final Intent deleteIntent = new Intent("com.lorranix.offline.fullalbum.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.lorranix.offline.fullalbum.extra.FROM_URI", audioItem.uri);
                                    this.startService(deleteIntent);
                                }
                                else {
                                    this.audioCacheService.deleteCachedFile(audioItem.uri);
                                }
                            }
                        }
                        break;
                    }
                    default: {
                        return super.onContextItemSelected(menuItem);
                    }
                }
            }
            else if (this.playlist != null) {
                final AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null) {
                    this.pendingTrackItem = audioItem;
                    this.showDialog(3);
                }
            }
            // Every group handled here reports true, including sound kinds whose switch is off.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }
    
    /**
     * Builds the controls and the list, restores the track info and refresh state from the bundle,
     * then gets a playlist. The list is built from resources at once, or requested from the
     * manager when it is expandable.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio481717_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        (this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler)).setHasFixedSize(true);
        // The list has a fixed size, so changes in the adapter's contents do not change the
        // RecyclerView's own size.
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 marks the app name id as unresolved.
        if (this.appNameResId == -1) {
            this.appNameResId = AppName.resolveId(this);
        }
        // True when the dialog was showing or a fetch was running when the state was saved.
        boolean trackInfoPending;
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        this.pendingAutoPlay = false;
        // While the manager is still loading, no new load is started, and the registered receiver
        // takes the list when the manager broadcasts it. A fresh start computes expandability, and
        // a restored one keeps the saved value.
        if (Audio481717_PlaylistManager.isLoading(this)) {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio481717_track_types, R.array.Audio481717_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            // A running expansion shows the refresh animation again.
            if (Audio481717_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio481717_track_types, R.array.Audio481717_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // A stored playlist up to one day old is accepted. Zero is passed while a track
                // info dialog or fetch is being restored.
                final long maxAgeMillis = !this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L;
                this.loadPlaylistFile(maxAgeMillis);
            }
            else {
                // A fixed list is built at once from the resource arrays with the effective modes,
                // and the adapter is filled right away.
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio481717/playlist_913220_647135_481717";
                final Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio481717_track_files, R.array.Audio481717_track_titles, R.array.Audio481717_track_descriptions, R.array.Audio481717_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getEffectiveShuffleMode();
                resourceBuilder.repeatMode = this.getEffectiveRepeatMode();
                resourceBuilder.activityClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshAdapter();
            }
        }
        // The volume keys change media volume while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The rotation is read once, when the activity is created.
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 takes the colours from the toolbar theme. onToolbarSwatchReady may apply others
        // later.
        this.applyColorTheme(-1);
    }
    
    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while
     * fetching. Other ids go to the superclass. Each dialog is built once and reused until
     * removeDialog, and onPrepareDialog fills it.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio481717.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio481717.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and drops the pending
                // item. With no task, only the dialog's own cancel happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio481717.this.trackInfoTask != null) {
                            Audio481717.this.trackInfoTask.cancel(true);
                            Audio481717.this.trackInfoTask = null;
                            Audio481717.this.pendingTrackItem = null;
                            Audio481717.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }
    
    /**
     * Share is kept as an always-visible icon or removed. Refresh is kept only when refreshNeeded,
     * and a deferred refresh animation starts here once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }
    
    /**
     * The running fetch is cancelled, so its callbacks do not reach this activity after it is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    /**
     * Handled items return true. Others, including the shuffle choices, also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Only shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before the refresh, so refreshAdapter can scroll back
                // to it.
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Repeat choices need a playlist; without one the item goes to the superclass.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String shareText = "";
                // With a track in the service, the text is listening_to with the now-playing text,
                // plus the uri when it is shareable. Otherwise the list's current item goes
                // through describeTrack. If both give nothing, the app name is used.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeTrack(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppName.getName(this, this.appNameResId));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle choices return false, so the superclass also receives them after the
            // mode is set.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Stop is sent only with a service, but the item counts as handled either way.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }
    
    /**
     * The list position is saved on every pause, so it can be restored after a reload.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }
    
    /**
     * Runs each time a managed dialog is shown. For 3 it starts the fetch that fits the pending
     * item, and for 2 it fills the sections from the track info fields.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3) {
                final AudioItem audioItem = this.pendingTrackItem;
                if (audioItem != null) {
                    // Live items query the stream's status unless the uri is the last failure.
                    // That one is shown at once from the item alone with empty data.
                    if (audioItem.trackType.isLive()) {
                        if (this.isDifferentBadHtml(audioItem.uri)) {
                            // A failure is reported first, then the result (empty after a failure)
                            // goes through showTrackInfo, which clears the pending item and task.
                            final StreamMetadataTask.ResolverCallback streamListener = new StreamMetadataTask.ResolverCallback() {
                                @Override
                                public final void onFailed(final String uri, final int code) {
                                    // Codes -3 and -1 store the uri in lastBadHtml. Other codes are
                                    // ignored.
                                    if (code == -3 || code == -1) {
                                        Audio481717.this.lastBadHtml = uri;
                                    }
                                }
                                
                                @Override
                                public final void onResolved(final ResolvedItem resolvedItem) {
                                    Audio481717.this.showTrackInfo(audioItem, resolvedItem);
                                }
                            };
                            final StreamMetadataTask streamTask = new StreamMetadataTask(streamListener);
                            this.trackInfoTask = streamTask;
                            streamTask.execute(audioItem.uri);
                            return;
                        }
                        this.showTrackInfo(audioItem, ResolvedItem.empty());
                        return;
                    }
                    // The tag-based info listener, shared by local assets and remote files.
                    final MetadataTask.OnlineTrackInfoListener onlineTrackInfoListener = new MetadataTask.OnlineTrackInfoListener() {
                        @Override
                        public final void onTrackInfoError() {
                            Audio481717.this.pendingTrackItem = null;
                            Audio481717.this.trackInfoTask = null;
                            Audio481717.this.removeDialog(3);
                        }
                        
                        @Override
                        public final void onTrackInfoReady(final TrackInfo trackInfo) {
                            if (trackInfo == null) {
                                Audio481717.this.showTrackInfo(audioItem, null);
                                return;
                            }
                            Audio481717.this.trackInfoTask = null;
                            Audio481717.this.pendingTrackItem = null;
                            Audio481717.this.removeDialog(3);
                            final String trackName = trackInfo.getTrackName();
                            Audio481717.this.trackInfoTitle = trackName != null && trackName.length() > 0 ? trackName : audioItem.title;
                            Audio481717.this.trackInfoArtist = trackInfo.getArtist();
                            Audio481717.this.trackInfoAlbum = trackInfo.getAlbum();
                            Audio481717.this.trackInfoYear = trackInfo.getYear();
                            // Without a description in the tags, the item's own one is shown.
                            final String description = trackInfo.getDescription();
                            Audio481717.this.trackInfoDescription = description != null && description.length() > 0 ? description : audioItem.description;
                            Audio481717.this.trackInfoShoutcast = "";
                            Audio481717.this.trackInfoScrollY = 0;
                            Audio481717.this.showingTrackInfo = true;
                            Audio481717.this.showDialog(2);
                        }
                    };
                    // Assets are opened from the app's assets, with the playlist folder, when set,
                    // as a prefix: folder "music" and uri "a.mp3" give "music/a.mp3".
                    if (audioItem.isLocalAsset()) {
                        final AssetMetadataTask assetMetadataTask = new AssetMetadataTask(onlineTrackInfoListener);
                        this.trackInfoTask = assetMetadataTask;
                        try {
                            final String uri = audioItem.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetMetadataTask.execute(this.getAssets().openFd(assetPath));
                            return;
                        }
                        catch (IOException ex) {
                            // When the asset cannot be opened, the info dialog is built from the
                            // item alone. It is posted, so the dialog swap happens after this
                            // prepare call.
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio481717.this.showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // All other items fetch their tags over HTTP from the uri.
                    final HttpMetadataTask httpTask = new HttpMetadataTask(onlineTrackInfoListener);
                    this.trackInfoTask = httpTask;
                    httpTask.execute(audioItem.uri);
                    return;
                }
                // With no pending item the progress dialog is removed and the failure reported. The
                // removal is posted, so it runs after this prepare call returns.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio481717.this.removeDialog(3);
                            Toast.makeText(Audio481717.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
        else if (this.showingTrackInfo && this.trackInfoView != null) {
            final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String text;
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    text = this.trackInfoTitle;
                }
                else {
                    text = this.getString(R.string.track_has_no_title);
                }
                titleText.setText(text);
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, line and text are shown together for a non-empty value and
            // hidden together otherwise. Album, year, the status text and description follow the
            // same pattern.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied after layout, posted so the text has its
                    // height. Only the description branch restores it.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio481717.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }
    
    /**
     * Checks the submenu entries that match the effective modes, so the menu shows the stored
     * choices.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem((this.getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                switch (this.getEffectiveRepeatMode()) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Codes 1 to 3 are the sound kinds from setRingtoneWithPermission. A grant sets the stored
     * track as that sound, and a refusal does nothing. The pending pair is cleared afterwards in
     * every case, even for codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array means the request was interrupted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }
    
    /**
     * For an expandable list coming back to the front, an EXPANDED status expands again and a
     * SAVED status reloads the file up to a day old. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus playlistStatus = Audio481717_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves the track info state and refresh flags that onCreate reads back. The scroll offset is
     * taken from the open dialog's scroll view and kept in the field as well.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View trackInfoScrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = trackInfoScrollView.getScrollY());
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    /**
     * Binds both services and registers the three receivers, each guarded so repeated starts do
     * nothing, then redraws the player.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // The START action with player type 0 is the intent used to bind the playback service.
            final Intent intent = new Intent("com.lorranix.offline.fullalbum.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lorranix.offline.fullalbum.extra.PLAYER_TYPE", 0);
            // The service is created if needed for the binding.
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound the same way; cacheConnection selects its file.
        if (!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // Playback broadcasts: state, now-playing text, position, track change and error.
            final IntentFilter filter = new IntentFilter("com.lorranix.offline.fullalbum.broadcast.STATE_CHANGED");
            filter.addAction("com.lorranix.offline.fullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorranix.offline.fullalbum.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorranix.offline.fullalbum.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorranix.offline.fullalbum.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            // The results of SetRingtoneService.
            final IntentFilter filter = new IntentFilter("com.lorranix.offline.fullalbum.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorranix.offline.fullalbum.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            final IntentFilter filter = new IntentFilter("com.lorranix.offline.fullalbum.Audio481717.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorranix.offline.fullalbum.Audio481717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorranix.offline.fullalbum.Audio481717.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorranix.offline.fullalbum.Audio481717.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorranix.offline.fullalbum.Audio481717.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Drawn at once, even before the service connects, and drawn again by the connection
        // callback.
        this.updatePlayerUi();
    }
    
    /**
     * Undoes onStart. It saves an expandable list unless the manager is saving or expanding,
     * cancels the cache task, unbinds both services, unregisters the receivers, and drops cached
     * views and the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio481717_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding also covers a bind that was requested but not yet connected. Both flags are
        // then cleared, so the next onStart binds again.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // These views are looked up again on the next start.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }
    
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int accentColor) {
        // -1 means no toolbar colour; accentColor is passed on with the same -1 convention.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            // The controls' background follows the toolbar colour.
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyColorTheme(accentColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    /**
     * Applies the manager's results. A loaded or expanded list replaces this.playlist, keeps the
     * effective modes and is synced with the service. A missing file starts an expansion, and an
     * expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.lorranix.offline.fullalbum.Audio481717.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the replacement. It is true when the service has no list or
                // holds the same playlist as the old one, and the new list is then handed over
                // below.
                final boolean wasCurrent = Audio481717.this.audioService != null && (Audio481717.this.audioService.getPlaylist() == null || Audio481717.this.audioService.getPlaylist().isSamePlaylist(Audio481717.this.playlist));
                final Playlist.RepeatMode effectiveRepeatMode = Audio481717.this.getEffectiveRepeatMode();
                final Playlist.ShuffleMode effectiveShuffleMode = Audio481717.this.getEffectiveShuffleMode();
                final Playlist loadedPlaylist = Audio481717_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio481717.this.playlist = loadedPlaylist;
                    Audio481717.this.playlist.repeatMode = effectiveRepeatMode;
                    Audio481717.this.playlist.shuffleMode = effectiveShuffleMode;
                    Audio481717.this.syncServicePlaylist(Audio481717.this.playlist);
                    Audio481717.this.refreshAdapter();
                    Audio481717.this.updateShuffleIcon(Audio481717.this.getEffectiveShuffleMode());
                    Audio481717.this.updateRepeatIcon(Audio481717.this.getEffectiveRepeatMode());
                    // A loaded list is saved back at once. The expand request itself asked the
                    // manager to save after expanding.
                    Audio481717.this.savePlaylistFile();
                    if (wasCurrent) {
                        Audio481717.this.audioService.setPlaylist(Audio481717.this.playlist);
                        Audio481717.this.audioService.errorCount = 0;
                    }
                    Audio481717.this.updatePlayerUi();
                    // A paused session of this list blinks again after the reload.
                    if (Audio481717.this.audioService != null && Audio481717.this.isPlayingCurrentPlaylist() && Audio481717.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio481717.this.blinkTimer != null) {
                            Audio481717.this.blinkTimer.start();
                        }
                    }
                }
                return;
            }
            if ("com.lorranix.offline.fullalbum.Audio481717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable file: the list is expanded from the resources instead.
                Audio481717.this.expandPlaylist();
                return;
            }
            if ("com.lorranix.offline.fullalbum.Audio481717.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean wasCurrent = Audio481717.this.audioService != null && (Audio481717.this.audioService.getPlaylist() == null || Audio481717.this.audioService.getPlaylist().isSamePlaylist(Audio481717.this.playlist));
                final Playlist.RepeatMode effectiveRepeatMode = Audio481717.this.getEffectiveRepeatMode();
                final Playlist.ShuffleMode effectiveShuffleMode = Audio481717.this.getEffectiveShuffleMode();
                final Playlist expandedPlaylist = Audio481717_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio481717.this.playlist = expandedPlaylist;
                    Audio481717.this.playlist.repeatMode = effectiveRepeatMode;
                    Audio481717.this.playlist.shuffleMode = effectiveShuffleMode;
                    Audio481717.this.syncServicePlaylist(Audio481717.this.playlist);
                    Audio481717.this.refreshAdapter();
                    Audio481717.this.updateShuffleIcon(Audio481717.this.getEffectiveShuffleMode());
                    Audio481717.this.updateRepeatIcon(Audio481717.this.getEffectiveRepeatMode());
                    if (wasCurrent) {
                        Audio481717.this.audioService.setPlaylist(Audio481717.this.playlist);
                        Audio481717.this.audioService.errorCount = 0;
                    }
                }
                Audio481717.this.stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs nothing, so only ERROR is examined.
            if (!"com.lorranix.offline.fullalbum.Audio481717.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lorranix.offline.fullalbum.Audio481717.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not in PlaylistStatus.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            Audio481717.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    /**
     * Handles playback broadcasts only while the service plays this list. All others are dropped
     * at the start.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio481717.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.lorranix.offline.fullalbum.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.lorranix.offline.fullalbum.extra.STATE");
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, the pause button, a steady time and a reset
                    // bar.
                    case Preparing: {
                        if (Audio481717.this.audioService != null) {
                            Audio481717.this.setTrackTitle(Audio481717.this.audioService.getNowPlayingText());
                        }
                        Audio481717.this.updatePlayPauseVisibility(true);
                        Audio481717.this.resetBlink();
                        if (Audio481717.this.seekBar != null) {
                            Audio481717.this.seekBar.setProgress(0);
                        }
                        Audio481717.this.setCurrentTime("0:00");
                        break;
                    }
                    // Stopped resets the bar and time and shows play. The seek bar is looked up
                    // here in case onStop cleared it.
                    case Stopped: {
                        if (Audio481717.this.seekBar == null) {
                            Audio481717.this.seekBar = (SeekBar) Audio481717.this.findViewById(R.id.seekbar);
                        }
                        if (Audio481717.this.seekBar != null) {
                            Audio481717.this.seekBar.setProgress(0);
                        }
                        Audio481717.this.setCurrentTime("0:00");
                        Audio481717.this.updatePlayPauseVisibility(false);
                        Audio481717.this.resetBlink();
                        // The title is cleared unless it already shows no_track.
                        if (Audio481717.this.statusText != null && !Audio481717.this.statusText.equals(Audio481717.this.getString(R.string.no_track))) {
                            Audio481717.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio481717.this.updatePlayerUi();
                        Audio481717.this.updatePlayPauseVisibility(true);
                        Audio481717.this.resetBlink();
                        break;
                    }
                    // Paused shows play and starts the blinking time.
                    case Paused: {
                        Audio481717.this.updatePlayPauseVisibility(false);
                        if (Audio481717.this.blinkTimer != null) {
                            Audio481717.this.blinkTimer.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change rebinds the rows.
                final RecyclerView.Adapter adapter = Audio481717.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lorranix.offline.fullalbum.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio481717.this.seekBar != null) {
                    // The position comes with the broadcast, 0 if missing, so the bar moves
                    // without asking the service.
                    final int position = intent.getIntExtra("com.lorranix.offline.fullalbum.extra.SEEK_POSITION", 0);
                    Audio481717.this.seekBar.setProgress(position);
                    Audio481717.this.setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.lorranix.offline.fullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.lorranix.offline.fullalbum.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A text arriving after a stop is blanked unless the
                // title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio481717.this.getString(R.string.no_track);
                }
                else if (Audio481717.this.audioService != null && Audio481717.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio481717.this.statusText != null && !Audio481717.this.statusText.equals(Audio481717.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio481717.this.setTrackTitle(nowPlayingText);
            }
            else if (!"com.lorranix.offline.fullalbum.broadcast.TRACK_CHANGED".equals(action) && "com.lorranix.offline.fullalbum.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.lorranix.offline.fullalbum.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio481717.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    // Brings the cache states of the playlist's items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Set by the creator before execute. The background thread reads the activity's playlist
         * and service fields through it.
         */
        Audio481717 activity;
        
        @Override
        protected final Boolean doInBackground(final Void... params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Both policies are read once, before the loop.
                final boolean cacheAllowed = ConnectionPolicy.isCacheAllowed();
                final boolean downloadAllowed = ConnectionPolicy.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another list, the playing item is the empty item, so
                    // sameTrack is false for every row.
                    final AudioItem playingItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = this.activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < trackCount && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean sameTrack = item.isSameAs(playingItem);
                            if (this.activity.audioCacheService.isItemTracked(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A downloaded item whose file is gone, or with cached files
                                // disallowed, is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    if (!(cacheAllowed && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items are queued again when downloads are allowed and the
                                // item is downloadable and not live.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLive()) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameTrack)) {
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused.
                            if (samePlaylist && sameTrack) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        // A stopped service leaves the row's state as set above.
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the service only the downloaded checks run; no play state is
                    // touched.
                    final int trackCount = this.activity.playlist.size();
                    for (int i = 0; i < trackCount && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.isItemTracked(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheAllowed && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        // A downloaded item whose file is present needs no change,
                                        // and changed stays as it is.
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemDownloaded(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Tells onPostExecute whether any row changed and needs redrawing.
            return changed;
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        /**
         * Rows are rebound only when the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(final Boolean changed) {
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
