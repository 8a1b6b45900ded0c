/*
 * Base for custom-drawn progress bars: it keeps progress and max in its own fields, overriding
 * ProgressBar's setters and getters so that each change only repaints. It also supplies a shared
 * paint, a reusable rect and two colors for subclasses' onDraw. getProgressInFloat turns the pair
 * into a 0 to 1 ratio for drawing.
 */
package com.rendalin.gifkiller.widget;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public abstract class BaseProgressBar extends ProgressBar {

    protected Paint paint;
    protected Rect  bounds;

    /**
     * The default max of 10000 gives progress a resolution of 0.01 %. ProgressBar's constructor
     * sets both through the overrides below, so they have no initializer that would reset a
     * layout's values.
     */
    protected int max;
    protected int progress;
    protected int progressColor = 0xff587eb7;
    protected int trackColor    = getResources().getColor(android.R.color.white);

    public BaseProgressBar(Context context) {
        super(context);
        init(null);
    }

    public BaseProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public BaseProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @Override
    public synchronized void setProgress(int progress) {
        // The equality check runs before the clamp, so a negative value when progress is already 0
        // still repaints. There is no upper clamp; values above max are limited only by the ratio
        // clamp in getProgressInFloat.
        if (this.progress == progress) {
            return;
        }
        if (progress < 0) {
            progress = 0;
        }
        this.progress = progress;
        invalidate();
    }

    @Override
    public synchronized void setMax(int max) {
        if (this.max == max) {
            return;
        }
        this.max = max;
        invalidate();
    }

    @Override
    public synchronized int getProgress() {
        return progress;
    }

    @Override
    public synchronized int getMax() {
        return max;
    }

    private void init(AttributeSet attrs) {
        // Uses 10000 only when no android:max attribute was given; otherwise the value that
        // ProgressBar's constructor passed to setMax stands.
        if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "max") == null) {
            max = 10000;
        }
        bounds = new Rect();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(progressColor);
        setProgress(progress);
    }

    public abstract void onInit();


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        invalidate();
    }

    /**
     * 获得进度比例
     *
     * @return 0~1 之间的进度
     */
    public float getProgressInFloat() {
        // Example: progress 2500 over max 10000 gives 0.25. A negative ratio becomes 0 and
        // anything over 1 becomes 1.
        float progress = (float) this.progress / max;
        if (progress < 0) {
            progress = 0f;
        } else if (progress > 1) {
            progress = 1f;
        }
        return progress;
    }
}
