/*
 * Checks three UI and receiver components in Robolectric. It covers the sliding panel's animation
 * duration attribute and its hide-on-end listener, and the divider decoration's per-row offsets
 * and drawing in a laid-out RecyclerView. It also checks the soundboard receiver's manifest entry.
 * Internal fields are read, and in one case replaced, through reflection to observe values the
 * components keep to themselves.
 */
package com.lorranix.offline.fullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * getDeclaredField looks only at the object's own class, so the field must be declared there
     * and not inherited.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    @Test
    public void slidingPanelReadsItsDurationOrFallsBackTo300() throws Exception {
        // An explicit attribute of 500 is used as given, and a panel without the attribute falls
        // back to 300.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "500").build();
        assertEquals(500, field(new SlidingPanel(context, attrs), "animationDuration"));
        SlidingPanel plain = new SlidingPanel(context, Robolectric.buildAttributeSet().build());
        assertEquals(300, field(plain, "animationDuration"));
        // The fade's listener takes the panel out of the layout.
        ((android.view.animation.Animation.AnimationListener) field(plain, "animationListener")).onAnimationEnd(null);
        assertEquals(View.GONE, plain.getVisibility());
    }

    /** Rows 1 and 3 opt in to a divider; row 0 is the header, row 2 opts out, row 4 is no DividerAware. */
    private RecyclerView list(int orientation) {
        RecyclerView recycler = new RecyclerView(context);
        recycler.setLayoutManager(new LinearLayoutManager(context, orientation, false));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View view = new View(context);
                view.setLayoutParams(new RecyclerView.LayoutParams(100, 100));
                // View type 1 gets a plain holder that does not implement DividerAware.
                if (type == 1)
                    return new RecyclerView.ViewHolder(view) {
                    };
                return new Holder(view, type == 2);
            }

            @Override
            public int getItemViewType(int position) {
                // Position 4 gives type 1, odd positions give type 2 and even positions type 0,
                // and only type 2 holders report a divider.
                return position == 4 ? 1 : (position % 2 == 1 ? 2 : 0);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 5;
            }
        });
        // Measuring and laying out at 1000 by 1000 attaches all five 100-pixel rows, so
        // getChildAt(position) matches the adapter position.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1000, 1000);
        return recycler;
    }

    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerAware {
        private final boolean divider;

        Holder(View view, boolean divider) {
            super(view);
            this.divider = divider;
        }

        @Override
        public boolean hasDivider() {
            return divider;
        }
    }

    @Test
    public void dividersOnlyForHoldersThatOptIn() throws Exception {
        RecyclerView recycler = list(LinearLayoutManager.VERTICAL);
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL);
        Drawable divider = (Drawable) field(decoration, "divider");
        // Expected offsets are built from the drawable's intrinsic size and the material_padding
        // dimension.
        int size = divider.getIntrinsicHeight();
        int pad = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        int[][] expected = {
                {0, 0}, // header: no divider space, no edge margin
                {size + 2 * pad, 0}, // first after the header: divider, padding and edge margin
                {0, 0}, // opts out
                {size + pad, 0},
                {0, pad}, // last item: trailing edge margin, no divider
        };
        Rect out = new Rect();
        // The same Rect is passed on every call, so the checks rely on getItemOffsets writing top
        // and bottom each time.
        for (int position = 0; position < 5; position++) {
            decoration.getItemOffsets(out, recycler.getChildAt(position), recycler, new RecyclerView.State());
            assertEquals("top " + position, expected[position][0], out.top);
            assertEquals("bottom " + position, expected[position][1], out.bottom);
        }
        RecyclerView row = list(LinearLayoutManager.HORIZONTAL);
        // Horizontally, the divider, doubled padding and margin go to the left of the first row
        // after the header.
        new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.HORIZONTAL).getItemOffsets(out, row.getChildAt(1), row, new RecyclerView.State());
        assertEquals(divider.getIntrinsicWidth() + 2 * pad, out.left);

        List<Rect> drawn = new ArrayList<>();
        Field field = SelectiveDividerItemDecoration.class.getDeclaredField("divider");
        field.setAccessible(true);
        // Swaps in a drawable of the same height that records its bounds when drawn, instead of
        // painting.
        field.set(decoration, new android.graphics.drawable.ColorDrawable() {
            @Override
            public int getIntrinsicHeight() {
                return size;
            }

            @Override
            public void draw(Canvas canvas) {
                drawn.add(new Rect(getBounds()));
            }
        });
        decoration.onDraw(new Canvas(), recycler, new RecyclerView.State());
        // Only rows 1 and 3, the two that opt in, get a divider drawn.
        assertEquals(2, drawn.size());
        // In the gap above the row, not over it
        assertEquals(recycler.getChildAt(1).getTop(), drawn.get(0).bottom);
        assertEquals(recycler.getChildAt(3).getTop() - size, drawn.get(1).top);
        try {
            // 2 is neither HORIZONTAL (0) nor VERTICAL (1), so the constructor must throw with a
            // message.
            new SelectiveDividerItemDecoration(context, null, 2);
            fail();
        } catch (IllegalArgumentException expectedFailure) {
            assertNotNull(expectedFailure.getMessage());
        }
    }

    @Test
    public void soundboardReceiverIsRegisteredAndTakesABroadcast() throws Exception {
        ComponentName name = new ComponentName(context, SoundboardIntentReceiver.class);
        // The receiver must be declared in the merged manifest for the package manager to find it.
        assertNotNull(context.getPackageManager().getReceiverInfo(name, PackageManager.GET_META_DATA));
        // A broadcast with an arbitrary action must be taken without throwing.
        new SoundboardIntentReceiver().onReceive(context, new Intent("any"));
    }
}
