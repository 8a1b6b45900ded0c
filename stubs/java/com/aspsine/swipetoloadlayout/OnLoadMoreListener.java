// Stand-in for the SwipeToLoadLayout library (com.aspsine.swipetoloadlayout), written for this
// project; it has only the members the app calls.
package com.aspsine.swipetoloadlayout;

/** Called by {@link SwipeToLoadLayout} when loading more starts. */
public interface OnLoadMoreListener {
    void onLoadMore();
}
