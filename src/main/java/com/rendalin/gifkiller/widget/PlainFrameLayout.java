/*
 * A FrameLayout subclass with no behaviour of its own: each of its three constructors passes its
 * arguments straight to the matching FrameLayout constructor.
 */
package com.rendalin.gifkiller.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PlainFrameLayout extends FrameLayout {

    public PlainFrameLayout(Context context) {
        super(context);
    }

    public PlainFrameLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PlainFrameLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
