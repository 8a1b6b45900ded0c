/*
 * Tests of the Popular tab, page 1 of the pager. The first test waits for the trending list to
 * load 13 rows and checks each item was cached in the store. It then pulls to refresh, and
 * favours, unfavours, shares and opens the first row before checking row rebinding. The second
 * test checks that loading more requests the next page from position 13. It also checks that
 * resuming the screen refreshes trending only once lastAutoRefreshPopTime is over half an hour
 * old. favIcon tells the favoured and unfavoured icons apart by the resource they were built from.
 */
package com.rendalin.gifkiller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.rendalin.gifkiller.act.GifViewAct;
import com.rendalin.gifkiller.act.MAct;
import com.rendalin.gifkiller.broadcast.TenorFavChangedReceiver;
import com.rendalin.gifkiller.db.DBManager;
import com.rendalin.gifkiller.dialog.SettingStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(AppRunner.class)
public class PopularTabTest {

    private static int favIcon(View row) {
        // getCreatedFromResId returns the resource id the drawable was made from; for example,
        // R.drawable.ic_fav_border for an unfavoured row.
        return shadowOf(((ImageView) row.findViewById(R.id.fav)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void trendingIsSavedShownRefreshedAndEachCanBeFavouredSharedAndOpened() throws Exception {
        MAct main = Screens.main().get();
        ((ViewPager) main.findViewById(R.id.vPager)).setCurrentItem(1);
        RecyclerView list = Screens.list(main, 1);
        // The wait needs both conditions at once: 13 rows and two toasts. The ids 7001 to 7013
        // checked below are those rows' items.
        assertTrue(AppRun.waitFor(() -> Screens.count(main, 1) == 13 && ShadowToast.shownToastCount() == 2));
        DBManager store = AppMain.getInstance().getFavoriteStore();
        for (int id = 7001; id <= 7013; id++) {
            assertTrue("cached " + id, store.isCached("" + id));
        }
        ((SwipeToLoadLayout) list.getParent()).setRefreshing(true);
        assertTrue(AppRun.waitFor(() -> ShadowToast.shownToastCount() == 3 && Screens.count(main, 1) == 13));
        assertEquals("Popular GIFs updated", ShadowToast.getTextOfLatestToast());
        View row = Screens.firstShown(list);
        assertEquals(R.drawable.ic_fav_border, favIcon(row));

        row.findViewById(R.id.fav).performClick();
        Intent fav = Screens.lastBroadcast();
        assertEquals(TenorFavChangedReceiver.ACTION_FAV, fav.getAction());
        String tid = fav.getStringExtra("tid");
        assertTrue(store.isFavorite(tid));
        // The row is looked up again after the click, so the icon is read from the view the list
        // now shows.
        row = Screens.firstShown(list);
        assertEquals(R.drawable.ic_fav, favIcon(row));
        row.findViewById(R.id.fav).performClick();
        assertEquals(TenorFavChangedReceiver.ACTION_UNFAV, Screens.lastBroadcast().getAction());
        assertFalse(store.isFavorite(tid));

        row = Screens.firstShown(list);
        row.findViewById(R.id.share).performClick();
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared stream points at a cached .gif file.
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(".gif"));
        row.performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(GifViewAct.class.getName(), view.getComponent().getClassName());
        assertEquals(tid, view.getStringExtra("tid"));
        assertEquals(Arrays.asList(true, false, true, true), Screens.rebound(list, 0, 1));
    }

    @Test
    public void loadMoreSendsNextAndResumeRefreshesOnlyAfterHalfAnHour() throws Exception {
        ActivityController<MAct> screen = Screens.main();
        MAct main = screen.get();
        assertTrue(AppRun.waitFor(() -> Screens.count(main, 1) == 13));

        // mark is the printed log's length now, so since(mark) holds only lines printed after this
        // point.
        int mark = Screens.mark();
        ((SwipeToLoadLayout) Screens.list(main, 1).getParent()).setLoadingMore(true);
        assertTrue(AppRun.waitFor(() -> Screens.since(mark).contains("/v1/trending?")));
        // The next-page request carries pos=13, the number of rows already shown, with limit=48.
        assertTrue(Screens.since(mark).contains("&pos=13&limit=48&"));

        int again = Screens.mark();
        screen.pause().resume();
        // The idle and the real sleep give a refresh time to start. None is sent, because the last
        // refresh was just made.
        AppRun.idleFor(500);
        Thread.sleep(300);
        assertFalse(Screens.since(again).contains("/v1/trending?"));
        // the last refresh was 31 minutes ago
        SettingStore settings = AppMain.getInstance().getSettings();
        // Moves the stored time back 31 minutes, one past the half hour, so the next resume
        // refreshes. That request has no pos, so it starts from the first page.
        settings.put("lastAutoRefreshPopTime", settings.get("lastAutoRefreshPopTime", 0L) - 31 * 60 * 1000);
        screen.pause().resume();
        assertTrue(AppRun.waitFor(() -> Screens.since(again).contains("/v1/trending?")));
        assertFalse(Screens.since(again).contains("pos="));
    }
}
