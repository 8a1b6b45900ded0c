/*
 * Tests of SearchAct. The first test opens it from the main screen's menu with a stored category
 * and a cached image, checks the merged hot keys, and picks a suggestion. It then returns from the
 * result screen and checks the cleared field and the new history entry. The second test seeds
 * history, taps an entry, and times the automatic search of text that has no suggestions. It also
 * checks the fromRecreate mode, where a tap only fills the field, and clears the history. texts
 * reads the labels of a list's visible rows.
 */
package com.rendalin.gifkiller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rendalin.gifkiller.act.MAct;
import com.rendalin.gifkiller.act.SearchAct;
import com.rendalin.gifkiller.act.SearchResultAct;
import com.rendalin.gifkiller.db.DBManager;
import com.rendalin.gifkiller.dialog.CommonUtils;
import com.rendalin.gifkiller.tenor.TenorApi;
import com.rendalin.gifkiller.tenor.model.MediaUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(AppRunner.class)
public class SearchTest {

    /**
     * For a RecyclerView the label is R.id.title; for the other groups, such as the hot-key and
     * history layouts, it is R.id.text1. Only attached children are read.
     */
    static List<String> texts(View list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++)
            out.add(((TextView) ((ViewGroup) list).getChildAt(i).findViewById(
                    list instanceof RecyclerView ? R.id.title : R.id.text1)).getText().toString());
        return out;
    }

    @Test
    public void searchFromMainScreenThenBack() throws Exception {
        AppRun.grantStorage();
        MAct main = Robolectric.buildActivity(MAct.class).setup().get();
        // a stored category, with its image in GIF_DIR as the Categories tab leaves it
        String image = TenorApi.BASE_URL.replace("/v1", "/media/category/5.gif");
        new File(CommonUtils.GIF_DIR).mkdirs();
        // Each image gets a one-byte file. The "?happy" query makes a different URL, and so a
        // different file.
        for (String url : new String[] {image, image + "?happy"})
            Files.write(new File(CommonUtils.GIF_DIR + CommonUtils.md5Hex(url) + ".gif").toPath(), new byte[] {1});
        AppMain.getInstance().getFavoriteStore().saveCategories(Arrays.asList(new MediaUrls("good morning", "", image, "#good morning"),
                new MediaUrls("happy", "", image + "?happy", "#happy")));
        shadowOf(main).clickMenuItem(R.id.action_search);
        SearchAct search = AppRun.follow(main, SearchAct.class);
        // Opening from the menu passes no search key, so nothing is started yet.
        assertNull("the search screen waits for input", shadowOf(search).getNextStartedActivity());
        View hot = search.findViewById(R.id.hotKeyL);
        // a local category term and a Tenor trending term
        assertTrue(AppRun.waitFor(() -> texts(hot).containsAll(Arrays.asList("good morning", "hello"))));
        // "happy" is both a stored category and a trending term: it shows once
        assertEquals(1, Collections.frequency(texts(hot), "happy"));
        // A positive height shows the hot-key layout was made visible and laid out.
        assertTrue(hot.getHeight() > 0);

        SearchView field = search.findViewById(R.id.searchview);
        field.setQuery("ca", false);
        RecyclerView suggestions = search.findViewById(R.id.keysList);
        assertTrue(AppRun.waitFor(() -> texts(suggestions).contains("cat")));
        suggestions.getChildAt(texts(suggestions).indexOf("cat")).performClick();
        // peek leaves the intent queued, so follow can still build SearchResultAct from it.
        Intent asked = shadowOf(search).peekNextStartedActivity();
        assertEquals("cat", asked.getStringExtra("searchKey"));
        SearchResultAct result = AppRun.follow(search, SearchResultAct.class);

        result.onBackPressed();
        // Hands SearchAct the result code SearchResultAct set on back, as the result of the
        // request whose intent is asked.
        shadowOf(search).receiveResult(asked, shadowOf(result).getResultCode(), null);
        AppRun.idleFor(100);
        // After the return the field is cleared, and "cat" is the only history entry.
        assertEquals("", field.getQuery().toString());
        View history = search.findViewById(R.id.hisKeyLayout);
        assertEquals(Arrays.asList("cat"), texts(history));
        assertTrue(history.getHeight() > 0);
    }

    @Test
    public void historyTapClearAndQuietSearch() throws Exception {
        AppRun.grantStorage();
        DBManager store = AppMain.getInstance().getFavoriteStore();
        // Saved with times 1000 and 2000, and the history lists the later one, "new", first.
        store.saveSearchedKey(1000, "old");
        store.saveSearchedKey(2000, "new");
        SearchAct search = Robolectric.buildActivity(SearchAct.class, new Intent().putExtra("keyword", "smile"))
                .setup().get();
        View history = search.findViewById(R.id.hisKeyLayout);
        AppRun.idleFor(100);
        assertEquals(Arrays.asList("new", "old"), texts(history));
        ((ViewGroup) history).getChildAt(1).findViewById(R.id.text1).performClick();
        assertEquals("old", shadowOf(search).getNextStartedActivity().getStringExtra("searchKey"));

        // no suggestions for the typed text: it is searched after 1.2 s
        try (Requests log = new Requests()) {
            ((SearchView) search.findViewById(R.id.searchview)).setQuery("qqq", false);
            // Typing "qqq" sends exactly one suggestions request.
            assertTrue(AppRun.waitFor(() -> log.count("search_suggestions?q=qqq") == 1));
        }
        // The real sleep lets the empty suggestions reply arrive. The search is then timed on the
        // looper clock: nothing has started 1000 ms later, but by 1300 ms it has, which brackets
        // the 1.2 s delay.
        Thread.sleep(300);
        AppRun.idleFor(1000);
        assertNull(shadowOf(search).getNextStartedActivity());
        AppRun.idleFor(300);
        assertEquals("qqq", shadowOf(search).getNextStartedActivity().getStringExtra("searchKey"));

        // opened with the recreate flag: a history tap fills the field and opens no result screen
        SearchAct again = Robolectric.buildActivity(SearchAct.class, new Intent().putExtra("fromRecreate", true)).setup().get();
        ((ViewGroup) again.findViewById(R.id.hisKeyLayout)).getChildAt(1).findViewById(R.id.text1).performClick();
        assertEquals("old", ((SearchView) again.findViewById(R.id.searchview)).getQuery().toString());
        assertNull(shadowOf(again).getNextStartedActivity());

        // Clearing history hides hisKL and empties the stored keys.
        search.findViewById(R.id.deleteHis).performClick();
        assertEquals(View.GONE, search.findViewById(R.id.hisKL).getVisibility());
        assertTrue(store.getSearchedKeys().isEmpty());
    }
}
