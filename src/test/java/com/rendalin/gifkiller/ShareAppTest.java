/*
 * Covers the drawer's share entry. tapShareRow opens the share dialog from the navigation menu and
 * clicks a row of the first list inside its bindLayout, and sharedText reads the text from the
 * chooser intent the app starts. The first test waits until ShareHelper.shareText holds the seeded
 * text, then checks what rows 2 and 1 share. The second test checks that nothing is started before
 * storage is granted, or while there is no active network, in which case a net_err toast is shown.
 */
package com.rendalin.gifkiller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.view.ViewGroup;
import android.widget.ListView;

import com.rendalin.gifkiller.act.MAct;
import com.rendalin.gifkiller.dialog.ShareHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class ShareAppTest {
    /**
     * A link line followed by a name line. Row 2 shares it unchanged, and row 1 appends the link
     * line once more.
     */
    static final String SEEDED = "http://downloads.example/gifkiller/version/android/GIFKiller.apk\nGIF Killer";

    /** Opens the drawer's share dialog and taps the given row of its first group. */
    static void tapShareRow(MAct main, int row) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_share, 0);
        ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.bindLayout);
        ListView list = (ListView) rows.getChildAt(0);
        // The clicked view is null, so only the position and id tell the list which row was
        // tapped.
        list.performItemClick(null, row, row);
    }

    static String sharedText(MAct main) {
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void drawerSharesStoreTextAndDownloadLink() throws Exception {
        AppRun.grantStorage();
        MAct main = Robolectric.buildActivity(MAct.class).setup().get();
        assertTrue(AppRun.waitFor(() -> SEEDED.equals(ShareHelper.shareText)));
        tapShareRow(main, 2);
        assertEquals(SEEDED, sharedText(main));
        tapShareRow(main, 1);
        assertEquals(SEEDED + "\nhttp://downloads.example/gifkiller/version/android/GIFKiller.apk", sharedText(main));
    }

    @Test
    public void sharePanelWaitsForStorageAndNetwork() throws Exception {
        MAct main = Robolectric.buildActivity(MAct.class).setup().get();
        // Drains any activity started at setup, so the later null checks see only what the share
        // tap starts.
        shadowOf(main).getNextStartedActivity();
        tapShareRow(main, 1);
        assertNull(shadowOf(main).getNextStartedActivity());
        AppRun.grantStorage();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        tapShareRow(main, 1);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.net_err), ShadowToast.getTextOfLatestToast());
    }
}
