/*
 * Two shared Glide request settings: one crops the image to fill the view, and the other, for
 * GIFs, scales the whole image to fit inside it.
 */
package com.rendalin.gifkiller.dialog;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * The images are already cached as files in GIF_DIR, so Glide keeps no disk copy of its own.
 */
public class GlideOptions {
    public static final RequestOptions DEFAULT_OPTIONS = new RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.NONE);
    public static final RequestOptions GIF_OPTIONS = new RequestOptions().fitCenter().diskCacheStrategy(DiskCacheStrategy.NONE);
}
