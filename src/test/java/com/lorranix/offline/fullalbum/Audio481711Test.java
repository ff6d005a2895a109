/*
 * Drives the Audio481711 screen under Robolectric. setUp serves a remote MP3 and a seven-value
 * stream status page from a local HttpServer, launches the screen through ScreenHost and points
 * rows 3 and 4 at that server. Each test acts as a user would, through row clicks, buttons,
 * options-menu entries or context-menu groups, and runs the host after every action. It then
 * checks the screen's views, toasts and started intents, and the host's audio and cache objects.
 * tearDown stops the server and closes the host, so every test starts from a fresh launch.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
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
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Audio481711 as its launcher entry starts it, with the services bound and run by ScreenHost and
 * the remote file and the live stream's status page served on localhost. Rows: 0-2 bundled tracks,
 * 3 a remote file, 4 a live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio481711Test {
    private HttpServer server;
    private ScreenHost host;
    private Audio481711 screen;

    @Before
    public void setUp() throws Exception {
        byte[] remote;
        // The remote file is the bundled track2.mp3 itself, so the remote row's track info reads
        // that file's tags, which the info test expects to be Evening Tune.
        try (InputStream in = org.robolectric.RuntimeEnvironment.getApplication().getAssets().open("track2.mp3")) {
            remote = in.readAllBytes();
        }
        // Port 0 lets the system pick a free port; the real one is read back through getAddress
        // once the screen is up.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/remote.mp3", remote);
        // One status line of seven comma-separated values wrapped in HTML. StreamMetadataTask
        // strips the markup and splits on at most six commas, leaving Artist - Song as the seventh
        // value, the title. The live row's uri ends in /live, and resolving /7.html against it
        // gives this root path on the same port.
        serve("/7.html", "<html><body>3,1,12,100,5,128,Artist - Song</body></html>".getBytes(StandardCharsets.UTF_8));
        server.start();
        host = new ScreenHost();
        // The screen's items exist only after launch, which is why the uris are set afterwards.
        screen = host.launch(Audio481711.class);
        // The tracks' server listens on a free port here
        String base = "http://localhost:" + server.getAddress().getPort();
        // The uri is assigned on the item the adapter returns; the later tests rely on the screen
        // reading this row's uri from that item.
        item(3).uri = base + "/remote.mp3";
        item(4).uri = base + "/live";
    }

    @After
    public void tearDown() {
        server.stop(0);
        host.close();
    }

    private void serve(String path, byte[] body) {
        server.createContext(path, exchange -> {
            // Sends status 200 with the exact body length, then the whole body, and closes the
            // response stream.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    private View row(int position) {
        return ScreenHost.row(list(), position);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Every acting helper runs the host after acting, so the next assertion sees the outcome
        // of the action.
        host.run();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    private List<Integer> groups(int position) {
        return ScreenHost.contextGroups(screen, row(position));
    }

    private void select(int position, int group) {
        MenuItem entry = ScreenHost.contextEntry(screen, row(position), group);
        // An absent entry fails with the row and group named instead of handing null to the
        // screen.
        if (entry == null) {
            throw new AssertionError("no entry of group " + group + " for row " + position);
        }
        screen.onContextItemSelected(entry);
        host.run();
    }

    private String sharedText() {
        // getNextStartedActivity takes the intent off Robolectric's list of started activities, so
        // successive calls see each share in turn.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private int stateIcon(int position) {
        // Identifies the row's state icon by the resource its drawable was created from.
        return shadowOf(((ImageView) row(position).findViewById(R.id.row_state)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensWithItsTrackList() {
        assertEquals("Full Album One", screen.getSupportActionBar().getTitle().toString());
        // Five rows: three bundled tracks, the remote file and the live stream.
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Track one", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("A bundled track with tags.", ((TextView) row(0).findViewById(R.id.row_description)).getText().toString());
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // The list is not expandable: no refresh entry
        assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.share));
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void playsPausesSkipsSeeksAndStops() {
        row(1).performClick();
        host.run();
        assertTrue(host.audio.isPlaying());
        assertEquals("Track two", text(R.id.track_title));
        // TimeFormatter turns 60000 ms into 60 seconds, which is 1 minute and 0 seconds; with no
        // hour it prints m:ss, so 1:00.
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(android.R.drawable.ic_media_play, stateIcon(1));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        // The playing row shows the play symbol, and pausing switches it to the pause symbol.
        assertEquals(android.R.drawable.ic_media_pause, stateIcon(1));
        // The time blinks while paused
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        // Half a second of idling is enough for the paused time display to show a different
        // visibility than before.
        host.idle(500);
        assertTrue(time.getVisibility() != before);

        click(R.id.next);
        assertEquals("Track without tags", host.audio.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Track two", host.audio.getCurrentItem().title);

        SeekBar bar = screen.findViewById(R.id.seekbar);
        // A user change to 30000 on a millisecond scale; TimeFormatter shows 30000 ms as 0 minutes
        // and 30 seconds, 0:30.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.run();
        assertEquals(30000, host.audio.getPosition());
        assertEquals("0:30", text(R.id.time_current));

        menu(R.id.stop);
        assertTrue(host.audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Stopping resets the seek bar to the start and brings the play button back.
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void shufflesAndRepeatsByButtonsAndMenu() {
        // The indicators and the menu entries set the same modes: shuffle goes on with a toast and
        // the off entry returns it to sequential, while one repeat press from OFF gives ONE_TRACK
        // before the menu picks all tracks.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
    }

    @Test
    public void showsTrackInfoOfBundledRemoteAndLiveTracks() throws Exception {
        String[] titles = {"Morning Tune", "Evening Tune", "Live radio\n\nArtist - Song"};
        // Row 0 is bundled, row 3 the remote copy of track2.mp3, and row 4 the live stream, whose
        // title holds the row title and the status page's song on separate lines.
        int[] rows = {0, 3, 4};
        for (int i = 0; i < rows.length; i++) {
            select(rows[i], 6);
            // Waits on the screen's flag, because the remote and live info come from reads against
            // the local server.
            host.runUntil(() -> screen.showingTrackInfo);
            AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
            String title = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
            // The expected strings use a bare newline; the JVM's line separator is swapped in
            // before comparing.
            assertEquals(titles[i].replace("\n", System.getProperty("line.separator")), title);
            info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.run();
            assertFalse(screen.showingTrackInfo);
            // Robolectric prepares a managed dialog only when it creates it, Android on every show
            screen.removeDialog(2);
        }
    }

    /** What the user chose on the system's write-settings screen. */
    private void writeSettings(int mode) {
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), screen.getPackageName(), mode);
    }

    @Test
    public void setsANotificationSoundThroughThePermissionSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With write-settings refused, confirming group 2 on the first row must lead to the
        // system's write-settings screen. Allowing it and returning a result then leads to the
        // storage permission request, and granting that sets the default notification sound.
        writeSettings(AppOpsManager.MODE_ERRORED);
        select(0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        // receiveResult answers the settings activity as if the user came back from it.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // The sound is set only after the host has run for a while, so the test waits until the
        // default notification uri exists.
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void refusesALiveStreamAsRingtone() {
        // Storage is mounted and granted, so the only reason left for group 1 to be refused is the
        // live row itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(4, 1);
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void sharesFromTheMenuAndFromARow() {
        // Nothing played yet: the app's name
        menu(R.id.share);
        // The share text uses the app's name until a track has played, then that track's title; a
        // row share adds the row's uri.
        assertEquals("Listening to Full Album", sharedText());
        row(0).performClick();
        host.run();
        menu(R.id.share);
        assertEquals("Listening to Track one", sharedText());
        select(3, 4);
        assertEquals("Listening to Remote track " + item(3).uri, sharedText());
    }

    @Test
    public void keepsPlaysAndDeletesAnOfflineCopy() throws Exception {
        // Neither group 11 nor 12 is offered for the bundled row or the live row, and the remote
        // row offers no group 19 before a copy exists.
        assertFalse(groups(0).contains(11) || groups(0).contains(12) || groups(4).contains(11) || groups(4).contains(12));
        assertFalse(groups(3).contains(19));
        select(3, 11);
        // Group 11 downloads the remote file and plays it from the cache rather than by streaming.
        host.runUntil(() -> host.audio.isPlaying());
        assertEquals("Remote track", host.audio.getCurrentItem().title);
        assertTrue(host.cache.hasDownloadedFile(item(3).uri));
        assertFalse(host.audio.isStreaming());
        assertFalse(groups(3).contains(11) || groups(3).contains(12));
        // Another track plays: the row of the copy shows it is kept
        row(0).performClick();
        host.run();
        // Once another track plays, the row's state icon shows the copy is kept.
        assertEquals(android.R.drawable.stat_sys_download_done, stateIcon(3));
        select(3, 19);
        // The deletion by group 19 is waited on until the cache no longer reports the file.
        host.runUntil(() -> !host.cache.hasDownloadedFile(item(3).uri));
        assertFalse(groups(3).contains(19));
    }

    @Test
    public void repeatCyclesWithToastsAndIsKeptForTheNextStart() {
        // From OFF each press moves one step through ONE_TRACK, ALL_TRACKS and OFF, each with its
        // own toast; the fourth press wraps back to ONE_TRACK.
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat off", "Repeating current song"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK};
        for (int i = 0; i < toasts.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], host.audio.getRepeatMode());
        }
        // With the service's playlist cleared, the relaunched screen has no old playlist to take
        // the mode from, so ONE_TRACK on its indicator and on the new playlist shows the mode was
        // kept.
        host.audio.setPlaylist(null);
        Audio481711 next = host.launch(Audio481711.class);
        ImageView indicator = next.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(indicator.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getPlaylist().repeatMode);
    }

    @Test
    public void leavesAStoppedServiceOnAnotherPlaylistAlone() {
        // A one-track playlist with its own id, held by the service while stopped.
        Playlist other = new Playlist.PlaylistBuilder("Other", "Other").addTracks(new String[] {"track1.mp3"},
                new String[] {"Other track"}, new String[] {""}, new String[] {"asset"}).build();
        host.audio.setPlaylist(other);
        screen = host.launch(Audio481711.class);
        // The screen does not adopt the service's playlist, so it shows no track.
        assertEquals("No track", text(R.id.track_title));
        // Next moves only the screen's own selection: the first track, then the second
        screen.findViewById(R.id.next).performClick();
        screen.findViewById(R.id.next).performClick();
        // The next presses start no service, and the service keeps the other playlist.
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertEquals(other, host.audio.getPlaylist());
        // Play hands the screen's playlist over, at the selected track
        click(R.id.play);
        assertEquals("Track two", host.audio.getCurrentItem().title);
        // The id of the playlist the screen hands over, not the other playlist's.
        assertEquals("Audio481711/playlist_913220_647135_481711", host.audio.getPlaylist().id);
    }
}
