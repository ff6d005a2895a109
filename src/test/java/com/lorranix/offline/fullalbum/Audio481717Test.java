/*
 * Drives the Audio481717 screen through ScreenHost under Robolectric, with a fresh launch for each
 * test and the host closed afterwards. Tests act as a user would, through row clicks, buttons, the
 * options menu and context-menu groups, then run the host until the screen, the audio service or
 * the cache reaches the expected state. Track info is requested through a helper that removes the
 * managed dialog first and waits for the AlertDialog to show. Tests that need network content
 * start their own local HttpServer, point a row's uri at it and stop it in a finally block.
 */
package com.lorranix.offline.fullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the second player screen does, started from its launcher entry.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio481717Test {
    /**
     * JUnit builds one instance for each test method, so each test gets a new host.
     */
    private final ScreenHost host = new ScreenHost();
    private Audio481717 screen;

    @Before
    public void open() {
        screen = host.launch(Audio481717.class);
    }

    @After
    public void close() {
        host.close();
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private View row(int position) {
        return ScreenHost.row((RecyclerView) view(R.id.recycler), position);
    }

    /** The row's context-menu entry of the group, or null when the row does not offer it. */
    private MenuItem contextItem(int position, int group) {
        return ScreenHost.contextEntry(screen, row(position), group);
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter()).getItem(position);
    }

    /** Asks for the row's track info and returns the info dialog once it shows. */
    private Dialog trackInfo(int position) throws Exception {
        // Robolectric prepares a managed dialog only when it creates it, Android on every show.
        screen.removeDialog(2);
        screen.onContextItemSelected(contextItem(position, 6));
        // Waiting for a showing AlertDialog skips any other kind of dialog, such as a progress
        // dialog, that appears while the info is read.
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Returns null for a field the dialog hides, so a test can assert that a tag is absent
        // rather than empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void opensWithTitleTracksAndControls() {
        assertEquals("Full Album Two", screen.getSupportActionBar().getTitle().toString());
        // Four rows, the third being the remote track.
        assertEquals(4, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Remote track", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void playsPausesBlinksSkipsSeeksAndStops() throws Exception {
        row(0).performClick();
        host.runUntil(() -> host.audio.isPlaying());
        assertEquals("Track one", text(R.id.track_title));
        // TimeFormatter gives 1:00 for 60000 ms: 60 seconds is 1 minute and 0 seconds, with no
        // hour part.
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        view(R.id.pause).performClick();
        host.runUntil(() -> host.audio.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // 600 ms of main-looper time lets the paused time display blink off; playing again must
        // bring it back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        view(R.id.play).performClick();
        host.runUntil(() -> host.audio.isPlaying());
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        view(R.id.next).performClick();
        host.runUntil(() -> "Track two".equals(text(R.id.track_title)));
        view(R.id.prev).performClick();
        host.runUntil(() -> "Track one".equals(text(R.id.track_title)));
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.run();
        // At least 30000, because playback goes on after the seek.
        assertTrue(host.audio.getPosition() >= 30000);
        assertEquals("0:30", text(R.id.time_current));
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.runUntil(() -> host.audio.isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // After stopping, the current time reads 0:00, TimeFormatter's output for 0 ms.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFollowIndicatorsAndMenuAndAreKept() {
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // Starting from OFF, three presses cycle through ONE_TRACK, ALL_TRACKS and OFF, each with
        // its own toast string.
        for (int i = 0; i < 3; i++) {
            view(R.id.indicator_repeat).performClick();
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], host.audio.getRepeatMode());
        }
        view(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());

        // A second launch must show the kept modes; its menu is built and prepared by hand so the
        // checked entries reflect what the new screen read.
        Audio481717 reopened = host.launch(Audio481717.class);
        MenuBuilder menu = new MenuBuilder(reopened);
        reopened.onCreateOptionsMenu(menu);
        reopened.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertNull(menu.findItem(R.id.refresh));
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledTrack() throws Exception {
        Dialog info = trackInfo(0);
        // These values come from the ID3 frames of the first bundled file: TIT2 gives the title,
        // TPE1 the artist, TALB the album, and TYER or TDRC the year.
        assertEquals("Morning Tune", shown(info, R.id.title_text));
        assertEquals("Lorranix Band", shown(info, R.id.artist_text));
        assertEquals("Full Album", shown(info, R.id.album_text));
        assertEquals("2018", shown(info, R.id.year_text));
        // A bundled track has no stream status, so that field is hidden.
        assertNull(shown(info, R.id.shoutcast_text));
        // The file has no comment, so the track's own description is shown.
        assertEquals("A bundled track with tags.", shown(info, R.id.description_text));
        // A progress dialog left with no track (as after a restart) closes with a message.
        screen.showDialog(3);
        host.run();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void streamStatusIsShownAndAStreamWithoutOneIsNotAskedAgain() throws Exception {
        // A one-element array lets the handler lambda read a body that the test swaps later; null
        // makes the handler answer 404.
        String[] page = {"3,1,9,50,2,128,Night Song"};
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context answers every path, including /7.html, which StreamMetadataTask
        // resolves against the row's uri.
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            byte[] body = page[0] != null ? page[0].getBytes("UTF-8") : new byte[0];
            // A length of -1 tells HttpServer that the 404 has no body.
            exchange.sendResponseHeaders(page[0] != null ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // Row 3 is the live stream; its status page is fetched from /7.html at the root of
            // this uri's server.
            item(3).uri = "http://localhost:" + server.getAddress().getPort() + "/live";
            Dialog info = trackInfo(3);
            assertTrue(shown(info, R.id.title_text).endsWith("Night Song"));
            assertTrue(shown(info, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
            // From now on the server answers 404. HttpURLConnection then throws
            // FileNotFoundException, which StreamMetadataTask reports as -1, a lasting failure, so
            // the dialog falls back to the row title and hides the status.
            page[0] = null;
            info = trackInfo(3);
            assertEquals("Live radio", shown(info, R.id.title_text));
            assertNull(shown(info, R.id.shoutcast_text));
            trackInfo(3);
            // The third request for info does not reach the server, so only the first two were
            // counted.
            assertEquals(2, asked.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void alarmSoundIsSetThroughTheSettingsAndStoragePermissionSteps() throws Exception {
        AppOpsManager ops = screen.getSystemService(AppOpsManager.class);
        // With the write-settings app-op refused, group 3 on row 1 plus the confirm button lead to
        // the system settings screen. After the op is allowed and the user returns, the screen
        // asks for storage with request code 3, and granting that sets the default alarm sound.
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.onContextItemSelected(contextItem(1, 3));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void sharesARowAndThePlayingTrack() throws Exception {
        screen.onContextItemSelected(contextItem(2, 4));
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The row's uri as the playlist gives it only goes into the text, so this test needs no
        // server.
        assertEquals(screen.getString(R.string.listening_to, "Remote track http://localhost:8089/remote.mp3"),
                shared.getStringExtra(Intent.EXTRA_TEXT));
        row(0).performClick();
        host.runUntil(() -> host.audio.isPlaying());
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Track one"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void offlineCopyIsDownloadedPlayedControlledMarkedAndDeleted() throws Exception {
        byte[] track;
        // The bundled track1.mp3 is served as the remote file, with an audio content type.
        try (InputStream in = screen.getAssets().open("track1.mp3")) {
            track = in.readAllBytes();
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, track.length);
            exchange.getResponseBody().write(track);
            exchange.close();
        });
        server.start();
        try {
            String uri = item(2).uri = "http://localhost:" + server.getAddress().getPort() + "/remote.mp3";
            // No group 19 is offered before a copy exists.
            assertNull(contextItem(2, 19));
            // Group 11 downloads the file and plays it; playing from the copy means isStreaming is
            // false and group 11 is no longer offered.
            screen.onContextItemSelected(contextItem(2, 11));
            host.runUntil(() -> host.audio.isPlaying() && "Remote track".equals(text(R.id.track_title)));
            assertTrue(host.cache.hasDownloadedFile(uri));
            assertFalse(host.audio.isStreaming());
            assertNull(contextItem(2, 11));
            // Group 16 pauses. After a seek to 30000, group 18 brings the position back to 0, and
            // group 14 plays again.
            screen.onContextItemSelected(contextItem(2, 16));
            host.runUntil(() -> host.audio.isPaused());
            host.audio.seekTo(30000);
            screen.onContextItemSelected(contextItem(2, 18));
            host.run();
            assertEquals(0, host.audio.getPosition());
            screen.onContextItemSelected(contextItem(2, 14));
            host.runUntil(() -> host.audio.isPlaying());

            // A screen opened now marks the playing row through its cache sync.
            host.launch(Audio481717.class);
            host.runUntil(() -> host.cache.getCacheItem(uri).state == CacheItem.CacheState.PLAYING);
            // Group 17 stops playback; only after that is the copy deleted with group 19.
            screen.onContextItemSelected(contextItem(2, 17));
            host.runUntil(() -> host.audio.isStopped());
            screen.onContextItemSelected(contextItem(2, 19));
            host.runUntil(() -> !host.cache.hasDownloadedFile(uri));
            // Once the copy is gone, the row offers group 12.
            assertNotNull(contextItem(2, 12));
        } finally {
            server.stop(0);
        }
    }
}
