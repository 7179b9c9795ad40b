/*
 * Draws a gray track with two orange pins, labels each pin with its value and moves the nearer pin
 * to the touched tick; unlike the library's RangeBar, this stub reads no XML attributes, which it
 * only hands to View, has no tick interval and cuts tick values to whole numbers.
 */
package com.appyvet.materialrangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the material range bar library's RangeBar: two pins on whole-number ticks, moved
 * by touch, reported to the listener and labelled through the formatter. Pin indices count ticks
 * from tickStart.
 */
public class RangeBar extends View {

    private int tickStart = 0, tickEnd = 5, leftIndex = 0, rightIndex = 5;
    private OnRangeBarChangeListener listener;
    private IRangeBarFormatter formatter;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        paint.setStrokeWidth(2 * density);
        paint.setTextSize(12 * density);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue);
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    public void setFormatter(IRangeBarFormatter formatter) {
        this.formatter = formatter;
        invalidate();
    }

    // Setting either end of the ticks puts the pins at the two ends.
    public void setTickStart(float tickStart) {
        this.tickStart = (int) tickStart;
        setPins(0, tickEnd - this.tickStart);
    }

    public void setTickEnd(float tickEnd) {
        this.tickEnd = (int) tickEnd;
        setPins(0, this.tickEnd - tickStart);
    }

    private void setPins(int left, int right) {
        leftIndex = left;
        rightIndex = right;
        invalidate();
        if (listener != null) {
            listener.onRangeChangeListener(this, left, right, String.valueOf(tickStart + left), String.valueOf(tickStart + right));
        }
    }

    private float trackWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int tickCount() {
        return Math.max(1, tickEnd - tickStart);
    }

    private float pinX(int index) {
        return getPaddingLeft() + index * trackWidth() / tickCount();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            int index = Math.round((event.getX() - getPaddingLeft()) / trackWidth() * tickCount());
            index = Math.max(0, Math.min(tickEnd - tickStart, index));
            // The nearer pin moves; a touch beyond both pins standing together moves the pin on that side.
            if (Math.abs(index - leftIndex) < Math.abs(index - rightIndex) || index < leftIndex) {
                if (index != leftIndex) {
                    setPins(index, rightIndex);
                }
            } else if (index != rightIndex) {
                setPins(leftIndex, index);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() * 2 / 3f;
        paint.setColor(Color.GRAY);
        canvas.drawLine(pinX(0), y, pinX(tickCount()), y, paint);
        paint.setColor(0xffff9800);
        for (int index : new int[]{leftIndex, rightIndex}) {
            String value = String.valueOf(tickStart + index);
            canvas.drawCircle(pinX(index), y, 8 * density, paint);
            canvas.drawText(formatter == null ? value : formatter.format(value), pinX(index), y - 14 * density, paint);
        }
    }
}
