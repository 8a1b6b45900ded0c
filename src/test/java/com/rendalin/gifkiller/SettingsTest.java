/*
 * Drives the About screen from MAct's drawer. It reads the version and language rows, flips the
 * checkbox in row 2, turns the night theme on through row 1 and picks a language through row 3's
 * dialog. Rows are found by their position among the ListView's laid-out children, and each theme
 * or language change is checked on a newly followed ActSettingsAbout.
 */
package com.rendalin.gifkiller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.support.design.widget.NavigationView;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.rendalin.gifkiller.act.MAct;
import com.rendalin.gifkiller.act.settings.ActSettingsAbout;
import com.rendalin.gifkiller.dialog.SettingStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppRunner.class)
public class SettingsTest {

    /**
     * Uses the row's child view as the clicked view, so pos counts only rows that are laid out.
     * The same number is passed as both position and id.
     */
    static void tap(ListView list, int pos) {
        AppRun.idleFor(10);
        list.performItemClick(list.getChildAt(pos), pos, pos);
        AppRun.idleFor(10);
    }

    static String text(ListView list, int pos, int id) {
        return ((TextView) list.getChildAt(pos).findViewById(id)).getText().toString();
    }

    static boolean checked(ListView list, int pos) {
        return ((CheckBox) list.getChildAt(pos).findViewById(R.id.subView)).isChecked();
    }

    /**
     * Resolves colorBackground from the activity's theme with references followed, so bg.data
     * holds the final colour. The test compares its red channel to tell the light theme from the
     * dark one.
     */
    static int background(ActSettingsAbout act) {
        TypedValue bg = new TypedValue();
        act.getTheme().resolveAttribute(android.R.attr.colorBackground, bg, true);
        return bg.data;
    }

    @Test
    public void aboutShowsVersionSwitchesNightThemeAndLanguage() throws Exception {
        AppRun.grantStorage();
        ActivityController<MAct> mc = Robolectric.buildActivity(MAct.class).setup();
        MAct main = mc.get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_about));
        ActSettingsAbout about = AppRun.follow(main, ActSettingsAbout.class);
        ListView list = about.findViewById(R.id.listview);
        AppRun.idleFor(10);
        // Four rows: the version at 0, the night theme at 1, a checkbox that starts checked at 2,
        // and the language at 3, which reads "Follow system" before any choice.
        assertEquals(4, list.getChildCount());
        assertEquals(AppBuildConfig.VERSION_NAME, text(list, 0, R.id.subView));
        assertEquals("Follow system", text(list, 3, R.id.subView));
        assertTrue(checked(list, 2));
        tap(list, 2);
        assertFalse(checked(list, 2));
        assertFalse(checked(list, 1));

        tap(list, 1);
        ActSettingsAbout night = AppRun.follow(about, ActSettingsAbout.class);
        AppRun.idleFor(1000);
        assertTrue(about.isFinishing());
        list = night.findViewById(R.id.listview);
        AppRun.idleFor(10);
        assertTrue(checked(list, 1));
        // The old activity's background is light (red above 0x80) and the new one's is dark (below
        // 0x80), so the night switch took effect in the followed activity.
        assertTrue(Color.red(background(about)) > 0x80);
        assertTrue(Color.red(background(night)) < 0x80);
        // Pausing and resuming MAct after the theme change must start a fresh MAct, which is seen
        // as its next started activity.
        mc.pause().resume();
        assertEquals(MAct.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        tap(list, 3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView langs = (ListView) ((ViewGroup) dialog.findViewById(R.id.bindLayout)).getChildAt(0);
        tap(langs, 3);
        // Row 3 of the language dialog stores "zh" under KEY_LANGUAGE. The screen is then followed
        // into a new activity whose title and rows are in Chinese.
        assertEquals("zh", SettingStore.getInstance().get(SettingStore.KEY_LANGUAGE, ""));
        ActSettingsAbout zh = AppRun.follow(night, ActSettingsAbout.class);
        list = zh.findViewById(R.id.listview);
        AppRun.idleFor(10);
        assertEquals("设置", ((TextView) zh.findViewById(R.id.title)).getText().toString());
        assertEquals("中文", text(list, 3, R.id.subView));
        assertEquals("版本", text(list, 0, R.id.title));
    }
}
