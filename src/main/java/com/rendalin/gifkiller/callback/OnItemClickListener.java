package com.rendalin.gifkiller.callback;

import android.view.View;

/**
 * Callback that receives the clicked view plus a row index and a long column value.
 */
public interface OnItemClickListener {
    /**
     * Called when an item in the list is clicked
     */
    void onItemClick(View view, int row, long column);
}
