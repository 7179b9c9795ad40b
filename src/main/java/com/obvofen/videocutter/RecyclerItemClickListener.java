/*
 * Adds tap and long-press handling to a RecyclerView by watching touch events before the list
 * handles them. A GestureDetector decides what kind of gesture is under way. On a single tap, the
 * listener reports the deepest visible view under the finger in that row, found by descending
 * through nested view groups with coordinates made local at each level. A long press is reported
 * with the row view itself. Both report the row's adapter position.
 */
package com.obvofen.videocutter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Turns taps and long presses on a RecyclerView's rows into item clicks. A tap reports the view
 * that was touched inside the row, so a tap on the row's options button reports that button.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    /**
     * The detector's long-press callback reaches the listener through this field, so it is set
     * before the detector is built.
     */
    private OnItemClickListener mListener;
    private GestureDetector mGestureDetector;

    public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
        mListener = listener;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes onTouchEvent report true on the up event of a tap. That is
                // the only case in which onInterceptTouchEvent reports a click.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The long press is located from the event that started it and reported even
                // though the touch is not intercepted.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    mListener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View child = view.findChildViewUnder(e.getX(), e.getY());
        // The child check comes first. Events over empty space between or after rows are never fed
        // to the detector, so a gesture begun there cannot produce a click.
        if (child != null && mGestureDetector.onTouchEvent(e)) {
            // Row edges are relative to the RecyclerView, so subtracting them gives row-local
            // coordinates. For example, a tap at x=110 on a row at left 0 whose button starts at
            // 100 reaches the button with x=10.
            View touched = findTouchedView(child, e.getX() - child.getLeft(), e.getY() - child.getTop());
            mListener.onItemClick(touched, view.getChildAdapterPosition(child));
            // Intercepting takes over the rest of the gesture. Later events go to onTouchEvent,
            // which ignores them, so the row's own views never receive the tap.
            return true;
        }
        return false;
    }

    // The deepest visible view under the point, which is given relative to the view.
    private View findTouchedView(View view, float x, float y) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are scanned from last to first because later children are drawn on top. The
            // topmost overlapping view wins.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                // Bounds are half-open, so a point on a shared edge belongs to the right or lower
                // view. Invisible and gone children are skipped.
                if (child.getVisibility() == View.VISIBLE && x >= child.getLeft() && x < child.getRight()
                        && y >= child.getTop() && y < child.getBottom()) {
                    return findTouchedView(child, x - child.getLeft(), y - child.getTop());
                }
            }
        }
        // When the view is not a group, or no visible child contains the point, the view itself is
        // the deepest hit.
        return view;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
