// Stand-in for the Umeng share library (com.umeng.socialize), written for this project;
// it has only the members the app calls.
// The share panel is the plain Android share chooser: open() sends an ACTION_SEND text/plain
// intent carrying the link's description (or title) and URL.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {

    private final Activity activity;
    private UMWeb web;
    private String text;
    private SHARE_MEDIA[] displayList = new SHARE_MEDIA[0];
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... list) {
        this.displayList = list != null ? list : new SHARE_MEDIA[0];
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Opens the share panel: calls onStart, starts a share chooser from the activity, then
     * calls onResult if the chooser was started or onError if starting it threw.
     */
    public void open() {
        // Callbacks get the first display-list platform (null if empty), not the one the user
        // picks, and the chooser ignores the list, unlike Umeng's share board, which shows it.
        SHARE_MEDIA platform = displayList.length > 0 ? displayList[0] : null;
        if (listener != null) {
            listener.onStart(platform);
        }
        try {
            if (activity == null) {
                throw new IllegalStateException("no activity to open the share panel from");
            }
            String title = web != null ? web.getTitle() : null;
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            if (!TextUtils.isEmpty(title)) {
                send.putExtra(Intent.EXTRA_SUBJECT, title);
            }
            send.putExtra(Intent.EXTRA_TEXT, buildText());
            activity.startActivity(Intent.createChooser(send, title));
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(platform, e);
            }
            return;
        }
        if (listener != null) {
            // onResult here means only that the chooser started, not a finished share as in Umeng,
            // and onCancel never comes.
            listener.onResult(platform);
        }
    }

    /** The given text, the link's description (or its title when there is none) and its URL. */
    private String buildText() {
        StringBuilder sb = new StringBuilder();
        appendLine(sb, text);
        if (web != null) {
            String about = !TextUtils.isEmpty(web.getDescription())
                    ? web.getDescription() : web.getTitle();
            appendLine(sb, about);
            appendLine(sb, web.toUrl());
        }
        return sb.toString();
    }

    private static void appendLine(StringBuilder sb, String line) {
        if (TextUtils.isEmpty(line)) {
            return;
        }
        if (sb.length() > 0) {
            sb.append('\n');
        }
        sb.append(line);
    }
}
