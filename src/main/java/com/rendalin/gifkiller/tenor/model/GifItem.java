/*
 * Describes one rendition of a GIF: its media type, URL, dimensions, byte size, preview and
 * duration. MediaType gives each format an integer code, and fromValue maps a code back by
 * scanning every constant. For example, fromValue(5) gives gif, and an unknown code such as 42
 * gives invalid. GifBundle orders its renditions by these codes.
 */
package com.rendalin.gifkiller.tenor.model;

public class GifItem {


    public enum MediaType {
        invalid(-1),
        tinygif(0),
        tinywebm(1),
        tinymp4(2),
        mediumgif(3),
        webm(4),
        gif(5),
        mp4(6),
        loopedmp4(7),
        nanomp4(8),
        nanowebm(9),
        nanogif(10);

        /**
         * This field is package-private, so GifBundle's comparator in the same package reads it
         * directly.
         */
        int value;

        MediaType(int value){
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static MediaType fromValue(int value){

            // The scan is linear over the twelve constants, and -1 matches invalid itself.
            for(MediaType type : values()){

                if( value == type.getValue() ){

                    return type;

                }

            }

            return invalid;
        }
    }

    private MediaType type;
    private String id;
    private String url;
    /**
     * The array reference is stored and returned as given, so callers that change it change this
     * item.
     */
    private int [] dims;
    private int sizeBytes;
    private String preview;
    private float duration;



    /**
     * type and duration are not set here. They stay null and 0 until their setters are called.
     */
    public GifItem(String id, String url, int[] dims, int sizeBytes, String preview) {
        this.id = id;
        this.url = url;
        this.dims = dims;
        this.sizeBytes = sizeBytes;
        this.preview = preview;
    }

    /**
     * This leaves every field null or 0, to be filled in later through the setters.
     */
    public GifItem() {
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public void setType(MediaType type) {
        this.type = type;
    }

    public MediaType getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int[] getDims() {
        return dims;
    }

    public void setDims(int[] dims) {
        this.dims = dims;
    }

    public int getSizeBytes() {
        return sizeBytes;
    }

    public void setSizeBytes(int sizeBytes) {
        this.sizeBytes = sizeBytes;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }
}
