package com.lorranix.offline.fullalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist the screens hand over, one track at a time, and tells them what it does
 * through local broadcasts. Commands arrive as intents: PLAY, PAUSE, STOP, SKIP (next), REWIND
 * (previous), URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED, each named "...audio.action.X".
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    enum PlaybackState {Preparing, Playing, Paused, Stopped}

    enum FocusState {Focused, NoFocus}

    private static final String ACTION = "com.lorranix.offline.fullalbum.audio.action.";
    private static final String EXTRA = "com.lorranix.offline.fullalbum.extra.";
    private static final String BROADCAST = "com.lorranix.offline.fullalbum.broadcast.";
    private static final String CHANNEL_ID = "audio_playback";

    // The service the managers' static callbacks reach, while it exists.
    private static volatile AudioService runningService;

    PlaybackState playbackState = PlaybackState.Stopped;
    PlayerController player;
    FocusState focusState = FocusState.NoFocus;
    FocusListener focusListener;
    /** Consecutive tracks that failed to play; auto-skipping stops when every track has failed. */
    int errorCount;

    private Playlist playlist;
    private AudioItem currentItem;
    private boolean streaming;
    // Offline copies of remote tracks are played instead of the network when the cache has them.
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = binder instanceof ServiceBinder ? (AudioCacheService) ((ServiceBinder) binder).serviceRef.get() : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };
    private String nowPlayingText = "";
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    // Download-then-play: the track to play once the playlist with pendingPlaylistId is loaded.
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private PendingIntent pendingLoadIntent;
    private boolean resumeOnFocusGain;
    private AudioFocusRequest audioFocusRequest;
    private Handler handler;
    private LocalBroadcastManager broadcaster;
    private NotificationManager notificationManager;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        focusListener = new FocusListener();
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        runningService = this;
    }

    @Override
    public void onDestroy() {
        if (runningService == this) {
            runningService = null;
        }
        releasePlayer();
        abandonFocus();
        if (cacheBound) {
            unbindService(cacheConnection);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause(intent.getBooleanExtra(EXTRA + "IGNORE_PAUSE_IF_STOPPED", false));
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            skip();
        } else if (getPreviousAction().equals(action)) {
            rewind();
        } else if ((ACTION + "URL").equals(action)) {
            loadUrl(intent);
        } else if ((ACTION + "PAUSE_IF_PLAYING").equals(action)) {
            pauseIfPlaying();
        } else if ((ACTION + "PLAY_IF_PAUSED").equals(action)) {
            playIfPaused(intent);
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "SKIP";
    }

    public String getPreviousAction() {
        return ACTION + "REWIND";
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** The service plays this very object: its current index and modes are used as they are. */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    PlaybackState getPlaybackState() {
        return playbackState;
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** True when the current track comes over the network rather than from a file. */
    boolean isStreaming() {
        return player != null && streaming;
    }

    /** True once the current track is prepared, so its duration and position are known. */
    boolean hasTrack() {
        return player != null && player.isPrepared();
    }

    int getDuration() {
        return player != null ? player.getDuration() : -1;
    }

    int getPosition() {
        return player != null ? player.getPosition() : -1;
    }

    void seekTo(int ms) {
        if (hasTrack() && player.supports(PlayerController.PlayerCapability.SEEK_TO)) {
            player.seekTo(ms);
            broadcaster.sendBroadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
        }
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        broadcaster.sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
    }

    /** Title of the current track (its uri when it has none), without any state. */
    String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && !currentItem.title.isEmpty() ? currentItem.title : currentItem.uri;
    }

    /** Playing also starts the prepared engine, so subclasses only need to set the state. */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        if (state == PlaybackState.Playing && player != null && player.isPrepared() && !player.isPlaying()) {
            player.start();
            errorCount = 0;
        }
        broadcaster.sendBroadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", state.name()).putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    /**
     * Plays TRACK_INDEX of the playlist (its current track, or the first, without one). The track
     * already loaded goes on, or resumes when paused. A request for a playlist the service does not
     * hold (download-then-play) sends its PLAYLIST_LOAD_INTENT and plays once it is loaded.
     */
    void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            autoPlay = true;
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingLoadIntent = loadIntent;
            if (intent.getStringExtra(EXTRA + "TITLE") != null) {
                setNowPlayingText(intent.getStringExtra(EXTRA + "TITLE"));
            }
            sendPendingLoad();
            return;
        }
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        if (item != null && player != null && item.isSameAs(currentItem)) {
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
        } else if (item != null) {
            playCurrent();
        }
    }

    private void sendPendingLoad() {
        try {
            pendingLoadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            autoPlay = false;
        }
    }

    /** Loads the playlist's current track and starts preparing it; onPrepared starts playing. */
    private void playCurrent() {
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        onSourceChanged(currentItem.uri);
        setNowPlayingText(getTrackTitle());
        broadcaster.sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        requestFocus();
        setPlaybackState(PlaybackState.Preparing);
        String cached = cacheService != null && cacheService.hasDownloadedFile(currentItem.uri) ? cacheService.getCachedFilePath(currentItem.uri) : null;
        if (cached != null && !new File(cached).isFile()) {
            cached = null;
        }
        streaming = cached == null && !currentItem.isLocalAsset();
        player = new PlayerController(this, cached != null ? cached : currentItem.uri, !currentItem.trackType.isLive());
        try {
            if (cached == null && currentItem.isLocalAsset()) {
                String folder = playlist.folder;
                player.prepare(getAssets().openFd(folder != null && !folder.isEmpty() ? folder + "/" + currentItem.uri : currentItem.uri));
            } else {
                player.prepare();
            }
        } catch (IOException | RuntimeException e) {
            onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void resume() {
        requestFocus();
        if (player.isPrepared()) {
            setPlaybackState(PlaybackState.Playing);
            showNotification(getNowPlayingText());
            updateNotification();
        } else {
            setPlaybackState(PlaybackState.Preparing);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A pause or stop while preparing wins.
        if (playbackState == PlaybackState.Preparing) {
            setPlaybackState(PlaybackState.Playing);
            showNotification(getNowPlayingText());
            updateNotification();
        }
    }

    /** At the end of a track the playlist's repeat and shuffle modes choose the next one. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playCurrent();
        } else {
            stop();
        }
    }

    /** Reports the failure and skips to the next track, until every track has failed in a row. */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        errorCount++;
        broadcaster.sendBroadcast(new Intent(BROADCAST + "ERROR")
                .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_error_playing, getTrackTitle())));
        if (playlist != null && errorCount < playlist.size() && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            playCurrent();
        } else {
            stop();
        }
        return true;
    }

    /** @param ignoreIfStopped when false, a pause while stopped still tells the screens the state */
    void pause(boolean ignoreIfStopped) {
        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
            if (player != null && player.isPlaying()) {
                player.pause();
            }
            setPlaybackState(PlaybackState.Paused);
            updateNotification();
            onPaused();
        } else if (playbackState == PlaybackState.Stopped && !ignoreIfStopped) {
            setPlaybackState(PlaybackState.Stopped);
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    void stop() {
        releasePlayer();
        currentItem = null;
        resumeOnFocusGain = false;
        abandonFocus();
        setPlaybackState(PlaybackState.Stopped);
        setNowPlayingText("");
        updateNotification();
        onStopped();
        stopSelf();
    }

    /** Next track in the play order. */
    void skip() {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            playCurrent();
        }
        onSkipped();
    }

    /** Previous track in the play order. */
    void rewind() {
        if (playlist != null && playlist.size() > 0) {
            playlist.previous();
            playCurrent();
        }
        onRewound();
    }

    /** Plays the URL in the intent's data (titled by the TITLE extra) as a one-track playlist. */
    void loadUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            String title = intent.getStringExtra(EXTRA + "TITLE");
            playlist = new Playlist.PlaylistBuilder(url, title).addTracks(new String[]{url},
                    new String[]{title != null ? title : ""}, new String[]{""}, new String[]{TrackType.REMOTE.name()}).build();
            playlist.setCurrentIndex(0);
            playCurrent();
        }
    }

    // Hooks for subclasses.
    void onDurationChanged(String source, long duration) {
    }

    void onSourceChanged(String source) {
    }

    void onPaused() {
    }

    void onStopped() {
    }

    void onSkipped() {
    }

    void onRewound() {
    }

    int getNotificationId() {
        return 3;
    }

    int getPauseNotificationId() {
        return 4;
    }

    /** Shows the playing notification and keeps the service in the foreground with it. */
    void showNotification(String text) {
        startForeground(getNotificationId(), buildNotification(text, android.R.drawable.ic_media_play, true));
    }

    /** While paused a dismissable notification replaces the playing one; stopped shows none. */
    void updateNotification() {
        if (playbackState == PlaybackState.Paused) {
            stopForeground(true);
            notificationManager.notify(getPauseNotificationId(), buildNotification(getNowPlayingText(), android.R.drawable.ic_media_pause, false));
        } else {
            notificationManager.cancel(getPauseNotificationId());
            if (playbackState == PlaybackState.Stopped) {
                stopForeground(true);
            }
        }
    }

    /** Tapping it opens the screen of the playlist. */
    private Notification buildNotification(String text, int icon, boolean ongoing) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(icon).setContentTitle(text).setOngoing(ongoing);
        if (playlist != null && playlist.activityClassName != null) {
            Intent intent = new Intent().setClassName(this, playlist.activityClassName).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
        }
        return builder.build();
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    /** Built once: abandoning focus must pass the request that was made. */
    AudioFocusRequest getAudioFocusRequest() {
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes()).setOnAudioFocusChangeListener(focusListener).build();
        }
        return audioFocusRequest;
    }

    void requestFocus() {
        if (focusState != FocusState.Focused && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.requestFocus(getAudioFocusRequest()) : focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN))) {
            focusState = FocusState.Focused;
        }
    }

    void abandonFocus() {
        if (focusState == FocusState.Focused && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.abandonFocus(getAudioFocusRequest()) : focusListener.abandonFocus())) {
            focusState = FocusState.NoFocus;
        }
    }

    /**
     * A LOAD sent for download-then-play has read the playlist: plays the waiting track. Called on
     * a manager's worker thread.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = runningService;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.autoPlay && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.autoPlay = false;
                        service.playlist = loaded;
                        if (loaded.isValidIndex(service.pendingTrackIndex)) {
                            loaded.setCurrentIndex(service.pendingTrackIndex);
                            service.playCurrent();
                        }
                    }
                }
            });
        }
    }

    /**
     * The playlist was rebuilt (its saved file had been missing or stale). A download-then-play
     * still waiting for it plays from the expanded list.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    /** Asks for and gives up audio focus, and pauses playback while another app has it. */
    class FocusListener implements AudioManager.OnAudioFocusChangeListener {

        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int durationHint) {
            return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /** A short loss pauses until focus comes back; a lasting loss only pauses. */
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.Focused;
                if (resumeOnFocusGain) {
                    resumeOnFocusGain = false;
                    playIfPaused(new Intent());
                }
            } else {
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    focusState = FocusState.NoFocus;
                }
                resumeOnFocusGain = focusChange != AudioManager.AUDIOFOCUS_LOSS && playbackState == PlaybackState.Playing;
                pauseIfPlaying();
            }
        }
    }
}
