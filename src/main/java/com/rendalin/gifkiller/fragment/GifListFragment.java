/*
 * Shows trending Tenor GIFs in a three-column grid with pull-to-refresh and load-more. The view
 * first fills the adapter with GIFs already in the favorite store, then asks TenorApi for 48
 * trending items. The shared callback parses each result on a thread pool, saves it to the store
 * and posts it to the adapter. nextPage holds the paging token returned in "next", and firstPage
 * decides whether a response clears the list; one lock guards both. Refresh requests are queued
 * and only the latest runs when the page is shown.
 */
package com.rendalin.gifkiller.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aspsine.swipetoloadlayout.OnLoadMoreListener;
import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.rendalin.gifkiller.AppMain;
import com.rendalin.gifkiller.R;
import com.rendalin.gifkiller.act.BaseThemeAct;
import com.rendalin.gifkiller.adapter.TenorFavGifAdapter;
import com.rendalin.gifkiller.broadcast.LocaleChangedReceiver;
import com.rendalin.gifkiller.broadcast.TenorFavChangedReceiver;
import com.rendalin.gifkiller.decoration.GridDividerDecoration;
import com.rendalin.gifkiller.dialog.AppUtils;
import com.rendalin.gifkiller.dialog.ConnectionUtil;
import com.rendalin.gifkiller.dialog.SettingStore;
import com.rendalin.gifkiller.tenor.TenorApi;
import com.rendalin.gifkiller.callback.VisibilityListener;
import com.rendalin.gifkiller.tenor.model.GifBundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.locks.ReentrantLock;

public class GifListFragment extends BaseFragment implements
        OnLoadMoreListener, OnRefreshListener,
        VisibilityListener, LocaleChangedReceiver.LocaleListener,
        TenorFavChangedReceiver.FavListener {

  private SwipeToLoadLayout swipeLayout;
  private RecyclerView recyclerView;
  private TenorApi.Callback listener;
  /**
   * Empty means no page has been received since the last refresh; onSuccess uses that to show the
   * success toast once.
   */
  private String nextPage = "";
  private boolean firstPage = true;
  private ReentrantLock lock = new ReentrantLock();
  /**
   * Pool size scales with CPU count, e.g. 4 cores give 4 * 2 + 1 = 9 parsing threads.
   */
  private ExecutorService executor = Executors.newFixedThreadPool(
      AppUtils.getCpuCount() * 2 + 1);
  private TenorFavGifAdapter adapter = new TenorFavGifAdapter();

  private Queue<Runnable> pendingTasks = new LinkedBlockingDeque<>();

  @Override
  @Nullable
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    View mainView = inflater.inflate(R.layout.single_load_more_listview, container, false);
    swipeLayout = (SwipeToLoadLayout) mainView.findViewById(R.id.swipeToLoadLayout);
    recyclerView = (RecyclerView) mainView.findViewById(R.id.swipe_target);
    initView();
    return mainView;
  }

  private void initView() {
    swipeLayout.setOnRefreshListener(this);
    swipeLayout.setOnLoadMoreListener(this);
    recyclerView.setLayoutManager(new GridLayoutManager(recyclerView.getContext(),
        3, LinearLayoutManager.VERTICAL, false));
    recyclerView.addItemDecoration(new GridDividerDecoration(recyclerView.getContext()));
    recyclerView.setAdapter(adapter);

    // load saved gifs, then fetch trending
    new Thread(new Runnable() {
      @Override
      public void run() {
        // The store is read on a background thread; the fetch is posted to the main looper, so it
        // runs after initView has returned and listener below is assigned.
        final List<GifBundle> items = AppMain.getInstance().getFavoriteStore().getExistingGifs();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            adapter.setItems(items);
            TenorApi.getInstance().fetchTrending(listener, 48);
          }
        });
      }
    }).start();

    listener = new TenorApi.Callback() {
      @Override
      public void onFailure(String e) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            // Both spinners are stopped because the same callback serves refresh and load-more.
            if(getActivity() != null) {
              ((BaseThemeAct)getActivity()).showToast(getResources().getString(R.string.pop_get_err));
            }
            swipeLayout.setRefreshing(false);
            swipeLayout.setLoadingMore(false);
          }
        });
      }

      @Override
      public void onSuccess(final JSONObject  ret) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            // The toast check reads nextPage before it is overwritten with this response's "next",
            // so it fires only for the first page after a refresh, when nextPage is still ""
            // rather than a token.
            lock.lock();

            swipeLayout.setRefreshing(false);
            swipeLayout.setLoadingMore(false);
            if(TextUtils.isEmpty(nextPage) && getActivity() != null) {
              ((BaseThemeAct)getActivity()).showToast(getResources().getString(R.string.pop_get_ok));
            }
            nextPage = ret.getString("next");

            lock.unlock();
          }
        });
        // Guards firstPage against onRefresh and onLoadMore changing it while this response is
        // processed.
        lock.lock();
        // first page: clear old items
        if(firstPage) {
          // The clear is posted before any item is submitted to the pool, so on the main looper it
          // is queued ahead of every addItem from this response.
          new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
              adapter.setItems(new ArrayList<GifBundle>());
            }
          });
        }
        // parse returned tenor json
        JSONArray results = ret.getJSONArray("results");
        // A missing "results" array, null entries and entries that parse to null are all skipped,
        // as is a response that arrives after onDestroy shut the pool down.
        if(results != null && !executor.isShutdown()) {
          for (int i = 0; i < results.size(); i++) {
            final JSONObject resultJson = results.getJSONObject(i);
            if (resultJson != null) {
              executor.execute(new Runnable() {
                @Override
                public void run() {
                  final GifBundle gifBundle = TenorApi.parseGifs(resultJson);
                  if (gifBundle == null) {
                    return;
                  }
                  // Each item is persisted and its id cached on a pool thread before it
                  // reaches the adapter, so additions can arrive out of response order.
                  AppMain.getInstance().getFavoriteStore().saveGif(gifBundle, true);
                  AppMain.getInstance().getFavoriteStore().markCached(gifBundle.getId());
                  new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                      adapter.addItem(gifBundle);
                    }
                  });
                }
              });
            }
          }
        }

        lock.unlock();
      }
    };
  }

  @Override
  public void onLoadMore() {
    lock.lock();
    swipeLayout.setRefreshing(false);
    swipeLayout.setLoadingMore(true);
    // Requests the page after the stored token; firstPage becomes false so the response appends
    // instead of clearing.
    TenorApi.getInstance().fetchTrending(listener, 48,
        nextPage);
    firstPage = false;
    lock.unlock();
  }


  @Override
  public void onRefresh() {
    lock.lock();
    // Clearing the token makes the next success show the success toast, and firstPage = true makes
    // that response replace the list.
    nextPage = "";
    TenorApi.getInstance().fetchTrending(listener, 48);
    firstPage = true;
    lock.unlock();
  }

  private void showRefreshing() {
    // Nothing happens before the view exists; post defers the spinner to the view's message queue.
    if(swipeLayout != null) {
      swipeLayout.post(new Runnable() {
        @Override
        public void run() {
          swipeLayout.setRefreshing(true);
        }
      });
    }
  }

  @Override
  public void queueRefresh() {
    // Without a context or with network type -1, nothing is queued.
    if(getContext() == null || ConnectionUtil.getNetworkType(getContext()) == -1) return;
    // Drops the one older entry, if any, so the queue holds at most the newest refresh request.
    pendingTasks.poll();
    pendingTasks.offer(new Runnable() {
      @Override
      public void run() {
        if(adapter == null) return;
        showRefreshing();
      }
    });
  }


  @Override
  public void onLocaleChanged(final int localeVal) {
  }

  @Override
  public void onFavChanged(String id, boolean favorited) {
    // The item is refreshed whether the flag is favorite or unfavorite.
    adapter.refreshItemById(id);
  }

  @Override
  public void onResume() {
    super.onResume();
    // refresh only when necessary
    long currentTime = System.currentTimeMillis();
    long timeGap = currentTime - SettingStore.getInstance()
            .get("lastAutoRefreshPopTime", 0L);
    // 1800000 ms is 30 minutes; with no stored time the default 0 makes the gap the full current
    // time, so the first resume always refreshes.
    if(timeGap > 1800000L) {
      // update status
      this.onRefresh();
      // The time is stored only when a refresh was triggered, so the 30-minute window counts from
      // the last automatic refresh.
      SettingStore.getInstance().put("lastAutoRefreshPopTime", currentTime);
    }

    // if has clicked item, update image
    int position = adapter.getClickedPosition().get();
    // A position of -1 means no item was clicked, so only a real position is redrawn.
    if(position != -1) {
      adapter.notifyItemChanged(position);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Under the lock, so a response being parsed submits all its items before the shutdown.
    lock.lock();
    executor.shutdown();
    lock.unlock();
  }

  @Override
  public void onShow() {
    int count = pendingTasks.size();
    // Every entry but the newest is discarded, e.g. with 3 queued the loop polls 2 and the third
    // is posted.
    if(count > 1) {
      for (int i = 0; i < count - 1; i++) {
        pendingTasks.poll();
      }
    }

    Runnable next = pendingTasks.poll();
    if(next != null) {
      new Handler(Looper.getMainLooper()).post(next);
    }

    if(adapter != null) {
      // The adapter is told directly, while the kept task runs once the main looper reaches it.
      adapter.onShow();
    }
  }

  @Override
  public void onHide() {
    if(adapter != null) {
      // Pending tasks stay queued until the next onShow.
      adapter.onHide();
    }
  }
}
