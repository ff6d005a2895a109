/*
 * Wraps one MediaPlayer that plays a single track for AudioService. The caller uses one of the two
 * prepare methods to set the data source and start preparing in the background. When that is done,
 * onPrepared marks the player ready and gives the service the duration, then calls the service's
 * own onPrepared. Completion and error events go straight from the MediaPlayer to the service.
 * Until preparation finishes, seekTo does nothing, isPlaying is false and the duration and
 * position are -1.
 */
package com.lorranix.offline.fullalbum;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * The playback engine of AudioService: one MediaPlayer for one track. It reports to the service
 * when the track is prepared (with its duration), has ended, or fails.
 */
public class PlayerController implements MediaPlayer.OnPreparedListener {

    public enum PlayerCapability {SEEK_TO}

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final AudioService service;
    private final String source;
    /**
     * Given by the service; supports() returns it for any capability asked.
     */
    private final boolean seekable;
    /**
     * Set only in onPrepared; it guards every call that needs a prepared player.
     */
    private boolean prepared;

    PlayerController(AudioService service, String source, boolean seekable) {
        this.service = service;
        this.source = source;
        this.seekable = seekable;
        mediaPlayer.setAudioAttributes(service.getAudioAttributes());
        mediaPlayer.setOnPreparedListener(this);
        // The service handles the end of the track and failures itself; this class never sees
        // them.
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnErrorListener(service);
    }

    /** Prepares a bundled file in the background. */
    void prepare(AssetFileDescriptor afd) throws IOException {
        try {
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            // The descriptor is closed right after setDataSource, even when that call throws.
            afd.close();
        }
        mediaPlayer.prepareAsync();
    }

    /** Prepares a file path or URL in the background. */
    void prepare() throws IOException {
        mediaPlayer.setDataSource(source);
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The duration reaches the service before its onPrepared runs.
        service.onDurationChanged(source, mp.getDuration());
        service.onPrepared(mp);
    }

    boolean supports(PlayerCapability capability) {
        // The capability argument is not looked at.
        return seekable;
    }

    boolean isPrepared() {
        return prepared;
    }

    boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    void start() {
        mediaPlayer.start();
    }

    void pause() {
        mediaPlayer.pause();
    }

    void seekTo(int ms) {
        if (prepared) {
            mediaPlayer.seekTo(ms);
        }
    }

    int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    int getPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    void release() {
        mediaPlayer.release();
    }
}
