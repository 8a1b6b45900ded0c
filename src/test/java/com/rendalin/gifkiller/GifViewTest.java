/*
 * Checks GifViewAct. Opened from a search result, it shows the downloaded GIF's title and image,
 * toggles the favourite with a broadcast each way, and shares the cached file. An id that was
 * never loaded closes the screen with a toast. The DBManager from getFavoriteStore is shared: the
 * result screen downloads into it, and the viewer reads the GIF back by its tid.
 */
package com.rendalin.gifkiller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendalin.gifkiller.act.GifViewAct;
import com.rendalin.gifkiller.db.DBManager;
import com.rendalin.gifkiller.dialog.CommonUtils;
import com.rendalin.gifkiller.tenor.model.GifBundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class GifViewTest {

    @Test
    public void viewerShowsTogglesAndShares() throws Exception {
        AppRun.grantStorage();
        com.rendalin.gifkiller.act.SearchResultAct result = SearchResultTest.results("dog");
        SearchResultTest.rows(result, 2).getChildAt(0).performClick();
        DBManager store = AppMain.getInstance().getFavoriteStore();
        // peek leaves the started intent in place, so AppRun.follow can still open it after the
        // download.
        String tid = shadowOf(result).peekNextStartedActivity().getStringExtra("tid");
        // The viewer reads the GIF from the store, so the test waits for it there before
        // following.
        assertTrue("the GIF is downloaded", AppRun.waitFor(() -> store.getGif(tid) != null));
        GifViewAct viewer = AppRun.follow(result, GifViewAct.class);
        GifBundle gif = store.getGif(tid);
        assertEquals(gif.getTitle(), ((TextView) viewer.findViewById(R.id.title)).getText().toString());
        // The image is checked only after the loading view has gone.
        assertTrue(AppRun.waitFor(() -> viewer.findViewById(R.id.loading).getVisibility() == View.GONE));
        assertNotNull(((ImageView) viewer.findViewById(R.id.img)).getDrawable());

        View fav = viewer.findViewById(R.id.fav);
        fav.performClick();
        assertTrue(store.isFavorite(tid));
        // Favouring sends a broadcast that names the GIF by its tid; unfavouring sends the other
        // action.
        assertEquals("TenorGifFavChangedReceiver.ON_TENOR_FIF_FAV", SearchResultTest.lastBroadcast().getAction());
        assertEquals(tid, SearchResultTest.lastBroadcast().getStringExtra("tid"));
        fav.performClick();
        assertFalse(store.isFavorite(tid));
        assertEquals("TenorGifFavChangedReceiver.ON_TENOR_FIF_UNFAV", SearchResultTest.lastBroadcast().getAction());

        viewer.findViewById(R.id.share).performClick();
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file is named by the md5 hex of the first item's URL, followed by .gif.
        assertEquals(CommonUtils.md5Hex(gif.firstItem().getUrl()) + ".gif", file.getLastPathSegment());

        // left at once: the delayed reload finds the screen gone and loads nothing
        Robolectric.buildActivity(GifViewAct.class, new Intent().putExtra("tid", tid)).setup().pause().stop().destroy();
        // The 600 ms of idle time lets the delayed reload run against the destroyed screen; the
        // test passes only if nothing is thrown.
        AppRun.idleFor(600);
    }

    @Test
    public void unknownIdClosesWithMessage() {
        GifViewAct viewer = Robolectric.buildActivity(GifViewAct.class,
                new Intent(RuntimeEnvironment.getApplication(), GifViewAct.class).putExtra("tid", "none")).setup().get();
        // The screen finishes during setup when the tid is not in the store.
        assertTrue(viewer.isFinishing());
        assertEquals("This GIF has not been loaded yet", ShadowToast.getTextOfLatestToast());
    }
}
