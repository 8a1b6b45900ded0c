// Stand-in for the Umeng share library (com.umeng.socialize), written for this project;
// it has only the members the app calls.
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

/** Receives the progress of a share started by {@link ShareAction#open()}. */
public interface UMShareListener {
    void onStart(SHARE_MEDIA platform);

    void onResult(SHARE_MEDIA platform);

    void onError(SHARE_MEDIA platform, Throwable t);

    void onCancel(SHARE_MEDIA platform);
}
