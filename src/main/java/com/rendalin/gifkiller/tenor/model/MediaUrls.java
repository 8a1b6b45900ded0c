package com.rendalin.gifkiller.tenor.model;

/**
 * Holds one URL per rendition of an item. The no-argument constructor leaves all four null, so any
 * format may be missing and callers must check for it.
 */
public class MediaUrls {
    private String previewUrl;
    private String gifUrl;
    private String webmUrl;
    private String mp4Url;

    public MediaUrls(String previewUrl, String gifUrl, String webmUrl, String mp4Url) {
        this.previewUrl = previewUrl;
        this.gifUrl = gifUrl;
        this.webmUrl = webmUrl;
        this.mp4Url = mp4Url;
    }

    public MediaUrls() {
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public String getGifUrl() {
        return gifUrl;
    }

    public void setGifUrl(String gifUrl) {
        this.gifUrl = gifUrl;
    }

    public String getWebmUrl() {
        return webmUrl;
    }

    public void setWebmUrl(String webmUrl) {
        this.webmUrl = webmUrl;
    }

    public String getMp4Url() {
        return mp4Url;
    }

    public void setMp4Url(String mp4Url) {
        this.mp4Url = mp4Url;
    }
}
