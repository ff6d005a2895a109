/*
 * Draws a divider before selected RecyclerView items and reserves space for it, plus padding and
 * edge margins, along one orientation. getItemOffsets and onDraw use the same test,
 * shouldDrawDivider on a child past adapter position 0, so the space reserved and the divider
 * drawn stay aligned. A view holder can opt in or out through DividerAware, and the others fall
 * back to a shared default. Position 0 is treated as a header, so the leading edge margin goes to
 * position 1.
 */
package com.lorranix.offline.fullalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;
    private int orientation;
    private boolean hasHeader;

    private int basePadding;
    private int edgeMargin;
    private boolean drawDefault;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {

        // Reads the theme's list divider drawable. Its intrinsic height or width sets the divider
        // thickness used for both the offsets and the drawing.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = typedArray.getDrawable(0);
        typedArray.recycle();
        // VERTICAL puts dividers above items and HORIZONTAL puts them to the left.
        if ((orientation != RecyclerView.HORIZONTAL) && (orientation != RecyclerView.VERTICAL))
            throw new IllegalArgumentException("invalid orientation");
        this.orientation = orientation;
        // With hasHeader set, getItemOffsets never gives position 0 an edge margin.
        hasHeader = true;

        basePadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // The edge margin equals the base padding, so the first item after the header, if it has a
        // divider, gets twice that padding before it.
        edgeMargin = basePadding;
    }

    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
        if (viewHolder instanceof DividerAware)
            return ((DividerAware) viewHolder).hasDivider();
        // drawDefault is false as initialised here, so holders without DividerAware get no
        // divider.
        return drawDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int position = parent.getChildLayoutPosition(view);

        // The first item after the header and the last item get an extra edge margin
        int leading = 0;
        int trailing = 0;
        // At most one edge margin applies to an item. With hasHeader and itemCount 2, position 1
        // is both first and last but only gets leading = edgeMargin.
        if (position == (hasHeader ? 1 : 0)) {
            leading = edgeMargin;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            trailing = edgeMargin;
        }

        // basePadding is added only when a divider is drawn; without one, the leading offset is
        // just the edge margin. Example, vertical, basePadding 16, divider height 2, header, 5
        // items: position 1 gets top 2+16+16 = 34, position 4 gets top 2+16 = 18 and bottom 16,
        // and position 0 gets no offsets.
        int leadingInset = leading;
        if ((position > 0) && (shouldDrawDivider(view, parent))) {
            leadingInset = leading + basePadding;

            if (orientation == RecyclerView.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight() + leadingInset, 0, trailing);
            } else {
                outRect.set(divider.getIntrinsicWidth() + leadingInset, 0, trailing, 0);
            }
        } else {

            if (orientation == RecyclerView.VERTICAL) {
                outRect.set(0, leadingInset, 0, trailing);
            } else {
                outRect.set(leadingInset, 0, trailing, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int end;
        int childIndex;
        int dividerSize;
        if (orientation == RecyclerView.VERTICAL) {

            int left = parent.getPaddingLeft();
            end = parent.getWidth() - parent.getPaddingRight();
            childIndex = 0;
            int childCount = parent.getChildCount();
            dividerSize = divider.getIntrinsicHeight();
            // As in getItemOffsets, every child but adapter position 0 may have a divider before it.
            while (childIndex < childCount) {
                View child = parent.getChildAt(childIndex);
                if ((parent.getChildLayoutPosition(child) > 0) && shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding 0.5 and truncating rounds a non-negative translation to the nearest
                    // pixel, so the divider follows the item while it animates.
                    int translation = (int) (0.5F + child.getTranslationY());
                    // Places the divider just above the child's margin box, in the space reserved
                    // by getItemOffsets.
                    int top = child.getTop() - layoutParams.topMargin + translation - dividerSize;
                    // The divider sits at the child's end of the reserved space, so the base
                    // padding and any edge margin lie between the previous item and the divider.
                    int bottom = top + dividerSize;
                    divider.setBounds(left, top, end, bottom);
                    divider.draw(canvas);
                }
                childIndex++;
            }
        } else {
            int top = parent.getPaddingTop();
            end = parent.getHeight() - parent.getPaddingBottom();
            childIndex = 0;
            int childCount = parent.getChildCount();
            dividerSize = divider.getIntrinsicWidth();
            while (childIndex < childCount) {
                View child = parent.getChildAt(childIndex);
                if ((parent.getChildLayoutPosition(child) > 0) && shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
                    int translation = (int) (0.5F + child.getTranslationX());
                    // This mirrors the vertical case along x: the divider ends at the child's left
                    // margin edge and spans the parent's height inside its vertical padding.
                    int left = child.getLeft() - layoutParams.leftMargin + translation - dividerSize;
                    int right = left + dividerSize;
                    divider.setBounds(left, top, right, end);
                    divider.draw(canvas);
                }
                childIndex++;
            }
        }
    }

    /**
     * View holders implement this to decide, per item, whether a divider comes before them,
     * overriding drawDefault.
     */
    public interface DividerAware {
        boolean hasDivider();
    }
}
