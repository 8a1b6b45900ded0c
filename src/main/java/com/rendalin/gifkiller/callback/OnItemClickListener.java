package com.rendalin.gifkiller.callback;

import android.view.View;

/**
 * Callback that receives the clicked view plus its adapter position and item id.
 */
public interface OnItemClickListener {
    /**
     * Called when an item in the list is clicked
     */
    void onItemClick(View view, int position, long id);
}
