/*
 * Stores GIF metadata, category entries, cache times, favourite marks and recent search keys in
 * one SQLite database, and keeps the gif files in CommonUtils.GIF_DIR in step with those rows.
 * Each public method runs its work in its own transaction and calls private helpers such as
 * upsertGif, queryElements or queryFavorite, which open none themselves. A row in tenorgif is
 * linked by its tid to its media elements in tenorele, its cache time in tenorgifcache and its
 * favourite mark in tenorgiffav. Readers skip any gif or category whose file, named md5Hex(url) +
 * ".gif", is missing, and delete files of zero length. File deletion and removal of tenorgif rows
 * run as tasks on a shared thread pool.
 */
package com.rendalin.gifkiller.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.rendalin.gifkiller.dialog.AppUtils;
import com.rendalin.gifkiller.dialog.CommonUtils;
import com.rendalin.gifkiller.tenor.model.GifBundle;
import com.rendalin.gifkiller.tenor.model.GifItem;
import com.rendalin.gifkiller.tenor.model.MediaUrls;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DBManager {

    private GifDbHelper helper;
    /**
     * Opened once in the constructor. It is shared by every method and by the pool tasks queued in
     * deleteGifFilesAsync, so those tasks write to the same database from other threads.
     */
    private SQLiteDatabase db;
    /**
     * Runs the file and tenorgif row deletions queued by deleteGifFilesAsync. A task's row delete
     * is not part of the transaction that queued it.
     */
    private ExecutorService executor;
    /**
     * 最少保留这么多缓存下来
     */
    public static int minKeepCount = 201;

    /**
     * 最多只保留这么多缓存
     */
    public static int maxKeepCount = minKeepCount * 2;
    /**
     * 12 * 3600 * 1000 = 43,200,000 ms, which is twelve hours. maxKeepCount above is computed once
     * from minKeepCount when the class loads (201 * 2 = 402), so a later change to minKeepCount
     * leaves it at 402.
     */
    public static long expiryMillis = 12 * 3600 * 1000L;

    public DBManager(Context context) {
        // The pool size grows with the CPU count. For example, 4 CPUs give 4 * 2 + 1 = 9 threads.
        executor = Executors.newFixedThreadPool(AppUtils.getCpuCount() * 2 + 1);
        helper = new GifDbHelper(context);
        // The database is opened for writing here and stays open until close().
        db = helper.getWritableDatabase();
    }

    public GifDbHelper getHelper() {
        return helper;
    }

    public SQLiteDatabase getDatabase() {
        return db;
    }

    public void close() {
        // Deletions still queued are dropped, so none runs against the closed database.
        executor.shutdownNow();
        db.close();
    }

    /**
     * The category columns are read into the MediaUrls fields of the same names. Returns null when
     * the gif file for md5(image) is missing. A zero-length file is deleted and also gives null.
     */
    public MediaUrls parseCategory(Cursor c) {
        MediaUrls info = new MediaUrls();
        info.setSearchTerm(c.getString(c.getColumnIndex("searchterm")));
        info.setImage(c.getString(c.getColumnIndex("image")));
        String fileName = CommonUtils.md5Hex(info.getImage()) + ".gif";
        File f = new File(CommonUtils.GIF_DIR + fileName);
        if (!f.exists()) {
            return null;
        }
        if (f.length() == 0) {
            if (!f.delete()) {
                Log.e("TAG", "DBManager parseCategoryInfoFromCursor():: delete 0size file failed!");
            }
            return null;
        }
        // name and path are read only after the file check, so a skipped row costs only the two
        // column reads above.
        info.setName(c.getString(c.getColumnIndex("name")));
        info.setPath(c.getString(c.getColumnIndex("path")));
        return info;
    }

    /**
     * Returns a map keyed by search term, sorted by the TreeMap. If two rows share a search term,
     * the later one replaces the earlier. Categories whose gif file is missing or empty are left
     * out. The map is never null unless an exception escapes.
     */
    public Map<String, MediaUrls> getCategories() {
        Map<String, MediaUrls> categoryInfoMap = null;
        try {
            db.beginTransaction();
            categoryInfoMap = new TreeMap<>();
            Cursor c = db.query("category", null, null, null, null, null, "searchterm");
            while(c.moveToNext()) {
                MediaUrls info = parseCategory(c);
                if (info == null) {
                    continue;
                }
                categoryInfoMap.put(info.getSearchTerm(), info);
            }
            c.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return categoryInfoMap;
    }

    /**
     * Upserts each category by its image column, all inside one transaction. An image that already
     * has a row is updated in place, and a new image is inserted. An exception skips
     * setTransactionSuccessful, so the whole batch is rolled back.
     */
    public void saveCategories(List<MediaUrls> urls) {
        try {
            db.beginTransaction();
            for (MediaUrls url : urls) {
                Cursor c = db.query("category", null, "image=?",
                        new String[]{url.getImage()}, null, null, null);
                ContentValues cv = new ContentValues();
                cv.put("searchterm", url.getSearchTerm());
                cv.put("image", url.getImage());
                cv.put("path", url.getPath());
                cv.put("name", url.getName());
                if (c != null && c.getCount() > 0) {
                    db.update("category", cv, "image=?", new String[]{url.getImage()});
                    c.close();
                } else {
                    db.insert("category", null, cv);
                    c.close();
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Upserts every gif in one transaction, so a failure part way through leaves none of the batch
     * written.
     */
    public void saveGifs(List<GifBundle> gifs, boolean withElements) {
        try {
            db.beginTransaction();
            for (GifBundle gif : gifs) {
                upsertGif(gif, withElements);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void saveGif(GifBundle gif, boolean withElements) {
        try {
            db.beginTransaction();
            upsertGif(gif, withElements);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Inserts or updates the tenorgif row whose tid equals gif.getId(). It then handles the gif's
     * elements. The caller must already hold a transaction for the steps to commit together.
     */
    private void upsertGif(GifBundle gif, boolean withElements) {
        Cursor c = db.query("tenorgif", null, "tid=?", new String[]{gif.getId()},
                null, null, null);
        ContentValues cv = new ContentValues();
        cv.put("tid", gif.getId());
        cv.put("composite", gif.getComposite());
        cv.put("created", gif.getCreated());
        cv.put("itemurl", gif.getItemUrl());
        cv.put("shares", gif.getShares());
        cv.put("title", gif.getTitle());
        cv.put("url", gif.getUrl());
        cv.put("hasaudio", gif.hasAudio() ? 1 : 0);
        // Tags are joined with "||" and no trailing separator, so [a, b, c] is stored as "a||b||c".
        // parseGif splits on the same token.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < gif.getTags().size(); i++) {
            sb.append(gif.getTags().get(i));
            if (i != gif.getTags().size() - 1) {
                sb.append("||");
            }
        }
        cv.put("tags", sb.toString());
        if (c != null && c.getCount() > 0) {
            db.update("tenorgif", cv, "tid=?", new String[]{gif.getId()});
            c.close();
        } else {
            db.insert("tenorgif", null, cv);
            c.close();
        }
        // With withElements true, each element in the map is upserted. With it false, the gif's
        // stored elements are deleted instead, once for each map entry. An empty map touches no
        // element rows either way.
        for (Map.Entry<GifItem.MediaType, GifItem> entry : gif.getItemsByType().entrySet()) {
            if (withElements) {
                upsertElement(gif.getId(), entry.getValue());
            } else {
                deleteElements(gif.getId());
            }
        }
    }

    /**
     * Removes the element rows and cache entry of each gif inside the transaction. The gif files
     * and tenorgif rows are removed later on pool threads.
     */
    public void deleteGifs(List<GifBundle> gifs) {
        try {
            db.beginTransaction();
            for (GifBundle gif : gifs) {
                deleteElements(gif.getId());
                deleteCacheEntry(gif.getId());
            }
            // The queued tasks are not rolled back if this transaction fails.
            deleteGifFilesAsync(gifs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Prunes tenorgif rows in cursor order; the query has no ORDER BY. Favourites are always kept
     * and are not counted. Of the others, the first minKeepCount are kept whatever their age.
     * After that, a gif is kept only while it was cached less than expiryMillis ago and fewer than
     * maxKeepCount have been kept. Any gif not kept has its elements, cache entry, file and row
     * removed. With 201 and 402, the 202nd non-favourite cached two hours ago stays, while the
     * 403rd is removed even if fresh.
     */
    public void deleteOutdatedGifs() {
        try {
            db.beginTransaction();
            // Collects every tid read, whether kept or removed, for the element sweep after the
            // loop.
            Set<String> sids = new TreeSet<>();
            Cursor c = db.query("tenorgif", null, null,
                    null, null, null, null);
            String sid;
            long now = System.currentTimeMillis();
            int count = 0;
            while (c.moveToNext()) {
                sid = c.getString(c.getColumnIndex("tid"));
                sids.add(sid);
                if (queryFavorite(sid)) {
                    continue;  // 收藏的
                }
                if (count < minKeepCount) {
                    count++;
                    continue;
                }
                // A gif with no cache entry gets 0 here, so now - 0 is far above expiryMillis and
                // it is removed.
                long cacheTime = queryCacheTime(sid);
                if (now - cacheTime < expiryMillis && count < maxKeepCount) {
                    count++;
                    continue;
                }
                // parseGif is needed here because the file name comes from the gif's first
                // element. count is not raised for a removed gif.
                GifBundle gif = parseGif(c);
                List<GifBundle> gifs = new ArrayList<>();
                gifs.add(gif);
                deleteElements(gif.getId());
                deleteGifFilesAsync(gifs);
                deleteCacheEntry(gif.getId());
                // A gif with no first element, or one whose first URL is null, falls back to ""
                // for the name.
                String firstUrl = gif.firstItem() == null ? "" : gif.firstItem().getUrl();
                firstUrl = firstUrl == null ? "" : firstUrl;
                String fName = CommonUtils.md5Hex(firstUrl) + ".gif";
                // The file named after the first item's URL is left on disk when a category
                // image hashes to the same name, because the category still shows that file.
                if (hasCategoryImage(fName)) {
                    continue;
                }
                File f = new File(CommonUtils.GIF_DIR + fName);
                if (f.exists()) {
                    if (!f.delete()) {
                        Log.e("TAG", "DBManager:: deleteAllRedundantOutDateTenorGifs()>> "
                                + "failed>> fName = " + fName);
                    }
                }
            }
            c.close();
            // Deletes element rows whose tid matches no tenorgif row read above, so elements left
            // without a gif are cleared.
            List<String> removes = new ArrayList<>();
            c = db.query("tenorele", new String[]{"tid"}, null,
                    null, null, null, null);
            while (c.moveToNext()) {
                sid = c.getString(c.getColumnIndex("tid"));
                if (!sids.contains(sid)) {
                    removes.add(sid);
                }
            }
            c.close();
            for (String s : removes) {
                deleteElements(s);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Queues one task per gif. Each task deletes the file named md5Hex(first element URL) + ".gif"
     * if it exists, then deletes the tenorgif row.
     */
    private void deleteGifFilesAsync(List<GifBundle> gifs) {
        for (final GifBundle gif : gifs) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // When the gif has no first element, null is passed to md5Hex.
                    String fileName = CommonUtils.md5Hex(gif.firstItem() == null ? null
                            : gif.firstItem().getUrl()) + ".gif";
                    File f = new File(CommonUtils.GIF_DIR + fileName);
                    if (f.exists()) {
                        if (!f.delete()) {
                            Log.e("TAG", "DBManager deleteTenorGifsInner:: fileName="
                                    + fileName + " failed!");
                        }
                    }
                    // This delete runs on a pool thread, outside any transaction of the caller.
                    db.delete("tenorgif", "tid=?", new String[]{gif.getId()});
                }
            });
        }
    }

    public void saveElement(String gifId, GifItem element) {
        try {
            db.beginTransaction();
            upsertElement(gifId, element);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void deleteElements(String gifId) {
        db.delete("tenorele", "tid=?", new String[]{gifId});
    }

    /**
     * Upserts one element row, matched on the pair tid and url. A null element is ignored.
     */
    private void upsertElement(String gifId, GifItem element) {

        if (element == null) return;

        // A null url is looked up and stored as "", so such an element keeps one row.
        String url = element.getUrl() == null ? "" : element.getUrl();
        Cursor cur = db.query("tenorele", null, "tid=? AND url=?",
                new String[]{ gifId, url }, null, null, null);
        ContentValues cv = new ContentValues();
        cv.put("duration", element.getDuration());
        cv.put("preview", element.getPreview());
        cv.put("size", element.getSizeBytes());
        cv.put("tid", element.getId());
        cv.put("url", url);
        // getDims() must hold at least two entries: index 0 is the width and index 1 is the
        // height.
        cv.put("dimswidth", element.getDims()[0]);
        cv.put("dimsheight", element.getDims()[1]);
        cv.put("eletype", element.getType().getValue());
        if (cur != null && cur.getCount() > 0) {
            db.update("tenorele", cv, "tid=? AND url=?", new String[]
                    { gifId, url});
            cur.close();
        } else {
            db.insert("tenorele", null, cv);
            cur.close();
        }
    }

    /**
     * Builds a GifBundle from the current tenorgif row and then loads its elements with a separate
     * query. The caller must keep the cursor on a valid row.
     */
    public GifBundle parseGif(Cursor c) {
        String id = c.getString(c.getColumnIndex("tid"));
        String url = c.getString(c.getColumnIndex("url"));
        GifBundle gif = new GifBundle(url, id);
        gif.setTitle(c.getString(c.getColumnIndex("title")));
        gif.setHasAudio(c.getInt(c.getColumnIndex("hasaudio")) == 1);
        gif.setComposite(c.getString(c.getColumnIndex("composite")));
        gif.setItemUrl(c.getString(c.getColumnIndex("itemurl")));
        gif.setShares(c.getInt(c.getColumnIndex("shares")));
        // created is read as a float, so values beyond float precision come back rounded.
        gif.setCreated(c.getFloat(c.getColumnIndex("created")));
        String tags = c.getString(c.getColumnIndex("tags"));
        // Tags are only restored when the stored string contains the separator. A one-tag list is
        // stored without one, so the GifBundle keeps its own tags.
        if (tags != null && tags.contains("||")) {
            gif.setTags(new ArrayList<String>(Arrays.asList(tags.split("\\|\\|"))));
        }
        // queryElements runs a nested query while the caller's cursor is still open.
        gif.setItemsByType(queryElements(id));
        return gif;
    }

    /**
     * Returns every stored gif whose first element's file exists and is non-empty. A gif with no
     * elements is skipped. Zero-length files found on the way are deleted.
     */
    public List<GifBundle> getExistingGifs() {
        List<GifBundle> list = null;
        try {
            db.beginTransaction();
            list = new ArrayList<>();
            Cursor c = db.query("tenorgif", null, null,
                    null, null, null, null);
            while(c.moveToNext()) {
                GifBundle gif = parseGif(c);
                GifItem first = gif.firstItem();
                if (first == null) {
                    continue;
                }
                String fileName = CommonUtils.md5Hex(first.getUrl()) + ".gif";
                File f = new File(CommonUtils.GIF_DIR + fileName);
                if (!f.exists()) {
                    continue;
                }
                if (f.length() == 0) {
                    if (!f.delete()) {
                        Log.e("TAG", "DBManager queryTenorGifs():: delete 0size file failed!");
                    }
                    continue;
                }
                list.add(gif);
            }
            c.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return list;
    }

    /**
     * Builds the same list as getExistingGifs, but keeps only favourites. Each row costs one
     * element query and one favourite query.
     */
    public List<GifBundle> getFavoriteGifs() {
        List<GifBundle> list = null;
        try {
            db.beginTransaction();
            list = new ArrayList<>();
            Cursor c = db.query("tenorgif", null, null, null, null, null, null);
            while (c.moveToNext()) {
                GifBundle gif = parseGif(c);
                GifItem first = gif.firstItem();
                if (first == null) {
                    continue;
                }
                String fileName = CommonUtils.md5Hex(first.getUrl()) + ".gif";
                File f = new File(CommonUtils.GIF_DIR + fileName);
                if (!f.exists()) {
                    continue;
                }
                if (f.length() == 0) {
                    if (!f.delete()) {
                        Log.e("TAG", "DBManager queryTenorGifs():: delete 0size file failed!");
                    }
                    continue;
                }
                // The favourite check comes after the file check, so a zero-length file is deleted
                // even when its gif is not a favourite.
                if (!queryFavorite(gif.getId())) {
                    continue;
                }
                list.add(gif);
            }
            c.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return list;
    }

    /**
     * Returns null when no row matches, when it has no element, when the file is missing, or when
     * the file is empty.
     */
    public GifBundle getGif(String gifId) {
        // When no row matches, gif stays null and the method returns null after committing the
        // empty transaction.
        GifBundle gif = null;
        try {
            db.beginTransaction();
            Cursor c = db.query("tenorgif", null, "tid=?", new String[]{gifId},
                    null, null, null);
            if (c.moveToNext()) {
                gif = parseGif(c);
                if (gif.firstItem() == null) {
                    c.close();
                    return null;
                }
                String fName = CommonUtils.md5Hex(gif.firstItem().getUrl()) + ".gif";
                File f = new File(CommonUtils.GIF_DIR + fName);
                if (!f.exists()) {
                    c.close();
                    return null;
                }

                if (f.length() == 0) {
                    if (!f.delete()) {
                        Log.e("TAG", "DBManager queryTenorGifs():: delete 0size file failed!");
                    }
                    c.close();
                    return null;
                }
            }
            c.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return gif;
    }

    /**
     * Returns an empty map, not null, when the gif has no element rows.
     */
    public Map<GifItem.MediaType, GifItem> getElements(String gifId) {
        Map<GifItem.MediaType, GifItem> eleMap = null;
        try {
            db.beginTransaction();
            eleMap = queryElements(gifId);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return eleMap;
    }

    /**
     * Each element row is put under its media type. If two rows have the same type, the later row
     * replaces the earlier one, so the map holds at most one element per type.
     */
    private Map<GifItem.MediaType, GifItem> queryElements(String gifId) {
        Map<GifItem.MediaType, GifItem> eleMap = new TreeMap<>();
        Cursor c = db.query("tenorele", null, "tid=?", new String[]{gifId},
                null, null, null);
        while (c.moveToNext()) {
            GifItem ele = new GifItem();
            GifItem.MediaType type = GifItem.MediaType
                    .fromValue(c.getInt(c.getColumnIndex("eletype")));
            ele.setType(type);
            ele.setDuration(c.getFloat(c.getColumnIndex("duration")));
            ele.setDims(new int[] { c.getInt(c.getColumnIndex("dimswidth")),
                    c.getInt(c.getColumnIndex("dimsheight"))});
            ele.setPreview(c.getString(c.getColumnIndex("preview")));
            ele.setSizeBytes(c.getInt(c.getColumnIndex("size")));
            ele.setId(c.getString(c.getColumnIndex("tid")));
            ele.setUrl(c.getString(c.getColumnIndex("url")));
            eleMap.put(type, ele);
        }
        c.close();
        return eleMap;
    }

    /**
     * Inserts a cache entry with the current time only when none exists. Calling it again does not
     * refresh cachetime, so the first cache time keeps counting toward expiry in
     * deleteOutdatedGifs.
     */
    public void markCached(String gifId) {
        try {
            db.beginTransaction();
            Cursor c = db.rawQuery("SELECT * FROM tenorgifcache WHERE tid=?",
                    new String[] { gifId });
            if (c != null && c.getCount() > 0) {
                c.close();
            } else {
                ContentValues cv = new ContentValues();
                cv.put("tid", gifId);
                cv.put("cachetime", System.currentTimeMillis());
                db.insert("tenorgifcache", null, cv);
                c.close();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public long getCacheTime(String gifId) {
        long cacheTime = 0;
        try {
            db.beginTransaction();
            cacheTime = queryCacheTime(gifId);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return cacheTime;
    }

    /**
     * Returns 0 when the gif has no cache entry. Callers treat 0 as cached at the epoch, that is,
     * expired.
     */
    private long queryCacheTime(String gifId) {
        long cacheTime = 0;
        Cursor c = db.rawQuery("SELECT * FROM tenorgifcache WHERE tid=?", new String[] { gifId });
        if (c.moveToNext()) {
            cacheTime = c.getLong(c.getColumnIndex("cachetime"));
        }
        c.close();
        return cacheTime;
    }

    public void uncache(String gifId) {
        try {
            db.beginTransaction();
            deleteCacheEntry(gifId);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void deleteCacheEntry(String gifId) {
        db.delete("tenorgifcache", "tid=?", new String[]{gifId});
    }

    /**
     * True when any tenorgifcache row has this tid.
     */
    public boolean isCached(String gifId) {
        boolean cached = false;
        try {
            db.beginTransaction();
            cached = queryCached(gifId);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return cached;
    }

    private boolean queryCached(String gifId) {
        boolean cached = false;
        Cursor c = db.rawQuery("SELECT * FROM tenorgifcache WHERE tid=?", new String[] { gifId });
        if (c != null && c.getCount() > 0) {
            cached = true;
        }
        c.close();
        return cached;
    }

    /**
     * Maps each cached tid to its cache time in milliseconds. The TreeMap keeps the keys sorted,
     * and a duplicate tid would keep its last row's time.
     */
    public Map<String, Long> getCacheTimes() {
        Map<String, Long> outmap = null;
        try {
            db.beginTransaction();
            outmap = new TreeMap<>();
            Cursor c = db.rawQuery("SELECT tid, cachetime FROM tenorgifcache", null);
            while (c.moveToNext()) {
                outmap.put(c.getString(c.getColumnIndex("tid")),
                        c.getLong(c.getColumnIndex("cachetime")));
            }
            c.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return outmap;
    }

    /**
     * Marking is idempotent: an existing row is left alone, so a tid gets at most one favourite
     * row from this method.
     */
    public void addFavorite(String gifId) {
        try {
            db.beginTransaction();
            Cursor cur = db.rawQuery("SELECT * FROM tenorgiffav WHERE tid=?",
                    new String[] { gifId });
            if (cur != null && cur.getCount() > 0) {
                cur.close();
            } else {
                ContentValues cv = new ContentValues();
                cv.put("tid", gifId);
                db.insert("tenorgiffav", null, cv);
                cur.close();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removing a tid that is not marked deletes nothing and still commits.
     */
    public void removeFavorite(String gifId) {
        try {
            db.beginTransaction();
            db.delete("tenorgiffav", "tid=?", new String[]{gifId});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public boolean isFavorite(String gifId) {
        boolean favorite = false;
        try {
            db.beginTransaction();
            favorite = queryFavorite(gifId);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return favorite;
    }

    /**
     * The ids come back in sorted order from the TreeSet, and duplicates collapse to one.
     */
    public Set<String> getFavoriteIds() {
        Set<String> ids = null;
        try {
            db.beginTransaction();
            ids = new TreeSet<>();
            Cursor c = db.rawQuery("SELECT tid FROM tenorgiffav", null);
            while (c.moveToNext()) {
                ids.add(c.getString(c.getColumnIndex("tid")));
            }
            c.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return ids;
    }

    /**
     * A null cursor counts as not a favourite.
     */
    private boolean queryFavorite(String gifId) {
        boolean exists = false;
        Cursor c = db.rawQuery("SELECT * FROM tenorgiffav WHERE tid=?", new String[] { gifId });
        if (c != null) {
            exists = c.getCount() > 0;
            c.close();
        }
        return exists;
    }

    /**
     * fName must include the ".gif" suffix, because each category image is hashed and suffixed the
     * same way before comparing. Null images are skipped, and the scan stops at the first match.
     */
    private boolean hasCategoryImage(String fName) {
        boolean found = false;
        Cursor c = db.rawQuery("SELECT image FROM category", null);
        while (c.moveToNext()) {
            String image = c.getString(c.getColumnIndex("image"));
            if (image != null && fName.compareTo(CommonUtils.md5Hex(image) + ".gif") == 0) {
                found = true;
                break;
            }
        }
        c.close();
        return found;
    }

    /**
     * md5FileName is the hash without ".gif". The file counts as an orphan only when no category
     * image and no element URL hashes to it. Categories are checked first, and elements are
     * scanned only if no category matched.
     */
    public boolean isOrphanFile(String md5FileName) {
        try {
            db.beginTransaction();
            boolean orphan = true;
            Cursor c = db.query("category", new String[]{"image"}, null, null, null, null, null);
            while (c.moveToNext()) {
                String hash = c.getString(c.getColumnIndex("image"));
                hash = CommonUtils.md5Hex(hash);
                if (hash != null && md5FileName.compareTo(hash) == 0) {
                    orphan = false;
                    break;
                }
            }
            c.close();
            if (orphan) {
                c = db.query("tenorele", new String[]{"url"}, null, null, null, null, null);
                while (c.moveToNext()) {
                    String url = c.getString(c.getColumnIndex("url"));
                    // A null element URL is hashed as "", which matches how upsertElement stores a
                    // null URL.
                    url = url == null ? "" : url;
                    url = CommonUtils.md5Hex(url);
                    if (url != null && md5FileName.compareTo(url) == 0) {
                        orphan = false;
                        break;
                    }
                }
                c.close();
            }
            db.setTransactionSuccessful();
            return orphan;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns searched keys newest first, as pairs of time and text. Rows with null or empty text
     * are skipped. The transaction is begun before the try, so endTransaction only runs once it
     * has started.
     */
    public List<Pair<Long, String>> getSearchedKeys() {
        db.beginTransaction();
        List<Pair<Long, String>> list = new ArrayList<>();
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM searched_keys ORDER BY time DESC", null);
            while(cursor.moveToNext()) {
                long time = cursor.getLong(cursor.getColumnIndex("time"));
                String val = cursor.getString(cursor.getColumnIndex("val"));
                if (TextUtils.isEmpty(val)) {
                    continue;
                }
                list.add(Pair.create(time, val));
            }
            cursor.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return list;
    }

    /**
     * Null or empty text is ignored. A text already stored only gets its time updated, so each
     * text keeps one row, and a repeated search moves it to the front of getSearchedKeys.
     */
    public void saveSearchedKey(long time, String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        db.beginTransaction();
        try {
            Cursor cursor = db.rawQuery("SELECT val FROM searched_keys WHERE val = ?",
                    new String[] { text });
            int count = cursor.getCount();
            cursor.close();
            ContentValues values = new ContentValues();
            values.put("time", time);
            values.put("val", text);
            if (count > 0) {
                db.update("searched_keys", values, "val = ?", new String[] { text });
            } else {
                db.insert("searched_keys", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes every row whose text equals key exactly. A key that is not stored deletes nothing.
     */
    public void removeSearchedKey(String key) {
        db.beginTransaction();
        try {
            db.delete("searched_keys", "val = ?", new String[] { key });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void clearSearchedKeys() {
        db.beginTransaction();
        try {
            // A null where clause deletes every row in searched_keys.
            db.delete("searched_keys", null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Encodes the bitmap as PNG and returns the bytes, or an empty array if compress throws. The
     * bitmap is recycled on every path, so the caller must not use it afterwards.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap){
        // The buffer starts at four bytes per pixel, so a 100 x 50 bitmap starts at 20,000 bytes.
        // The stream grows past this if needed.
        int size = bitmap.getWidth() * bitmap.getHeight() * 4;
        ByteArrayOutputStream out = new ByteArrayOutputStream(size);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return out.toByteArray();
        } catch (Exception e) {
            // falls through to the empty result
        } finally {
            try {
                // This runs after the return value above is built, so a successful result is
                // already computed when the bitmap is recycled.
                bitmap.recycle();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return new byte[] {};
    }

}
