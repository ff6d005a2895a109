/*
 * Runs soundboard playback as a service on top of AudioService, sending each start intent by its
 * action string to play, pause, skip, stop, rewind, URL loading, or conditional play or pause.
 * Audio focus is requested and abandoned through the shared focusListener. It uses a cached
 * AudioFocusRequest on API 26 and above and the older call before that, and updates focusState
 * only when the listener reports success. A receiver registered for the service's lifetime turns
 * audio-becoming-noisy broadcasts into a pause command.
 */
package com.lorranix.offline.fullalbum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    protected AudioFocusRequest focusRequest;

    // Pauses playback when the audio output becomes noisy (e.g. headphones unplugged)
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // Builds a PAUSE intent and passes it straight to onStartCommand, so the noisy
                // event takes the same dispatch path as an external pause command.
                intent = new Intent("com.lorranix.offline.fullalbum.soundboard.action.PAUSE", null, context, AudioService.class);
                intent.putExtra("com.lorranix.offline.fullalbum.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(intent, 0, 0);
            }
        }
    };

    @Override
    final void play(Intent intent) {
        // When a sound is already playing and the player can seek, its position is reset to 0
        // before super.play runs.
        if ((playbackState == AudioService.PlaybackState.Playing) && (player != null) && (player.supports(PlayerController.PlayerCapability.SEEK_TO)))
            player.seekTo(0);
        super.play(intent);
    }

    @Override
    protected final void onDurationChanged(String source, long duration) {
    }

    @Override
    final int getNotificationId() {
        // The playing and paused notifications use separate ids, 1 and 2.
        return 1;
    }

    @Override
    final int getPauseNotificationId() {
        return 2;
    }

    @Override
    protected final void onSourceChanged(String source) {
    }

    @Override
    public final String getPlayAction() {
        return "com.lorranix.offline.fullalbum.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.lorranix.offline.fullalbum.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.lorranix.offline.fullalbum.soundboard.action.STOP";
    }

    @Override
    public final String getNextAction() {
        return "com.lorranix.offline.fullalbum.soundboard.action.SKIP";
    }

    @Override
    public final String getPreviousAction() {
        return "com.lorranix.offline.fullalbum.soundboard.action.REWIND";
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        // Built once and reused, because on API 26+ abandoning focus must pass the same
        // AudioFocusRequest that was requested. With
        // pause-when-ducked, the listener is told instead of the system ducking the volume.
        if (this.focusRequest == null)
            this.focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(getAudioAttributes()).setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(this.focusListener).build();
        return this.focusRequest;
    }

    @Override
    final void abandonFocus() {
        // Focus is abandoned only while focusState is Focused, and the state drops to NoFocus only
        // if the listener reports success. API 26+ passes the cached request, and older releases
        // use the call without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if ((this.focusState == AudioService.FocusState.Focused) && (this.focusListener != null) && (this.focusListener.abandonFocus(getAudioFocusRequest())))
                this.focusState = AudioService.FocusState.NoFocus;
        } else if ((this.focusState == AudioService.FocusState.Focused) && (this.focusListener != null) && (this.focusListener.abandonFocus())) {
            this.focusState = AudioService.FocusState.NoFocus;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Any registration exception is swallowed, and the service then runs without the
        // noisy-output pause.
        try {
            getApplicationContext().registerReceiver(this.noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Exceptions here are swallowed too, for example when registration in onCreate failed and
        // there is no receiver to remove.
        try {
            getApplicationContext().unregisterReceiver(this.noisyReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Called once the media player has prepared its source. The notification text is the track
        // title followed by the localised playing label in parentheses.
        setPlaybackState(AudioService.PlaybackState.Playing);
        showNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Null intents are ignored. Every branch, including unknown actions, returns
        // START_NOT_STICKY, so the system does not restart the service with a pending command
        // after killing it.
        if (intent == null)
            return START_NOT_STICKY;
        String action = intent.getAction();
        if ("com.lorranix.offline.fullalbum.soundboard.action.PLAY".equals(action)) {
            play(intent);
            return START_NOT_STICKY;
        }
        if ("com.lorranix.offline.fullalbum.soundboard.action.PAUSE".equals(action)) {
            pause(true);
            return START_NOT_STICKY;
        }
        if ("com.lorranix.offline.fullalbum.soundboard.action.SKIP".equals(action)) {
            skip();
            return START_NOT_STICKY;
        }
        if ("com.lorranix.offline.fullalbum.soundboard.action.STOP".equals(action)) {
            stop();
            return START_NOT_STICKY;
        }
        if ("com.lorranix.offline.fullalbum.soundboard.action.REWIND".equals(action)) {
            rewind();
            return START_NOT_STICKY;
        }
        if ("com.lorranix.offline.fullalbum.soundboard.action.URL".equals(action)) {
            loadUrl(intent);
            return START_NOT_STICKY;
        }
        if ("com.lorranix.offline.fullalbum.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
            pauseIfPlaying();
            return START_NOT_STICKY;
        }
        if ("com.lorranix.offline.fullalbum.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
            playIfPaused(intent);
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    @Override
    protected final void onPaused() {
    }

    @Override
    protected final void onStopped() {
    }

    @Override
    protected final void onSkipped() {
    }

    @Override
    protected final void onRewound() {
    }

    @Override
    final void requestFocus() {
        // This mirrors abandonFocus: the request is skipped when already Focused, and the state
        // becomes Focused only on success. Before API 26, the same transient may-duck hint is
        // passed directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if ((this.focusState != AudioService.FocusState.Focused) && (this.focusListener != null) && (this.focusListener.requestFocus(getAudioFocusRequest())))
                this.focusState = AudioService.FocusState.Focused;
        } else if ((this.focusState != AudioService.FocusState.Focused) && (this.focusListener != null) && (this.focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))) {
            this.focusState = AudioService.FocusState.Focused;
        }
    }
}
