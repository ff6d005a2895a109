package com.lorranix.offline.fullalbum;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Android's part for a screen under Robolectric: binds the audio and cache services to it, runs the
 * services it starts (one instance per class, IntentServices on their own threads) and gives
 * MediaPlayer a length for every track (60 s, prepared at once).
 */
class ScreenHost {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    final AudioCacheService cache = (AudioCacheService) service(AudioCacheService.class.getName());
    final AudioService audio;
    // Robolectric lists bound intents with the started ones; Android does not start them
    private final List<Intent> bound = new ArrayList<>();
    // The launched screens, left started until close() (their receivers live in the process-wide LocalBroadcastManager)
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private int startId;

    ScreenHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The intents the screens and AudioService bind with once created; the cache's first, as AudioService binds it in onCreate
        bind(cache, null, "com.lorranix.offline.fullalbum.AudioCache.action.START");
        audio = (AudioService) service(AudioService.class.getName());
        bind(audio, "com.lorranix.offline.fullalbum.audio.action.START");
    }

    private void bind(Service service, String... actions) {
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, service.getClass());
            bound.add(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        }
    }

    private Service service(String name) {
        if (!services.containsKey(name)) {
            try {
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(name, e);
            }
        }
        return services.get(name).get();
    }

    private boolean isBound(Intent intent) {
        for (Intent b : bound) {
            if (b.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** Starts the activity through its launch intent, as the launcher does, and runs what it asks for. */
    <A extends Activity> A launch(Class<A> activity) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, activity);
        ActivityController<A> controller = Robolectric.buildActivity(activity, intent).setup();
        screens.add(controller);
        run();
        return controller.get();
    }

    /** Runs the started services and the main looper until nothing is left to do. */
    void run() {
        try {
            runUntil(() -> true);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the main looper's clock move on. */
    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** Stops and ends the screens, ends the services and forgets the cache maps, as the end of the process would. */
    void close() {
        for (ActivityController<? extends Activity> screen : screens) {
            screen.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        try {
            Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
            cacheMaps.setAccessible(true);
            cacheMaps.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The row at this position, in a list laid out tall enough to hold every row. */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The entries of the row's context menu, as a long press builds it. */
    static List<MenuItem> contextEntries(Activity screen, View row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row.createContextMenu(menu);
        List<MenuItem> entries = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            entries.add(menu.getItem(i));
        }
        return entries;
    }

    /** The groups of the row's context-menu entries, as a long press builds it. */
    static List<Integer> contextGroups(Activity screen, View row) {
        List<Integer> groups = new ArrayList<>();
        for (MenuItem entry : contextEntries(screen, row)) {
            groups.add(entry.getGroupId());
        }
        return groups;
    }

    /** The row's context-menu entry of the group, or null when the row does not offer it. */
    static MenuItem contextEntry(Activity screen, View row, int group) {
        for (MenuItem entry : contextEntries(screen, row)) {
            if (entry.getGroupId() == group) {
                return entry;
            }
        }
        return null;
    }

    /** Runs the started services and the main looper until the condition holds (at most 10 s). */
    void runUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            boolean started = false;
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; started = true) {
                if (!isBound(next)) {
                    String name = next.getComponent().getClassName();
                    service(name);
                    services.get(name).withIntent(next).startCommand(0, ++startId);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (!started && condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }
}
