package com.rendalin.gifkiller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import com.rendalin.gifkiller.act.LoadingAct;
import com.rendalin.gifkiller.act.MAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppRunner.class)
public class StartTest {

    @Test
    public void launcherReachesMainScreenWithThreeTabs() throws Exception {
        AppRun.grantStorage();
        LoadingAct loading = Robolectric.buildActivity(LoadingAct.class).setup().get();
        AppRun.idleFor(1600);
        final MAct main = AppRun.follow(loading, MAct.class);
        final ViewPager pager = main.findViewById(R.id.vPager);
        assertTrue(AppRun.waitFor(() -> pager.getAdapter() != null));
        assertEquals(3, pager.getAdapter().getCount());
    }
}
