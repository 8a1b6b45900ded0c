package com.rendalin.gifkiller.tenor.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GifBundle {

    private List<String> ids = new ArrayList<>();
    /**
     * Keys are kept in ascending code order, so tinygif (0) iterates before mp4 (6). A null key
     * makes the comparator throw NullPointerException.
     */
    private Map<GifItem.MediaType,GifItem> itemsByType = new TreeMap<>(new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {

            GifItem.MediaType type1 = (GifItem.MediaType)o1;
            GifItem.MediaType type2 = (GifItem.MediaType)o2;

            return compareTypes(type1,type2);

        }

        public int compareTypes(GifItem.MediaType type1,GifItem.MediaType type2){

            // Plain subtraction cannot overflow because codes only span -1 to 10.
            return type1.value-type2.value;
        }

    });
    private String query;
    private float score;
    private int count;
    private String nextPage;
    private String title;
    private boolean loaded;
    private String cursor;
    private String source;

    public GifBundle(String query, String source) {
        this.query = query;
        this.source = source;
    }

    public GifBundle(List<String> ids, Map<GifItem.MediaType, GifItem> itemsByType, String query, float score, int count, String nextPage, String title, boolean loaded, String cursor, String source) {
        this.ids = ids;
        // This replaces the code-ordered TreeMap with the caller's map. Iteration order, and so
        // firstItem, then follow that map.
        this.itemsByType = itemsByType;
        this.query = query;
        this.score = score;
        this.count = count;
        this.nextPage = nextPage;
        this.title = title;
        this.loaded = loaded;
        this.cursor = cursor;
        this.source = source;
    }

    public GifBundle(Map<GifItem.MediaType,GifItem> itemsByType, String query, String source) {
        // This also replaces the ordered default map, and ids stays an empty list.
        this.itemsByType = itemsByType;
        this.query = query;
        this.source = source;
    }

    public List<String> getIds() {
        return ids;
    }

    public void setIds(List<String> ids) {
        this.ids = ids;
    }


    public Map<GifItem.MediaType, GifItem> getItemsByType() {
        return itemsByType;
    }

    public void setItemsByType(Map<GifItem.MediaType, GifItem> itemsByType) {
        this.itemsByType = itemsByType;
    }

    /**
     * Returns the non-null item whose key comes first in the map's order, which is the lowest type
     * code for the default map. Returns null when the map is empty or every value is null.
     */
    public GifItem firstItem() {

        for( Map.Entry<GifItem.MediaType, GifItem> entry : itemsByType.entrySet()){

            GifItem item = entry.getValue();

            if( item != null ) {

                return item;

            }

        }

        return null;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getNextPage() {
        return nextPage;
    }

    public void setNextPage(String nextPage) {
        this.nextPage = nextPage;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public String getCursor() {
        return cursor;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
