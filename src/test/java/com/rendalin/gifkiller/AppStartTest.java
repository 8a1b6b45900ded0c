/*
 * Checks app start-up under Robolectric: the folders and crash handler the application sets up,
 * how TenorApi gets one anonymous id and keeps it in the settings, and how the LoadingAct splash
 * stores default themes and hands over to MAct. The tests reach singletons through their
 * getInstance methods. They clear TenorApi's static instance by reflection to act like a new
 * process. Screens.mark and Screens.since bracket the requests made between two points, so a
 * request check only sees traffic from the step under test.
 */
package com.rendalin.gifkiller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import com.rendalin.gifkiller.act.LoadingAct;
import com.rendalin.gifkiller.act.MAct;
import com.rendalin.gifkiller.dialog.CommonUtils;
import com.rendalin.gifkiller.dialog.SettingStore;
import com.rendalin.gifkiller.oss.AppStats;
import com.rendalin.gifkiller.tenor.TenorApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(AppRunner.class)
public class AppStartTest {

    @Test
    public void startMakesFoldersAndKeepsOneAnonymousId() throws Exception {
        // The application's start has already run before each test, so all three directories must
        // exist without any call here.
        for (String dir : new String[] {CommonUtils.APP_DIR, CommonUtils.GIF_DIR, AppStats.LOG_DIR}) {
            assertTrue(dir, new File(dir).isDirectory());
        }
        // AppStats is installed as the default handler for uncaught exceptions, and it is the same
        // object that getInstance returns.
        assertSame(AppStats.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

        // TenorApi lives as long as the process; a new process starts without it
        Field instance = TenorApi.class.getDeclaredField("instance");
        // setAccessible lets the test write the field whatever access it is declared with.
        instance.setAccessible(true);
        // The target is null because the field is static; clearing it makes the next getInstance
        // build a fresh TenorApi.
        instance.set(null, null);
        SettingStore settings = AppMain.getInstance().getSettings();
        // The mark is taken before getInstance, so the anonid request the new instance sends falls
        // after it.
        int mark = Screens.mark();
        TenorApi api = TenorApi.getInstance();
        // The wait ends only when the api is idle and an id is stored under anonymousId; the empty
        // default means nothing is stored yet.
        assertTrue(AppRun.waitFor(() -> api.isIdle() && !settings.get("anonymousId", "").isEmpty()));
        assertTrue(Screens.since(mark).contains("GET /v1/anonid?"));
        String id = settings.get("anonymousId", "");
        // The static field and the stored setting must hold the same id.
        assertEquals(id, TenorApi.anonymousId);

        // the next start reuses the stored id without asking
        instance.set(null, null);
        // The static id is cleared too, so only the stored setting can fill it again, and the
        // equality below proves the reuse.
        TenorApi.anonymousId = null;
        // isIdle holds at once, with no wait, because no request is needed when an id is already
        // stored.
        assertTrue(TenorApi.getInstance().isIdle());
        assertEquals(id, TenorApi.anonymousId);
    }

    @Test
    public void firstLaunchStoresDefaultThemesAndSplashOpensMain() {
        SettingStore settings = AppMain.getInstance().getSettings();
        // setup drives the splash through create, start and resume; the first-launch settings are
        // checked as soon as it returns.
        LoadingAct loading = Robolectric.buildActivity(LoadingAct.class).setup().get();
        assertTrue(settings.get("APP_EVER_USED", false));
        assertEquals(R.style.ThemeLight1, settings.get("THEME_ID", 0));
        assertEquals(R.style.ThemeLight1, settings.get("LIGHT_THEME_ID", 0));
        // 1.2 s of idle time is not enough for the splash to open MAct; 0.4 s more, 1.6 s in all,
        // is.
        AppRun.idleFor(1200);
        assertNull(shadowOf(loading).getNextStartedActivity());
        AppRun.idleFor(400);
        assertEquals(MAct.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
        assertTrue(loading.isFinishing());

        // later launches keep the chosen theme; a task brought to the front only closes the splash
        settings.put("THEME_ID", R.style.ThemeNightAbs);
        // FLAG_ACTIVITY_BROUGHT_TO_FRONT marks a start that only brought an existing task forward.
        Intent front = new Intent().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        LoadingAct again = Robolectric.buildActivity(LoadingAct.class, front).setup().get();
        // The idle time is the same 1.6 s the first launch needed, so a delayed start of MAct
        // would have shown up.
        AppRun.idleFor(1600);
        // The night theme put before this start survives, so this start does not overwrite a theme
        // chosen earlier.
        assertEquals(R.style.ThemeNightAbs, settings.get("THEME_ID", 0));
        assertTrue(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void slowFirstLaunchStillOpensMain() {
        // a slow device: each first-launch setting takes 0.5 s to write, 1.5 s in all
        SharedPreferences.OnSharedPreferenceChangeListener slow = (prefs, key) -> {
            // Sleeping inside the change listener delays each settings write; an interrupt fails
            // the test instead of being swallowed.
            try { Thread.sleep(500); } catch (InterruptedException e) { throw new AssertionError(e); }
        };
        // The listener is registered on the preferences file named setting, so each write to that
        // file calls it.
        AppMain.getInstance().getSharedPreferences("setting", 0).registerOnSharedPreferenceChangeListener(slow);
        LoadingAct loading = Robolectric.buildActivity(LoadingAct.class).setup().get();
        // No idle time is given here: MAct must already be started when setup returns, even though
        // the writes took 1.5 s.
        assertEquals(MAct.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
        assertTrue(loading.isFinishing());
    }
}
