// Stand-in for the SwipeToLoadLayout library (com.aspsine.swipetoloadlayout), written for this
// project; it has only the members the app calls.
package com.aspsine.swipetoloadlayout;

/** Called by {@link SwipeToLoadLayout} when a refresh starts. */
public interface OnRefreshListener {
    void onRefresh();
}
