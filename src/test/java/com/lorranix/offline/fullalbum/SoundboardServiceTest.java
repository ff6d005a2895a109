/*
 * Drives SoundboardService through its soundboard.action.* intents, using the inherited playback
 * helpers, and checks the play state, position, current title or foreground notification after
 * each one. One test walks every action in turn on a three-clip playlist; the other checks that a
 * noisy-audio broadcast pauses playback.
 */
package com.lorranix.offline.fullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SoundboardService's own soundboard.action.* commands, on top of AudioService's playback. */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest extends PlaybackTestSupport {

    static final String ACTION = "com.lorranix.offline.fullalbum.soundboard.action.";

    @Test
    public void eachActionWorks() {
        start(SoundboardService.class, playlist("S", "a", "b", "c"));
        send(ACTION + "PLAY", 0);
        assertTrue(service.isPlaying());
        Notification playing = shadowOf(service).getLastForegroundNotification();
        assertEquals("a (" + service.getString(R.string.audio_notification_playing) + ")",
                playing.extras.getString(Notification.EXTRA_TITLE));
        // PLAY while playing restarts the clip
        idle(400);
        // After 400 ms of play, a second PLAY puts the position back to 0 and stays on clip "a".
        send(ACTION + "PLAY", -1);
        assertEquals(0, service.getPosition());
        assertEquals("a", current());

        send(ACTION + "PAUSE", -1);
        assertTrue(service.isPaused());
        // PAUSE_IF_PLAYING while already paused leaves the service paused.
        send(ACTION + "PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());
        send(ACTION + "PLAY_IF_PAUSED", -1);
        assertTrue(service.isPlaying());
        // PLAY_IF_PAUSED while playing, followed by PAUSE_IF_PLAYING, must still end in the paused
        // state.
        send(ACTION + "PLAY_IF_PAUSED", -1);
        send(ACTION + "PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());

        // From "a", SKIP moves to "b" and REWIND goes back to "a".
        send(ACTION + "SKIP", -1);
        assertEquals("b", current());
        send(ACTION + "REWIND", -1);
        assertEquals("a", current());

        // The address travels as the intent's data and the title as an extra; idle(0) runs the
        // work the call posts, after which "Clip" is current and playing.
        Intent url = new Intent(ACTION + "URL", Uri.parse("http://localhost/clip.mp3"), RuntimeEnvironment.getApplication(), SoundboardService.class)
                .putExtra(EXTRA + "TITLE", "Clip");
        service.onStartCommand(url, 0, 0);
        idle(0);
        assertEquals("Clip", current());
        assertTrue(service.isPlaying());

        send(ACTION + "STOP", -1);
        assertTrue(service.isStopped());
    }

    @Test
    public void pausesWhenAudioBecomesNoisy() {
        start(SoundboardService.class, playlist("S", "a"));
        send(ACTION + "PLAY", 0);
        // The broadcast goes through the application's global sendBroadcast, not the
        // LocalBroadcastManager, and idle(0) delivers it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertTrue(service.isPaused());
    }
}
