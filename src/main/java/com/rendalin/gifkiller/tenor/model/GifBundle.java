/*
 * Holds one GIF result: its metadata (url, title, tags, shares, created time, audio flag) and its
 * media renditions keyed by MediaType. The default map is a TreeMap ordered by each type's numeric
 * value, so firstItem returns the non-null rendition with the lowest value. Constructors and
 * setters that take a map replace that ordered map, and firstItem then follows the given map's own
 * entry order. Getters return the stored list and map themselves, so a caller's changes show in
 * the bundle.
 */
package com.rendalin.gifkiller.tenor.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GifBundle {

    private List<String> tags = new ArrayList<>();
    /**
     * The raw Comparator casts each key to MediaType, so putting a key of any other type would
     * throw ClassCastException.
     */
    private Map<GifItem.MediaType,GifItem> itemsByType = new TreeMap<>(new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {

            GifItem.MediaType type1 = (GifItem.MediaType)o1;
            GifItem.MediaType type2 = (GifItem.MediaType)o2;

            return compareTypes(type1,type2);

        }

        public int compareTypes(GifItem.MediaType type1,GifItem.MediaType type2){

            // For example, gif(5) against tinygif(0) gives 5 - 0 = 5, so tinygif sorts first, and
            // invalid(-1) sorts before every other type.
            return type1.value-type2.value;
        }

    });
    private String url;
    private float created;
    private int shares;
    private String itemUrl;
    private String composite;
    private boolean hasAudio;
    private String title;
    private String id;

    /**
     * Tags start as an empty list and the map as the empty ordered map; the other fields stay 0,
     * false or null.
     */
    public GifBundle(String url, String id) {
        this.url = url;
        this.id = id;
    }

    /**
     * Both the list and the map are stored as given, so a null map here makes firstItem throw
     * NullPointerException.
     */
    public GifBundle(List<String> tags, Map<GifItem.MediaType, GifItem> itemsByType, String url, float created, int shares, String itemUrl, String composite, boolean hasAudio, String title, String id) {
        this.tags = tags;
        this.itemsByType = itemsByType;
        this.url = url;
        this.created = created;
        this.shares = shares;
        this.itemUrl = itemUrl;
        this.composite = composite;
        this.hasAudio = hasAudio;
        this.title = title;
        this.id = id;
    }

    public GifBundle(Map<GifItem.MediaType,GifItem> itemsByType, String url, String id) {
        // This also replaces the ordered default map, and tags stays an empty list.
        this.itemsByType = itemsByType;
        this.url = url;
        this.id = id;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }


    public Map<GifItem.MediaType, GifItem> getItemsByType() {
        return itemsByType;
    }

    public void setItemsByType(Map<GifItem.MediaType, GifItem> itemsByType) {
        this.itemsByType = itemsByType;
    }

    public GifItem firstItem() {

        // With the default TreeMap this walks in ascending type value, so a tinygif entry wins
        // over mp4 when both are present.
        for( Map.Entry<GifItem.MediaType, GifItem> entry : itemsByType.entrySet()){

            GifItem item = entry.getValue();

            // Null values are skipped, and null is returned when the map is empty or every value
            // is null.
            if( item != null ) {

                return item;

            }

        }

        return null;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public float getCreated() {
        return created;
    }

    public void setCreated(float created) {
        this.created = created;
    }

    public int getShares() {
        return shares;
    }

    public void setShares(int shares) {
        this.shares = shares;
    }

    public String getItemUrl() {
        return itemUrl;
    }

    public void setItemUrl(String itemUrl) {
        this.itemUrl = itemUrl;
    }

    public String getComposite() {
        return composite;
    }

    public void setComposite(String composite) {
        this.composite = composite;
    }


    public boolean hasAudio() {
        return hasAudio;
    }

    public void setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
