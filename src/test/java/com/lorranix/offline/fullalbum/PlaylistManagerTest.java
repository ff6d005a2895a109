/*
 * Drives the screens' playlist managers the way their screens do. start derives the screen name,
 * playlist id and file name from the manager class and listens for that screen's local broadcasts.
 * send calls onStartCommand, and drain runs the IntentService's worker looper and then the main
 * looper, returning only the broadcasts received since the last drain. The current playlist is
 * read and set through the manager's static methods by reflection. Two latches on the feed handler
 * let one test hold the feed response while it sends CANCEL.
 */
package com.lorranix.offline.fullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The playlist managers, sent the intents their screens send. The feed in the track arrays of
 * Audio481727 and Audio548721 (http://localhost:8089/feed.xml) is served here with two episodes.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String EXTRA = "com.lorranix.offline.fullalbum.PlaylistManager.extra.";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, a maximum age that a file written during the test
     * always meets.
     */
    static final long DAY = 86400000L;
    static final byte[] FEED = ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Pod</title>"
            + "<item><title>One</title><enclosure url=\"http://localhost:8089/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Two</title><enclosure url=\"http://localhost:8089/2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>").getBytes();

    final Application app = RuntimeEnvironment.getApplication();
    /** Broadcasts received, as "NAME:STATUS", else "NAME:PLAYLIST_ID", else "NAME:FILENAME". */
    final List<String> events = new ArrayList<String>();
    /**
     * Counted down when the feed is first requested, which tells a test that the manager is inside
     * an expansion.
     */
    final CountDownLatch feedRequested = new CountDownLatch(1);
    /**
     * With a count of 0, await returns at once; a test swaps in a count of 1 to hold the response.
     * The field is volatile because the server thread reads it.
     */
    volatile CountDownLatch feedGate = new CountDownLatch(0);
    HttpServer server;
    IntentService manager;
    String screen, id, file;
    int startId;

    @Before
    public void serveFeed() throws Exception {
        // A fixed port is needed because the feed URLs in the track arrays and in FEED name 8089;
        // a free port picked at random would not match them.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/feed.xml", exchange -> {
            feedRequested.countDown();
            try {
                // The 10 s timeout keeps a gate that is never opened from hanging the server; an
                // interrupt is ignored and the feed is sent anyway.
                feedGate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(200, FEED.length);
            exchange.getResponseBody().write(FEED);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopFeed() {
        server.stop(0);
    }

    /** Creates the screen's manager and listens to it as the screen's receiver does. */
    void start(Class<? extends IntentService> managerClass) {
        // For Audio548721_PlaylistManager the screen is "Audio548721", the id is
        // "Audio548721/playlist_913220_647135_548721" (substring(5) drops "Audio"), and the file
        // is "Audio548721_playlist.json".
        screen = managerClass.getSimpleName().replace("_PlaylistManager", "");
        id = screen + "/playlist_913220_647135_" + screen.substring(5);
        file = screen + "_playlist.json";
        manager = Robolectric.buildService(managerClass).create().get();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + name);
        }
        // Broadcasts that carry the default category still match, because every category on an
        // intent must be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The detail falls back from STATUS to PLAYLIST_ID to FILENAME; if none is set it
                // prints as "null". The name is the last dotted part of the action.
                String detail = intent.getStringExtra(EXTRA + "STATUS");
                if (detail == null) detail = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
                if (detail == null) detail = intent.getStringExtra(EXTRA + "FILENAME");
                events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + ":" + detail);
            }
        }, filter);
    }

    String prefix() {
        return "com.lorranix.offline.fullalbum." + screen + ".PlaylistManager.";
    }

    Intent intent(String action) {
        return new Intent(prefix() + "action." + action, null, app, manager.getClass());
    }

    /** The manager's static getCurrentPlaylist / setCurrentPlaylist, which all four name alike. */
    Playlist current(Playlist... set) throws Exception {
        // With no argument this calls the getter, with one it calls the setter; current((Playlist)
        // null) passes an array holding one null, so it clears the playlist rather than reading
        // it.
        Method method = set.length == 0 ? manager.getClass().getDeclaredMethod("getCurrentPlaylist")
                : manager.getClass().getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        method.setAccessible(true);
        // Both methods are static, so the receiver is null; an empty array calls the getter with
        // no arguments.
        return (Playlist) method.invoke(null, (Object[]) set);
    }

    /** startService: onStartCommand, then the worker thread and the broadcasts run. */
    List<String> send(Intent intent) throws Exception {
        // Each command gets a new start id, as successive startService calls would.
        manager.onStartCommand(intent, 0, ++startId);
        return drain();
    }

    List<String> drain() throws Exception {
        // mServiceLooper is the worker looper of the IntentService, reached by reflection because
        // it is private. Idling it first runs the queued intents; idling the main looper
        // afterwards delivers the broadcasts they sent.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(manager)).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // Copying and then clearing makes each call return only its own broadcasts.
        List<String> result = new ArrayList<String>(events);
        events.clear();
        return result;
    }

    List<String> load(String fileName, long maxAge) throws Exception {
        // A file older than maxAge milliseconds is expected to come back as STALE.
        return send(intent("LOAD").putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    /** As the screen's expandPlaylist: an empty playlist with the screen's id, then EXPAND and save. */
    Intent expandIntent() throws Exception {
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
        template.id = id;
        template.expandMode = Playlist.ExpandMode.AUTOMATIC;
        template.activityClassName = "com.lorranix.offline.fullalbum." + screen;
        // The empty template has to be current before EXPAND, since expanding without a current
        // playlist is an error.
        current(template.build());
        Intent intent = intent("EXPAND").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        for (String array : new String[]{"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // For example TRACK_TYPES becomes "Audio548721_track_types" and FILES becomes
            // "Audio548721_track_files"; getIdentifier returns 0 for a name that does not exist.
            String name = screen + "_track_" + array.replace("TRACK_", "").toLowerCase();
            intent.putExtra(EXTRA + array + "_RES_ID", app.getResources().getIdentifier(name, "array", app.getPackageName()));
        }
        return intent;
    }

    /** An AudioService whose download-then-play waits for the screen's playlist. */
    AudioService waitingService() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.play(new Intent().putExtra("com.lorranix.offline.fullalbum.extra.PLAYLIST_ID", id)
                .putExtra("com.lorranix.offline.fullalbum.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, intent("LOAD"), 0)));
        return service;
    }

    @Test
    public void expandBuildsTheArraysAndTheFeedThenSavesAFileThatLoadsAgain() throws Exception {
        start(Audio548721_PlaylistManager.class);
        AudioService service = waitingService();
        // Expanding is reported before saving, with the id and then the file name as details.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED:" + id, "PLAYLIST_SAVED:" + file), send(expandIntent()));
        assertEquals(PlaylistStatus.SAVED, Audio548721_PlaylistManager.readStatus(app));
        Playlist expanded = current();
        // The feed's episodes take the end of the list, so its second episode, "Two", is the last
        // item.
        assertEquals(6, expanded.size());
        assertEquals("track2.mp3", expanded.getTrackUri(0));
        assertEquals("http://localhost:8089/live", expanded.getTrackUri(3));
        assertEquals("Two", expanded.getItem(5).title);
        assertEquals(Audio548721.class.getName(), expanded.activityClassName);
        // The waiting service is handed the expanded list
        assertEquals(6, service.getPlaylist().size());

        // Clearing the current playlist makes the load below fill it from the file alone.
        current((Playlist) null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED:" + id), load(file, DAY));
        // A fresh load reports FRESH, while the save above left SAVED.
        assertEquals(PlaylistStatus.FRESH, Audio548721_PlaylistManager.readStatus(app));
        assertEquals(id, current().id);
        assertEquals(6, current().size());
        assertEquals("http://localhost:8089/2.mp3", current().getTrackUri(5));
        assertTrue(current().getItem(3).trackType.isLive());
        assertEquals(Audio548721.class.getName(), current().activityClassName);
    }

    @Test
    public void loadTellsAStaleOrMissingFileFromAFreshOne() throws Exception {
        start(Audio548721_PlaylistManager.class);
        current(PlaybackTestSupport.playlist(id, "a", "b"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED:" + file), send(intent("SAVE").putExtra(EXTRA + "FILENAME", file)));
        current((Playlist) null);
        // The 20 ms sleep makes the file older than the 10 ms maximum age used next.
        Thread.sleep(20);

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), load(file, 10));
        // A stale file leaves the current playlist unset.
        assertEquals(null, current());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), load("none.json", DAY));
        assertEquals(Arrays.asList("PLAYLIST_LOADED:" + id), load(file, DAY));
        assertEquals("http://localhost/b.mp3", current().getTrackUri(1));
        // The load intent the screen hands AudioService takes a file of any age.
        assertEquals(Arrays.asList("PLAYLIST_LOADED:" + id), send(Audio548721_PlaylistManager.createLoadIntent(app, file)));
        // A file that is not a playlist file is a load error
        Files.write(app.getFileStreamPath(file).toPath(), "none\n".getBytes());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), load(file, DAY));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio548721_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandWithoutAPlaylistAndSaveOrLoadWithoutAFileNameAreErrors() throws Exception {
        start(Audio548721_PlaylistManager.class);
        // expandIntent sets a current playlist, so it is cleared afterwards to leave EXPAND with
        // none.
        Intent expand = expandIntent();
        current((Playlist) null);
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), send(expand));
        // The saving/expanding flag must be cleared again after the failed expansion.
        assertFalse(Audio548721_PlaylistManager.isSavingOrExpanding(app));

        current(PlaybackTestSupport.playlist(id, "a"));
        // Neither intent carries a FILENAME extra.
        assertEquals(Arrays.asList("ERROR:ERROR_SAVING"), send(intent("SAVE")));
        assertEquals(Arrays.asList("ERROR:ERROR_LOADING"), send(intent("LOAD")));
        assertFalse(app.getFileStreamPath(file).exists());
    }

    @Test
    public void cancelDuringExpandDropsTheResult() throws Exception {
        start(Audio548721_PlaylistManager.class);
        feedGate = new CountDownLatch(1);
        // The expansion starts without a drain; the worker is held inside the feed request until
        // the gate opens.
        manager.onStartCommand(expandIntent(), 0, ++startId);
        // Waits until the manager is fetching the feed, so CANCEL lands mid-expansion.
        assertTrue(feedRequested.await(10, TimeUnit.SECONDS));
        assertTrue(Audio548721_PlaylistManager.isExpanding(app));
        manager.onStartCommand(intent("CANCEL"), 0, ++startId);
        // The gate opens only after CANCEL, so the expansion finishes after being cancelled.
        feedGate.countDown();

        // Only the cancellation error arrives, with no EXPANDED or SAVED broadcast.
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), drain());
        // The current playlist stays the empty template set by expandIntent.
        assertEquals(0, current().size());
        assertFalse(app.getFileStreamPath(file).exists());
    }

    @Test
    public void theOtherManagersExpandSaveAndLoad() throws Exception {
        Class<?>[] managers = {Audio481711_PlaylistManager.class, Audio481717_PlaylistManager.class, Audio481727_PlaylistManager.class};
        // 481711: three assets, a remote file, a stream; 481717: two assets; 481727: a feed of two.
        int[] sizes = {5, 4, 6};
        for (int i = 0; i < managers.length; i++) {
            // Each pass registers a receiver for that screen's prefix and resets screen, id and
            // file.
            start(managers[i].asSubclass(IntentService.class));
            AudioService service = waitingService();
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED:" + id, "PLAYLIST_SAVED:" + file), send(expandIntent()));
            // The screen name is the assertion message, so a failure names its manager.
            assertEquals(screen, sizes[i], current().size());
            assertEquals(screen, sizes[i], service.getPlaylist().size());
            current((Playlist) null);
            assertEquals(Arrays.asList("PLAYLIST_LOADED:" + id), load(file, DAY));
            assertEquals(screen, sizes[i], current().size());
            assertEquals("com.lorranix.offline.fullalbum." + screen, current().activityClassName);
            Files.write(app.getFileStreamPath(file).toPath(), "none\n".getBytes());
            assertEquals(screen, Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), load(file, DAY));
        }
    }
}
