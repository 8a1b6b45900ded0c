package com.rendalin.gifkiller.decoration;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * This is a subclass of the RecyclerView.ItemDecoration class. The dividers between items
 * in a standard RecyclerView are implemented here.
 *
 * This class is designed to used with a GridLayoutManager and assumes
 * all items in the grid are the same size (use with StaggeredGridLayoutManager
 * not recommended!)
 *
 * The class currently supports the following LayoutManager.Orientations
 * VERTICAL and HORIZONTAL (but not reverse ordered).
 *
 */
public class GridDividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * The theme must supply android:listDivider. The drawable is used unchecked for every size and
     * bounds call below.
     */
    private static final int[] DIVIDER_ATTRS = new int[]{android.R.attr.listDivider};//Divider drawing attributes

    private Drawable divider;

    public GridDividerDecoration(Context context) {
        TypedArray ta = context.obtainStyledAttributes(DIVIDER_ATTRS);
        divider = ta.getDrawable(0);
        // Recycle only after reading the drawable; the TypedArray must not be used after this.
        ta.recycle();
    }

    /**
     * Draws the dividers for the grid based on the orientation of the grid.
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // draw horizontal divider below view
        // draw vertical divider to right of view
        int childCount = parent.getChildCount();
        // Assumes a GridLayoutManager with at least one column; a zero count would make the modulo
        // below throw.
        int columns = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        int orientation = ((GridLayoutManager) parent.getLayoutManager()).getOrientation();
        // How many items in the last row
        int lastRowCols = childCount % columns;
        // Example with 3 columns: 7 children give 7 % 3 = 1, so only index 6 is in the last row.
        // With 6 children the remainder is 0, and all of indexes 3 to 5 form the last row.
        if (lastRowCols == 0) lastRowCols = columns; // the whole last row
        boolean needHorizontal;
        boolean needVertical;
        // i counts attached children rather than adapter positions, so the row and column math
        // assumes the first attached child starts a row.
        for (int i = 0; i < childCount; i++) {
            needHorizontal = true;
            needVertical = true;
            if (orientation == LinearLayoutManager.VERTICAL && (i + 1) % columns == 0) {
                needVertical = false;
            }
            if (orientation == LinearLayoutManager.VERTICAL && i >= childCount - lastRowCols) {
                needHorizontal = false;
            }
            if (orientation == LinearLayoutManager.HORIZONTAL && (i + 1) % columns == 0) {
                needHorizontal = false;
            }
            if (orientation == LinearLayoutManager.HORIZONTAL && i >= childCount - lastRowCols) {
                needVertical = false;
            }
            if (needHorizontal) {
                drawHorizontal(c, parent, i);
            }
            if (needVertical) {
                drawVertical(c, parent, i);
            }
        }
    }

    /**
     * Determines the size and location of offsets between items in the parent
     * parent. For grids, offsets are placed on the right and bottom of the View
     * forming dividers in between views.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        int columns = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        int orientation = ((GridLayoutManager) parent.getLayoutManager()).getOrientation();
        int viewPosition = parent.getChildLayoutPosition(view);
        // Only right and bottom offsets are reserved. The last item in each row gets no right
        // offset, matching the missing vertical divider.
        if (orientation == LinearLayoutManager.VERTICAL && (viewPosition + 1) % columns == 0) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else if (orientation == LinearLayoutManager.HORIZONTAL && (viewPosition + 1) % columns == 0) {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), divider.getIntrinsicHeight());
        }
    }

    /**
     * Adds a vertical divider to this item in the grid.
     * (Think of a line between columns)
     *
     * @param c      Canvas to draw on
     * @param parent Grid/list being drawn on
     * @param index  Position of the the item in the grid/list
     */
    private void drawVertical(Canvas c, RecyclerView parent, int index) {
        final View child = parent.getChildAt(index);

        final RecyclerView.LayoutParams params =
                (RecyclerView.LayoutParams) child.getLayoutParams();
        final int top = child.getTop() - params.topMargin;
        // The bottom edge extends by the divider height so the vertical line also covers the
        // corner where it meets the horizontal divider below.
        final int bottom = child.getBottom() + params.bottomMargin + divider.getIntrinsicHeight();

        final int innerLeft = child.getRight() + params.rightMargin;
        final int innerRight = innerLeft + divider.getIntrinsicWidth();
        divider.setBounds(innerLeft, top, innerRight, bottom);
        divider.draw(c);
    }

    /**
     * Adds a horizontal line divider between rows of items.
     *
     * @param c      Canvas to draw on
     * @param parent RecyclerView being drawn on
     * @param index  Index of the item in the grid
     */
    private void drawHorizontal(Canvas c, RecyclerView parent, int index) {
        final View child = parent.getChildAt(index);

        final RecyclerView.LayoutParams params =
                (RecyclerView.LayoutParams) child.getLayoutParams();
        final int top = child.getBottom() + params.bottomMargin;
        final int bottom = top + divider.getIntrinsicHeight();
        final int innerLeft = child.getLeft() - params.leftMargin;
        // The right edge extends by the divider width so horizontal dividers join across the gap
        // between columns.
        final int innerRight =
                child.getRight() + params.rightMargin + divider.getIntrinsicWidth();

        divider.setBounds(innerLeft, top, innerRight, bottom);
        divider.draw(c);
    }
}
