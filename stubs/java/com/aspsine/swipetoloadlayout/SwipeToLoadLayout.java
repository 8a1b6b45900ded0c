// Stand-in for the SwipeToLoadLayout library (com.aspsine.swipetoloadlayout), written for this
// project; it has only the members the app calls. It draws nothing extra: it holds one content
// child (id "swipe_target", or else its first child) and turns a vertical pull past a threshold
// at the top or bottom edge of that child into a refresh or load-more call.
package com.aspsine.swipetoloadlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeToLoadLayout extends FrameLayout {

    /** Distance, in dp, a pull must travel before release starts a refresh or load-more. */
    private static final int PULL_THRESHOLD_DP = 64;

    private static final int DRAG_NONE = 0;
    private static final int DRAG_DOWN = 1; // pull down at the top: refresh
    private static final int DRAG_UP = 2;   // pull up at the bottom: load more

    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;

    private boolean refreshing;
    private boolean loadingMore;
    private boolean loadMoreEnabled = true;

    private final int touchSlop;
    private final float pullThreshold;

    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    private float downY;
    private int dragMode = DRAG_NONE;

    public SwipeToLoadLayout(Context context) {
        this(context, null);
    }

    public SwipeToLoadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        pullThreshold = PULL_THRESHOLD_DP * context.getResources().getDisplayMetrics().density;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void setLoadMoreEnabled(boolean enabled) {
        loadMoreEnabled = enabled;
        if (!enabled) {
            loadingMore = false;
        }
    }

    /**
     * true starts a refresh (calling the listener) unless one is already running;
     * false ends the refreshing state.
     */
    public void setRefreshing(boolean refreshing) {
        // The library scrolls a refresh header into view and calls onRefresh when that scroll
        // finishes. This stub shows no header and calls the listener at once, inside
        // setRefreshing(true); false also ends the state at once, with no scroll back.
        if (!refreshing) {
            this.refreshing = false;
            return;
        }
        if (this.refreshing) {
            return;
        }
        // The state is set before the call, so a listener that calls setRefreshing(true)
        // again does not recurse.
        this.refreshing = true;
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    /**
     * true starts loading more (calling the listener) unless loading is already running or
     * load more is disabled; false ends the loading state.
     */
    public void setLoadingMore(boolean loadingMore) {
        if (!loadingMore) {
            this.loadingMore = false;
            return;
        }
        if (this.loadingMore || !loadMoreEnabled) {
            return;
        }
        // As with refresh, the listener runs at once inside this call, whereas the library first
        // scrolls its load-more footer in.
        this.loadingMore = true;
        if (loadMoreListener != null) {
            loadMoreListener.onLoadMore();
        }
    }

    /** The content child: the one with id "swipe_target", or else the first child. */
    private View getTarget() {
        int id = getResources().getIdentifier("swipe_target", "id", getContext().getPackageName());
        if (id != 0) {
            View byId = findViewById(id);
            if (byId != null && byId != this) {
                return byId;
            }
        }
        // The fallback to the first child is the stub's own; the library finds the content only by
        // the swipe_target id.
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private boolean targetCanScrollUp() {
        View target = getTarget();
        return target != null && target.canScrollVertically(-1);
    }

    private boolean targetCanScrollDown() {
        View target = getTarget();
        return target != null && target.canScrollVertically(1);
    }

    private boolean canStartRefresh() {
        return !refreshing && !loadingMore && !targetCanScrollUp();
    }

    private boolean canStartLoadMore() {
        return loadMoreEnabled && !refreshing && !loadingMore && !targetCanScrollDown();
    }

    /** Starts tracking a gesture at the given event's first pointer. */
    private void beginGesture(MotionEvent ev) {
        activePointerId = ev.getPointerId(0);
        downY = ev.getY(0);
        dragMode = DRAG_NONE;
    }

    /** Vertical distance of the active pointer from where the gesture began, or NaN if lost. */
    private float currentDelta(MotionEvent ev) {
        int index = ev.findPointerIndex(activePointerId);
        if (index < 0) {
            return Float.NaN;
        }
        return ev.getY(index) - downY;
    }

    /** Picks a drag direction once the pointer moved past the touch slop at a usable edge. */
    private void updateDragMode(MotionEvent ev) {
        if (dragMode != DRAG_NONE) {
            return;
        }
        float dy = currentDelta(ev);
        if (Float.isNaN(dy)) {
            return;
        }
        if (dy > touchSlop && canStartRefresh()) {
            dragMode = DRAG_DOWN;
        } else if (dy < -touchSlop && canStartLoadMore()) {
            dragMode = DRAG_UP;
        }
    }

    /** Ends the gesture; on release, a pull past the threshold starts refresh or load-more. */
    private void finishGesture(MotionEvent ev, boolean released) {
        int mode = dragMode;
        float dy = released ? currentDelta(ev) : Float.NaN;
        dragMode = DRAG_NONE;
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        if (Float.isNaN(dy)) {
            return;
        }
        if (mode == DRAG_DOWN && dy > pullThreshold && canStartRefresh()) {
            setRefreshing(true);
        } else if (mode == DRAG_UP && -dy > pullThreshold && canStartLoadMore()) {
            setLoadingMore(true);
        }
    }

    private void onSecondaryPointerUp(MotionEvent ev) {
        int index = ev.getActionIndex();
        if (ev.getPointerId(index) == activePointerId) {
            // Hand the gesture to another pointer, keeping the distance travelled so far.
            int newIndex = index == 0 ? 1 : 0;
            float travelled = ev.getY(index) - downY;
            activePointerId = ev.getPointerId(newIndex);
            downY = ev.getY(newIndex) - travelled;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                beginGesture(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                updateDragMode(ev);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragMode = DRAG_NONE;
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            default:
                break;
        }
        return dragMode != DRAG_NONE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child took the touch: keep the gesture so a pull over an
                // empty area still works.
                beginGesture(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                updateDragMode(ev);
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                return true;
            case MotionEvent.ACTION_UP:
                finishGesture(ev, true);
                return true;
            case MotionEvent.ACTION_CANCEL:
                finishGesture(ev, false);
                return true;
            default:
                return true;
        }
    }
}
