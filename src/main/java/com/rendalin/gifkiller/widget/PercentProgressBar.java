/*
 * Draws a horizontal bar whose filled part ends where getProgressInFloat puts it. The whole-number
 * percentage is printed just left of that point, and a thinner track runs from there to the right
 * edge. The text paint is created after the base constructors finish and holds white 30px text.
 */
package com.rendalin.gifkiller.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

public class PercentProgressBar extends BaseProgressBar {

    private int textColor   = Color.WHITE;

    private Paint textPaint;
    private Rect  textBounds;

    public PercentProgressBar(Context context) {
        super(context);
        init();
    }

    public PercentProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PercentProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTextSize(30);

        textBounds = new Rect();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        float progress = getProgressInFloat();
        // Integer division truncates: progress 2567 of 10000 shows "25%".
        String text = getProgress() * 100 / getMax() + "%";

        // textPaint stays null until this class's init runs after the base constructors, so
        // nothing is drawn before then.
        if (textPaint != null) {
            Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();

            textPaint.getTextBounds(text, 0, text.length(), textBounds);

            int left = (int) (getWidth() * progress);
            int right = (int) (getWidth() * progress);
            int height = 60;

            // 进度条
            bounds.set(0, (getHeight() - height) / 2, left, (getHeight() + height) / 2);
            paint.setColor(progressColor);
            canvas.drawRect(bounds, paint);

            // 文本
            bounds.set(right - textBounds.width() - 4, 0, right - 4, getHeight());
            // Centers the font's top-to-bottom extent in the box. With height 100, top -28 and
            // bottom 8, the baseline is 0 + (100 - 36) / 2 + 28 = 60.
            float baseline = bounds.top + (bounds.bottom - bounds.top - (fontMetrics.bottom - fontMetrics.top)) / 2 - fontMetrics.top;
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text, bounds.centerX(), baseline, textPaint);

            // 轨道
            bounds.set(right, (getHeight() - 20) / 2, getWidth(), (getHeight() + 20) / 2);
            paint.setColor(trackColor);
            canvas.drawRect(bounds, paint);
        }
    }

    @Override
    public void onInit() {

    }
}
