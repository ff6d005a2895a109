package com.lorranix.offline.fullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Audio481727 started from its launcher entry, with its services bound and its started intents
 * handed to their services. Its list has a podcast feed (http://localhost:8089/feed.xml, one
 * episode here), so it is built by the screen's playlist manager.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio481727Test {
    static final String EXTRA = "com.lorranix.offline.fullalbum.extra.";
    static final byte[] FEED = ("<rss version=\"2.0\"><channel><item><title>Episode</title>"
            + "<enclosure url=\"http://localhost:8089/1.mp3\" type=\"audio/mpeg\"/></item></channel></rss>").getBytes();

    final Application app = RuntimeEnvironment.getApplication();
    /** Started intents that no service here handles (downloader, ringtone service). */
    final List<Intent> others = new ArrayList<Intent>();
    final List<Intent.FilterComparison> binds = new ArrayList<Intent.FilterComparison>();
    HttpServer server;
    AudioService audio;
    AudioCacheService cache;
    Audio481727 activity;

    @Before
    public void launch() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/feed.xml", exchange -> {
            exchange.sendResponseHeaders(200, FEED.length);
            exchange.getResponseBody().write(FEED);
            exchange.close();
        });
        server.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        cache = bind(AudioCacheService.class, null);
        audio = bind(AudioService.class, "com.lorranix.offline.fullalbum.audio.action.START");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, Audio481727.class.getName());
        activity = Robolectric.buildActivity(Audio481727.class, launcher).setup().get();
        run();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    <S extends Service> S bind(Class<S> serviceClass, String action) {
        S service = Robolectric.buildService(serviceClass).create().get();
        Intent intent = new Intent(action, null, app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
        binds.add(new Intent.FilterComparison(intent));
        return service;
    }

    /**
     * Hands every started intent to its service, as the system would, and lets the screen's tasks
     * finish, until nothing is left to do. The downloader and the ringtone service only record.
     */
    void run() throws Exception {
        for (boolean busy = true; busy; ) {
            busy = false;
            for (Intent intent; (intent = next()) != null; busy = true) {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (binds.contains(new Intent.FilterComparison(intent))) {
                    continue;
                } else if (type == AudioService.class) {
                    audio.onStartCommand(intent, 0, 0);
                } else if (type == AudioCacheService.class) {
                    cache.onStartCommand(intent, 0, 0);
                } else if (IntentService.class.isAssignableFrom(type) && type != SetRingtoneService.class) {
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(Robolectric.buildIntentService(type.asSubclass(IntentService.class)).create().get(), intent);
                } else {
                    others.add(intent);
                }
            }
            Field sync = Audio481727.class.getDeclaredField("cacheSyncTask");
            sync.setAccessible(true);
            for (AsyncTask<?, ?, ?> task : new AsyncTask<?, ?, ?>[]{activity == null ? null : activity.pendingTask,
                    activity == null ? null : (AsyncTask<?, ?, ?>) sync.get(activity)}) {
                if (task != null && !task.isCancelled() && task.getStatus() != AsyncTask.Status.FINISHED) {
                    task.get(10, TimeUnit.SECONDS);
                    busy = true;
                }
            }
        }
    }

    Intent next() {
        idle(0);
        return shadowOf(app).getNextStartedService();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    View row(int position) {
        activity.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        activity.recyclerView.layout(0, 0, 480, 2000);
        return activity.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row's context-menu entry of the group, or null when the row does not offer it. */
    MenuItem entry(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    void select(int position, int group) throws Exception {
        assertTrue(activity.onContextItemSelected(entry(position, group)));
        run();
    }

    Intent last(Class<?> serviceClass) {
        for (int i = others.size() - 1; i >= 0; i--) {
            if (others.get(i).getComponent().getClassName().equals(serviceClass.getName())) {
                return others.get(i);
            }
        }
        return null;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsListBuiltAndSavedByItsManager() {
        assertEquals("Full Album Three", activity.getSupportActionBar().getTitle().toString());
        assertEquals(5, activity.recyclerView.getAdapter().getItemCount());
        assertEquals("Episode", ((TextView) row(4).findViewById(R.id.row_title)).getText().toString());
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
        assertEquals(PlaylistStatus.SAVED, Audio481727_PlaylistManager.readStatus(activity));
    }

    @Test
    public void playsPausesSkipsSeeksAndStops() throws Exception {
        row(0).performClick();
        run();
        assertTrue(audio.isPlaying());
        assertEquals("Track one", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        shadowOf((SeekBar) activity.findViewById(R.id.seekbar)).getOnSeekBarChangeListener()
                .onProgressChanged((SeekBar) activity.findViewById(R.id.seekbar), 30000, true);
        idle(0);
        assertEquals(30000, audio.getPosition());
        activity.findViewById(R.id.pause).performClick();
        run();
        assertTrue(audio.isPaused());
        idle(600);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        activity.findViewById(R.id.next).performClick();
        run();
        assertEquals("Track without tags", text(R.id.track_title));
        activity.findViewById(R.id.prev).performClick();
        run();
        assertEquals("Track one", text(R.id.track_title));
        shadowOf(activity).clickMenuItem(R.id.stop);
        run();
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFollowIndicatorsAndMenu() throws Exception {
        for (String toast : new String[]{"Repeating current song", "Repeating all songs", "Repeat off"}) {
            activity.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals("ALL_TRACKS", app.getSharedPreferences("com.lorranix.offline.fullalbum.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
    }

    /** Tags of a bundled track; a live stream whose server has no status page is asked once. */
    @Test
    public void showsTrackInfo() throws Exception {
        select(0, 6);
        assertEquals("Lorranix Band", activity.trackInfoArtist);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Track one", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        info.dismiss();
        select(3, 6);
        assertEquals("http://localhost:8089/live", activity.lastBadHtml);
        assertEquals("Live radio", activity.trackInfoTitle);
        select(3, 6);
        assertNull(activity.pendingTask);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void setsANotificationSoundThroughThePermissionSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        select(1, 2);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        run();
        Intent set = last(SetRingtoneService.class);
        assertEquals(2, set.getIntExtra("com.lorranix.offline.fullalbum.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("notags.mp3", ((AudioItem) set.getParcelableExtra(
                "com.lorranix.offline.fullalbum.SetRingtoneService.AUDIO_ITEM")).uri);
    }

    @Test
    public void sharesARowAndTheCurrentTrack() throws Exception {
        select(2, 4);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Remote track http://localhost:8089/remote.mp3",
                send.getStringExtra(Intent.EXTRA_TEXT));
        row(0).performClick();
        run();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Track one",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Offered only for the remote file: downloaded, then played by the download's intent; cancelled. */
    @Test
    public void downloadsAndCancelsAnOfflineCopy() throws Exception {
        assertNull(entry(0, 11));
        assertNull(entry(3, 12));
        assertNotNull(entry(2, 12));
        select(2, 11);
        String uri = "http://localhost:8089/remote.mp3";
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(uri).state);
        Intent download = last(FileDownloader.class);
        assertEquals(uri, download.getStringExtra(EXTRA + "FROM_URI"));
        Intent play = shadowOf((PendingIntent) download.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT")).getSavedIntent();
        assertEquals(2, play.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertEquals("Audio481727/playlist_913220_647135_481727", play.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertNotNull(play.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT"));
        select(2, 13);
        assertEquals("com.lorranix.offline.fullalbum.FileDownloader.action.CANCEL", last(FileDownloader.class).getAction());
        assertNull(entry(2, 19));
    }

    /** The sync that follows the list drops a copy whose file is gone and restarts a queued one. */
    @Test
    public void syncsTheCacheMarksWithTheList() throws Exception {
        String remote = "http://localhost:8089/remote.mp3", episode = "http://localhost:8089/1.mp3";
        cache.setItemState(remote, CacheItem.CacheState.DOWNLOADED);
        cache.setItemState(episode, CacheItem.CacheState.QUEUED);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        run();
        assertEquals(CacheItem.CacheState.NONE, cache.getCacheItem(remote).state);
        assertEquals(episode, last(FileDownloader.class).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(View.INVISIBLE, row(2).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.VISIBLE, row(4).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void refreshReExpandsWithASpinner() throws Exception {
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(5, activity.recyclerView.getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Audio481727_PlaylistManager.readStatus(activity));
    }
}
