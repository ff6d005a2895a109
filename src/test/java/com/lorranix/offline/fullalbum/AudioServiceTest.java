/*
 * Drives the playback service through the action intents and calls the screens use, with helpers
 * inherited from PlaybackTestSupport. The tests cover play, pause, resume, seek, skip, audio focus
 * and stop. They also cover end-of-track handling under the repeat and shuffle modes, playback
 * errors, playing a downloaded copy once its playlist is loaded, and tracks bundled as resources.
 * Assertions read the service's state directly, and the recorded event strings and playback states
 * check what it announced.
 */
package com.lorranix.offline.fullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;

/** Playback through the service's intents, as the screens send them. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest extends PlaybackTestSupport {

    @Test
    public void playsPausesSeeksSkipsAndStopsWithBroadcasts() {
        // Playing index 1 of a three-track playlist starts "b", whose duration is 1000 in this
        // setup.
        start(AudioService.class, playlist("P", "a", "b", "c"));
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals("b", current());
        assertEquals(1000, service.getDuration());
        assertTrue(events.contains("TRACK_CHANGED") && events.contains("NOW_PLAYING_TEXT_CHANGED:b"));
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // Advancing 300 ms before pausing puts the pause position at 300.
        idle(300);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        assertEquals(300, service.getPosition());
        // A paused player is shown through a notification under the pause notification id.
        assertNotNull(shadowOf(service.getSystemService(NotificationManager.class)).getNotification(service.getPauseNotificationId()));
        // PLAY of the paused track resumes it where it was
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals(300, service.getPosition());

        service.seekTo(600);
        idle(0);
        assertEquals(600, service.getPosition());
        assertTrue(events.contains("POSITION_CHANGED:600"));

        send(service.getNextAction(), -1);
        assertEquals("c", current());
        send(service.getPreviousAction(), -1);
        assertEquals("b", current());
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        // A short loss of audio focus pauses until it comes back
        assertEquals(AudioService.FocusState.Focused, service.focusState);
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle(0);
        assertTrue(service.isPaused());
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(0);
        assertTrue(service.isPlaying());

        // Stopping gives up audio focus, clears the current item, reports a duration of -1 and
        // stops the service itself.
        send(service.getStopAction(), -1);
        assertEquals(AudioService.FocusState.NoFocus, service.focusState);
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        assertEquals(-1, service.getDuration());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Each newly started track goes through Preparing then Playing (play, next, previous).
        // Resuming after a pause, or after focus returns, goes straight back to Playing.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing", "Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaylist().playerState);
    }

    @Test
    public void endOfTrackFollowsRepeatAndShuffle() {
        start(AudioService.class, playlist("P", "a", "b", "c"));
        // With ONE_TRACK, advancing by the 1000 ms duration restarts "c" instead of moving on.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        idle(1000);
        assertEquals("c", current());
        assertTrue(service.isPlaying());

        // With ALL_TRACKS, the end of the last track wraps to the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idle(1000);
        assertEquals("a", current());

        // Shuffled, with repeat off: each track once, starting with the current one, then stop
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        service.getPlaylist().shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        service.getPlaylist().shuffle();
        HashSet<String> played = new HashSet<String>();
        for (int i = 0; i < 3; i++) {
            played.add(current());
            assertTrue(service.isPlaying());
            idle(1000);
        }
        assertEquals(3, played.size());
        assertTrue(service.isStopped());
    }

    @Test
    public void failingTracksAreReportedAndSkippedUntilAllFailed() {
        // The shadow player throws IOException when these URLs are set as its data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/bad.mp3"), new IOException("unreachable"));
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/worse.mp3"), new IOException("unreachable"));
        start(AudioService.class, playlist("P", "bad", "good"));
        send(service.getPlayAction(), 0);
        // The error text is the audio_error_playing string filled with the failing track's title,
        // after which playback skips to "good".
        assertTrue(events.contains("ERROR:" + service.getString(R.string.audio_error_playing, "bad")));
        assertEquals("good", current());
        assertTrue(service.isPlaying());

        service.setPlaylist(playlist("Q", "bad", "worse"));
        events.clear();
        send(service.getPlayAction(), 0);
        // When every track fails, each one reports an error and the service ends stopped.
        assertEquals(2, events.stream().filter(e -> e.startsWith("ERROR:")).count());
        assertTrue(service.isStopped());
    }

    /** The PLAY request a screen hands to the cache, sent after the download: the track comes from the copy. */
    @Test
    public void downloadThenPlayLoadsThePlaylistAndPlaysTheCachedCopy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // A bind to the cache service's component gets this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        start(AudioService.class, null);
        // The load request targets a class by name only and is delivered as a service start.
        Intent load = new Intent("LOAD").setClassName(app, "com.lorranix.offline.fullalbum.Audio481711_PlaylistManager");
        // The PLAY request names track 1 of playlist X and carries the title shown while waiting,
        // plus a PendingIntent that loads the playlist.
        Intent play = new Intent("com.lorranix.offline.fullalbum.audio.action.PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYER_TYPE", 0)
                .putExtra(EXTRA + "PLAYLIST_ID", "X").putExtra(EXTRA + "TITLE", "Waiting")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        cache.download("http://localhost/b.mp3", false, true, PendingIntent.getService(app, 2, play, 0));
        // The downloader request the cache started gives the destination path, where an empty file
        // takes the place of the download.
        Intent request = started(FileDownloader.class.getName());
        String path = request.getStringExtra(EXTRA + "TO_PATH");
        new File(path).getParentFile().mkdirs();
        new FileOutputStream(path).close();
        // The downloader's result echoes the request
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.lorranix.offline.fullalbum.FileDownloader.broadcast.DOWNLOADED").putExtras(request));
        idle(0);
        // Hands the PLAY that the cache started after the download to the playback service.
        service.onStartCommand(started(AudioService.class.getName()), 0, 0);
        idle(0);
        // Without playlist X loaded, the service fires the load request and shows the waiting
        // title.
        assertEquals("LOAD", started("com.lorranix.offline.fullalbum.Audio481711_PlaylistManager").getAction());
        assertEquals("Waiting", service.getNowPlayingText());

        // A loaded playlist with another id leaves the service stopped.
        AudioService.onPlaylistLoaded(playlist("Y", "a", "b"));
        idle(0);
        assertTrue(service.isStopped());
        // The matching playlist plays track 1 from the local copy instead of streaming.
        AudioService.onPlaylistLoaded(playlist("X", "a", "b"));
        idle(0);
        assertTrue(service.isPlaying());
        assertEquals("b", current());
        assertEquals("X", service.getPlaylist().id);
        assertFalse(service.isStreaming());
    }

    @Test
    public void bundledTracksPlayFromTheAssets() {
        Application app = RuntimeEnvironment.getApplication();
        // The playlist is built from four parallel resource arrays: files, titles, descriptions
        // and types.
        start(AudioService.class, new Playlist.PlaylistBuilder(app).fromResources(app, R.array.Audio481711_track_files,
                R.array.Audio481711_track_titles, R.array.Audio481711_track_descriptions, R.array.Audio481711_track_types).build());
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals("Track one", service.getNowPlayingText());
    }
}
