/*
 * Exercises Audio548721 under Robolectric against a local HttpServer on a port the system picks.
 * setUp writes a five-track playlist file that names that server, launches the screen through
 * ScreenHost, and waits until the adapter holds the loaded rows. The server answers a stream
 * status page and a remote MP3, and it records every requested path in requests, which lets a test
 * show that a host is not asked again. Tests drive rows, context groups, buttons and menu items,
 * then wait through run on the bound services before asserting. tearDown stops the server, closes
 * the host and clears the manager's current playlist so the next test starts without it.
 */
package com.lorranix.offline.fullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Audio548721 started from its launcher entry by ScreenHost, which runs the services it binds and
 * starts. Its list comes through its playlist manager: a list saved earlier (remote
 * tracks, stream and episode served on localhost) is loaded, and refresh expands the resources.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio548721Test {
    /**
     * This prefix is shared by the preferences file name and the SetRingtoneService extra keys
     * read below.
     */
    private static final String PACKAGE = "com.lorranix.offline.fullalbum.";
    /**
     * These are row positions in the saved list: 0 is the bundled track, 2 the remote file and 3
     * the live stream.
     */
    private static final int ASSET = 0, REMOTE = 2, LIVE = 3;

    /**
     * The server's handler threads write this list and the test thread reads it, so a
     * copy-on-write list is used.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private ScreenHost host;
    private Application app;
    private HttpServer server;
    private String base;
    private AudioService audio;
    private AudioCacheService cache;
    private Audio548721 screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // /7.html returns a comma-separated status line that includes bitrate 128 and the
            // title Some Song, and /remote.mp3 returns 4000 zero bytes. Every other path,
            // including /live and /episode.mp3, gets a 404.
            byte[] body = path.equals("/7.html") ? "<html><body>12,1,30,100,9,128,Some Song</body></html>".getBytes()
                    : path.equals("/remote.mp3") ? new byte[4000] : null;
            // A length of -1 tells HttpServer there is no response body, which is what the 404
            // case sends.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) {
                OutputStream out = exchange.getResponseBody();
                out.write(body);
            }
            // close ends the exchange and also closes the response stream written above.
            exchange.close();
        });
        // A cached thread pool serves requests concurrently rather than on the server's default
        // dispatcher thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        // The list this screen saved on an earlier day, as its manager wrote it
        Playlist saved = new Playlist.PlaylistBuilder("Audio548721/playlist_913220_647135_548721", "")
                .addTracks(new String[]{"track2.mp3", "notags.mp3", base + "/remote.mp3", base + "/live", base + "/episode.mp3"},
                        new String[]{"Track two", "Track without tags", "Remote track", "Live radio", "Episode"},
                        new String[]{"Bundled", "", "Remote", "Stream", "From the feed"},
                        new String[]{"asset", "asset", "remote", "live", "remote"}).build();
        // The file is written before the launch so the manager loads this list, with base URLs,
        // instead of building one.
        new Playlist.PlaylistLoader(saved).write(app, "Audio548721_playlist.json");
        host = new ScreenHost();
        audio = host.audio;
        cache = host.cache;
        screen = host.launch(Audio548721.class);
        // The adapter may not exist until the list arrives, so the condition checks it for null
        // before counting rows.
        run(() -> adapter() != null && adapter().getItemCount() == 5);
    }

    @After
    public void tearDown() {
        server.stop(0);
        host.close();
        // The manager holds the current playlist statically, so it is cleared to keep one test's
        // list out of the next test.
        Audio548721_PlaylistManager.setCurrentPlaylist(null);
    }

    private void run(Callable<Boolean> condition) throws Exception {
        host.runUntil(condition);
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private String title(int position) {
        return adapter().getItem(position).title;
    }

    private View row(int position) {
        return ScreenHost.row(screen.findViewById(R.id.recycler), position);
    }

    private List<Integer> groups(int position) {
        return ScreenHost.contextGroups(screen, row(position));
    }

    private void select(int position, int group) {
        MenuItem entry = ScreenHost.contextEntry(screen, row(position), group);
        // A missing entry throws with the group and row, so a wrong assumption fails plainly
        // instead of passing null to the screen.
        if (entry == null) {
            throw new AssertionError("no group " + group + " at " + position);
        }
        screen.onContextItemSelected(entry);
    }

    private String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // Hidden text reads as empty, so these assertions also check that the view is visible.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private Dialog trackInfo(int position) throws Exception {
        select(position, 6);
        // The test waits for both the flag and an AlertDialog, since another dialog may be the
        // latest one while the info is fetched.
        run(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return ShadowDialog.getLatestDialog();
    }

    private void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
    }

    @Test
    public void opensWithTitleControlsAndTheListItsManagerLoaded() {
        assertEquals(screen.getString(R.string.Audio548721_activity_title), screen.getSupportActionBar().getTitle().toString());
        assertEquals("Episode", title(4));
        assertEquals(screen.getString(R.string.no_track), text(screen.getWindow().getDecorView(), R.id.track_title));
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));
    }

    @Test
    public void playsPausesSkipsSeeksAndStops() throws Exception {
        row(ASSET).performClick();
        run(() -> audio.isPlaying() && visible(R.id.pause));
        View decor = screen.getWindow().getDecorView();
        assertEquals(audio.getNowPlayingText(), text(decor, R.id.track_title));
        assertEquals("1:00", text(decor, R.id.time_total));
        screen.findViewById(R.id.pause).performClick();
        run(() -> audio.isPaused() && visible(R.id.play));
        // The time blinks while paused
        host.idle(600);
        // After 600 ms of idle the blink is in its hidden phase.
        assertFalse(visible(R.id.time_current));
        screen.findViewById(R.id.next).performClick();
        run(() -> "Track without tags".equals(audio.getCurrentItem().title) && audio.isPlaying());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // This seeks the second track to 500 ms through the listener, with fromUser true.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        host.run();
        assertEquals(500, audio.getPosition());
        shadowOf(screen).clickMenuItem(R.id.stop);
        run(() -> audio.isStopped() && visible(R.id.play));
    }

    @Test
    public void repeatCyclesAndShuffleTogglesWithToastsAndPreferences() {
        // Three clicks cycle repeat through current song and all songs back to off, each with its
        // own toast.
        for (int toast : new int[]{R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off}) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(screen.getString(toast), ShadowToast.getTextOfLatestToast());
        }
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // The modes persist in the preferences named by the prefix plus AudioActivity. The menu's
        // ALL_TRACKS replaces the off state the button cycle ended on, and shuffle is stored as
        // SHUFFLE.
        SharedPreferences prefs = app.getSharedPreferences(PACKAGE + "AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledFile() throws Exception {
        // For a bundled track the tag fields come from the file, while the description comes from
        // the playlist entry.
        View info = trackInfo(ASSET).findViewById(R.id.scrollview);
        assertEquals("Track two", text(info, R.id.title_text));
        assertEquals("Lorranix Band", text(info, R.id.artist_text));
        assertEquals("Full Album Live", text(info, R.id.album_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertEquals("Bundled", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoFetchOfABundledFileGoesOnAfterRotationBeforeTheListIsBack() throws Exception {
        // The fetch is started, state is saved as a rotation would save it, and the manager's
        // playlist is cleared so the new instance runs before its list is back.
        select(ASSET, 6);
        Bundle state = new Bundle();
        screen.onSaveInstanceState(state);
        Audio548721_PlaylistManager.setCurrentPlaylist(null);
        // setup(state) takes the new activity through create to resume with the saved bundle, as
        // recreation after rotation does.
        ActivityController<Audio548721> rotated = Robolectric.buildActivity(Audio548721.class, screen.getIntent()).setup(state);
        try {
            // Android shows the saved progress dialog again; Robolectric saves no managed dialogs
            rotated.get().showDialog(3);
            run(() -> rotated.get().showingTrackInfo);
            // The artist that shows up on the new instance proves the fetch carried on across the
            // recreation.
            assertEquals("Lorranix Band", rotated.get().trackInfoArtist);
        } finally {
            // The extra activity is driven to destroyed so it does not outlive the test.
            rotated.pause().stop().destroy();
        }
    }

    @Test
    public void trackInfoOfAStreamShowsItsStatusAndSkipsAHostWithoutOne() throws Exception {
        View info = trackInfo(LIVE).findViewById(R.id.scrollview);
        // The title joins the item's title and the status page's song with two platform line
        // separators.
        String sep = System.getProperty("line.separator");
        assertEquals("Live radio" + sep + sep + "Some Song", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
        // A host without a status page is remembered and not asked again
        ok();
        // The handler is replaced so every path now returns 404 but is still recorded in requests.
        server.removeContext("/");
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        trackInfo(LIVE);
        // Requests are counted after the first failed lookup; asking again about the same stream
        // must add none.
        int asked = requests.size();
        ok();
        trackInfo(LIVE);
        assertEquals(asked, requests.size());
        // (Robolectric prepares a managed dialog only when it creates it, so the fields are read)
        assertEquals("", screen.trackInfoShoutcast);
    }

    @Test
    public void setsAnAlarmSoundAfterTheWriteSettingsAndStorageSteps() {
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // Write-settings is denied at first, so the alarm entry shows a dialog whose OK opens the
        // system write-settings screen.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Group 3 sets the row as the alarm sound.
        select(ASSET, 3);
        ok();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // With the op now allowed, the test returns to the screen with request code 50 and a
        // cancelled result, and the screen goes on to ask for storage permission.
        screen.onActivityResult(50, Activity.RESULT_CANCELED, null);
        String write = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(write, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(write);
        screen.onRequestPermissionsResult(request.requestCode, new String[]{write}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Other services may be started as well, so the queue is skipped until the
        // SetRingtoneService intent appears.
        Intent set = shadowOf(app).getNextStartedService();
        while (!set.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
            set = shadowOf(app).getNextStartedService();
        }
        // The extras carry the ringtone type, alarm here, and the row's AudioItem.
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(PACKAGE + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Track two", ((AudioItem) set.getParcelableExtra(PACKAGE + "SetRingtoneService.AUDIO_ITEM")).title);
        // With both granted a stream is refused at once
        select(LIVE, 3);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesARowAndTheScreen() {
        // Group 4 shares a row as its title, a space and its URL, inside the listening_to string.
        select(REMOTE, 4);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Remote track " + base + "/remote.mp3"),
                send.getStringExtra(Intent.EXTRA_TEXT));
        // Nothing playing: the screen shares the app's name
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, AppName.getName(screen, AppName.resolveId(screen))),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsARemoteTrackThenDeletesTheCopy() throws Exception {
        // Downloading (group 12) is not offered for the bundled or live rows, and the remote row
        // offers group 11.
        assertFalse(groups(ASSET).contains(12));
        assertFalse(groups(LIVE).contains(12));
        assertTrue(groups(REMOTE).contains(11));
        // Group 12 only downloads. Afterwards the row offers delete (19) instead of 12, and
        // deleting brings 12 back.
        select(REMOTE, 12);
        run(() -> cache.hasDownloadedFile(base + "/remote.mp3"));
        List<Integer> offered = groups(REMOTE);
        assertTrue(offered.contains(19));
        assertFalse(offered.contains(12));
        select(REMOTE, 19);
        run(() -> !cache.hasDownloadedFile(base + "/remote.mp3"));
        assertTrue(groups(REMOTE).contains(12));
    }

    @Test
    public void refreshExpandsTheResourceListThroughTheManagerWithASpinner() throws Exception {
        host.idle(100);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The spinner is a ProgressBar inside the toolbar, shown while the manager expands the
        // list.
        assertTrue(spinning(screen.getWindow().getDecorView()));
        // The resource list names localhost:8089, which other tests (and other runs) may serve a feed on
        run(() -> "http://localhost:8089/remote.mp3".equals(adapter().getItem(REMOTE).uri));
        assertEquals("Track two", title(0));
        assertEquals("Live radio", title(LIVE));
        assertFalse(spinning(screen.getWindow().getDecorView()));
    }

    /**
     * Walks the view tree depth first. It returns true only for a ProgressBar whose direct parent
     * is a Toolbar and which isShown, meaning it and all its ancestors are visible; ProgressBars
     * anywhere else are ignored.
     */
    private static boolean spinning(View view) {
        if (view instanceof ProgressBar && view.getParent() instanceof Toolbar) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (spinning(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}

