/*
 * Checks LocaleAct opened from MAct's toolbar. It lists 34 languages with English current. A tap
 * stores the language, marks its row, updates both screens and sets the locale used by later Tenor
 * requests. text reads a TextView's string by id under any view.
 */
package com.rendalin.gifkiller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.rendalin.gifkiller.act.LocaleAct;
import com.rendalin.gifkiller.act.MAct;
import com.rendalin.gifkiller.tenor.TenorApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppRunner.class)
public class LocaleTest {

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void tapStoresBroadcastsAndAllFollow() throws Exception {
        AppRun.grantStorage();
        MAct main = Robolectric.buildActivity(MAct.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_locale);
        LocaleAct locale = AppRun.follow(main, LocaleAct.class);
        // The title on the decor view shows the current language, which is English before any tap.
        assertEquals("English - English", text(locale.getWindow().getDecorView(), R.id.ttitle));
        RecyclerView list = locale.findViewById(R.id.listview);
        assertEquals(34, list.getAdapter().getItemCount());
        // Idle time lets the RecyclerView lay out its rows before they are read.
        AppRun.idleFor(100);
        assertEquals("Albanian - shqiptar", text(list.getChildAt(0), R.id.title));
        assertEquals("Arabic - عربى", text(list.getChildAt(1), R.id.title));
        View bengali = list.getChildAt(2);
        // Row 2 is Bengali, and its check mark stays invisible while it is not the chosen
        // language.
        assertEquals(View.INVISIBLE, bengali.findViewById(R.id.check).getVisibility());

        bengali.performClick();
        AppRun.idleFor(100);
        // The tap stores Bengali's id under CUR_LOCALE_INFO_VAL.
        assertEquals(TenorApi.Language.Bengali.id, AppMain.getInstance().getSettings().get("CUR_LOCALE_INFO_VAL", -1));
        assertEquals("Bengali - বাঙালি", text(locale.getWindow().getDecorView(), R.id.ttitle));
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.check).getVisibility());
        // Only the chosen row shows the check.
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.check).getVisibility());
        Toolbar bar = main.findViewById(R.id.toolbar);
        // MAct, still open behind, has changed its toolbar flag too.
        assertEquals(R.drawable.flag_of_bangladesh,
                shadowOf(bar.getMenu().findItem(R.id.action_locale).getIcon()).getCreatedFromResId());
        // Requests is closed by try-with-resources, so its log covers only the fetch made inside.
        try (Requests log = new Requests()) {
            TenorApi.getInstance().fetchTrendingTerms(null);
            // The trending-terms request must carry locale bn_BD and be sent exactly once.
            assertTrue(AppRun.waitFor(() -> log.count("/v1/trending_terms?", "locale=bn_BD") == 1));
        }
    }
}
