/*
 * Shows Tenor GIF categories in a three-column grid with pull-to-refresh. The view first loads
 * categories saved in the favorite store, then fetches categories from TenorApi. Each returned tag
 * is turned into a MediaUrls on a thread pool, saved to the store and posted to the adapter.
 * Refresh and locale-change requests are queued, and only the newest one runs when the page is
 * shown.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.rendalin.gifkiller.AppMain;
import com.rendalin.gifkiller.R;
import com.rendalin.gifkiller.act.BaseThemeAct;
import com.rendalin.gifkiller.adapter.SearchGifAdapter;
import com.rendalin.gifkiller.broadcast.LocaleChangedReceiver;
import com.rendalin.gifkiller.decoration.GridDividerDecoration;
import com.rendalin.gifkiller.dialog.AppUtils;
import com.rendalin.gifkiller.dialog.ConnectionUtil;
import com.rendalin.gifkiller.tenor.TenorApi;
import com.rendalin.gifkiller.callback.VisibilityListener;
import com.rendalin.gifkiller.tenor.model.MediaUrls;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 分类建议Fragment
 */
public class TagsFragment extends BaseFragment implements
        OnRefreshListener, VisibilityListener, LocaleChangedReceiver.LocaleListener {

  private SwipeToLoadLayout swipeLayout;
  private RecyclerView recyclerView;
  private ReentrantLock lock = new ReentrantLock();
  private SearchGifAdapter adapter;
  /**
   * Shared callback for both the first fetch and every pull-to-refresh.
   */
  private TenorApi.Callback tagListener;

  private ExecutorService executor = Executors.newFixedThreadPool(
      AppUtils.getCpuCount() * 2 + 1);
  private Queue<Runnable> pendingTasks = new LinkedBlockingDeque<>();

  @Override
  @Nullable
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    View mainView = inflater.inflate(R.layout.single_load_more_listview, container, false);
    swipeLayout = (SwipeToLoadLayout) mainView.findViewById(R.id.swipeToLoadLayout);
    // Load-more is disabled; the category list is fetched in a single request.
    swipeLayout.setLoadMoreEnabled(false);
    recyclerView = (RecyclerView) mainView.findViewById(R.id.swipe_target);

    initView();
    return mainView;
  }

  private void initView() {
    swipeLayout.setOnRefreshListener(this);
    recyclerView.setLayoutManager(new GridLayoutManager(recyclerView.getContext(),
        3, LinearLayoutManager.VERTICAL, false));
    recyclerView.addItemDecoration(new GridDividerDecoration(recyclerView.getContext()));
    // set adapter
    adapter =  new SearchGifAdapter();
    recyclerView.setAdapter(adapter);

    // load saved categories, then fetch them from tenor
    new Thread(new Runnable() {
      @Override
      public void run() {
        // Read off the main thread; the fetch is posted to the main looper, which runs it after
        // initView returns, so tagListener is already set.
        final Map items = AppMain.getInstance()
                .getFavoriteStore().getCategories();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            adapter.setItems(items);
            TenorApi.getInstance().fetchCategories(tagListener);
          }
        });
      }
    }).start();

    tagListener = new TenorApi.Callback() {
      @Override
      public void onFailure(String e) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            swipeLayout.setRefreshing(false);
            // The toast is shown only when getActivity() is non-null, and the cast requires a BaseThemeAct.
            if(getActivity() != null) {
              ((BaseThemeAct)getActivity()).showToast(getResources().getString(R.string.cate_get_err));
            }
          }
        });
      }

      @Override
      public void onSuccess(final JSONObject ret) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            // The spinner is stopped and the success toast shown as soon as any response arrives,
            // whether or not it contains tags.
            swipeLayout.setRefreshing(false);
            if(getActivity() != null) {
              ((BaseThemeAct)getActivity()).showToast(getResources().getString(R.string.cate_get_ok));
            }
          }
        });

        lock.lock();
        // parse returned tenor json
        final JSONArray results = ret.getJSONArray("tags");
        // A response without "tags", or one that arrives after onDestroy shut the pool down,
        // changes nothing, though the spinner has already been stopped.
        if(results != null && !executor.isShutdown()) {
          for (int i = 0; i < results.size(); i++) {
            final int index = i;
            executor.execute(new Runnable() {
              @Override
              public void run() {
                // Each task reads its own index from the shared array captured above.
                JSONObject result = results.getJSONObject(index);
                String searchterm = result.getString("searchterm");
                String path = result.getString("path");
                // The host in the image URL is rewritten before saving, so the store and the
                // adapter both get the rewritten URL.
                String image = result.getString("image").replace("media.tenor.com", "media1.tenor.com");
                String name = result.getString("name");
                final MediaUrls mediaUrl = new MediaUrls(searchterm, path, image, name);
                // Each tag is saved on its own as a one-element list, so tags reach the store and
                // adapter in whatever order the pool finishes them.
                List<MediaUrls> categories = new ArrayList<MediaUrls>();
                categories.add(mediaUrl);
                AppMain.getInstance().getFavoriteStore().saveCategories(categories);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                  @Override
                  public void run() {
                    adapter.addItem(mediaUrl);
                  }
                });
              }
            });
          }
        }

        lock.unlock();
      }
    };
  }

  @Override
  public void onRefresh() {
    lock.lock();
    // The lock only covers issuing the request; the response is handled by tagListener.
    TenorApi.getInstance().fetchCategories(tagListener);
    lock.unlock();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Under the lock, so a response being parsed submits all its items before the shutdown.
    lock.lock();
    executor.shutdown();
    lock.unlock();
  }

  public void showRefreshing() {
    // Does nothing before the view exists; post runs the change on the view's message queue.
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
    // The refresh is skipped when getContext() is null or the network type is -1.
    if(getContext() == null || ConnectionUtil.getNetworkType(getContext()) == -1) return;
    // Removes the queued entry, if any, so a new request replaces an older refresh or locale task.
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
    // Replaces any pending task, since queueRefresh and this method both keep the queue at one
    // entry.
    pendingTasks.poll();
    pendingTasks.offer(new Runnable() {
      @Override
      public void run() {
        if(adapter == null) return;
        // The items are cleared with an empty map and the spinner shown when the task runs, not
        // when the locale changed.
        adapter.setItems(new TreeMap());
        showRefreshing();
      }
    });
  }

  @Override
  public void onShow() {
    int count = pendingTasks.size();
    // With several entries queued only the last is kept, e.g. 2 queued means 1 is polled and the
    // second is posted.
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
      // The adapter is told directly; the kept task runs once the main looper reaches it.
      adapter.onShow();
    }
  }

  @Override
  public void onHide() {
    if(adapter != null) {
      // Pending tasks are kept for the next onShow.
      adapter.onHide();
    }
  }
}
