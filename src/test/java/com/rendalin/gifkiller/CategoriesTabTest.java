/*
 * Checks the categories tab of MAct. The fetched terms are saved with their images and shown, and
 * a pull to refresh fetches them again. A tap opens SearchAct with the term, and a locale change
 * fetches again only once the screen resumes. It also checks that the thread pools the tabs create
 * end after the screen is destroyed. shown reads the list's rows and returns null until every row
 * has its image, so waiting on it waits for the images as well as the titles.
 */
package com.rendalin.gifkiller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.rendalin.gifkiller.act.MAct;
import com.rendalin.gifkiller.act.SearchAct;
import com.rendalin.gifkiller.broadcast.LocaleChangedReceiver;
import com.rendalin.gifkiller.tenor.TenorApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Executors;

@RunWith(AppRunner.class)
public class CategoriesTabTest {

    private static String shown(RecyclerView list) {
        StringBuilder terms = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // A single row without a drawable yet makes the whole list count as not shown.
            if (((ImageView) list.getChildAt(i).findViewById(R.id.img)).getDrawable() == null) return null;
            // Each title is followed by a comma, so six rows match TERMS, trailing comma included.
            terms.append(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText()).append(',');
        }
        return terms.toString();
    }

    /** N of a thread named "pool-N-thread-M"; pools are numbered in the order they are made. */
    private static int poolNumber(Thread t) {
        // For pool-3-thread-1 the split gives pool, 3, thread and 1, and index 1 is 3.
        return Integer.parseInt(t.getName().split("-")[1]);
    }

    @Test
    public void tabsPoolThreadsEndOnceTheScreenIsDestroyed() throws Exception {
        // Each defaultThreadFactory call takes the next pool number, so this throwaway thread's
        // number is a floor: any pool the screen creates afterwards is numbered above it.
        int before = poolNumber(Executors.defaultThreadFactory().newThread(null));
        ActivityController<MAct> screen = Screens.main();
        // Both tabs must have rows first, so their pools exist before the screen is destroyed.
        assertTrue(AppRun.waitFor(() -> Screens.count(screen.get(), 0) > 0 && Screens.count(screen.get(), 1) > 0));
        screen.pause().stop().destroy();
        assertTrue(AppRun.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("pool-") && poolNumber(t) > before)));
    }

    private static final String TERMS = "cat,dance,funny,good morning,happy,love,";

    @Test
    public void categoriesAreSavedShownRefreshedAndTapSearchesTheTerm() throws Exception {
        MAct main = Screens.main().get();
        RecyclerView list = Screens.list(main, 0);
        // Two toasts are expected by the time the list is shown; the refresh below makes a third.
        assertTrue(AppRun.waitFor(() -> TERMS.equals(shown(list)) && ShadowToast.shownToastCount() == 2));
        // saved, each with its image file in GIF_DIR
        assertEquals("[cat, dance, funny, good morning, happy, love]",
                AppMain.getInstance().getFavoriteStore().getCategories().keySet().toString());

        int mark = Screens.mark();
        ((SwipeToLoadLayout) list.getParent()).setRefreshing(true);
        assertTrue(AppRun.waitFor(() -> ShadowToast.shownToastCount() == 3));
        assertEquals("Categories updated", ShadowToast.getTextOfLatestToast());
        assertTrue(Screens.since(mark).contains("GET /v1/categories?"));

        // Tapping the first row, cat, must open SearchAct with that term as its query.
        list.getChildAt(0).performClick();
        SearchAct search = AppRun.follow(main, SearchAct.class);
        assertEquals("cat", ((SearchView) search.findViewById(R.id.searchview)).getQuery().toString());
    }

    @Test
    public void localeChangeRefetchesCategoriesWhenShownAgain() throws Exception {
        ActivityController<MAct> screen = Screens.main();
        MAct main = screen.get();
        RecyclerView list = Screens.list(main, 0);
        assertTrue(AppRun.waitFor(() -> TERMS.equals(shown(list))));

        int mark = Screens.mark();
        int german = TenorApi.Language.German.id;
        AppMain.getInstance().getSettings().put("CUR_LOCALE_INFO_VAL", german);
        // The stored locale and the broadcast extra carry the same German id.
        main.sendBroadcast(new Intent(LocaleChangedReceiver.ACTION_LOCALE_CHANGE).putExtra("localeVal", german));
        AppRun.idleFor(100);
        assertEquals(R.drawable.flag_of_germany, shadowOf(((Toolbar) main.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_locale).getIcon()).getCreatedFromResId());
        // The broadcast updates the toolbar flag at once but fetches no categories while the
        // screen stays in front.
        assertFalse(Screens.since(mark).contains("/v1/categories?"));

        // Pausing and resuming the screen is what triggers the refetch.
        screen.pause().resume();
        assertTrue(AppRun.waitFor(() -> Screens.since(mark).contains("/v1/categories?")
                && Screens.since(mark).contains("locale=de_DE") && TERMS.equals(shown(list))));
        // images come from the files already in GIF_DIR
        assertFalse(Screens.since(mark).contains("/media/category/"));
    }
}
