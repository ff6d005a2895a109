package com.lorranix.offline.fullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The jobs of the second player screen, started from its launcher entry.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio481717Test {
    private final ScreenHost host = new ScreenHost();
    private Audio481717 screen;

    @Before
    public void open() {
        screen = host.launch(Audio481717.class);
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row's context-menu entry of the group, or null when the row does not offer it. */
    private MenuItem contextItem(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void opensWithTitleTracksAndControls() {
        assertEquals("Full Album Two", screen.getSupportActionBar().getTitle().toString());
        assertEquals(4, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Remote track", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }
    @Test
    public void playsPausesBlinksSkipsSeeksAndStops() throws Exception {
        row(0).performClick();
        host.runUntil(() -> host.audio.isPlaying());
        assertEquals("Track one", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        view(R.id.pause).performClick();
        host.runUntil(() -> host.audio.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        view(R.id.play).performClick();
        host.runUntil(() -> host.audio.isPlaying());
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        view(R.id.next).performClick();
        host.runUntil(() -> "Track two".equals(text(R.id.track_title)));
        view(R.id.prev).performClick();
        host.runUntil(() -> "Track one".equals(text(R.id.track_title)));
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.run();
        assertTrue(host.audio.getPosition() >= 30000);
        assertEquals("0:30", text(R.id.time_current));
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.runUntil(() -> host.audio.isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }
}
