/*
 * Tests Playlist on its own. It checks a round trip through PlaylistLoader's file and an AudioItem
 * parcel, compared field by field through public fields. It checks what the loader does with a
 * missing file and with a foreign one, and feed expansion in PlaylistBuilder against a local
 * server, including an unreachable feed and a build cancelled mid-way. It also checks advance and
 * previous under two repeat modes.
 */
package com.lorranix.offline.fullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Only public fields of the expected object's class are compared, each with its field name as
     * the message; private state such as order and current index is asserted separately.
     */
    static void assertSameFields(Object expected, Object actual) throws IllegalAccessException {
        for (Field f : expected.getClass().getFields()) {
            assertEquals(f.getName(), f.get(expected), f.get(actual));
        }
    }

    @Test
    public void playlistSurvivesTheFileAndItemsTheParcel() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("A/list", "Title");
        builder.activityClassName = "com.lorranix.offline.fullalbum.Audio481711";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.author = "Author";
        builder.extras = "Extras";
        // Four tracks, one of each kind plus a second asset.
        Playlist playlist = builder.addTracks(new String[]{"a.mp3", "http://localhost/b.mp3", "http://localhost/live", "c.mp3"},
                new String[]{"A", "B", "Live", "C"}, new String[]{"", "dB", "", ""}, new String[]{"asset", "remote", "live", "asset"}).build();
        // These fields are set after build, so the file must carry changes made to items, not just
        // the builder's input.
        playlist.getItem(1).artist = "Artist";
        playlist.getItem(1).album = "Album";
        playlist.getItem(1).year = "2001";
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffle happens with index 2 current; after reading, the index and the shuffled
        // order must both survive.
        playlist.setCurrentIndex(2);
        playlist.shuffle();
        playlist.playerState = AudioService.PlaybackState.Paused;

        // Taken before writing, so the stored timestamp must fall between the write and the check.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).write(app, "t_playlist.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // open reads the file's start and leaves the loader ready to read; readPlaylist then
        // builds the playlist.
        loader.open(app, "t_playlist.json");
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        assertTrue(loader.isReading());
        Playlist read = loader.readPlaylist(app);

        assertSameFields(playlist, read);
        assertEquals(4, read.size());
        assertEquals(2, read.getCurrentIndex());
        assertTrue(read.hasSameOrder(playlist));
        for (int i = 0; i < 4; i++) {
            assertSameFields(playlist.getItem(i), read.getItem(i));
        }
        assertTrue(read.getItem(2).trackType.isLive());

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(read.getItem(1), 0);
        // Rewinding to 0 is required; otherwise reading would start after the written data.
        parcel.setDataPosition(0);
        assertSameFields(read.getItem(1), parcel.readParcelable(AudioItem.class.getClassLoader()));
    }

    @Test
    public void missingFileIsNotFoundAndAForeignFileFails() throws Exception {
        try {
            // A missing file throws from open; fail() catches the case where it does not.
            new Playlist.PlaylistLoader().open(app, "none_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (OutputStream out = app.openFileOutput("foreign.json", Context.MODE_PRIVATE)) {
            out.write("<html>\n".getBytes());
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // A foreign file opens without throwing but marks the loader as failed, and readPlaylist
        // then yields null.
        loader.open(app, "foreign.json");
        assertTrue(loader.isFailed());
        assertNull(loader.readPlaylist(app));
    }

    @Test
    public void feedsExpandIntoTheirItemsAndUnreachableOnesAreLeftOut() throws Exception {
        // Only a list with a feed is expanded by its manager
        assertTrue(Playlist.isExpandable(app, R.array.Audio481727_track_types, R.array.Audio481727_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio481711_track_types, R.array.Audio481711_track_files));
        int closedPort;
        // The socket is bound and closed at once, leaving a port with no listener, so connections
        // to the third feed are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Final so the server thread can cancel this builder when /cancel is requested, which
        // happens while the builder is fetching.
        final Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("C", "C");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/cancel")) cancelled.cancel();
            // Three items, the middle one with no enclosure; only items with audio enclosures are
            // expected to become tracks.
            byte[] rss = ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Pod</title>"
                    + "<item><title>One</title><description>First</description><enclosure url=\"http://localhost/1.mp3\" type=\"audio/mpeg\"/></item>"
                    + "<item><title>No audio</title></item>"
                    + "<item><title>Two</title><enclosure url=\"http://localhost/2.mp3\" type=\"audio/mpeg\"/></item>"
                    + "</channel></rss>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, rss.length);
            exchange.getResponseBody().write(rss);
            exchange.close();
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();
        try {
            Playlist playlist = new Playlist.PlaylistBuilder("F", "F").addTracks(
                    new String[]{"a.mp3", base + "/feed", "http://localhost:" + closedPort + "/feed"},
                    new String[]{"A", "Feed", "Gone"}, new String[]{"", "", ""}, new String[]{"asset", "feed", "feed"}).build();
            // One asset plus the two audio episodes; the item without audio and the unreachable
            // feed add nothing.
            assertEquals(3, playlist.size());
            assertEquals("a.mp3", playlist.getTrackUri(0));
            assertEquals("One", playlist.getItem(1).title);
            assertEquals("First", playlist.getItem(1).description);
            // Expanded episodes are remote files, so they can be downloaded.
            assertTrue(playlist.getItem(1).isDownloadable());
            assertEquals("http://localhost/2.mp3", playlist.getTrackUri(2));

            // A build cancelled while fetching returns null; the title and description arrays hold
            // only nulls here.
            assertNull(cancelled.addTracks(new String[]{base + "/cancel", base + "/feed"}, new String[2], new String[2],
                    new String[]{"feed", "feed"}).build());
            assertTrue(cancelled.isCancelled());
        } finally {
            // The server is stopped in finally so a failed assertion does not leave it running.
            server.stop(0);
        }
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist playlist = PlaybackTestSupport.playlist("P", "a", "b");
        playlist.setCurrentIndex(1);
        // With the builder's default repeat mode, a completed last track neither moves nor reports
        // a move.
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, playlist.getCurrentIndex());
        // A manual advance from the last track wraps to 0, and previous from 0 wraps back to 1.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the track on completion, yet a manual advance still moves on to the
        // next one.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
    }
}
