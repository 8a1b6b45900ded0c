// Stand-in for the Umeng share library (com.umeng.socialize), written for this project;
// it has only the members the app calls.
package com.umeng.socialize.bean;

/** Share platforms the app puts in the share panel's display list. */
public enum SHARE_MEDIA {
    WEIXIN,
    WEIXIN_CIRCLE,
    QQ,
    QZONE
}
