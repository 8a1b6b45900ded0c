/*
 * Result screen for one keyword that loads Tenor GIF search results page by page into a
 * three-column grid, with pull-to-refresh and load-more. Each request records the keyword in the
 * searched-key store. Each returned item is parsed on a thread pool, saved to the favorite store,
 * marked cached and added to the adapter. nextPageToken carries the paging state: empty means the
 * first page, and only the first page shows a found or not-found toast. Leaving the screen always
 * reports RESULT_OK, so the search screen reloads its history.
 */
package com.rendalin.gifkiller.act;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.rendalin.gifkiller.AppMain;
import com.rendalin.gifkiller.R;
import com.rendalin.gifkiller.adapter.TenorGifAdapter2;
import com.rendalin.gifkiller.decoration.GridDividerDecoration;
import com.rendalin.gifkiller.dialog.AppUtils;
import com.rendalin.gifkiller.dialog.AppUtils.OnLoadedListener;
import com.rendalin.gifkiller.dialog.ColorUtils;
import com.rendalin.gifkiller.tenor.TenorApi;
import com.rendalin.gifkiller.tenor.TenorApi.Callback;
import com.rendalin.gifkiller.db.DBManager;
import com.rendalin.gifkiller.tenor.model.GifBundle;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SearchResultAct extends BaseAct implements com.aspsine.swipetoloadlayout.OnLoadMoreListener, com.aspsine.swipetoloadlayout.OnRefreshListener
{
    protected RecyclerView resultList;
    protected SwipeToLoadLayout refreshLayout;
    protected TenorGifAdapter2 resultAdapter;

    protected DBManager dataManager;
    protected String searchKey = "";
    protected boolean fromRecreate = false;
    /**
     * Pool size scales with the core count: with 4 cores it has 9 threads. It is shut down in
     * onDestroy.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(AppUtils.getCpuCount() * 2 + 1);
    /**
     * Empty before the first page and after a refresh; otherwise the "next" value of the last
     * successful page.
     */
    private String nextPageToken = "";

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getIntent() == null)
        {
            finish();
            return;
        }

        dataManager = AppMain.getInstance().getFavoriteStore();

        searchKey = getIntent().getStringExtra("searchKey");
        if (searchKey == null)
        {
            searchKey = "";
        }
        fromRecreate = getIntent().getBooleanExtra("fromRecreate", false);

        setContentView(R.layout.act_search_result);
        initViews();
    }

    @Override public void applyWindowStyle()
    {

    }

    public String getSearchKey()
    {
        return searchKey;
    }

    @Override public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(0, 0);
        setResult(RESULT_OK);
    }

    @Override public void finish()
    {
        // Leaving by back or by finish hands RESULT_OK to the caller.
        setResult(RESULT_OK);
        super.finish();
    }

    private void initViews()
    {
        View toolbar = findViewById(R.id.toolbar);
        toolbar.findViewById(R.id.back).setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                onBackPressed();
            }
        });
        final TextView titleTV = toolbar.findViewById(R.id.title);
        // The title is the search_kw format string filled with the keyword.
        titleTV.setText(String.format(getResources().getString(R.string.search_kw), searchKey));
        // The toolbar's extra action is hidden on this screen.
        toolbar.findViewById(R.id.action1).setVisibility(View.GONE);

        int backBg = ColorUtils.ColorBlender.blend(0x24000000, ColorUtils.getThemeColor(10));
        findViewById(R.id.back).setBackgroundDrawable(ColorUtils.createBackground(backBg, Color.TRANSPARENT));

        resultAdapter = new TenorGifAdapter2();
        refreshLayout = findViewById(R.id.swipeToLoadLayout);
        // The activity itself answers both the refresh and the load-more gestures.
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadMoreListener(this);
        resultList = findViewById(R.id.swipe_target);
        resultList.setAdapter(resultAdapter);
        // 3 columns, vertical orientation
        resultList.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));
        resultList.addItemDecoration(new GridDividerDecoration(this));

        // The first page is not fetched directly here; it follows from putting the layout into the
        // refreshing state.
        startRefreshing();
    }

    private void search(final String searchKey, final boolean refresh)
    {
        // Every page request, first or later, stores the keyword with the current time.
        dataManager.saveSearchedKey(System.currentTimeMillis(), this.searchKey);

        // Single-element array so the anonymous callback can change it; it makes a refresh clear
        // the grid only once.
        final boolean[] clearFlag = {false};
        TenorApi.getInstance().search(searchKey, nextPageToken, 50, new Callback()
        {
            @Override public void onFailure(String message)
            {
                post(new OnLoadedListener()
                {
                    @Override public void onLoaded()
                    {
                        refreshLayout.setRefreshing(false);
                        refreshLayout.setLoadingMore(false);

                        // A failed first page shows a toast; a failed later page only stops the
                        // spinners.
                        if (TextUtils.isEmpty(nextPageToken))
                        {
                            showToast(getResources().getString(R.string.search_failed));
                        }
                    }
                });
            }

            @Override public void onSuccess(final JSONObject obj)
            {
                // The screen is gone and its pool shut down: there is nothing left to show the results in.
                if (executor.isShutdown())
                {
                    return;
                }
                // A refresh empties the grid before new items arrive. The clear is posted ahead of
                // the item adds, which come later from the pool.
                if (refresh && !clearFlag[0])
                {
                    clearFlag[0] = true;
                    post(new OnLoadedListener()
                    {
                        @Override public void onLoaded()
                        {
                            resultAdapter.setGifs(new ArrayList<GifBundle>());
                        }
                    });

                }
                final com.alibaba.fastjson.JSONArray jsonArray = obj.getJSONArray("results");
                if (jsonArray != null)
                {
                    post(new OnLoadedListener()
                    {
                        @Override public void onLoaded()
                        {
                            refreshLayout.setRefreshing(false);
                            refreshLayout.setLoadingMore(false);

                            // Only the first page reports found or none.
                            if (TextUtils.isEmpty(nextPageToken))
                            {
                                showToast(getResources().getString(jsonArray.isEmpty() ? R.string.search_result_found_none : R.string.search_result_found));
                            }

                            // The token moves on only inside the posted listener, after the
                            // first-page check above.
                            nextPageToken = obj.getString("next");
                        }
                    });

                    for (int i = 0; i < jsonArray.size(); i++)
                    {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        if (jsonObject != null)
                        {
                            final JSONObject item = jsonObject;
                            // Items are parsed in parallel, so they can reach the grid in a
                            // different order than the response lists them.
                            executor.execute(new Runnable()
                            {
                                @Override public void run()
                                {
                                    final GifBundle gif;
                                    // Items that fail to parse are skipped.
                                    if ((gif = TenorApi.parseGifs(item)) == null)
                                    {
                                        return;
                                    }

                                    AppMain.getInstance().getFavoriteStore().saveGif(gif, true);
                                    AppMain.getInstance().getFavoriteStore().markCached(gif.getId());
                                    post(new OnLoadedListener()
                                    {
                                        @Override public void onLoaded()
                                        {
                                            resultAdapter.addGif(gif);
                                        }
                                    });
                                }
                            });
                        }
                    }
                }
                else
                {
                    // A response without "results" counts as no matches and always shows a toast,
                    // whatever the page.
                    post(new OnLoadedListener()
                    {
                        @Override public void onLoaded()
                        {
                            refreshLayout.setRefreshing(false);
                            refreshLayout.setLoadingMore(false);
                            showToast(getResources().getString(R.string.search_result_found_none));
                        }
                    });
                }
            }
        });
    }

    @Override protected void onResume()
    {
        super.onResume();
        int pos;
        // A selected position of -1 means none; otherwise that cell is redrawn on return.
        if ((pos = resultAdapter.getSelectedPosition().get()) != -1)
        {

            resultAdapter.notifyItemChanged(pos);
        }
        if (resultAdapter != null)
        {
            // The adapter's onShow and onHide follow this screen's resume and pause.
            resultAdapter.onShow();
        }
    }

    @Override protected void onPause()
    {
        super.onPause();
        if (resultAdapter != null)
        {
            resultAdapter.onHide();
        }

    }

    @Override protected void onDestroy()
    {
        // Once the pool is stopped, late search responses return early in onSuccess.
        executor.shutdown();
        super.onDestroy();
    }

    @Override public void onLoadMore()
    {
        // Load-more keeps nextPageToken and fetches the following page.
        search(searchKey, false);
    }

    @Override public void onRefresh()
    {
        // Refresh restarts paging from the first page.
        nextPageToken = "";
        search(searchKey, true);
    }

    /**
     * Method to trigger the initial refresh animation
     */
    private void startRefreshing()
    {
        refreshLayout.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Posted to the layout's queue, so the state change runs once the view is
                // attached.
                refreshLayout.setRefreshing(true);
            }
        });
    }
}
