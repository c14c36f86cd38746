/*
 * Reserves space under each list row except the one at the last adapter position, and paints the
 * divider drawable into that gap. getItemOffsets and onDraw apply the same last-row test and the
 * same height, so the painted strip matches the reserved space. Replacing the drawable through
 * setDivider changes both the offsets and the painting.
 */
package com.lormevio.accounting.ui;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a divider under every row of a vertical list but the last.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;

    public DividerDecoration(Drawable divider) {
        this.divider = divider;
    }

    public void setDivider(Drawable divider) {
        this.divider = divider;
    }

    private int dividerHeight() {
        // A drawable with no intrinsic height (getIntrinsicHeight gives -1 or 0) still gets a 1 px
        // line, while no drawable at all reserves nothing.
        return divider == null ? 0 : Math.max(divider.getIntrinsicHeight(), 1);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // With 3 items, positions 0 and 1 get the bottom offset and position 2 gets none.
        if (parent.getChildAdapterPosition(view) < state.getItemCount() - 1) {
            outRect.set(0, 0, 0, dividerHeight());
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) >= state.getItemCount() - 1) {
                continue;
            }
            // Starting below the child's bottom margin puts the line in the gap that
            // getItemOffsets added, not over the row's own margin.
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            divider.setBounds(left, top, right, top + dividerHeight());
            divider.draw(c);
        }
    }
}
