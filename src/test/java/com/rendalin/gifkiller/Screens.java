/*
 * Shared helpers for the UI tests. A static initializer copies everything written to System.out
 * into a buffer, so mark and since can slice out the request lines printed later. main builds MAct
 * with storage granted and waits for its three pages. list, count and firstShown reach a page's
 * RecyclerView and its rows. rebound drives an adapter by hand to record the share button's state
 * across rebinding, and lastBroadcast reads the app's sent broadcasts.
 */
package com.rendalin.gifkiller;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.rendalin.gifkiller.act.MAct;
import com.rendalin.gifkiller.dialog.CommonUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * MAct as the user reaches it, its tabs' lists and rows, the app's broadcasts, and the lines the
 * Tenor stand-in prints, one per request it answers.
 */
final class Screens {
    /**
     * A StringBuffer keeps appends from several threads from interleaving inside a call. It is
     * never cleared, so a position returned by mark stays valid for the whole JVM.
     */
    private static final StringBuffer printed = new StringBuffer();

    static {
        final PrintStream out = System.out;
        // Each write goes to the original stream first, then to printed. The single-byte write
        // casts the byte to a char, while the array write decodes with the default charset;
        // autoflush is on.
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) { out.write(b); printed.append((char) b); }
            @Override public void write(byte[] b, int off, int len) { out.write(b, off, len); printed.append(new String(b, off, len)); }
        }, true));
    }

    /** Where the printed log stands now. */
    static int mark() {
        return printed.length();
    }

    /** Requests the stand-in answered since the mark. */
    static String since(int mark) {
        return printed.substring(mark);
    }

    /** MAct with storage granted, once the store's sweep has let the three tabs in. */
    static ActivityController<MAct> main() throws Exception {
        AppRun.grantStorage();
        ActivityController<MAct> c = Robolectric.buildActivity(MAct.class).setup();
        ViewPager pager = c.get().findViewById(R.id.vPager);
        // The result of waitFor is not asserted here, so a pager that never reaches three children
        // still returns and the caller's later checks fail instead.
        AppRun.waitFor(() -> pager.getAdapter() != null && pager.getChildCount() == 3);
        return c;
    }

    static RecyclerView list(MAct main, int page) {
        ViewPager pager = main.findViewById(R.id.vPager);
        // swipe_target is the RecyclerView inside the page's SwipeToLoadLayout, as the Popular
        // tests rely on when they cast its parent.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(page).getView().findViewById(R.id.swipe_target);
    }

    static int count(MAct main, int page) {
        return list(main, page).getAdapter().getItemCount();
    }

    /** The first row once its GIF shows (fav and share appear with it). */
    static View firstShown(RecyclerView list) throws Exception {
        assertTrue(AppRun.waitFor(() -> list.getChildCount() > 0
                && list.getChildAt(0).findViewById(R.id.fav).getVisibility() == View.VISIBLE));
        return list.getChildAt(0);
    }

    /**
     * A fresh row of the list bound to item a, then to item b once b's file is removed, then back
     * to a before b's download ends: whether share shows after each bind, and once b's file is back.
     */
    static List<Boolean> rebound(RecyclerView list, int a, int b) throws Exception {
        RecyclerView.Adapter adapter = list.getAdapter();
        // A new view holder that is never added to the list, so binding it by hand leaves the rows
        // on screen alone.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(list, 0);
        View share = row.itemView.findViewById(R.id.share);
        adapter.onBindViewHolder(row, a);
        assertTrue(AppRun.waitFor(() -> share.getVisibility() == View.VISIBLE));
        adapter.onBindViewHolder(row, b);
        assertTrue(AppRun.waitFor(() -> share.getVisibility() == View.VISIBLE));
        // After binding b, the img view's glide tag holds the cached file name for b. Deleting
        // that file makes b download again on its next bind.
        File file = new File(CommonUtils.GIF_DIR + row.itemView.findViewById(R.id.img).getTag(R.id.glide_tag_id));
        assertTrue(file.delete());
        List<Boolean> shown = new ArrayList<>();
        // Binds a, b, a back to back and records share's visibility right after each bind without
        // waiting. The fourth entry is read once b's file exists again.
        for (int i : new int[] {a, b, a}) {
            adapter.onBindViewHolder(row, i);
            shown.add(share.getVisibility() == View.VISIBLE);
        }
        assertTrue(AppRun.waitFor(file::exists));
        shown.add(share.getVisibility() == View.VISIBLE);
        return shown;
    }

    static Intent lastBroadcast() {
        List<Intent> sent = shadowOf(AppMain.getInstance()).getBroadcastIntents();
        // Throws if no broadcast has been sent yet.
        return sent.get(sent.size() - 1);
    }
}
