/*
 * Runs the caching service inside Robolectric against a local HTTP server on a free port. The
 * server serves a fixed 200000-byte pattern as audio, answers 404 for paths containing "missing",
 * and sends an HTML content type for .html paths. Each test sends action intents straight to the
 * service's onStartCommand, then calls runUntil. runUntil starts any worker services the code
 * asked Android to start, hands them their intents, drains the main looper and polls a condition.
 * Local broadcasts from the cache and the downloader are collected in a list, so tests check
 * outcomes by action name. The static registry is reset by reflection after each test, and once
 * mid-test to act as a process restart.
 */
package com.lorranix.offline.fullalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.lorranix.offline.fullalbum.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService driven through its intents and calls, with its worker services started as
 * Android would start them and the tracks served on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes for intent names: the service's actions are AC plus "action." or "broadcast." plus
     * a name, and the downloader's broadcasts are FD plus a name.
     */
    private static final String AC = "com.lorranix.offline.fullalbum.AudioCache.";
    private static final String FD = "com.lorranix.offline.fullalbum.FileDownloader.broadcast.";
    private static final String EXTRA = "com.lorranix.offline.fullalbum.extra.";
    /**
     * The response body. setUp fills it with i * 7 cut to a byte, so a byte-for-byte compare shows
     * any chunk written at the wrong offset or left out.
     */
    private static final byte[] AUDIO = new byte[200000];

    // Holds /slow.mp3 after its first bytes
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * The handler counts this down once /slow has flushed its first 1000 bytes, so a test knows
     * the transfer is under way before it cancels it or switches cache files.
     */
    private final CountDownLatch firstBytesSent = new CountDownLatch(1);
    /**
     * Worker service controllers keyed by class name. runUntil creates each class once and reuses
     * it for later intents, and tearDown destroys all of them.
     */
    private final Map<String, ServiceController<? extends Service>> workers = new HashMap<>();
    /**
     * Every local broadcast matching the filter, in arrival order. Tests that loop over cases
     * clear it between them.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application context;
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * One start id counter shared by send and runUntil, so each onStartCommand gets a distinct,
     * increasing id. The last test compares the downloader's stopSelf id with its final value.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) (i * 7);
        }
        // Port 0 lets the system pick a free port, which is read back to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int code = path.contains("missing") ? 404 : 200;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of -1 sends the 404 with no body. A 200 declares the full length of AUDIO
            // up front, before any of it is written.
            exchange.sendResponseHeaders(code, code == 200 ? AUDIO.length : -1);
            if (code == 200) {
                OutputStream body = exchange.getResponseBody();
                body.write(AUDIO, 0, 1000);
                body.flush();
                // For /slow the handler blocks after the first 1000 bytes until release is counted
                // down or 10 seconds pass. This leaves time to cancel the download or switch cache
                // files mid-transfer.
                if (path.startsWith("/slow")) {
                    firstBytesSent.countDown();
                    try {
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // If the handler is interrupted it returns without writing the rest of the
                        // body.
                        return;
                    }
                }
                body.write(AUDIO, 1000, AUDIO.length - 1000);
            }
            exchange.close();
        });
        // A cached pool gives each exchange its own thread, so a blocked /slow does not hold up
        // other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Listens for every broadcast the cache service and the downloader send, so has() can find
        // any of them by action.
        for (String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(AC + "broadcast." + action);
        }
        for (String action : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(FD + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // create() runs only onCreate. Commands arrive later through send or direct onStartCommand
        // calls.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        // Lets any /slow handler still waiting finish at once instead of sitting out its 10-second
        // wait.
        release.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        controller.destroy();
        for (ServiceController<? extends Service> worker : workers.values()) {
            worker.destroy();
        }
        clearRegistry();
    }

    // The registry is static: cleared as in a new process
    private static void clearRegistry() throws Exception {
        // Setting the static field to null gives the next test, or the rebuilt service, the state
        // of a fresh process.
        Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
        cacheMaps.setAccessible(true);
        cacheMaps.set(null, null);
    }

    /**
     * Starts the services asked for (each class in one instance) and delivers broadcasts until
     * the condition holds.
     */
    private void runUntil(Callable<Boolean> condition) throws Exception {
        // Ten-second deadline, checked after each failed poll, so a condition that never holds
        // fails with "timed out" instead of hanging the run.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Keeps taking recorded startService intents until none are left, so services started
            // by a worker during this pass are also run in the same pass.
            for (Intent next; (next = shadowOf(context).getNextStartedService()) != null; ) {
                String name = next.getComponent().getClassName();
                if (!workers.containsKey(name)) {
                    // The first intent for a class builds that service from the component's class
                    // name. Later intents go to the same instance, as Android keeps one running
                    // instance per service.
                    workers.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
                }
                workers.get(name).withIntent(next).startCommand(0, ++startId);
            }
            // Runs work posted to the main looper, which includes local broadcasts sent from
            // download threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // A short pause between passes gives the server and download threads time to progress.
            Thread.sleep(5);
        }
    }

    private boolean has(String action) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                return true;
            }
        }
        return false;
    }

    private void send(String action, String uri, boolean autoplay) {
        // As the screens send it when they hold no service
        Intent intent = new Intent(AC + "action." + action, null, context, AudioCacheService.class);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        intent.putExtra(EXTRA + "AUTOPLAY", autoplay);
        // The autoplay PendingIntent broadcasts test.PLAY through the context, which autoplayed()
        // detects.
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(context, 0, new Intent("test.PLAY"), 0));
        service.onStartCommand(intent, 0, ++startId);
    }

    private boolean autoplayed() {
        // Local broadcasts do not pass through the context, and test.PLAY is the only broadcast
        // PendingIntent these tests create, so any context broadcast means autoplay fired.
        return !shadowOf(context).getBroadcastIntents().isEmpty();
    }

    private String download(String uri) throws Exception {
        // Autoplay is requested, so a finished download also fires the test.PLAY PendingIntent.
        send("DOWNLOAD", uri, true);
        runUntil(() -> has(AC + "broadcast.DOWNLOADED"));
        return service.getCachedFilePath(uri);
    }

    @Test
    public void downloadStoresFileThenAnswersAlreadyInCache() throws Exception {
        String uri = base + "/track.mp3";
        download(uri);
        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        // The screens find the file from the item's file name
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getCachedFilePath(item.fileName)).toPath()));
        assertTrue(has(FD + "PROGRESS"));
        assertTrue(autoplayed());
        // The service leaves the foreground once its last download has finished.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request with autoplay off finds the file: no downloader start is queued, and
        // the item goes back to READY with an ALREADY_IN_CACHE broadcast.
        send("DOWNLOAD", uri, false);
        assertNull(shadowOf(context).peekNextStartedService());
        runUntil(() -> has(AC + "broadcast.ALREADY_IN_CACHE"));
        assertEquals(CacheState.READY, service.getCacheItem(uri).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedTypeAndHttpFailureEndInError() throws Exception {
        // An HTML content type and a 404 both end in ERROR with no file left behind.
        for (String uri : new String[]{base + "/page.html", base + "/missing.mp3"}) {
            broadcasts.clear();
            send("DOWNLOAD", uri, true);
            runUntil(() -> has(AC + "broadcast.ERROR"));
            assertEquals(CacheState.ERROR, service.getCacheItem(uri).state);
            assertFalse(service.hasDownloadedFile(uri));
            assertFalse(new File(service.getCachedFilePath(uri)).exists());
        }
        // Only the last error broadcast, the one for missing.mp3, is checked for the status code
        // in its FILE extra.
        assertTrue(broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "FILE").contains("404"));
        assertFalse(autoplayed());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsRunningAndQueuedDownloads() throws Exception {
        String uri = base + "/slow.mp3";
        String queued = base + "/track.mp3";
        // /slow runs first and blocks mid-body, and /track.mp3 waits behind it.
        send("DOWNLOAD", uri, true);
        send("DOWNLOAD", queued, true);
        runUntil(() -> firstBytesSent.getCount() == 0 && service.getCacheItem(uri).state == CacheState.DOWNLOADING);
        // Waiting behind the running one: cancelled at once
        service.cancelDownload(queued);
        runUntil(() -> service.getCacheItem(queued).state == CacheState.CANCELLED);
        service.cancelDownload(uri);
        // One pass delivers any pending service starts and looper work while the server is still
        // blocked.
        runUntil(() -> true);
        // Unblocks the transfer, so the worker sees the cancel as the remaining bytes arrive.
        release.countDown();
        runUntil(() -> service.getCacheItem(uri).state == CacheState.CANCELLED);
        String path = service.getCachedFilePath(uri);
        assertFalse(new File(path).exists());
        // Neither the final file nor its .part file is left on disk.
        assertFalse(new File(path + ".part").exists());
        assertFalse(has(FD + "DOWNLOADED"));
        assertFalse(autoplayed());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesCopy() throws Exception {
        String uri = base + "/track.mp3";
        String path = download(uri);
        // Deleting keeps the item tracked but takes away its file.
        send("DELETE", uri, false);
        runUntil(() -> has(AC + "broadcast.DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasDownloadedFile(uri));
        assertEquals(CacheState.READY, service.getCacheItem(uri).state);
    }

    @Test
    public void oldestItemBeyondCacheSizeIsDroppedWithItsFile() throws Exception {
        String uri = base + "/track.mp3";
        String path = download(uri);
        // Adding getDefaultCacheSize() new items puts one item more than the limit in the map. The
        // downloaded track, added first, is evicted, and its file is deleted with it.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemState(base + "/other" + i + ".mp3", CacheState.STOPPED);
        }
        runUntil(() -> has(AC + "broadcast.DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(service.isItemTracked(uri));
        // other0 is now the oldest item and is kept.
        assertTrue(service.isItemTracked(base + "/other0.mp3"));
    }

    @Test
    public void savedCacheIsLoadedAgainAndAdoptedWithNewItems() throws Exception {
        String uri = base + "/track.mp3";
        String later = base + "/later.mp3";
        String early = base + "/early.mp3";
        // Tracked before the cache has a file name: kept when it gets one
        service.setItemState(early, CacheState.QUEUED);
        // Switching to a name with no file behind it yet answers with ERROR but keeps the items
        // already tracked.
        service.switchCacheFile("audio_cache.dat");
        runUntil(() -> has(AC + "broadcast.ERROR")); // no file yet
        assertTrue(service.isItemTracked(early));
        service.setItemState(uri, CacheState.PAUSED);
        service.setItemProgress(uri, 4200);
        Intent save = new Intent(AC + "action.SAVE_CACHE", null, context, AudioCacheService.class);
        // Waiting for SAVED shows that the state and progress set above count as changes under
        // ONLY_IF_CHANGED.
        service.onStartCommand(save.putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, ++startId);
        runUntil(() -> has(AC + "broadcast.SAVED"));

        // A new process: new service, empty registry
        controller.destroy();
        clearRegistry();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        Intent load = new Intent(AC + "action.LOAD_CACHE", null, context, AudioCacheService.class);
        // Loads the saved file into the fresh registry, which was cleared just before.
        service.onStartCommand(load.putExtra(EXTRA + "FILENAME", "audio_cache.dat"), 0, ++startId);
        runUntil(() -> AudioCacheService.getCacheMap("audio_cache.dat") != null);
        service.setItemState(later, CacheState.QUEUED);
        // Switching to the file that is already loaded starts no service. The item set just before
        // the switch sits beside the loaded items.
        service.switchCacheFile("audio_cache.dat");
        assertNull(shadowOf(context).peekNextStartedService());
        assertEquals(CacheState.PAUSED, service.getCacheItem(uri).state);
        assertEquals(4200, service.getCacheItem(uri).progress);
        assertEquals(CacheState.QUEUED, service.getCacheItem(later).state);
    }

    @Test
    public void mergeCarriesItemsOverAndDeletesMergedFile() throws Exception {
        String old = base + "/old.mp3";
        String current = base + "/current.mp3";
        // Writes a second cache file holding one STOPPED item at progress 1234, which will be
        // merged into the current cache.
        AudioCacheMap oldCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        oldCache.setProgressAndState(old, 1234, CacheState.STOPPED);
        oldCache.save(context, "Audio481711_cache.dat");
        File oldFile = context.getFileStreamPath("Audio481711_cache.dat");

        service.switchCacheFile("audio_cache.dat");
        service.mergeCacheFile("Audio481711_cache.dat");
        service.setItemState(current, CacheState.QUEUED);
        // The merge ends with a LOADED broadcast and deletes the merged file.
        runUntil(() -> has(AC + "broadcast.LOADED") && !oldFile.exists());
        assertEquals(1234, service.getCacheItem(old).progress);
        assertEquals(CacheState.STOPPED, service.getCacheItem(old).state);
        assertEquals(CacheState.QUEUED, service.getCacheItem(current).state);
        // Merged once: not asked for again
        service.mergeCacheFile("Audio481711_cache.dat");
        assertNull(shadowOf(context).peekNextStartedService());
    }

    @Test
    public void downloadForPreviousCacheFileIsMarkedInThatFile() throws Exception {
        String uri = base + "/slow.mp3";
        // Switching to a file that does not exist yet reports ERROR.
        service.switchCacheFile("first.dat");
        runUntil(() -> has(AC + "broadcast.ERROR")); // no file yet
        send("DOWNLOAD", uri, true);
        runUntil(() -> service.getCacheItem(uri).state == CacheState.DOWNLOADING);
        // Switches files while /slow is held mid-body, so the download finishes under second.dat.
        service.switchCacheFile("second.dat");
        release.countDown();
        runUntil(() -> has(AC + "broadcast.DOWNLOADED"));
        // Read back from storage, first.dat records the finished download and its file, while the
        // current registry no longer tracks the item.
        AudioCacheMap first = AudioCacheMap.load(context, "first.dat");
        assertTrue(first.isDownloaded(uri));
        assertEquals(CacheState.DOWNLOADED, first.getState(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(first.getPath(uri)).toPath()));
        assertFalse(service.isItemTracked(uri));
        assertTrue(autoplayed());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloaderAnswersNothingToRequestItCannotStart() throws Exception {
        Intent request = new Intent(context, FileDownloader.class);
        // The request carries only FROM_URI, with no destination path.
        context.startService(request.putExtra(EXTRA + "FROM_URI", base + "/track.mp3"));
        runUntil(() -> true);
        assertTrue(broadcasts.isEmpty());
        // The downloader stops itself with this request's start id, the last one given out, and
        // broadcasts nothing.
        assertEquals(startId, shadowOf(workers.get(FileDownloader.class.getName()).get()).getStopSelfId());
    }
}
