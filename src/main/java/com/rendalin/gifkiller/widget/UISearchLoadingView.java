/*
 * Draws a search indicator behind its child views: a faint filled disc with a gray ring. In
 * LOADING mode an arc grows and shrinks while rotating; in NONE_FOUND mode the whole ring is
 * drawn. An endless animator writes rotation and sweepAngle and then invalidates, and onDraw reads
 * them. The mode also sets the text of a child TextView with id text1, which must exist once
 * inflation is done; that child's height shrinks the circle.
 */
package com.rendalin.gifkiller.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendalin.gifkiller.R;

public class UISearchLoadingView extends RelativeLayout {

    public enum Mode {
        LOADING,
        NONE_FOUND
    }

    private Paint            paint;
    private float            rotation; // 0~720
    int              viewWidth;
    int              viewHeight;
    float            radius;
    private float            sweepAngle = 0f;
    Mode mode = Mode.LOADING;

    int strokeWidth = 4;

    RectF arcBounds = null;

    private ObjectAnimator objectAnimator;

    public UISearchLoadingView(Context context) {
        super(context);
        init();
    }

    public UISearchLoadingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UISearchLoadingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // A ViewGroup skips onDraw by default; this turns drawing on.
        setWillNotDraw(false);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.GRAY);

        // The value runs linearly from 0 to 720 over 3.5 s and repeats until the view is detached;
        // attaching starts it again. Only the listener below consumes it.
        objectAnimator = ObjectAnimator.ofFloat(this, "", 0, 720);
        objectAnimator.setDuration(3500L);
        objectAnimator.setInterpolator(new LinearInterpolator());
        objectAnimator.setRepeatMode(ValueAnimator.RESTART);
        objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
        objectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                rotation = (float) valueAnimator.getAnimatedValue();
                // The sweep rises from 0 to 360 over the first half of each cycle and falls back
                // to 0 over the second. Fraction 0.25 gives rotation 180 and sweep 180; fraction
                // 0.75 gives rotation 540 and sweep 180.
                if (valueAnimator.getAnimatedFraction() < 0.5f) {
                    sweepAngle = valueAnimator.getAnimatedFraction() * 720f;
                } else {
                    sweepAngle = (1f - valueAnimator.getAnimatedFraction()) * 720f;
                }
                invalidate();
            }
        });
        objectAnimator.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        objectAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        objectAnimator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // mode starts as LOADING, so it is cleared for setMode to set the label.
        mode = null;
        setMode(Mode.LOADING);
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        if (this.mode == mode) {
            return;
        }
        this.mode = mode;
        if (mode == Mode.LOADING) {
            ((TextView) findViewById(R.id.text1)).setText("正在搜索");
        } else {
            ((TextView) findViewById(R.id.text1)).setText("没有找到资源");
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Size and radius are computed on the first draw that has a non-zero size and are then
        // kept, as are arcBounds. A 200 by 240 view with a 40px label gets radius min(200, 200) /
        // 2 - 8 = 92.
        if (viewWidth == 0 || viewHeight == 0 || radius == 0) {
            viewWidth = getWidth();
            viewHeight = getHeight();
            radius = (Math.min(viewWidth, viewHeight - findViewById(R.id.text1).getHeight()) / 2f - strokeWidth * 2);
        }

        if (arcBounds == null) {
            // The rect reaches one stroke width past the radius on each side and is centered on
            // the whole view, not on the area above the label.
            arcBounds = new RectF(
                    viewWidth / 2f - radius - strokeWidth,
                    viewHeight / 2f - radius - strokeWidth,
                    viewWidth / 2f + radius + strokeWidth,
                    viewHeight / 2f + radius + strokeWidth
            );
        }
        // save and restore confine the rotation below to this draw.
        canvas.save();

        // 绘制背景
        paint.setColor(0x08000000);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(arcBounds.centerX(), arcBounds.centerY(), arcBounds.width() / 2, paint);

        // 绘制
        paint.setColor(Color.GRAY);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);

        if (mode == Mode.LOADING) {
            canvas.rotate(rotation, arcBounds.centerX(), arcBounds.centerY());
            // Rotation under 360 is the first half, where the arc's start stays at 0 and its end
            // grows. After that the arc ends at 720, back at 0, and its start moves up to meet it.
            // Both angles are measured in the rotated canvas.
            if (rotation < 360) {
                canvas.drawArc(arcBounds, 0, sweepAngle, false, paint);
            } else {
                canvas.drawArc(arcBounds, 720 - sweepAngle, sweepAngle, false, paint);
            }
        } else {
            canvas.drawCircle(arcBounds.centerX(), arcBounds.centerY(), arcBounds.width() / 2, paint);
        }

        canvas.restore();
    }
}
