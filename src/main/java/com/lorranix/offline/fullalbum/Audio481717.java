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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio481717 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static AndromoActivity.NavigationHelper parentChecker;
    private static boolean activeByDefault;
    private AudioService audioService;
    /**
     * serviceBindRequested blocks a second bindService while the first connection is pending;
     * onStop resets both flags when it unbinds.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheApi cacheHandle;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    MetadataTask trackInfoTask;
    private CacheSyncTask cacheTask;
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareMenuVisible;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    private boolean pendingAutoPlay;
    /**
     * -1 means no sound change is pending. The type holds menu kind 1 to 3, the index a track.
     */
    private int pendingRingtoneType;
    private int pendingTrackIndex;
    /**
     * Track index asked for by the launching intent; -1 when none.
     */
    private int autoPlayTrack;
    private boolean playlistExpandable;
    private boolean refreshNeeded;
    private boolean refreshAnimating;
    private boolean retainingInstance;
    private MenuItem refreshItem;
    private PlayerType playerType;
    private Toast toast;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private String statusText;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    int accentColor;
    private int iconColor;
    private int inactiveColor;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    /**
     * Compared against live stream URIs; a match skips the stream metadata fetch.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    private boolean titleBlinkOn;
    private final Handler handler;
    private int displayRotation;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer titleBlinker;
    private Runnable progressUpdater;
    
    static {
        // One helper shared by all instances.
        Audio481717.parentChecker = new AndromoActivity.NavigationHelper();
        Audio481717.activeByDefault = true;
    }
    
    public Audio481717() {
        super();
        // -1 in these fields means unset or nothing pending.
        this.accentColor = -1;
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.iconColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneAllowed = true;
        this.notificationAllowed = true;
        this.alarmAllowed = true;
        this.shareAllowed = true;
        this.shareMenuVisible = true;
        this.titleBlinkOn = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // Runs on every bind, including rebinds after onStop.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                // audioService may still be null after this; the checks below allow for that.
                Audio481717.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio481717.this.serviceBound = true;
                Audio481717.this.updatePlayerUi();
                // Resumes the pause blink when the service is already paused on this playlist.
                if (Audio481717.this.audioService != null && Audio481717.this.isPlayingCurrentPlaylist() && Audio481717.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (Audio481717.this.titleBlinker != null) {
                        Audio481717.this.titleBlinker.start();
                    }
                }
                if (Audio481717.this.playlist != null && Audio481717.this.audioService != null) {
                    final Playlist playlist = Audio481717.this.audioService.getPlaylist();
                    if (playlist != null && playlist.size() != 0) {
                        // A matching list from the service replaces this screen's copy so both
                        // share one current index and state. A different non-empty list in the
                        // service is left alone.
                        if (Audio481717.this.playlist.isSamePlaylist(playlist)) {
                            Audio481717.this.playlist = playlist;
                            Audio481717.this.audioService.errorCount = 0;
                            Audio481717.this.audioService.setAutoPlay(false);
                            final PlaylistAdapter adapter = (PlaylistAdapter) Audio481717.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlist);
                            }
                        }
                    }
                    else {
                        // An empty or absent service list is filled with this screen's playlist.
                        Audio481717.this.audioService.setPlaylist(Audio481717.this.playlist);
                        Audio481717.this.audioService.errorCount = 0;
                        Audio481717.this.audioService.setAutoPlay(false);
                    }
                    // An explicit track from the intent wins over pendingAutoPlay; both are
                    // cleared once played.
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
                // Icons are refreshed once the service is known, since the effective modes can
                // then come from it.
                Audio481717.this.updateShuffleIcon(Audio481717.this.getEffectiveShuffleMode());
                Audio481717.this.updateRepeatIcon(Audio481717.this.getEffectiveRepeatMode());
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                // Only the flag is cleared; audioService keeps its last reference.
                Audio481717.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                Audio481717.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio481717.this.cacheBound = true;
                // The shared cache file is selected first; the old per-screen file is then merged
                // and deleted.
                Audio481717.this.audioCacheService.switchCacheFile("audio_cache.dat");
                Audio481717.this.audioCacheService.mergeCacheFile("Audio481717_cache.dat");
                // The rows' cache states are brought in line with the files and the player.
                Audio481717.this.cacheTask = new CacheSyncTask();
                Audio481717.this.cacheTask.activity = Audio481717.this;
                Audio481717.this.cacheTask.execute();
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                Audio481717.this.cacheBound = false;
                Audio481717.this.cacheHandle = null;
            }
        };
        // Toggles the current-time view between visible and invisible. Invisible keeps its space,
        // so the control row does not shift.
        this.titleBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio481717.this.currentTimeView != null) {
                    if (Audio481717.this.titleBlinkOn) {
                        Audio481717.this.currentTimeView.setVisibility(0);
                    }
                    else {
                        Audio481717.this.currentTimeView.setVisibility(4);
                    }
                    Audio481717.this.titleBlinkOn = !Audio481717.this.titleBlinkOn;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Re-posts itself every 1000 ms only while playing, so the loop ends by itself on
                // pause or stop.
                if (Audio481717.this.audioService != null) {
                    if (Audio481717.this.seekBar != null) {
                        final int position = Audio481717.this.audioService.getPosition();
                        // -1 means the service has no position; the time label then reads 0:00.
                        if (position != -1) {
                            Audio481717.this.seekBar.setProgress(position);
                            Audio481717.this.setCurrentTime(TimeFormatter.format(position));
                        }
                        else {
                            Audio481717.this.seekBar.setProgress(position);
                            Audio481717.this.setCurrentTime("0:00");
                        }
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
        String s = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                boolean b;
                if (artist != null && artist.length() > 0) {
                    b = true;
                }
                else {
                    b = false;
                }
                boolean b2;
                if (album != null && album.length() > 0) {
                    b2 = true;
                }
                else {
                    b2 = false;
                }
                boolean b3;
                if (year != null && year.length() > 0) {
                    b3 = true;
                }
                else {
                    b3 = false;
                }
                String s3 = title;
                if (b || b2 || b3) {
                    String s4 = title + " (";
                    if (b) {
                        s4 += artist;
                        if (b2) {
                            s4 = s4 + ", " + album;
                        }
                        s3 = s4;
                        if (b3) {
                            s3 = s4 + ", " + year;
                        }
                    }
                    else if (b2) {
                        final String s5 = s4 + album;
                        s3 = s5;
                        if (b3) {
                            s3 = s5 + ", " + year;
                        }
                    }
                    else {
                        s3 = s4;
                        if (b3) {
                            s3 = s4 + year;
                        }
                    }
                    s3 += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (s3.length() > 0) {
                        s3 += " ";
                    }
                    s = s3 + audioItem.uri;
                }
                else {
                    s = s3;
                }
            }
            else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    s = audioItem.uri;
                }
            }
        }
        // Wrapped in the listening_to string; empty when there is nothing to describe, so the
        // caller falls back to the app name.
        return s.length() > 0 ? this.getString(R.string.listening_to, s) : "";
    }
    
    /**
     * Second step of setting a sound, once write-settings access is granted: this asks for storage
     * access. n is the menu kind (1 ringtone, 2 notification, 3 alarm) and doubles as the
     * permission request code; n2 is the track index.
     */
    private void setRingtoneWithPermission(final int n, final int n2) {
        // Kept in fields because the answer arrives later in onRequestPermissionsResult or a
        // dialog callback.
        this.pendingRingtoneType = n;
        this.pendingTrackIndex = n2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionRationale(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        // -1 is the positive button.
                        if (n == -1) {
                            // The pending type is the request code, so onRequestPermissionsResult
                            // can tell which kind of sound was asked for.
                            ActivityCompat.requestPermissions(Audio481717.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio481717.this.pendingRingtoneType);
                            return;
                        }
                        Audio481717.this.pendingRingtoneType = -1;
                        Audio481717.this.pendingTrackIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio481717.this.pendingRingtoneType = -1;
                        Audio481717.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, n);
            }
        }
        else {
            // Menu kinds 1, 2, 3 map to sound types 1, 2, 4, the values getRingtoneTypeLabel
            // accepts.
            switch (n) {
                case 1: {
                    this.setRingtoneFromItem(n2, 1);
                    break;
                }
                case 2: {
                    this.setRingtoneFromItem(n2, 2);
                    break;
                }
                case 3: {
                    this.setRingtoneFromItem(n2, 4);
                    break;
                }
            }
            // Cleared once the request is handed on, so a later permission result cannot reuse it.
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }
    
    private void loadPlaylistFile(final long n) {
        final Intent intent = new Intent("com.lorranix.offline.fullalbum.Audio481717.PlaylistManager.action.LOAD", null, this, Audio481717_PlaylistManager.class);
        intent.putExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.FILENAME", "Audio481717_playlist.json");
        intent.putExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
        this.startService(intent);
    }
    
    // Fills the track info fields from the stream's status data, or from the item alone when there is none.
    private void applyStreamMetadata(final AudioItem audioItem, final ResolvedItem resolvedItem) {
        String shoutcast;
        // ResolvedItem.empty() is compared by identity and handled like no data.
        if (resolvedItem != null && resolvedItem != ResolvedItem.empty()) {
            final String separator = System.getProperty("line.separator");
            // With a stream title the dialog title is the item title, a blank line, then the
            // stream title, e.g. "Radio", "", "Song".
            this.trackInfoTitle = resolvedItem.getSongTitle().length() > 0 ? audioItem.title + separator + separator + resolvedItem.getSongTitle() : audioItem.title;
            // A status other than 0 reads as online; the other lines show listener counts and
            // bitrate.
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
        // Emptied so values from an earlier track do not show in the dialog.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }
    
    /**
     * Called by fetch tasks when metadata is ready. The task fields are cleared at once so a
     * cancel no longer targets the task. The dialog swap is posted to the handler created with the
     * activity.
     */
    private void showTrackInfo(final AudioItem audioItem, final ResolvedItem resolvedItem) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before dialog 2 is shown.
                    Audio481717.this.removeDialog(3);
                    Audio481717.this.applyStreamMetadata(audioItem, resolvedItem);
                    // A new result always opens scrolled to the top.
                    Audio481717.this.trackInfoScrollY = 0;
                    Audio481717.this.showingTrackInfo = true;
                    Audio481717.this.showDialog(2);
                    Audio481717.this.isDifferentBadHtml(audioItem.uri);
                }
            });
        }
    }
    
    /**
     * SHUFFLE keeps the drawable shown and only recolours it. SEQUENTIAL and unknown values reset
     * the drawable and use the inactive colour.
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
     * Sets the mode on both copies of the list. The service's copy is reshuffled only when it does
     * not hold the same tracks as this screen's list. The choice is stored synchronously with
     * commit; a toast appears only for a non-empty message.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }
    
    /**
     * OFF and unknown values use the inactive colour; ONE_TRACK and ALL_TRACKS use the icon
     * colour.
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
     * The service is told first, then this screen's list; the choice is saved under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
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
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }
    
    private void showPermissionRationale(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(17039370, onClickListener).setNegativeButton(17039360, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * The pause button shows only while the service plays this playlist. For any other list, play
     * stays visible even if the service is playing. Buttons are looked up on first use.
     */
    private void updatePlayPauseVisibility(final boolean playing) {
        final boolean b = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (b) {
                this.playButton.setVisibility(8);
            }
            else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (b) {
                this.pauseButton.setVisibility(0);
            }
            else {
                this.pauseButton.setVisibility(8);
            }
        }
    }
    
    /**
     * False without a bound cache service or a file name; otherwise the path comes from the cache
     * service.
     */
    private boolean isCachedFilePresent(final String filename) {
        return this.audioCacheService != null && filename != null && filename.length() > 0 && new File(this.audioCacheService.getCachedFilePath(filename)).exists();
    }
    
    /**
     * True for any non-null URI other than the last one whose metadata failed.
     */
    private boolean isDifferentBadHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }
    
    /**
     * First step of setting a sound when the app may not write system settings. The system
     * settings screen for this package opens with request code 50, which onActivityResult picks
     * up.
     */
    private void requestWriteSettingsPermission(final int pendingRingtoneType, final int pendingTrackIndex) {
        this.pendingRingtoneType = pendingRingtoneType;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showPermissionRationale(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int n) {
                if (n == -1) {
                    final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.lorranix.offline.fullalbum"));
                    // The result code of that screen is not read; onActivityResult checks canWrite
                    // again instead.
                    Audio481717.this.startActivityForResult(intent, 50);
                    return;
                }
                Audio481717.this.pendingRingtoneType = -1;
                Audio481717.this.pendingTrackIndex = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio481717.this.pendingRingtoneType = -1;
                Audio481717.this.pendingTrackIndex = -1;
            }
        });
    }
    
    // Hands the reloaded playlist to the service, keeping the service's current track when it plays the same list.
    private void syncServicePlaylist(final Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginUpdate();
                // When the service already holds this screen's list, no index is carried over and
                // only the playback state is copied.
                if (!servicePlaylist.isIdentical((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        // A foreign list in the service is left untouched, and the service is not
                        // given the new list at all.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only if it still points at the service's
                    // current item. Otherwise that item is searched in the new list, first as a
                    // track and then by URI. Example: service index -1 while playing URI U, and U
                    // sits at 2 in the reloaded list, gives index 2.
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or past the end leaves the new list's own current index as it
                    // was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copied so the adapter shows the service's play or pause state on the reloaded
                // list.
                playlist.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.errorCount = 0;
        }
    }
    
    /**
     * One Toast is reused, so a new message replaces the shown text instead of queuing behind it.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    /**
     * color -1 means derive it from the toolbar theme. Without such a theme the previous icon
     * colour stays. The inactive colour is the icon colour blended with the theme, or equal to it
     * without a theme.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            final int themeResource = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                color = ThemeAttributes.getPrimaryColor(ThemeAttributes.getThemeAttributes(this, themeResource));
                this.iconColor = color;
            }
        }
        else {
            this.iconColor = color;
        }
        color = this.iconColor;
        this.inactiveColor = color;
        final int themeResource2 = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (themeResource2 != 0) {
            this.inactiveColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.getThemeAttributes(this, themeResource2), this.iconColor);
        }
        final ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
        final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.iconColor);
        }
        final ImageView imageView3 = (ImageView) this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView) this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView) this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.iconColor);
        }
    }
    
    /**
     * n is a track index and n2 a sound type of 1, 2 or 4. Checks run in order: mounted external
     * storage, a playlist, a valid index, not a live stream, and for ringtones a phone radio. Each
     * failure shows its own toast.
     */
    private void setRingtoneFromItem(final int n, final int n2) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(n)) {
                    audioItem = this.playlist.getItem(n);
                }
                else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(n2)), 1).show();
                    }
                    else if (!this.hasTelephony() && n2 == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    }
                    else {
                        // The work happens in SetRingtoneService, which reports through a
                        // RINGTONE_SET or ERROR broadcast.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lorranix.offline.fullalbum.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.lorranix.offline.fullalbum.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.lorranix.offline.fullalbum.SetRingtoneService.RINGTONE_TYPE", n2);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(n2)), 1).show();
        }
    }
    
    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    /**
     * Sets the index before asking the adapter for the item. Nothing is sent unless both the item
     * and the service exist. The service gets this screen's list, then a PLAY intent with the
     * index.
     */
    private void playTrackAt(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(currentIndex);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.errorCount = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.lorranix.offline.fullalbum.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Cleared so the next title update looks the view up again.
            this.titleView = null;
            // Binding from here sets serviceBindRequested so onStart does not bind a second time.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.playerConnection, 1);
            }
            else {
                this.updatePlayerUi();
            }
        }
    }
    
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Accepts only sound types 1, 2 and 4. Menu kind 3 must be mapped to 4 first, or this throws.
     */
    private String getRingtoneTypeLabel(final int i) {
        switch (i) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + i);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }
    
    /**
     * The text is kept in statusText even without a view, so onSaveInstanceState can save it.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }
    
    /**
     * The manager's current playlist is set before the EXPAND request is sent; the spinner starts
     * at once.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.lorranix.offline.fullalbum.Audio481717.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio481717_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio481717/playlist_913220_647135_481717";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getEffectiveShuffleMode();
        playlistBuilder.repeatMode = this.getEffectiveRepeatMode();
        playlistBuilder.activityClassName = this.getClass().getName();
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
     * service is active, or paused on another list, so a paused session of this list is not
     * restarted. A requested track index is dropped either way.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio481717));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // Nothing asked for playback, so pendingAutoPlay stays as it is.
                if (!this.pendingAutoPlay) {
                    return;
                }
                final boolean samePlaylist2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist2)) {
                    this.playTrackAt(0);
                }
            }
            this.pendingAutoPlay = false;
        }
    }
    
    private SharedPreferences getPrefs() {
        // A named file independent of this activity class, unlike getPreferences.
        return this.getSharedPreferences("com.lorranix.offline.fullalbum.AudioActivity", 0);
    }
    
    /**
     * The saved lookup defaults to OFF, so the playlist and service values are used only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode savedRepeatMode;
        if ((savedRepeatMode = this.getSavedRepeatMode()) == null) {
            if (this.playlist != null) {
                savedRepeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                savedRepeatMode = this.audioService.getRepeatMode();
            }
            else {
                savedRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return savedRepeatMode;
    }
    
    /**
     * Same for shuffle, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode savedShuffleMode;
        if ((savedShuffleMode = this.getSavedShuffleMode()) == null) {
            if (this.playlist != null) {
                savedShuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                savedShuffleMode = this.audioService.getShuffleMode();
            }
            else {
                savedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return savedShuffleMode;
    }
    
    /**
     * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode valueOf;
        if (prefs != null) {
            valueOf = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            valueOf = null;
        }
        return valueOf;
    }
    
    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode valueOf;
        if (prefs != null) {
            valueOf = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            valueOf = null;
        }
        return valueOf;
    }
    
    private void restoreListPosition() {
        // getPreferences(0) is a private file for this activity alone, separate from getPrefs.
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int int1 = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(int1);
            }
        }
    }
    
    private void saveListPosition() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible; row 0 is stored instead.
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    // The playback state and current index of this screen's list are stored next
                    // to the scroll row.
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
     * True only when the service is bound and holds the same playlist as this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    /**
     * Settings.System.canWrite exists from API 23; below that there is no runtime check and
     * writing counts as allowed.
     */
    private boolean canWriteSystemSettings() {
        final boolean b = true;
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this)) {
                canWrite = false;
            }
        }
        else {
            canWrite = b;
        }
        return canWrite;
    }
    
    /**
     * A device without a telephony manager counts as having a phone. Type 0 means no phone radio,
     * which hides the ringtone menu entry.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }
    
    /**
     * Only the read-write mounted state counts; read-only media is refused.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }
    
    // Without a refresh item yet, the animation is started once the menu is created.
    private void startRefreshAnimation() {
        boolean refreshAnimating = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            refreshAnimating = false;
        }
        this.refreshAnimating = refreshAnimating;
    }
    
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshAnimating = false;
    }
    
    /**
     * Re-reads the seek bar each time, since onStop clears the reference. The controls are live
     * only when the service plays this playlist; otherwise everything resets to "no track".
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when none is shown yet, so a newer
                    // now-playing text is not overwritten.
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
                    // -1 means no known duration.
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTime("0:00");
                    }
                    // Starts the once-a-second progress loop; progressUpdater keeps it going while
                    // playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int n, final boolean b) {
                        // Only user drags seek; progress set by code calls this listener with b
                        // false.
                        if (b && Audio481717.this.audioService != null) {
                            // For another list, moving the bar only changes the shown time.
                            if (Audio481717.this.isPlayingCurrentPlaylist()) {
                                Audio481717.this.audioService.seekTo(n);
                            }
                            Audio481717.this.setCurrentTime(TimeFormatter.format(n));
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
                this.showStatusText();
                // Redrawn so no row still shows a play state.
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * The manager's current playlist is set before the SAVE request is sent.
     */
    private void savePlaylistFile() {
        final Intent intent = new Intent("com.lorranix.offline.fullalbum.Audio481717.PlaylistManager.action.SAVE", null, this, Audio481717_PlaylistManager.class);
        intent.putExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.FILENAME", "Audio481717_playlist.json");
        Audio481717_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * Stops the pause blink and leaves the time visible, so a blink cycle never ends with it
     * hidden.
     */
    private void showStatusText() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(0);
        }
    }
    
    @Override
    public final void onTrackClick(final int n) {
        // Negative positions are ignored.
        if (n < 0) {
            return;
        }
        this.playTrackAt(n);
        final String eventName = getEventName();
        final String activityTitleForAnalytics = this.getActivityTitleForAnalytics();
    }
    
    /**
     * The group id carries the action and the item id carries the track index;
     * onContextItemSelected reads them back the same way.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int i) {
        if (this.playlist != null && this.playlist.isValidIndex(i)) {
            final AudioItem audioItem = this.playlist.getItem(i);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // Group 6 opens track info and is offered only when the item itself is present.
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio; the others depend only on their flags.
            if (this.ringtoneAllowed && this.hasTelephony()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
            // Groups 11 to 19 are offered only where onContextItemSelected can act on them.
            if (audioItem != null) {
                final CacheItem.CacheState cacheState = this.audioCacheService != null ? this.audioCacheService.getCacheItem(audioItem.uri).state : CacheItem.CacheState.NONE;
                final boolean downloading = cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
                final boolean downloaded = this.audioCacheService != null && this.audioCacheService.hasDownloadedFile(audioItem.uri);
                final boolean remote = audioItem.isDownloadable() && !audioItem.trackType.isLive();
                if (remote && !downloading && !downloaded) {
                    contextMenu.add(11, i, 0, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, i, 0, R.string.audio_context_menu_download);
                }
                if (downloading) {
                    contextMenu.add(13, i, 0, R.string.audio_context_menu_cancel_download);
                }
                if (this.audioService != null) {
                    // Play while nothing plays, play now while another track plays, pause for the
                    // playing track.
                    final boolean current = this.isPlayingCurrentPlaylist() && this.playlist.isCurrentIndex(i);
                    if (!this.audioService.isPlaying()) {
                        contextMenu.add(14, i, 0, R.string.audio_context_menu_play);
                    }
                    else if (!current) {
                        contextMenu.add(15, i, 0, R.string.audio_context_menu_play_now);
                    }
                    else {
                        contextMenu.add(16, i, 0, R.string.audio_context_menu_pause);
                    }
                    if (current && !this.audioService.isStopped()) {
                        contextMenu.add(17, i, 0, R.string.audio_context_menu_stop);
                    }
                    if (current || (this.audioCacheService != null && this.audioCacheService.isItemTracked(audioItem.uri))) {
                        contextMenu.add(18, i, 0, R.string.audio_context_menu_restart);
                    }
                }
                if (downloaded) {
                    contextMenu.add(19, i, 0, R.string.audio_context_menu_delete_download);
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
    
    @Override
    protected boolean isParentReachable() {
        return Audio481717.parentChecker.isParentReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    public void onActivityResult(final int n, final int n2, final Intent intent) {
        // 50 is the write-settings request. On success the storage step runs with the saved
        // values; both must still be set, since a declined or cancelled dialog clears them.
        if (n == 50) {
            if (this.canWriteSystemSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(n, n2, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onClick(final View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play resends this screen's list and its current index, or 0 without a list.
                // PLAYER_TYPE 0 matches the value used when binding in onStart.
                case R.id.play: {
                    if (this.audioService != null) {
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
                        intent.putExtra("com.lorranix.offline.fullalbum.extra.PLAYER_TYPE", 0);
                        this.startService(intent);
                        final String eventName = getEventName();
                        final String activityTitleForAnalytics = this.getActivityTitleForAnalytics();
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
                    // When the service plays this list, prev and next go to the service; otherwise
                    // only the selection moves and the list redraws.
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
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    return;
                }
                case R.id.next: {
                    if (this.isPlayingCurrentPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Toggles between the two shuffle modes, starting from the saved choice.
                    if (this.getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    return;
                }
                case R.id.indicator_repeat: {
                    final Playlist.RepeatMode effectiveRepeatMode = this.getEffectiveRepeatMode();
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each with its toast.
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
    
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // An item id of -1 carries no track index and goes to the superclass.
        if (itemId != -1) {
            final int groupId = menuItem.getGroupId();
            // Group 6 is track info and is handled after the switch.
            if (groupId != 6) {
                switch (groupId) {
                    case 1: {
                        if (this.ringtoneAllowed) {
                            // Without write-settings access the request goes through
                            // requestWriteSettingsPermission first and continues from
                            // onActivityResult.
                            if (this.canWriteSystemSettings()) {
                                this.setRingtoneWithPermission(1, itemId);
                            }
                            else {
                                this.requestWriteSettingsPermission(1, itemId);
                            }
                        }
                        break;
                    }
                    case 2: {
                        if (this.notificationAllowed) {
                            if (this.canWriteSystemSettings()) {
                                this.setRingtoneWithPermission(2, itemId);
                            }
                            else {
                                this.requestWriteSettingsPermission(2, itemId);
                            }
                        }
                        break;
                    }
                    case 3: {
                        if (this.alarmAllowed) {
                            if (this.canWriteSystemSettings()) {
                                this.setRingtoneWithPermission(3, itemId);
                            }
                            else {
                                this.requestWriteSettingsPermission(3, itemId);
                            }
                        }
                        break;
                    }
                    case 4: {
                        if (this.shareAllowed) {
                            Intent intent = null;
                            if (this.playlist != null) {
                                final AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String string;
                                    // The share text falls back to the app name when describeTrack
                                    // yields nothing.
                                    if ((string = this.describeTrack(audioItem)).length() == 0) {
                                        string = this.getString(R.string.listening_to, AppName.getName(this, this.accentColor));
                                    }
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", string);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, 1).show();
                            }
                            if (intent != null) {
                                this.startActivity(intent);
                            }
                        }
                        break;
                    }
                    case 11: {
                        if (this.playlist != null) {
                            final AudioItem audioItem6 = this.playlist.getItem(itemId);
                            // Only remote items that are not live streams are downloaded; anything
                            // else falls through with no message.
                            if (audioItem6 != null && audioItem6.isDownloadable() && !audioItem6.trackType.isLive()) {
                                // Drawn before the load intent's code, so the play intent and the
                                // load intent never share a request code.
                                final int nextId = IdGenerator.nextId();
                                final Playlist playlist = this.playlist;
                                final String title = audioItem6.title;
                                // The track is named only by its index in this playlist, so the
                                // PLAY intent depends on that index still matching when it fires.
                                final Intent intent4 = new Intent("com.lorranix.offline.fullalbum.audio.action.PLAY", null, this, AudioService.class);
                                intent4.putExtra("com.lorranix.offline.fullalbum.extra.TRACK_INDEX", itemId);
                                intent4.putExtra("com.lorranix.offline.fullalbum.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    intent4.putExtra("com.lorranix.offline.fullalbum.extra.PLAYLIST_ID", playlist.id);
                                }
                                intent4.putExtra("com.lorranix.offline.fullalbum.extra.PLAYLIST_MANAGER_PREFIX", Audio481717_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent4.putExtra("com.lorranix.offline.fullalbum.extra.TITLE", title);
                                }
                                final Intent loadIntent = Audio481717_PlaylistManager.createLoadIntent(this, "Audio481717_playlist.json");
                                // Both PendingIntents get their own request code from IdGenerator.
                                // With flags 0, a request whose intent and code match an existing
                                // PendingIntent gets that existing one back with its old extras,
                                // and extras are not part of the match. A shared code would replay
                                // an earlier track index.
                                intent4.putExtra("com.lorranix.offline.fullalbum.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                final PendingIntent service2 = PendingIntent.getService(this, nextId, intent4, 0);
                                if (service2 != null) {
                                    // With the cache service bound the download starts directly.
                                    // Otherwise the same request goes out as a DOWNLOAD intent,
                                    // and startService creates the service if needed.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.download(audioItem6.uri, false, true, service2);
                                    }
                                    else {
                                        final Intent intent5 = new Intent("com.lorranix.offline.fullalbum.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent5.putExtra("com.lorranix.offline.fullalbum.extra.FROM_URI", audioItem6.uri);
                                        intent5.putExtra("com.lorranix.offline.fullalbum.extra.AUTOPLAY", true);
                                        intent5.putExtra("com.lorranix.offline.fullalbum.extra.AUTOPLAY_INTENT", service2);
                                        this.startService(intent5);
                                    }
                                    final String eventName2 = getEventName();
                                    final String activityTitleForAnalytics2 = this.getActivityTitleForAnalytics();
                                    break;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                            }
                        }
                        break;
                    }
                    // Queues a download without autoplay, either directly or through a DOWNLOAD
                    // intent with AUTOPLAY false.
                    case 12: {
                        if (this.playlist != null) {
                            final AudioItem audioItem5 = this.playlist.getItem(itemId);
                            if (audioItem5 != null && audioItem5.isDownloadable() && !audioItem5.trackType.isLive()) {
                                if (this.audioCacheService == null) {
                                    final Intent intent3 = new Intent("com.lorranix.offline.fullalbum.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent3.putExtra("com.lorranix.offline.fullalbum.extra.FROM_URI", audioItem5.uri);
                                    intent3.putExtra("com.lorranix.offline.fullalbum.extra.AUTOPLAY", false);
                                    this.startService(intent3);
                                }
                                else {
                                    this.audioCacheService.queueDownload(audioItem5.uri);
                                }
                            }
                        }
                        break;
                    }
                    case 13: {
                        // Cancelling needs the bound cache service; without it the request is
                        // dropped.
                        if (this.playlist != null && this.audioCacheService != null) {
                            final AudioItem audioItem4 = this.playlist.getItem(itemId);
                            if (audioItem4 != null) {
                                this.audioCacheService.cancelDownload(audioItem4.uri);
                            }
                        }
                        break;
                    }
                    case 14:
                    case 15: {
                        this.playTrackAt(itemId);
                        final String eventName = getEventName();
                        final String activityTitleForAnalytics = this.getActivityTitleForAnalytics();
                        break;
                    }
                    case 16: {
                        // Pause and stop act only when the service is on this playlist and the
                        // item is its current one.
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.errorCount = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    }
                    case 17: {
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.errorCount = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    }
                    // Restarts the item from zero. The player seeks only when it owns the item;
                    // stored progress is cleared whenever the cache service is bound. The list
                    // redraws only if one of these happened.
                    case 18: {
                        if (this.audioService != null && this.playlist != null) {
                            boolean b3 = false;
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.errorCount = 0;
                                this.audioService.setAutoPlay(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setItemProgress(this.playlist.getTrackUri(itemId), 0);
                                }
                                b3 = true;
                            }
                            else if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getTrackUri(itemId), 0);
                                b3 = true;
                            }
                            if (b3) {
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
                            final AudioItem audioItem3 = this.playlist.getItem(itemId);
                            if (audioItem3 != null) {
                                // Without the bound cache service, deletion is requested through a
                                // DELETE intent.
                                if (this.audioCacheService == null) {
                                    final Intent intent2 = new Intent("com.lorranix.offline.fullalbum.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent2.putExtra("com.lorranix.offline.fullalbum.extra.FROM_URI", audioItem3.uri);
                                    this.startService(intent2);
                                }
                                else {
                                    this.audioCacheService.deleteCachedFile(audioItem3.uri);
                                }
                            }
                        }
                        break;
                    }
                    // Unknown groups go to the superclass instead of being reported as handled.
                    default: {
                        return super.onContextItemSelected(menuItem);
                    }
                }
            }
            else if (this.playlist != null) {
                final AudioItem audioItem2 = this.playlist.getItem(itemId);
                if (audioItem2 != null) {
                    this.pendingTrackItem = audioItem2;
                    // Dialog 3 is the progress dialog. onPrepareDialog starts the metadata fetch
                    // for pendingTrackItem, so the field must be set first.
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio481717_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With -1 the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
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
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton) this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        (this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler)).setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 marks the accent colour as unset.
        if (this.accentColor == -1) {
            this.accentColor = AppName.resolveId(this);
        }
        boolean trackInfoPending;
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            // Key names must match onSaveInstanceState exactly, including LastBad7Html.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A fetch that was running when the state was saved counts as pending, even if no
            // dialog was showing.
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
            // Spinner and refresh-item flags come back from the bundle; onCreateOptionsMenu acts
            // on them.
            this.refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 means no track was asked for. The track is played by refreshAdapter or the
            // service connection, whichever finds both a playlist and the service.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Always false at creation; nothing in onCreate requests playback of the first track.
        this.pendingAutoPlay = false;
        // While the manager is still working, no new load is started here.
        if (Audio481717_PlaylistManager.isLoading(this)) {
            // Only a fresh start computes these; after recreation they came from the bundle.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio481717_track_types, R.array.Audio481717_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            // The spinner starts only for an expansion, not for a plain load.
            if (Audio481717_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio481717_track_types, R.array.Audio481717_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // A stored playlist up to one day old is accepted: 86400000 ms = 24 × 60 × 60 ×
                // 1000. Zero is passed while a track info dialog or fetch is being restored.
                final long n = !this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                this.loadPlaylistFile(n);
            }
            else {
                // Lists without expandable tracks are built straight from the resource arrays and
                // never go through the manager.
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
        // 3 is the music stream, so the volume keys change media volume while this screen is in
        // front.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // -1 remains only if no display is returned.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 means take the colours from the toolbar theme; onToolbarSwatchReady may apply a real
        // colour later.
        this.applyColorTheme(-1);
    }
    
    @Override
    protected Dialog onCreateDialog(final int n) {
        Dialog object;
        switch (n) {
            case 2: {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                object = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(17039370, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        // Both ways of closing clear the flag, so a recreated activity does not
                        // refill the dialog.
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
                object = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds a fresh one.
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
                object = super.onCreateDialog(n);
                break;
            }
        }
        return object;
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; otherwise refreshItem is null and
        // the spinner calls skip the menu.
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now.
            if (this.refreshAnimating) {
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
    
    @Override
    public void onDestroy() {
        // Stops a running metadata fetch before the activity goes away.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                final String eventName = getEventName();
                final String activityTitleForAnalytics = this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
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
                // The share text prefers the service's current title and, for streamable items,
                // its URI; then the playlist's current item; then the app name.
                String string = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        string = this.getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (string.length() > 0) {
                            string = string + " ";
                        }
                        string = string + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    string = this.describeTrack(this.playlist.getCurrentItem());
                }
                String string3;
                if ((string3 = string).length() == 0) {
                    string3 = this.getString(R.string.listening_to, AppName.getName(this, this.accentColor));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", string3);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Returns false, so the superclass also sees the shuffle choices.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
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
    
    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so it survives the process being ended in the
        // background.
        this.saveListPosition();
        // Set again by onRetainCustomNonConfigurationInstance when the activity is recreated for a
        // configuration change.
        this.retainingInstance = false;
    }
    
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        // Dialog 3 is the progress dialog shown while track info is fetched; dialog 2 shows the
        // result.
        if (n != 2) {
            if (n == 3) {
                final AudioItem audioItem = this.pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.trackType.isLive()) {
                        // A live stream whose URI equals lastBadHtml skips the fetch and shows the
                        // item's own data at once.
                        if (this.isDifferentBadHtml(audioItem.uri)) {
                            this.pendingTrackItem = audioItem;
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
                            // Kept in trackInfoTask so cancelling the progress dialog or onDestroy
                            // can stop it.
                            streamTask.execute(new String[] { audioItem.uri });
                            return;
                        }
                        this.showTrackInfo(audioItem, ResolvedItem.empty());
                        return;
                    }
                    this.pendingTrackItem = audioItem;
                    final MetadataTask.OnlineTrackInfoListener onlineTrackInfoListener = new MetadataTask.OnlineTrackInfoListener() {
                        @Override
                        public final void onTrackInfoError() {
                            Audio481717.this.pendingTrackItem = null;
                            Audio481717.this.trackInfoTask = null;
                            Audio481717.this.removeDialog(3);
                        }
                        
                        @Override
                        public final void onTrackInfoReady(final TrackInfo trackInfo) {
                            // A null result shows the item's own title and description.
                            if (trackInfo == null) {
                                Audio481717.this.showTrackInfo(audioItem, null);
                                return;
                            }
                            // Cleared before the dialog swap so a later cancel does not try to
                            // stop a finished task.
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
                    // Local assets are read through a file descriptor. The path is folder/uri when
                    // the playlist has a folder, the bare uri otherwise.
                    if (audioItem.isLocalAsset()) {
                        final AssetMetadataTask assetMetadataTask = new AssetMetadataTask(onlineTrackInfoListener);
                        this.trackInfoTask = assetMetadataTask;
                        try {
                            final String uri = audioItem.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            final String s = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetMetadataTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(s) });
                            return;
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            // The fallback display is queued on the handler like the other
                            // results.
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
                    final HttpMetadataTask trackInfoTask = new HttpMetadataTask(onlineTrackInfoListener);
                    this.trackInfoTask = trackInfoTask;
                    trackInfoTask.execute(new String[] { audioItem.uri });
                    return;
                }
                // With no pending item the progress dialog is removed and the failure reported. The
                // removal is posted, so it runs after this prepare call returns.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio481717.this.removeDialog(3);
                            // 1 is Toast.LENGTH_LONG.
                            Toast.makeText(Audio481717.this, R.string.unable_to_get_track_info, 1).show();
                        }
                    });
                }
            }
        }
        else if (this.showingTrackInfo && this.trackInfoView != null) {
            final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String trackInfoTitle;
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    trackInfoTitle = this.trackInfoTitle;
                }
                else {
                    trackInfoTitle = this.getString(R.string.track_has_no_title);
                }
                textView.setText(trackInfoTitle);
            }
            final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
            final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (viewById != null) {
                    viewById.setVisibility(0);
                }
                if (viewById2 != null) {
                    viewById2.setVisibility(0);
                }
                if (textView2 != null) {
                    textView2.setText(this.trackInfoArtist);
                    textView2.setVisibility(0);
                }
            }
            else {
                if (viewById != null) {
                    viewById.setVisibility(8);
                }
                if (viewById2 != null) {
                    viewById2.setVisibility(8);
                }
                if (textView2 != null) {
                    textView2.setVisibility(8);
                }
            }
            final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
            final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
            final TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (viewById3 != null) {
                    viewById3.setVisibility(0);
                }
                if (viewById4 != null) {
                    viewById4.setVisibility(0);
                }
                if (textView3 != null) {
                    textView3.setText(this.trackInfoAlbum);
                    textView3.setVisibility(0);
                }
            }
            else {
                if (viewById3 != null) {
                    viewById3.setVisibility(8);
                }
                if (viewById4 != null) {
                    viewById4.setVisibility(8);
                }
                if (textView3 != null) {
                    textView3.setVisibility(8);
                }
            }
            final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
            final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
            final TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (viewById5 != null) {
                    viewById5.setVisibility(0);
                }
                if (viewById6 != null) {
                    viewById6.setVisibility(0);
                }
                if (textView4 != null) {
                    textView4.setText(this.trackInfoYear);
                    textView4.setVisibility(0);
                }
            }
            else {
                if (viewById5 != null) {
                    viewById5.setVisibility(8);
                }
                if (viewById6 != null) {
                    viewById6.setVisibility(8);
                }
                if (textView4 != null) {
                    textView4.setVisibility(8);
                }
            }
            final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (viewById7 != null) {
                    viewById7.setVisibility(0);
                }
                if (viewById8 != null) {
                    viewById8.setVisibility(0);
                }
                if (textView5 != null) {
                    textView5.setText(this.trackInfoShoutcast);
                    textView5.setVisibility(0);
                }
            }
            else {
                if (viewById7 != null) {
                    viewById7.setVisibility(8);
                }
                if (viewById8 != null) {
                    viewById8.setVisibility(8);
                }
                if (textView5 != null) {
                    textView5.setVisibility(8);
                }
            }
            final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
            final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
            final TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (viewById9 != null) {
                    viewById9.setVisibility(0);
                }
                if (viewById10 != null) {
                    viewById10.setVisibility(0);
                }
                if (textView6 != null) {
                    textView6.setText(this.trackInfoDescription);
                    textView6.setVisibility(0);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the saved scroll offset is applied after the dialog content
                        // has been laid out.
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
                if (viewById9 != null) {
                    viewById9.setVisibility(8);
                }
                if (viewById10 != null) {
                    viewById10.setVisibility(8);
                }
                if (textView6 != null) {
                    textView6.setVisibility(8);
                }
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entries that match the effective modes each time the menu opens.
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem((this.getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                int n = R.id.repeat_mode_off;
                switch (this.getEffectiveRepeatMode()) {
                    case ONE_TRACK: {
                        n = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        n = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(n);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        switch (n) {
            case 1: {
                // An empty result array means the request was interrupted; 0 means granted.
                if (array2.length > 0 && array2[0] == 0) {
                    // Request codes 1, 2, 3 are the menu kinds and map to sound types 1, 2, 4.
                    this.setRingtoneFromItem(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setRingtoneFromItem(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setRingtoneFromItem(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(n, array, array2);
                break;
            }
        }
        // Pending values are cleared for every request code, including ones passed to the
        // superclass.
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists reload on return. An EXPANDED status re-runs the expansion; SAVED
        // reloads the file if it is at most a day old.
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus playlistStatus = Audio481717_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylistFile(86400000L);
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
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Written only while a fetch is running; onCreate uses its presence to load the playlist
        // with max age 0.
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                // The scroll offset is read from the live view and kept in the field too.
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = viewById.getScrollY());
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        // Stored so a spinner that could not start yet starts with the new menu.
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds once per start; onStop resets both flags when it unbinds.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("com.lorranix.offline.fullalbum.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lorranix.offline.fullalbum.extra.PLAYER_TYPE", 0);
            // Flag 1 creates the service if needed for the binding.
            this.bindService(intent, this.playerConnection, 1);
        }
        // The cache service is bound the same way; cacheConnection selects its file.
        if (!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
        }
        // Receivers are registered only when absent, and onStop unregisters and clears them, so no
        // start registers twice.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.lorranix.offline.fullalbum.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lorranix.offline.fullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lorranix.offline.fullalbum.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lorranix.offline.fullalbum.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lorranix.offline.fullalbum.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.lorranix.offline.fullalbum.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.lorranix.offline.fullalbum.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.lorranix.offline.fullalbum.Audio481717.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.lorranix.offline.fullalbum.Audio481717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.lorranix.offline.fullalbum.Audio481717.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.lorranix.offline.fullalbum.Audio481717.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.lorranix.offline.fullalbum.Audio481717.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        // Draws the idle state until the service connection arrives.
        this.updatePlayerUi();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Saved only for expandable lists and only when the manager is not already saving or
        // expanding.
        if (this.playlistExpandable && !Audio481717_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.serviceBindRequested) {
            // Clears both flags so the next onStart binds again.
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
        // Dropped so the next use looks the views up again.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }
    
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int n) {
        // -1 means no toolbar colour; n is passed on with the same -1 convention.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyColorTheme(n);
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
            final String action = intent.getAction();
            if (!"com.lorranix.offline.fullalbum.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorranix.offline.fullalbum.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.lorranix.offline.fullalbum.Audio481717.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the field is swapped, so it compares the service's list with
                // the playlist this screen showed until now. The new list goes to the service
                // below only if the service had no list or was already on this one.
                final boolean b = Audio481717.this.audioService != null && (Audio481717.this.audioService.getPlaylist() == null || Audio481717.this.audioService.getPlaylist().isSamePlaylist(Audio481717.this.playlist));
                final Playlist.RepeatMode effectiveRepeatMode = Audio481717.this.getEffectiveRepeatMode();
                final Playlist.ShuffleMode effectiveShuffleMode = Audio481717.this.getEffectiveShuffleMode();
                final Playlist currentPlaylist = Audio481717_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio481717.this.playlist = currentPlaylist;
                    // Modes read from preferences before the swap override whatever the loaded
                    // file carried, so a reload never changes the user's shuffle or repeat choice.
                    Audio481717.this.playlist.repeatMode = effectiveRepeatMode;
                    Audio481717.this.playlist.shuffleMode = effectiveShuffleMode;
                    // syncServicePlaylist runs before refreshAdapter, so the adapter draws the
                    // list with the current index and playback state already copied from the
                    // service.
                    Audio481717.this.syncServicePlaylist(Audio481717.this.playlist);
                    Audio481717.this.refreshAdapter();
                    Audio481717.this.updateShuffleIcon(Audio481717.this.getEffectiveShuffleMode());
                    Audio481717.this.updateRepeatIcon(Audio481717.this.getEffectiveRepeatMode());
                    // A successful load is written back at once under the same file name.
                    Audio481717.this.savePlaylistFile();
                    if (b) {
                        Audio481717.this.audioService.setPlaylist(Audio481717.this.playlist);
                        Audio481717.this.audioService.errorCount = 0;
                    }
                    Audio481717.this.updatePlayerUi();
                    if (Audio481717.this.audioService != null && Audio481717.this.isPlayingCurrentPlaylist() && Audio481717.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio481717.this.titleBlinker != null) {
                            Audio481717.this.titleBlinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.lorranix.offline.fullalbum.Audio481717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no stored file could be loaded, the list is rebuilt from the resource
                // arrays instead.
                Audio481717.this.expandPlaylist();
                return;
            }
            if ("com.lorranix.offline.fullalbum.Audio481717.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for PLAYLIST_LOADED, taken against the playlist shown before the
                // expansion.
                final boolean b2 = Audio481717.this.audioService != null && (Audio481717.this.audioService.getPlaylist() == null || Audio481717.this.audioService.getPlaylist().isSamePlaylist(Audio481717.this.playlist));
                final Playlist.RepeatMode effectiveRepeatMode2 = Audio481717.this.getEffectiveRepeatMode();
                final Playlist.ShuffleMode effectiveShuffleMode2 = Audio481717.this.getEffectiveShuffleMode();
                final Playlist currentPlaylist2 = Audio481717_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    Audio481717.this.playlist = currentPlaylist2;
                    Audio481717.this.playlist.repeatMode = effectiveRepeatMode2;
                    Audio481717.this.playlist.shuffleMode = effectiveShuffleMode2;
                    Audio481717.this.syncServicePlaylist(Audio481717.this.playlist);
                    Audio481717.this.refreshAdapter();
                    Audio481717.this.updateShuffleIcon(Audio481717.this.getEffectiveShuffleMode());
                    Audio481717.this.updateRepeatIcon(Audio481717.this.getEffectiveRepeatMode());
                    // No save here; the expand request already asks the manager to save after
                    // expanding.
                    if (b2) {
                        Audio481717.this.audioService.setPlaylist(Audio481717.this.playlist);
                        Audio481717.this.audioService.errorCount = 0;
                    }
                }
                // Runs even when no playlist came back, so an expansion broadcast always ends the
                // refresh spinner.
                Audio481717.this.stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no handling; only ERROR reaches the status check.
            if (!"com.lorranix.offline.fullalbum.Audio481717.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lorranix.offline.fullalbum.Audio481717.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.lorranix.offline.fullalbum.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // valueOf throws IllegalArgumentException for a name PlaylistStatus does not
                    // define. Only ERROR_EXPANDING changes anything here.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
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
    
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this screen's playlist.
            if (!Audio481717.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.lorranix.offline.fullalbum.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.lorranix.offline.fullalbum.extra.STATE");
                intent.getIntExtra("com.lorranix.offline.fullalbum.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws for null or an
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    case Preparing: {
                        if (Audio481717.this.audioService != null) {
                            Audio481717.this.setTrackTitle(Audio481717.this.audioService.getNowPlayingText());
                        }
                        Audio481717.this.updatePlayPauseVisibility(true);
                        Audio481717.this.showStatusText();
                        if (Audio481717.this.seekBar != null) {
                            Audio481717.this.seekBar.setProgress(0);
                        }
                        Audio481717.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Audio481717.this.seekBar == null) {
                            Audio481717.this.seekBar = (SeekBar) Audio481717.this.findViewById(R.id.seekbar);
                        }
                        if (Audio481717.this.seekBar != null) {
                            Audio481717.this.seekBar.setProgress(0);
                        }
                        Audio481717.this.setCurrentTime("0:00");
                        Audio481717.this.updatePlayPauseVisibility(false);
                        Audio481717.this.showStatusText();
                        // After a stop a real title is blanked, but the no_track text is kept.
                        if (Audio481717.this.statusText != null && !Audio481717.this.statusText.equals(Audio481717.this.getString(R.string.no_track))) {
                            Audio481717.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio481717.this.updatePlayerUi();
                        Audio481717.this.updatePlayPauseVisibility(true);
                        Audio481717.this.showStatusText();
                        break;
                    }
                    case Paused: {
                        Audio481717.this.updatePlayPauseVisibility(false);
                        if (Audio481717.this.titleBlinker != null) {
                            Audio481717.this.titleBlinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The list redraws after every state change so rows show the new play state.
                final RecyclerView.Adapter adapter = Audio481717.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lorranix.offline.fullalbum.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio481717.this.seekBar != null) {
                    // 0 when the extra is absent.
                    final int intExtra = intent.getIntExtra("com.lorranix.offline.fullalbum.extra.SEEK_POSITION", 0);
                    Audio481717.this.seekBar.setProgress(intExtra);
                    Audio481717.this.setCurrentTime(TimeFormatter.format(intExtra));
                }
            }
            else if ("com.lorranix.offline.fullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String stringExtra2 = intent.getStringExtra("com.lorranix.offline.fullalbum.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. A real text while stopped blanks the
                // title unless no_track is already shown.
                if (stringExtra2 == null || stringExtra2.length() == 0) {
                    stringExtra2 = Audio481717.this.getString(R.string.no_track);
                }
                else if (Audio481717.this.audioService != null && Audio481717.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio481717.this.statusText != null && !Audio481717.this.statusText.equals(Audio481717.this.getString(R.string.no_track))) {
                    stringExtra2 = "";
                }
                Audio481717.this.setTrackTitle(stringExtra2);
            }
            else if (!"com.lorranix.offline.fullalbum.broadcast.TRACK_CHANGED".equals(action) && "com.lorranix.offline.fullalbum.broadcast.ERROR".equals(action)) {
                final String stringExtra3 = intent.getStringExtra("com.lorranix.offline.fullalbum.extra.ERROR_MESSAGE");
                if (stringExtra3 != null) {
                    Audio481717.this.setTrackTitle(stringExtra3);
                }
            }
        }
    }
    
    // Brings the cache states of the playlist's items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services are read; it must be set before execute.
         */
        Audio481717 activity;
        
        /**
         * Returns true when any cache state changed, so onPostExecute redraws only then.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean offlineAllowed = ConnectionPolicy.isCacheAllowed();
                final boolean downloadAllowed = ConnectionPolicy.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // current item, so no entry counts as the playing track.
                    final AudioItem audioItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem audioItem2 = this.activity.playlist.getItem(i);
                        if (audioItem2 != null) {
                            final String uri = audioItem2.uri;
                            final boolean sameTrack = audioItem2.isSameAs(audioItem);
                            if (this.activity.audioCacheService.isItemTracked(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A complete item whose file is gone, or with offline play
                                // disallowed, is marked incomplete.
                                if (cacheItem.downloaded) {
                                    if (!(offlineAllowed && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (offlineAllowed && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are re-sent while downloading is allowed, again
                                // only for remote items that are not live.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem2.isDownloadable() && !audioItem2.trackType.isLive()) {
                                        this.activity.audioCacheService.queueDownload(audioItem2.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameTrack)) {
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing track's state mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused. In any other state the item is
                            // left as it is.
                            if (samePlaylist && sameTrack) {
                                AudioCacheService audioCacheService;
                                CacheItem.CacheState state2;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        audioCacheService = this.activity.audioCacheService;
                                        state2 = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        audioCacheService = this.activity.audioCacheService;
                                        state2 = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService = this.activity.audioCacheService;
                                    state2 = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setItemState(uri, state2);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the service only the completeness checks run; no play state is
                    // touched.
                    final int size2 = this.activity.playlist.size();
                    for (int j = 0; j < size2 && !this.isCancelled(); j++) {
                        final AudioItem audioItem3 = this.activity.playlist.getItem(j);
                        if (audioItem3 != null) {
                            final String uri = audioItem3.uri;
                            if (this.activity.audioCacheService.isItemTracked(uri)) {
                                final CacheItem cacheItem2 = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem2.downloaded) {
                                    if (offlineAllowed && this.activity.isCachedFilePresent(cacheItem2.fileName)) {
                                        // A complete item whose file is present needs no change,
                                        // and changed stays as it is.
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemDownloaded(uri, false);
                                }
                                else {
                                    if (cacheItem2.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (offlineAllowed && this.activity.isCachedFilePresent(cacheItem2.fileName)) {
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
            else if (this.activity.playlist != null) {
                final AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return changed;
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean) o;
            // No redraw after a cancel or when nothing changed.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
