/*
 * Draws the drawable as a divider under each attached child of a RecyclerView except the last
 * attached one. Each divider spans the parent's width inside its horizontal padding and is as tall
 * as the drawable's intrinsic height.
 */
package com.obvofen.videocutter;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the given drawable as a line below every row but the last.
 */
public class DividerItemDecorator extends RecyclerView.ItemDecoration {
    private Drawable mDivider;

    public DividerItemDecorator(Drawable divider) {
        mDivider = divider;
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        // The loop stops one short of the child count. The last attached child gets no divider;
        // when the list is scrolled, that child is the last one on screen, not necessarily the
        // last item. With no children, the bound is -1 and nothing is drawn.
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            int top = child.getBottom();
            // The divider starts at the child's bottom edge, so it is drawn over whatever lies
            // just below the row, not inside it.
            mDivider.setBounds(left, top, right, top + mDivider.getIntrinsicHeight());
            mDivider.draw(canvas);
        }
    }
}
