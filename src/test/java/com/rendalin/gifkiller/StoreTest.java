/*
 * Exercises DBManager, the store returned by AppMain's getFavoriteStore, against its SQLite
 * tables. gif builds a GifBundle through TenorApi.parseGifs from a small JSON item holding a gif
 * and a tinygif. file writes a three-byte file under GIF_DIR, named by the md5 hex of a URL, which
 * is what makes a stored gif or category image readable. The first test walks through saving,
 * caching, favourites and searched keys. The second lowers the keep limits, ages three cache rows
 * and checks which gifs deleteOutdatedGifs removes.
 */
package com.rendalin.gifkiller;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSON;
import com.rendalin.gifkiller.db.*;
import com.rendalin.gifkiller.dialog.CommonUtils;
import com.rendalin.gifkiller.tenor.TenorApi;
import com.rendalin.gifkiller.tenor.model.*;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.*;
import java.util.*;

@RunWith(AppRunner.class)
public class StoreTest {

    static GifBundle gif(String id) {
        return TenorApi.parseGifs(JSON.parseObject("{\"id\":\"" + id + "\",\"title\":\"t" + id + "\",\"tags\":[\"a\",\"b\"],"
                + "\"media\":[{\"gif\":{\"url\":\"http://m/" + id + ".gif\",\"dims\":[4,3],\"size\":9},"
                + "\"tinygif\":{\"url\":\"http://m/" + id + "t.gif\",\"dims\":[2,1],\"size\":5}}]}"));
    }

    static File file(String url) throws Exception {
        File f = new File(CommonUtils.GIF_DIR + CommonUtils.md5Hex(url) + ".gif");
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[]{'G', 'I', 'F'});
        out.close();
        return f;
    }

    @Test
    public void storesGifsCategoriesCacheFavouritesAndKeys() throws Exception {
        DBManager store = AppMain.getInstance().getFavoriteStore();
        SQLiteDatabase db = store.getDatabase();
        for (String t : new String[]{"category", "tenorgif", "tenorele", "tenorgifcache", "tenorgiffav", "image", "searched_keys"})
            assertTrue(t, GifDbHelper.tableExists(db, t));
        assertFalse(GifDbHelper.tableExists(db, "nope"));
        assertTrue(GifDbHelper.columnExists(db, "tenorgif", "tid"));
        assertFalse(GifDbHelper.columnExists(db, "tenorgif", "nope"));
        assertFalse(GifDbHelper.columnExists(db, "nope", "tid"));

        store.saveGif(gif("1"), true);
        store.saveGif(gif("2"), true);
        // Gif 1 is stored, but getGif gives null until its tinygif file exists, so reads depend on
        // the file as well as the row.
        assertNull(store.getGif("1"));
        file("http://m/1t.gif");
        GifBundle g = store.getGif("1");
        assertEquals("t1", g.getTitle());
        assertEquals(Arrays.asList("a", "b"), g.getTags());
        // firstItem is the tinygif, while the full gif is reached through getItemsByType.
        assertEquals("http://m/1t.gif", g.firstItem().getUrl());
        assertEquals("http://m/1.gif", g.getItemsByType().get(GifItem.MediaType.gif).getUrl());
        assertEquals(1, store.getExistingGifs().size());
        assertEquals("1", store.getExistingGifs().get(0).getId());
        store.saveGif(gif("3"), false);
        assertNull(store.getGif("3"));

        MediaUrls cat = new MediaUrls();
        cat.setSearchTerm("cats");
        cat.setImage("http://m/cats.gif");
        // The same category is saved twice. With no image file, getCategories is empty; once the
        // file exists, the category is keyed by its search term.
        store.saveCategories(Arrays.asList(cat, cat));
        assertTrue(store.getCategories().isEmpty());
        file("http://m/cats.gif");
        assertEquals("http://m/cats.gif", store.getCategories().get("cats").getImage());

        store.markCached("1");
        long first = store.getCacheTime("1");
        Thread.sleep(5);
        // A second markCached keeps the first cache time, which the 5 ms sleep would otherwise
        // move later.
        store.markCached("1");
        assertEquals(first, store.getCacheTime("1"));
        assertTrue(store.isCached("1"));
        assertFalse(store.isCached("2"));

        store.addFavorite("1");
        store.addFavorite("1");
        store.addFavorite("2");
        // Three adds give back one favourite gif, and gif 1 is the only one whose file exists.
        assertEquals(1, store.getFavoriteGifs().size());
        store.removeFavorite("1");
        assertFalse(store.isFavorite("1"));
        assertTrue(store.getFavoriteGifs().isEmpty());

        store.saveSearchedKey(1, "cat");
        store.saveSearchedKey(2, "dog");
        store.saveSearchedKey(3, "cat");
        store.saveSearchedKey(4, "");
        // Four saves give two keys with "cat" first: the empty key is not stored and the repeated
        // "cat" appears once.
        assertEquals("cat", store.getSearchedKeys().get(0).second);
        assertEquals(2, store.getSearchedKeys().size());
        store.clearSearchedKeys();
        assertTrue(store.getSearchedKeys().isEmpty());
    }

    @Test
    public void sweepKeepsFavouritesFirstOnesAndYoungOnesUpToMax() throws Exception {
        DBManager store = AppMain.getInstance().getFavoriteStore();
        // minKeepCount and maxKeepCount are static, so they are restored in finally for the other
        // tests.
        int min = DBManager.minKeepCount, max = DBManager.maxKeepCount;
        DBManager.minKeepCount = 1;
        DBManager.maxKeepCount = 3;
        try {
            // table order: favourite (old), first (old), old, young, young, young past max
            String[] ids = {"f", "o1", "o2", "y1", "y2", "y3"};
            List<File> files = new ArrayList<>();
            for (String id : ids) {
                store.saveGif(gif(id), true);
                store.markCached(id);
                files.add(file("http://m/" + id + "t.gif"));
            }
            store.addFavorite("f");
            store.saveGif(gif("n"), false);  // last, with no element rows
            for (String id : new String[]{"f", "o1", "o2"})
                store.getDatabase().execSQL("UPDATE tenorgifcache SET cachetime=0 WHERE tid=?", new Object[]{id});
            // With min 1 and max 3, the trace is as follows. f stays as a favourite, and o1, y1
            // and y2 stay. o2 (aged) and y3 (past the maximum) lose their files, element rows or
            // cache time. n, which has no element rows, is gone too, leaving four tenorgif rows.
            // The sweep completes later, hence the wait.
            store.deleteOutdatedGifs();
            assertTrue(AppRun.waitFor(() -> !files.get(2).exists() && !files.get(5).exists()
                    && store.getDatabase().rawQuery("SELECT tid FROM tenorgif", null).getCount() == 4));
            List<String> kept = new ArrayList<>();
            for (GifBundle g : store.getExistingGifs()) kept.add(g.getId());
            assertEquals(Arrays.asList("f", "o1", "y1", "y2"), kept);
            assertEquals(0, store.getCacheTime("y3"));
            assertTrue(store.getElements("o2").isEmpty());
        } finally {
            DBManager.minKeepCount = min;
            DBManager.maxKeepCount = max;
        }
    }
}
