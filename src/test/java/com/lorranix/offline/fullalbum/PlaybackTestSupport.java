/*
 * Base class for playback service tests. setUp gives every media source a fixed duration and
 * registers a local receiver that turns each service broadcast into one string in events. start
 * builds a service and hands it a playlist, send delivers a command straight to onStartCommand and
 * runs what it posted, and current and states read back the outcome.
 */
package com.lorranix.offline.fullalbum;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Starts a playback service in Robolectric and records its local broadcasts; tracks last 1 s. */
public abstract class PlaybackTestSupport {
    /**
     * Extras and broadcast actions are these prefixes plus an upper-case name; the receiver strips
     * BROADCAST to keep just the name.
     */
    static final String EXTRA = "com.lorranix.offline.fullalbum.extra.";
    static final String BROADCAST = "com.lorranix.offline.fullalbum.broadcast.";

    /** Broadcasts received, as "ACTION" or "ACTION:extra". */
    final List<String> events = new ArrayList<String>();
    AudioService service;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The later checks overwrite extra, so ERROR_MESSAGE wins over SEEK_POSITION,
                // which wins over NOW_PLAYING_TEXT, which wins over STATE; with none of them the
                // event is the bare action name.
                String extra = intent.getStringExtra(EXTRA + "STATE");
                if (intent.hasExtra(EXTRA + "NOW_PLAYING_TEXT")) extra = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
                // The -1 default is only read when the extra is present, so it never shows up in
                // events.
                if (intent.hasExtra(EXTRA + "SEEK_POSITION")) extra = "" + intent.getIntExtra(EXTRA + "SEEK_POSITION", -1);
                if (intent.hasExtra(EXTRA + "ERROR_MESSAGE")) extra = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                events.add(intent.getAction().substring(BROADCAST.length()) + (extra != null ? ":" + extra : ""));
            }
        }, filter);
    }

    /** Remote tracks "http://localhost/NAME.mp3", titled NAME. */
    static Playlist playlist(String id, String... names) {
        String[] files = new String[names.length], types = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            // Each name is passed both as the title and as the description array below.
            files[i] = "http://localhost/" + names[i] + ".mp3";
            types[i] = "remote";
        }
        // The id also serves as the playlist title.
        return new Playlist.PlaylistBuilder(id, id).addTracks(files, names, names, types).build();
    }

    /**
     * Advances the paused main looper's clock by ms and runs what falls due; idle(0) runs only
     * what is due now.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** The next service started by the app with this class name. */
    static Intent started(String className) {
        Intent intent;
        do {
            // Each call removes the intent from the started-service queue, so intents for other
            // classes are consumed; the method returns null once the queue is empty.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && !className.equals(intent.getComponent().getClassName()));
        return intent;
    }

    <S extends AudioService> S start(Class<S> serviceClass, Playlist playlist) {
        // create() runs only onCreate; no start command is sent until send.
        S started = Robolectric.buildService(serviceClass).create().get();
        started.setPlaylist(playlist);
        // send and current work on this field, so start must come first.
        service = started;
        return started;
    }

    void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), service.getClass());
        // A negative index leaves out the TRACK_INDEX extra altogether.
        if (trackIndex >= 0) intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        // The intent goes straight to onStartCommand instead of through startService, and idle(0)
        // then runs whatever the command posted to the main thread.
        service.onStartCommand(intent, 0, 0);
        idle(0);
    }

    String current() {
        return service.getCurrentItem() != null ? service.getCurrentItem().title : null;
    }

    List<String> states() {
        List<String> states = new ArrayList<String>();
        // 14 is the length of "STATE_CHANGED:", so only the state name is kept.
        for (String e : events) if (e.startsWith("STATE_CHANGED:")) states.add(e.substring(14));
        return states;
    }

}
