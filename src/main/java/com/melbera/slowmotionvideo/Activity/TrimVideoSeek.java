/*
 * Maps each touch's x position to a value out of maxValue. The thumb nearer the touch-down point
 * is picked once and follows the whole gesture. Every thumb change goes through changed(), which
 * tells the listener and redraws. Until setMaxValue gets a non-zero value and the view has width,
 * touches are ignored and everything draws at x 0.
 */
package com.melbera.slowmotionvideo.Activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A trim bar with two thumbs over one range in milliseconds, and a marker at the playing position.
 * Dragging moves the nearer thumb, never closer to the other than the minimum gap.
 */
public class TrimVideoSeek extends View {

    public interface SeekBarChangeListener {
        void SeekBarValueChanged(int leftThumb, int rightThumb);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int maxValue, leftProgress, rightProgress, progressMinDiff;
    /**
     * -1 means no marker, and onDraw draws only values of 0 or more.
     */
    private int playingProgress = -1;
    private boolean sliceBlocked, draggingLeft;
    private SeekBarChangeListener listener;

    public TrimVideoSeek(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSeekBarChangeListener(SeekBarChangeListener listener) {
        this.listener = listener;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public void setProgressMinDiff(int progressMinDiff) {
        this.progressMinDiff = progressMinDiff;
    }

    public int getLeftProgress() {
        return leftProgress;
    }

    /**
     * The setters store the value as given, with no clamp to the range or to the gap; only touches
     * clamp.
     */
    public void setLeftProgress(int leftProgress) {
        this.leftProgress = leftProgress;
        changed();
    }

    public void setRightProgress(int rightProgress) {
        this.rightProgress = rightProgress;
        changed();
    }

    public void setSliceBlocked(boolean sliceBlocked) {
        this.sliceBlocked = sliceBlocked;
    }

    public void videoPlayingProgress(int progress) {
        playingProgress = progress;
        invalidate();
    }

    public void removeVideoStatusThumb() {
        videoPlayingProgress(-1);
    }

    private void changed() {
        if (listener != null) {
            listener.SeekBarValueChanged(leftProgress, rightProgress);
        }
        invalidate();
    }

    private float toX(int value) {
        // Scales a value linearly to pixels: 2500 of 10000 on a 400 px view is x 100. A zero max
        // draws at 0 instead of dividing by zero.
        return maxValue == 0 ? 0 : (float) value * getWidth() / maxValue;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (sliceBlocked || maxValue == 0 || getWidth() == 0) {
            return false;
        }
        float x = Math.max(0, Math.min(event.getX(), getWidth()));
        // The inverse of toX after x is clamped into the view: x 120 on a 400 px view with max
        // 10000 gives 3000.
        int value = (int) (x * maxValue / getWidth());
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // When both distances are equal, the right thumb is picked.
            draggingLeft = Math.abs(value - leftProgress) < Math.abs(value - rightProgress);
        }
        if (draggingLeft) {
            // A thumb is clamped only against the other thumb: with right at 10000 and a gap of
            // 2000, dragging left to 9500 leaves it at 8000.
            setLeftProgress(Math.min(value, rightProgress - progressMinDiff));
        } else {
            setRightProgress(Math.max(value, leftProgress + progressMinDiff));
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(0, y - 2, getWidth(), y + 2, paint);
        paint.setColor(Color.rgb(0, 150, 136));
        canvas.drawRect(toX(leftProgress), y - 4, toX(rightProgress), y + 4, paint);
        canvas.drawCircle(toX(leftProgress), y, y / 2, paint);
        canvas.drawCircle(toX(rightProgress), y, y / 2, paint);
        if (playingProgress >= 0) {
            paint.setColor(Color.RED);
            canvas.drawRect(toX(playingProgress) - 2, 0, toX(playingProgress) + 2, getHeight(), paint);
        }
    }
}
