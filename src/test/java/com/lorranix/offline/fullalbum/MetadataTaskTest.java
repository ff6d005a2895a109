/*
 * Checks the metadata tasks against bundled assets and a loopback HTTP server that is rebuilt on a
 * free port for every test. Each test gives a task a callback that appends whatever it receives to
 * the shared results list, runs it through run(), and then compares that list in order. run()
 * waits for the background work and then drains the main looper, because the callbacks only reach
 * results once the looper runs. The remote-file test builds an ID3v2.4 tag byte by byte, and the
 * stream tests serve a status page at /7.html to check parsed fields and failure codes.
 */
package com.lorranix.offline.fullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    private HttpServer server;
    private String base;
    private final List<Object> results = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, so tests never collide; base is built from the
        // port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops at once; the next test gets a new server from startServer.
        server.stop(0);
    }

    /**
     * Serves a fixed body with status 200 and its exact length; a path that was never registered
     * gets the server's 404, which the failure tests rely on.
     */
    private void serve(String path, final byte[] body) {
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /** Runs the task to its end and lets its result reach the main thread. */
    @SafeVarargs
    private final <P> void run(MetadataTask<P, ?> task, P... params) throws Exception {
        // get() blocks until the background work ends or 10 s pass, and throws on timeout; the
        // callback is still queued on the main looper until idle() runs it.
        task.execute(params);
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Records every TrackInfo as delivered, including null when nothing could be read.
     */
    private final TrackInfoCallback tags = info -> results.add(info);

    /**
     * Resolved items go in as objects and failures as "uri code" strings, so one list keeps
     * successes and failures in their order.
     */
    private final StreamMetadataTask.ResolverCallback status = new StreamMetadataTask.ResolverCallback() {
        @Override
        public void onResolved(ResolvedItem item) {
            results.add(item);
        }

        @Override
        public void onFailed(String uri, int code) {
            results.add(uri + " " + code);
        }
    };

    @Test
    public void readsTheTagsOfBundledTracks() throws Exception {
        // The two runs append in order, so index 0 belongs to track1.mp3 and index 1 to
        // notags.mp3, which reports null.
        run(new AssetMetadataTask(tags), RuntimeEnvironment.getApplication().getAssets().openFd("track1.mp3"));
        run(new AssetMetadataTask(tags), RuntimeEnvironment.getApplication().getAssets().openFd("notags.mp3"));
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals(Arrays.asList("Morning Tune", "Lorranix Band", "Full Album", "2018"),
                Arrays.asList(info.title, info.artist, info.album, info.year));
        assertNull(results.get(1));
    }

    /** An ID3v2.4 tag: syncsafe frame sizes, and one text encoding per frame. */
    @Test
    public void readsTheTagsOfARemoteFile() throws Exception {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        // The 150 NUL chars become 150 'x's, so the album is 156 chars and 157 UTF-8 bytes. With
        // the encoding byte the frame size is 158, which as a syncsafe integer is 0,0,1,30 rather
        // than the plain 0,0,0,158; a reader that ignores syncsafe sizes would misplace every
        // later frame.
        String album = "Álbum " + new String(new char[150]).replace('\0', 'x');
        // Encoding 1 is UTF-16 with a byte order mark; Java's UTF_16 encoder writes a big-endian
        // mark first.
        frame(frames, "TIT2", 1, "Título".getBytes(StandardCharsets.UTF_16));
        // Encoding 2 is UTF-16BE without a mark; the NUL separates a second value, and only the
        // first, "Ärtist", is expected back.
        frame(frames, "TPE1", 2, "Ärtist\0Other".getBytes(StandardCharsets.UTF_16BE));
        frame(frames, "TALB", 3, album.getBytes(StandardCharsets.UTF_8));
        frame(frames, "TDRC", 0, "2021".getBytes(StandardCharsets.ISO_8859_1));
        // A comment frame holds a three-letter language, a short description ended by NUL, and
        // then the text; only "Notes" should come out as the description.
        frame(frames, "COMM", 3, "engabout\0Notes".getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // "ID3", major version 4, revision 0, and no flags.
        file.write(new byte[] {'I', 'D', '3', 4, 0, 0});
        // The tag size counts the frames plus the 100 padding bytes written below.
        file.write(syncsafe(frames.size() + 100));
        frames.writeTo(file);
        // 100 zero bytes of padding, then 4096 more zero bytes after the tag.
        file.write(new byte[100 + 4096]);
        serve("/track.mp3", file.toByteArray());

        run(new HttpMetadataTask(tags), base + "/track.mp3");
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals(Arrays.asList("Título", "Ärtist", album, "2021", "Notes"),
                Arrays.asList(info.getTrackName(), info.getArtist(), info.getAlbum(), info.getYear(), info.getDescription()));
    }

    /**
     * A v2.4 frame header is the 4-byte id, a syncsafe size covering the encoding byte plus the
     * text, and two flag bytes; the encoding byte then leads the frame body.
     */
    private static void frame(ByteArrayOutputStream out, String id, int encoding, byte[] text) throws IOException {
        out.write(id.getBytes(StandardCharsets.ISO_8859_1));
        out.write(syncsafe(text.length + 1));
        out.write(new byte[] {0, 0, (byte) encoding});
        out.write(text);
    }

    /**
     * Keeps 7 bits in each byte with the top bit clear, so values up to 2^28-1 fit; for example,
     * 200 becomes {0, 0, 1, 72}, since 200 >> 7 is 1 and 200 & 0x7f is 72.
     */
    private static byte[] syncsafe(int n) {
        return new byte[] {(byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f)};
    }

    /** An unreadable file: each kind of listener gets what its caller expects. */
    @Test
    public void reportsAFileItCannotRead() throws Exception {
        // No context is registered for this path, so each request gets a 404.
        String missing = base + "/missing.mp3";
        run(new HttpMetadataTask(tags), missing);
        run(new HttpMetadataTask((title, artist, album, year, description) ->
                results.add(Arrays.asList(title, artist, album, year, description))), missing);
        run(new HttpMetadataTask(new MetadataTask.OnlineTrackInfoListener() {
            @Override
            public void onTrackInfoError() {
                results.add("error");
            }

            @Override
            public void onTrackInfoReady(TrackInfo info) {
                results.add(info);
            }
        }), missing);
        // A plain TrackInfoCallback gets null, the five-string listener gets five empty strings,
        // and the online listener gets only onTrackInfoError, in the order the tasks ran.
        assertEquals(Arrays.asList(null, Arrays.asList("", "", "", "", ""), "error"), results);
    }

    @Test
    public void readsTheStatusOfALiveStream() throws Exception {
        // The seventh field, the song title, holds a comma and an &amp; entity; the expected title
        // keeps the comma and decodes the entity, so everything after the sixth comma is read as
        // one field.
        serve("/7.html", ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "3,1,12,100,5,128,Artist - Song, Live &amp; Loud</body></html>").getBytes(StandardCharsets.UTF_8));
        // The stream URL is never served itself; only /7.html on the same host is, and that page
        // is where the status comes from.
        run(new StreamMetadataTask(status), base + "/stream;");
        ResolvedItem item = (ResolvedItem) results.get(0);
        // The six numbers map in page order to current, status, peak, max, unique listeners and
        // bitrate.
        assertEquals(Arrays.asList(3, 1, 12, 100, 5, 128, "Artist - Song, Live & Loud"),
                Arrays.asList(item.currentListeners, item.status, item.peakListeners, item.maxListeners,
                        item.uniqueListeners, item.bitrate, item.getSongTitle()));
    }

    /**
     * A stream whose server has no status page (-1) or gives something else (-3) is marked for good;
     * an unreachable one (-2) is not. Each failure is followed by the empty status.
     */
    @Test
    public void reportsAStreamWithoutStatus() throws Exception {
        String live = base + "/live";
        // No /7.html context exists yet, so this run gets a 404.
        run(new StreamMetadataTask(status), live);
        serve("/7.html", "no status here".getBytes(StandardCharsets.UTF_8));
        run(new StreamMetadataTask(status), live);
        // With the server stopped, the port refuses connections, which gives the unreachable case.
        server.stop(0);
        run(new StreamMetadataTask(status), live);
        // The delivered empty items are compared with equals against a fresh ResolvedItem.empty().
        ResolvedItem none = ResolvedItem.empty();
        assertEquals(Arrays.asList(live + " -1", none, live + " -3", none, live + " -2", none), results);
    }

    /** A result that comes in after the caller cancelled the task is dropped. */
    @Test
    public void aCancelledTaskReportsNothing() throws Exception {
        serve("/7.html", "1,1,1,1,1,1,Song".getBytes(StandardCharsets.UTF_8));
        StreamMetadataTask task = new StreamMetadataTask(status);
        task.execute(base + "/live");
        // After get() the result is already queued on the main looper but not delivered;
        // cancelling before idle() is what makes delivery see the task as cancelled.
        task.get(10, TimeUnit.SECONDS);
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
    }
}
