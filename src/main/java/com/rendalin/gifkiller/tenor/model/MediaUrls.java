package com.rendalin.gifkiller.tenor.model;

/**
 * Holds one category: its search term, path, image URL and name. The no-argument constructor leaves
 * all four null, so any of them may be missing and callers must check for it.
 */
public class MediaUrls {
    private String searchTerm;
    private String path;
    private String image;
    private String name;

    public MediaUrls(String searchTerm, String path, String image, String name) {
        this.searchTerm = searchTerm;
        this.path = path;
        this.image = image;
        this.name = name;
    }

    public MediaUrls() {
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
