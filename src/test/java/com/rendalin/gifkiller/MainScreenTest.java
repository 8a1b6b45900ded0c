/*
 * Robolectric checks of MAct, the screen the app opens on. The first test sets the Tenor language
 * setting and builds the screen through Screens.main. It then checks the loading dialog, the tab
 * titles, the toolbar and drawer menus, and the snackbar shown by the floating button. The second
 * test builds the screen without granting storage and follows the permission request through a
 * first refusal and then a permanent one. assertOpens takes one queued activity start each time it
 * is called, so the order of its calls matters.
 */
package com.rendalin.gifkiller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import com.rendalin.gifkiller.act.LocaleAct;
import com.rendalin.gifkiller.act.MAct;
import com.rendalin.gifkiller.act.SearchAct;
import com.rendalin.gifkiller.act.settings.ActSettingsAbout;
import com.rendalin.gifkiller.tenor.TenorApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppRunner.class)
public class MainScreenTest {

    /**
     * Performs the menu item with no flags and compares the class name of the next started
     * activity. getNextStartedActivity removes that intent from the shadow's queue, so each call
     * consumes exactly one start. An item that started nothing would fail here on a null intent.
     */
    private static void assertOpens(MAct main, Menu menu, int item, Class<?> screen) {
        menu.performIdentifierAction(item, 0);
        assertEquals(screen.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mainScreenHasTabsToolbarDrawerAndSnackbar() throws Exception {
        // The setting is written before the screen is built, so the locale icon chosen at setup
        // reflects Japanese; the flag drawable checked below depends on this order.
        AppMain.getInstance().getSettings().put("CUR_LOCALE_INFO_VAL", TenorApi.Language.Japanese.id);
        MAct main = Screens.main().get();
        // Index 0 is the first dialog shown in this test, the loading dialog. By the time
        // Screens.main returns it is no longer showing, as the next assertion checks.
        Dialog loading = ShadowDialog.getShownDialogs().get(0);
        assertEquals("加载中...", ((TextView) loading.findViewById(R.id.content)).getText().toString());
        assertFalse(loading.isShowing());
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Categories|Popular|Mine",
                tabs.getTabAt(0).getText() + "|" + tabs.getTabAt(1).getText() + "|" + tabs.getTabAt(2).getText());

        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // getCreatedFromResId reports the resource the drawable was built from, so this passes
        // only if the icon was set from R.drawable.flag_of_japan.
        assertEquals(R.drawable.flag_of_japan,
                shadowOf(menu.findItem(R.id.action_locale).getIcon()).getCreatedFromResId());
        assertOpens(main, menu, R.id.action_search, SearchAct.class);
        assertOpens(main, menu, R.id.action_locale, LocaleAct.class);
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertEquals(5, drawer.size());
        assertOpens(main, drawer, R.id.nav_locale, LocaleAct.class);
        assertOpens(main, drawer, R.id.nav_about, ActSettingsAbout.class);

        main.findViewById(R.id.fab).performClick();
        // Idles the main looper for 300 ms so the snackbar is attached and its text view can be
        // found by id.
        AppRun.idleFor(300);
        TextView snack = main.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Replace with your own action", snack.getText().toString());
    }

    @Test
    public void storageRefusedForGoodOffersAppSettings() {
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Built without AppRun.grantStorage, so setup asks for the storage permission with request
        // code 124; the result calls below pass the same code back.
        MAct main = Robolectric.buildActivity(MAct.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(124, asked.requestCode);
        assertEquals(storage[0], asked.requestedPermissions[0]);
        int[] denied = {PackageManager.PERMISSION_DENIED};

        // refused once: asked again, no dialog
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
        // With the rationale flag true, the denial triggers a fresh permission request and no new
        // dialog, so the latest dialog is still the first one shown.
        main.onRequestPermissionsResult(124, storage, denied);
        assertNotSame(asked, shadowOf(main).getLastRequestedPermission());
        assertSame(ShadowDialog.getShownDialogs().get(0), ShadowDialog.getLatestDialog());

        // refused for good: the dialog leads to the app's settings
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], false);
        // With the flag false the refusal counts as permanent. The dialog that appears has a
        // setting button that opens this package's details page in system settings and then
        // dismisses the dialog.
        main.onRequestPermissionsResult(124, storage, denied);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.setting).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.rendalin.gifkiller", settings.getDataString());
        assertFalse(dialog.isShowing());
    }
}
