/*
 * Tests of page 2 of the pager, which lists favourites. Each test favours the first Popular row
 * through favourFirstPopular, as a user tap would. The first test checks that the item appears
 * there and can be shared, opened and unfavoured. The second checks that a reused row shows only
 * its own item's share state. The third checks that a favourite whose cached GIF file was deleted
 * drops out of the list but stays in the store. Pausing and resuming the activity is how the tests
 * make the page reload its list.
 */
package com.rendalin.gifkiller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.rendalin.gifkiller.act.GifViewAct;
import com.rendalin.gifkiller.act.MAct;
import com.rendalin.gifkiller.broadcast.TenorFavChangedReceiver;
import com.rendalin.gifkiller.db.DBManager;
import com.rendalin.gifkiller.dialog.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;

@RunWith(AppRunner.class)
public class MineTabTest {

    /** Favours the first Popular row, as the user does, and returns its id. */
    private static String favourFirstPopular(MAct main) throws Exception {
        // Page 1 is Popular. firstShown waits until the first row's fav button is visible, because
        // the button only appears once the GIF shows.
        Screens.firstShown(Screens.list(main, 1)).findViewById(R.id.fav).performClick();
        // Idles 100 ms before reading the last broadcast, whose tid extra is the id of the item
        // just favoured.
        AppRun.idleFor(100);
        return Screens.lastBroadcast().getStringExtra("tid");
    }

    @Test
    public void favouriteFromPopularShowsUpAndCanBeSharedOpenedAndRemoved() throws Exception {
        MAct main = Screens.main().get();
        String tid = favourFirstPopular(main);
        ((ViewPager) main.findViewById(R.id.vPager)).setCurrentItem(2);
        RecyclerView mine = Screens.list(main, 2);
        View row = Screens.firstShown(mine);
        // Only the item just favoured is listed.
        assertEquals(1, Screens.count(main, 2));

        row.findViewById(R.id.share).performClick();
        // Sharing starts a chooser, so the ACTION_SEND intent is the chooser's EXTRA_INTENT, not
        // the started intent itself.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        row.performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(GifViewAct.class.getName(), view.getComponent().getClassName());
        assertEquals(tid, view.getStringExtra("tid"));

        // Unfavouring from this page drops the row at once, clears the favourite in the store and
        // broadcasts ACTION_UNFAV with the same tid.
        row.findViewById(R.id.fav).performClick();
        assertEquals(0, Screens.count(main, 2));
        assertFalse(AppMain.getInstance().getFavoriteStore().isFavorite(tid));
        Intent unfav = Screens.lastBroadcast();
        assertEquals(TenorFavChangedReceiver.ACTION_UNFAV, unfav.getAction());
        assertEquals(tid, unfav.getStringExtra("tid"));
    }

    @Test
    public void reboundRowShowsOnlyItsOwnFavourite() throws Exception {
        ActivityController<MAct> screen = Screens.main();
        MAct main = screen.get();
        favourFirstPopular(main);
        View second = Screens.list(main, 1).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.fav);
        // The second Popular row's fav button only appears after its GIF loads, so the test waits
        // before clicking it.
        assertTrue(AppRun.waitFor(() -> second.getVisibility() == View.VISIBLE));
        second.performClick();
        // A pause and resume makes page 2 reload, after which both favourites are listed.
        screen.pause().resume();
        assertTrue(AppRun.waitFor(() -> Screens.count(main, 2) == 2));
        // The pattern true, false, true, true means the following. Share shows for a loaded item.
        // It stays hidden for the other item while its file is missing. It shows again when the
        // row is bound back, and it still shows after the download ends.
        assertEquals(Arrays.asList(true, false, true, true), Screens.rebound(Screens.list(main, 2), 0, 1));
    }

    @Test
    public void favouriteWhoseFileIsGoneIsLeftOut() throws Exception {
        ActivityController<MAct> screen = Screens.main();
        MAct main = screen.get();
        String tid = favourFirstPopular(main);
        screen.pause().resume();
        assertTrue(AppRun.waitFor(() -> Screens.count(main, 2) == 1));

        DBManager store = AppMain.getInstance().getFavoriteStore();
        String url = store.getGif(tid).firstItem().getUrl();
        // The cached path is GIF_DIR plus the md5 hex of the GIF's first item URL plus ".gif". The
        // delete must succeed, which shows the file was where the app keeps it.
        assertTrue(new File(CommonUtils.GIF_DIR + CommonUtils.md5Hex(url) + ".gif").delete());
        screen.pause().resume();
        // After a reload the row is gone, yet the store still holds the favourite, so only the
        // listing skips entries with no file.
        assertTrue(AppRun.waitFor(() -> Screens.count(main, 2) == 0));
        assertTrue(store.isFavorite(tid));
    }
}
