/*
 * Drives Audio481727 under Robolectric against a local HttpServer on port 8089. setUp serves a
 * one-item RSS feed and two copies of a bundled MP3, launches the screen through ScreenHost, and
 * blocks until the playlist manager reports the expanded list as saved. Each test acts as a user
 * would, through row clicks, long-press context entries picked by group id, buttons and
 * options-menu items. It then calls host.run or host.runUntil so the bound audio and cache
 * services catch up before it checks views, toasts, started intents or service state. tearDown
 * stops the server and closes the host after every test, so the next test can bind the same port
 * again.
 */
package com.lorranix.offline.fullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Audio481727 as its launcher entry starts it, with ScreenHost running its services. Its list holds
 * a podcast feed, so its playlist manager builds it: rows 0-1 bundled tracks, 2 a remote file, 3 a
 * live stream (whose server has no status page), 4 the feed's episode. The track arrays name
 * http://localhost:8089, served here.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio481727Test {
    /**
     * setUp serves both URLs from the same bundled bytes. REMOTE is the row-2 remote file and
     * EPISODE is the enclosure the feed points at, so the cache and share assertions compare
     * against these exact strings.
     */
    static final String REMOTE = "http://localhost:8089/remote.mp3", EPISODE = "http://localhost:8089/1.mp3";
    HttpServer server;
    ScreenHost host;
    Audio481727 screen;

    @Before
    public void setUp() throws Exception {
        // The asset is read into memory once so each HTTP response can declare a known length;
        // both mp3 contexts reuse this array.
        byte[] track;
        try (InputStream in = org.robolectric.RuntimeEnvironment.getApplication().getAssets().open("track2.mp3")) {
            track = in.readAllBytes();
        }
        // The port is fixed because the track arrays name localhost:8089; a backlog of 0 leaves
        // the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        // This is a minimal RSS 2.0 channel with a single item whose enclosure is EPISODE; it
        // becomes row 4, titled Episode.
        serve("/feed.xml", ("<rss version=\"2.0\"><channel><item><title>Episode</title><enclosure url=\""
                + EPISODE + "\" type=\"audio/mpeg\"/></item></channel></rss>").getBytes());
        serve("/remote.mp3", track);
        serve("/1.mp3", track);
        // The server starts before the launch so the feed can be fetched while the manager expands
        // the list.
        server.start();
        host = new ScreenHost();
        screen = host.launch(Audio481727.class);
        // Every test expects the five-row list, so setUp waits for it once here instead of in each
        // test.
        listSaved();
    }

    @After
    public void tearDown() {
        // stop(0) closes at once without waiting for exchanges in flight, which frees the port for
        // the next test's create.
        server.stop(0);
        host.close();
    }

    void serve(String path, byte[] body) {
        // Every context answers 200 with the whole body whatever the method or query;
        // try-with-resources closes the response stream, and that ends the exchange.
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /** Waits until the manager has expanded and saved the list. */
    void listSaved() throws Exception {
        host.runUntil(() -> Audio481727_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
    }

    View row(int position) {
        return ScreenHost.row(screen.recyclerView, position);
    }

    /** The row's context-menu entry of the group, as a long press offers it, or null. */
    MenuItem entry(int position, int group) {
        return ScreenHost.contextEntry(screen, row(position), group);
    }

    void select(int position, int group) {
        // assertTrue requires the screen to report the entry as handled; host.run then drains the
        // work it posted before the caller asserts.
        assertTrue(screen.onContextItemSelected(entry(position, group)));
        host.run();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    String shared() {
        // This pops the next started activity, so each call consumes one intent and a second share
        // needs a second call.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithTheListItsManagerBuilt() {
        assertEquals("Full Album Three", screen.getSupportActionBar().getTitle().toString());
        // There are five rows: two bundled tracks, the remote file, the live stream and the feed
        // episode.
        assertEquals(5, screen.recyclerView.getAdapter().getItemCount());
        assertEquals("Episode", ((TextView) row(4).findViewById(R.id.row_title)).getText().toString());
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void playsPausesSkipsSeeksAndStops() throws Exception {
        row(0).performClick();
        // Playback starts asynchronously in the audio service, so the test waits for isPlaying
        // before reading the views.
        host.runUntil(() -> host.audio.isPlaying());
        assertEquals("Track one", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        // The playback notification opens this screen
        Intent open = shadowOf(shadowOf(host.audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio481727.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it, to seek to
        // 30000 ms; host.run lets the service apply the seek.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.run();
        assertEquals(30000, host.audio.getPosition());
        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        View time = screen.findViewById(R.id.time_current);
        // The current time blinks while paused, so after 500 ms of idle its visibility differs
        // from the state sampled here.
        int before = time.getVisibility();
        host.idle(500);
        assertTrue(time.getVisibility() != before);
        // next and prev step between rows 0 and 1 even while paused.
        click(R.id.next);
        assertEquals("Track without tags", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track one", text(R.id.track_title));
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(host.audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shufflesAndRepeatsByButtonsAndMenu() {
        // Each click advances repeat one step, so three clicks go through current song and all
        // songs and end back at off.
        for (String toast : new String[]{"Repeating current song", "Repeating all songs", "Repeat off"}) {
            click(R.id.indicator_repeat);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        // The menu item sets the repeat mode directly, apart from the button's cycle.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
    }

    /** Through the screen's nested callback classes (StreamCallback, TrackInfoCallbackAdapter): the tags of a bundled track; a stream without status is asked once. */
    @Test
    public void showsTrackInfo() throws Exception {
        // Group 6 opens track info; row 0 is a bundled file whose tags supply the title and
        // artist.
        select(0, 6);
        host.runUntil(() -> screen.showingTrackInfo);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Track one", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Lorranix Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Row 3 is the stream, whose host has no status page: the screen stores that URL in
        // lastBadHtml and shows the item's own title.
        select(3, 6);
        host.runUntil(() -> screen.showingTrackInfo);
        assertEquals("http://localhost:8089/live", screen.lastBadHtml);
        assertEquals("Live radio", screen.trackInfoTitle);
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A second request for the same stream leaves pendingTask null right after selection,
        // because that host is already known to lack a status page; the dialog still appears.
        select(3, 6);
        assertNull(screen.pendingTask);
        host.runUntil(() -> screen.showingTrackInfo);
    }

    /** A bundled file that can't be opened shows the item's own text; dialog 3 without a track closes with a message. */
    @Test
    public void trackInfoFallsBackWithoutTags() throws Exception {
        ((PlaylistAdapter) screen.recyclerView.getAdapter()).getItem(1).uri = "missing.mp3";
        // The row's uri now names an asset that does not exist, so reading tags fails and the
        // dialog falls back to the item's title and description.
        select(1, 6);
        host.runUntil(() -> screen.showingTrackInfo);
        assertEquals("Track without tags", screen.trackInfoTitle);
        assertEquals("A bundled track without tags.", screen.trackInfoDescription);
        screen.showDialog(3);
        host.run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsANotificationSoundThroughThePermissionSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Group 2 on row 1 requests storage write permission with request code 2. The test grants
        // it and hands the result back itself, in place of the system dialog.
        select(1, 2);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The sound is set by background work, so the test waits until the default notification
        // URI is no longer null.
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void sharesARowAndTheCurrentTrack() throws Exception {
        // Group 4 shares a row as its title followed by a space and its URL.
        select(2, 4);
        assertEquals("Listening to Remote track " + REMOTE, shared());
        row(0).performClick();
        host.runUntil(() -> host.audio.isPlaying());
        // Sharing from the menu while a track plays names only that track's title.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Track one", shared());
    }

    /** Downloaded and played by the download's intent, which names this screen's playlist; then deleted. */
    @Test
    public void keepsPlaysAndDeletesAnOfflineCopy() throws Exception {
        // Nothing is cached yet: bundled row 0 offers no group 11, stream row 3 offers no group
        // 12, and remote row 2 offers no group 19.
        assertNull(entry(0, 11));
        assertNull(entry(3, 12));
        assertNull(entry(2, 19));
        // Group 11 downloads the remote row and plays it from the local copy, which is why
        // isStreaming is false.
        select(2, 11);
        host.runUntil(() -> host.audio.isPlaying());
        assertEquals("Remote track", host.audio.getCurrentItem().title);
        assertTrue(host.cache.hasDownloadedFile(REMOTE));
        assertFalse(host.audio.isStreaming());
        // Once the copy exists, group 11 is withdrawn from the row and group 19 deletes the copy.
        assertNull(entry(2, 11));
        select(2, 19);
        host.runUntil(() -> !host.cache.hasDownloadedFile(REMOTE));
        assertNull(entry(2, 19));
    }

    /** The sync that follows the list drops a copy whose file is gone and restarts a queued download. */
    @Test
    public void syncsTheCacheWithTheListItsManagerHandsOver() throws Exception {
        // Cache state is seeded by hand: REMOTE claims DOWNLOADED with no file behind it, and
        // EPISODE sits QUEUED.
        host.cache.setItemState(REMOTE, CacheItem.CacheState.DOWNLOADED);
        host.cache.setItemState(EPISODE, CacheItem.CacheState.QUEUED);
        // Refresh re-expands the list. The sync that follows downloads the queued episode and
        // resets REMOTE to NONE.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.runUntil(() -> host.cache.hasDownloadedFile(EPISODE));
        assertEquals(CacheItem.CacheState.NONE, host.cache.getCacheItem(REMOTE).state);
    }

    @Test
    public void refreshReExpandsWithASpinner() throws Exception {
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh item's action view stays expanded while the manager works and collapses when
        // it finishes, after which the list again holds five rows.
        assertTrue(refresh.isActionViewExpanded());
        host.runUntil(() -> !refresh.isActionViewExpanded());
        assertEquals(5, screen.recyclerView.getAdapter().getItemCount());
    }
}
