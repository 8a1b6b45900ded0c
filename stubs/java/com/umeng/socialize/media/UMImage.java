// Stand-in for the Umeng share library (com.umeng.socialize), written for this project;
// it has only the members the app calls.
package com.umeng.socialize.media;

import android.content.Context;

/** An image (here given by URL) used as the thumbnail of a shared web link. */
public class UMImage {

    /** How the image is compressed before sharing. */
    public enum CompressStyle {
        QUALITY
    }

    public CompressStyle compressStyle;

    private final String imageUrl;

    public UMImage(Context context, String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
