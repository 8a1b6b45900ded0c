package com.rendalin.gifkiller.tenor.model;

public class GifItem {


    /**
     * Each constant carries a fixed numeric code from -1 to 10. The map ordering in GifBundle
     * relies on these codes.
     */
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

        int value;

        MediaType(int value){
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static MediaType fromValue(int value){

            for(MediaType type : values()){

                if( value == type.getValue() ){

                    return type;

                }

            }

            // Any code with no matching constant maps to invalid instead of null or an exception.
            return invalid;
        }
    }

    private MediaType type;
    private String id;
    private String title;
    private int [] dims;
    private int sizeBytes;
    private String tags;
    private float ratio;



    /**
     * type and ratio are not set here. They stay null and 0 until their setters are called.
     */
    public GifItem(String id, String title, int[] dims, int sizeBytes, String tags) {
        this.id = id;
        this.title = title;
        // The array is stored as passed, not copied, so later changes by the caller show through
        // getDims.
        this.dims = dims;
        this.sizeBytes = sizeBytes;
        this.tags = tags;
    }

    public GifItem() {
    }

    public float getRatio() {
        return ratio;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }
}
