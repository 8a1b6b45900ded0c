/*
 * Tests of SearchResultAct. results opens it as SearchAct does when given a search key, and rows
 * waits until a given number of rows are on screen. The first test checks the title, the toast,
 * the saved key and the cached items. It then checks row rebinding, favouring, sharing and opening
 * a result, and that destroying the screen shuts down its executor. The second test counts printed
 * requests for paging and refresh, and checks the no-results and failed-search toasts.
 * lastBroadcast reads the application's last sent intent.
 */
package com.rendalin.gifkiller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.rendalin.gifkiller.act.GifViewAct;
import com.rendalin.gifkiller.act.SearchAct;
import com.rendalin.gifkiller.act.SearchResultAct;
import com.rendalin.gifkiller.db.DBManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

@RunWith(AppRunner.class)
public class SearchResultTest {

    /** Opens the results for a key as SearchAct does when it is given one (a category tap). */
    static SearchResultAct results(String key) {
        // A SearchAct given searchKey starts SearchResultAct itself; AppRun.follow builds that
        // activity from the started intent.
        SearchAct search = Robolectric.buildActivity(SearchAct.class, new Intent().putExtra("searchKey", key))
                .setup().get();
        return AppRun.follow(search, SearchResultAct.class);
    }

    /** Waits until n rows show. */
    static RecyclerView rows(SearchResultAct result, int n) throws Exception {
        RecyclerView list = result.findViewById(R.id.swipe_target);
        assertTrue(AppRun.waitFor(() -> list.getChildCount() == n));
        return list;
    }

    static Intent lastBroadcast() {
        // Reads the broadcasts sent through RuntimeEnvironment's application and throws if there
        // are none.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void searchShowsSavesAndActsOnResults() throws Exception {
        AppRun.grantStorage();
        SearchResultAct result = results("cat");
        RecyclerView list = rows(result, 3);
        assertEquals("Search: cat", ((TextView) result.findViewById(R.id.title)).getText().toString());
        assertEquals("Results found", ShadowToast.getTextOfLatestToast());
        DBManager store = AppMain.getInstance().getFavoriteStore();
        // The search saved "cat" as the first stored key; .second is the key text.
        assertEquals("cat", store.getSearchedKeys().get(0).second);
        // 7001, 7005 and 7012 are the ids of the three result rows, each cached by the search.
        assertTrue(store.isCached("7001") && store.isCached("7005") && store.isCached("7012"));
        // a row rebound before a download ends shows only the item it is bound to
        assertEquals(Arrays.asList(true, false, true, true), Screens.rebound(list, 0, 1));

        View row = list.getChildAt(0);
        row.findViewById(R.id.fav).performClick();
        String tid = lastBroadcast().getStringExtra("tid");
        // The action strings are compared literally here, so any change to the receiver's actions
        // must be matched.
        assertEquals("TenorGifFavChangedReceiver.ON_TENOR_FIF_FAV", lastBroadcast().getAction());
        assertTrue(store.isFavorite(tid));
        // Idles 100 ms so the row shows its favoured state before the second click unfavours it.
        AppRun.idleFor(100);
        list.getChildAt(0).findViewById(R.id.fav).performClick();
        assertEquals("TenorGifFavChangedReceiver.ON_TENOR_FIF_UNFAV", lastBroadcast().getAction());
        assertFalse(store.isFavorite(tid));

        list.getChildAt(0).findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(result).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        list.getChildAt(0).performClick();
        // Opening a row starts GifViewAct with the tid of the item favoured above.
        assertEquals(tid, AppRun.follow(result, GifViewAct.class).getIntent().getStringExtra("tid"));

        // closing the screen ends its pool's threads
        ActivityController<SearchResultAct> run = Robolectric.buildActivity(SearchResultAct.class,
                new Intent().putExtra("searchKey", "cat")).setup();
        rows(run.get(), 3);
        // executor is private, so it is read by reflection from the activity returned after pause,
        // stop and destroy, and must report shut down.
        Field pool = SearchResultAct.class.getDeclaredField("executor");
        pool.setAccessible(true);
        assertTrue(((ExecutorService) pool.get(run.pause().stop().destroy().get())).isShutdown());
    }

    @Test
    public void pagesRefreshesAndSaysNoneOrFailed() throws Exception {
        AppRun.grantStorage();
        try (Requests log = new Requests()) {
            SearchResultAct result = results("e");
            rows(result, 10);
            SwipeToLoadLayout swipe = result.findViewById(R.id.swipeToLoadLayout);
            swipe.setLoadingMore(true);
            // Loading more sends exactly one request with limit=50 and pos=10, the number of rows
            // already shown.
            assertTrue(AppRun.waitFor(() -> log.count("/v1/search?q=e&", "limit=50&pos=10&") == 1));
            swipe.setRefreshing(true);
            // Refreshing sends pos empty. Together with the first load that makes two such
            // requests, and the list is replaced rather than extended, staying at 10 rows.
            assertTrue(AppRun.waitFor(() -> log.count("/v1/search?q=e&", "limit=50&pos=&") == 2));
            assertEquals(10, rows(result, 10).getAdapter().getItemCount());
        }
        // A key with no matches shows the "No results found" toast.
        results("zzz");
        assertTrue(AppRun.waitFor(() -> "No results found".equals(ShadowToast.getTextOfLatestToast())));
        // The screen is started and waited on inside offline, so its search runs while every
        // TenorApi request fails.
        Requests.offline(() -> {
            results("cat");
            return AppRun.waitFor(() -> "Search failed".equals(ShadowToast.getTextOfLatestToast()));
        });
        assertEquals("Search failed", ShadowToast.getTextOfLatestToast());
    }
}
