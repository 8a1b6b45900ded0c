/*
 * Shows the GIFs held in the favorite store in a three-column grid with pull-to-refresh. A refresh
 * reads the store on a new background thread and posts the list to the main looper, which replaces
 * the adapter's items and stops the spinner. Favorite changes are queued and only applied when
 * onShow posts them, and onShow and onHide are forwarded to the adapter.
 */
package com.rendalin.gifkiller.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.rendalin.gifkiller.AppMain;
import com.rendalin.gifkiller.R;
import com.rendalin.gifkiller.adapter.TenorGifAdapter;
import com.rendalin.gifkiller.broadcast.TenorFavChangedReceiver;
import com.rendalin.gifkiller.decoration.GridDividerDecoration;
import com.rendalin.gifkiller.callback.VisibilityListener;
import com.rendalin.gifkiller.tenor.model.GifBundle;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 本地分类Fragment
 */
public class CategoryFragment extends Fragment implements
        OnRefreshListener, VisibilityListener,
        TenorFavChangedReceiver.FavListener {

  private SwipeToLoadLayout swipeLayout;
  private RecyclerView recyclerView;
  private ReentrantLock lock = new ReentrantLock();
  TenorGifAdapter adapter;

  /**
   * Holds work deferred until the fragment is shown. onShow runs every entry, oldest first.
   */
  private Queue<Runnable> pendingTasks = new LinkedBlockingDeque<>();

  @Override
  @Nullable
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    View mainView = inflater.inflate(R.layout.single_load_more_listview, container, false);
    swipeLayout = (SwipeToLoadLayout) mainView.findViewById(R.id.swipeToLoadLayout);
    // Load-more is turned off, so only pull-to-refresh triggers a reload.
    swipeLayout.setLoadMoreEnabled(false);
    recyclerView = (RecyclerView) mainView.findViewById(R.id.swipe_target);
    // initView needs swipeLayout and recyclerView, so it runs only after both are found.
    initView();
    return mainView;
  }

  private void initView() {
    swipeLayout.setOnRefreshListener(this);
    recyclerView.setLayoutManager(new GridLayoutManager(recyclerView.getContext(),
        3, LinearLayoutManager.VERTICAL, false));
    recyclerView.addItemDecoration(new GridDividerDecoration(recyclerView.getContext()));
    adapter = new TenorGifAdapter();
    recyclerView.setAdapter(adapter);
  }

  private void loadFavorites() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        // Read off the main thread; the adapter and spinner are touched only from the runnable
        // posted to the main looper.
        final List<GifBundle> favorites = AppMain.getInstance().getFavoriteStore().getFavoriteGifs();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            adapter.setItems(favorites);
            swipeLayout.setRefreshing(false);
          }
        });
      }
    }).start();
  }

  @Override
  public void onRefresh() {
    // The lock is held only while the loader thread is started, not while it reads the store.
    lock.lock();
    loadFavorites();
    lock.unlock();
  }

  @Override
  public void onFavChanged(final String id, final boolean favorited) {
    // Every change is kept, so several made while the fragment is hidden are all applied.
    pendingTasks.offer(new Runnable() {
      @Override
      public void run() {
        // The bundle is looked up in the store when the task runs, not when the change arrived.
        if(adapter == null) return;
        GifBundle bundle = AppMain.getInstance().getFavoriteStore().getGif(id);
        if(favorited) {
          adapter.addItem(bundle);
        } else {
          adapter.removeItemById(id);
        }
      }
    });
  }

  @Override
  public void onResume() {
    super.onResume();
    // If status changed elsewhere, update accordingly
    onRefresh();
    // if has clicked item, update image
    int position = adapter.getClickedPosition().get();
    // A position of -1 means no item was clicked, so notifyItemChanged is not called.
    if(position != -1) {
      adapter.notifyItemChanged(position);
    }
  }

  @Override
  public void onShow() {
    // All queued tasks are posted to the main looper in the order the changes arrived.
    Runnable next;
    while((next = pendingTasks.poll()) != null) {
      // A fresh Handler on the main looper is made for each task; the tasks still run in the order
      // they were posted.
      new Handler(Looper.getMainLooper()).post(next);
    }

    if(adapter != null) {
      // adapter.onShow is called directly, while the queued tasks only run once the main looper
      // reaches them.
      adapter.onShow();
    }
  }

  @Override
  public void onHide() {
    if(adapter != null) {
      // Only the adapter is told; pending tasks stay queued until the next onShow.
      adapter.onHide();
    }
  }
}
