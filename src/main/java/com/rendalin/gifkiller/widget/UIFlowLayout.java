/*
 * Lays out views made by its Adapter left to right, wrapping them into rows. onMeasure adds a
 * child for each adapter position not yet added and reports the height that onLayout last
 * computed. onLayout places the children and posts another layout request when that height
 * changes. The Adapter must be built with this layout and passed to setAdapter. On each data
 * change it removes the children, clears the position set and sets needsLayout, so the next passes
 * rebuild and place every item.
 */
package com.rendalin.gifkiller.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

public class UIFlowLayout extends ViewGroup {

    private static final int VERTICAL_SPACING = 24;
    private static final int HORIZONTAL_SPACING = 12;

    /**
     * Adapter positions that already have a child view. The set is cleared together with the
     * children, so each position is inflated once per data set.
     */
    private TreeSet<Integer> addedPositions = new TreeSet<>();
    /**
     * Set by the adapter on data changes and cleared after each full layout. onLayout skips its
     * work when this is false and the bounds have not changed.
     */
    private AtomicBoolean needsLayout = new AtomicBoolean(true);
    private OnItemClickListener onItemClickListener;

    private int totalHeight = 0;
    Adapter adapter;

    public UIFlowLayout(Context context) {
        super(context);
    }

    public UIFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UIFlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Without an adapter the view takes the offered width and zero height.
        if (adapter == null) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), 0);
            return;
        }

        int width = MeasureSpec.getSize(widthMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        // 将尚未添加的适配器项作为子视图加入
        int childCount = adapter.getCount();
        for (int i = 0; i < childCount; i++) {

            // Positions are visited in ascending order, so after a clear the child index matches
            // the adapter position.
            if (!addedPositions.contains(i)) {
                View childView = adapter.getView(i, null, null);
                addView(childView);
                addedPositions.add(i);
                childView.measure(childView.getMeasuredWidth(), childView.getMeasuredHeight());
            }

        }

        // totalHeight is written by onLayout, so the reported height comes from the previous
        // layout pass; onLayout asks for another pass when the height it finds differs.
        setMeasuredDimension(width, totalHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        if (!changed && !needsLayout.get()) {
            return;
        }

        int childCount = getChildCount();
        int childLeft = 0;
        int childTop = 0;
        int rowHeight = 0;


        for (int j = 0; j < childCount; j++) {
            View child = getChildAt(j);
            int childHeight = child.getMeasuredHeight();
            int childWidth = child.getMeasuredWidth();

            // A child wraps when its right edge plus spacing would pass the width minus one
            // spacing. Width 300, left 200, child 80: 200+80+12=292 > 288, so it wraps. The row
            // advance uses the height of the row's tallest child.
            if ((childLeft + childWidth + HORIZONTAL_SPACING) > (getMeasuredWidth() - HORIZONTAL_SPACING)) {
                childLeft = 0;
                childTop = childTop + rowHeight + VERTICAL_SPACING;
                rowHeight = 0;
            }

            child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
            childLeft = childLeft + childWidth + HORIZONTAL_SPACING;
            rowHeight = Math.max(rowHeight, childHeight);

            // After the last child, its row height plus one vertical spacing is added, giving
            // totalHeight = last row top + row height + 24. Two 50px rows give 74 + 74 = 148; no
            // children give 0.
            if (j == childCount - 1) {
                rowHeight += VERTICAL_SPACING;
                childTop += rowHeight;
            }
        }
        needsLayout.set(false);
        // On the following pass totalHeight already matches, so no further request is posted
        // unless the children change.
        if (totalHeight != childTop) {
            totalHeight = childTop;
            // a layout request made here would be dropped, so it is posted
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * Setting the adapter requests no layout by itself; its views are added on the next measure
     * pass.
     */
    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
    }

    public static abstract class Adapter<T> extends BaseAdapter {

        List<T> items = new ArrayList<>();
        /**
         * Held weakly, so the adapter does not keep the layout alive. Once the layout is
         * collected, notifyDataSetChanged only notifies observers and getView returns null.
         */
        WeakReference<UIFlowLayout> layoutRef;

        public Adapter(UIFlowLayout me) {
            layoutRef = new WeakReference<>(me);
        }

        public void setItems(List<T> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            UIFlowLayout me = layoutRef.get();

            if (me == null) {
                return;
            }

            // The next onMeasure then rebuilds all views from position 0, and needsLayout makes
            // onLayout place them even if the bounds are unchanged.
            me.removeAllViews();
            me.addedPositions.clear();
            me.needsLayout.set(true);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public T getItem(int i) {
            return items.get(i);
        }

        public List<T> getItems() {
            return items;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            UIFlowLayout me = layoutRef.get();

            if (me == null) {
                return null;
            }
          return createItemView(me, i, view, viewGroup);
        }

        public abstract View createItemView(UIFlowLayout me, int i, View view, ViewGroup viewGroup);

    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public static abstract class OnItemClickListener {
        public abstract void onItemClick(int i);
    }

}
