/*
 * Covers the update check against a version descriptor that AppRunner.put replaces under KEY. Each
 * test first reads the current descriptor through original() and writes it back in finally, so
 * later tests see it unchanged. descriptor builds that JSON with a version code, an APK name, an
 * HTML log and the force flag. The first test offers a newer version, follows the success
 * broadcast to the saved file and the install intent, then forces the update. The second test
 * checks the no-update, malformed and missing-APK paths, and which of them toast.
 */
package com.rendalin.gifkiller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import com.rendalin.gifkiller.act.MAct;
import com.rendalin.gifkiller.dialog.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(AppRunner.class)
public class UpdateTest {
    static final String KEY = "version/android/version.json";

    static String descriptor(int code, String apk, boolean force) {
        return "{\"versionCode\":" + code + ",\"apkName\":\"" + apk + "\",\"log\":\"<b>Faster</b>\",\"forceUpdate\":" + force + "}";
    }

    static String original() throws Exception {
        return new String(CommonUtils.downloadUrlToByteBuffer(CommonUtils.OSS_VERSION_URL + "version.json", false, null).array(), "UTF-8");
    }

    static long broadcasts(String action) {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> action.equals(i.getAction())).count();
    }

    static void askFromDrawer(MAct main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_update, 0);
    }

    static Dialog updateDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Counts only a showing dialog that has a confirm button as the update dialog, so any
        // other latest dialog gives null.
        return d != null && d.isShowing() && d.findViewById(R.id.confirm) != null ? d : null;
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void newerVersionIsDownloadedAndOfferedForInstall() throws Exception {
        String original = original();
        // One above the build's version code, so the check sees a newer release.
        int next = AppBuildConfig.VERSION_CODE + 1;
        try {
            AppRunner.put("version/android/GIFKiller-" + next + ".apk", "APK bytes");
            AppRunner.put(KEY, descriptor(next, "GIFKiller-" + next + ".apk", false));
            AppRun.grantStorage();
            MAct main = Robolectric.buildActivity(MAct.class).setup().get();
            assertTrue(AppRun.waitFor(() -> updateDialog() != null));
            Dialog dialog = updateDialog();
            assertEquals(main.getString(R.string.found_new_version), text(dialog, R.id.title));
            // The log's <b> markup is rendered, leaving only the text "Faster".
            assertEquals("Faster", text(dialog, R.id.tag));
            assertEquals(main.getString(R.string.action_update_not_now), text(dialog, R.id.cancel));
            dialog.findViewById(R.id.cancel).performClick();
            assertFalse(dialog.isShowing());

            // Even after "not now", an ACTION_UPDATE_SUCCESS broadcast must exist whose apkPath
            // names the APK under APP_DIR and holds the bytes put earlier.
            Intent success = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                    .filter(i -> CommonUtils.ACTION_UPDATE_SUCCESS.equals(i.getAction())).findFirst().get();
            String apkPath = success.getStringExtra("apkPath");
            assertEquals(new File(CommonUtils.APP_DIR, "GIFKiller-" + next + ".apk").getAbsolutePath(), apkPath);
            assertEquals("APK bytes", new String(Files.readAllBytes(new File(apkPath).toPath()), "UTF-8"));
            // Cleared so that the next started activity read is the install intent.
            shadowOf(main).clearNextStartedActivities();
            CommonUtils.installApk(main, apkPath);
            Intent install = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The APK is handed out through the app's file provider under the external GIFKiller
            // path as a content URI.
            assertEquals("content://com.rendalin.gifkiller.fileprovider/external/GIFKiller/GIFKiller-" + next + ".apk",
                    install.getData().toString());

            AppRunner.put(KEY, descriptor(next, "GIFKiller-" + next + ".apk", true));
            askFromDrawer(main);
            // With forceUpdate true, the drawer check shows a new dialog whose cancel button reads
            // action_update and which does not close on an outside touch.
            assertTrue(AppRun.waitFor(() -> updateDialog() != null && updateDialog() != dialog));
            assertEquals(main.getString(R.string.action_update), text(updateDialog(), R.id.cancel));
            assertFalse(shadowOf(updateDialog()).isCancelableOnTouchOutside());
        } finally {
            AppRunner.put(KEY, original);
        }
    }

    @Test
    public void drawerCheckToastsNewestOrFailedButResumeCheckIsQuiet() throws Exception {
        String original = original();
        try {
            AppRun.grantStorage();
            ActivityController<MAct> run = Robolectric.buildActivity(MAct.class).setup();
            MAct main = run.get();
            String newest = main.getString(R.string.cur_is_newest);
            String failed = main.getString(R.string.check_update_failed);
            // the tabs load and toast; then the user leaves and comes back
            AppRun.waitFor(() -> broadcasts(CommonUtils.ACTION_UPDATE_NO_NEED) == 1 && ShadowToast.shownToastCount() >= 2);
            ShadowToast.reset();
            run.pause().resume();
            // A resume runs the check again, seen as a second ACTION_UPDATE_NO_NEED broadcast, but
            // it shows no toast.
            assertTrue(AppRun.waitFor(() -> broadcasts(CommonUtils.ACTION_UPDATE_NO_NEED) == 2));
            AppRun.idleFor(0);
            assertEquals(0, ShadowToast.shownToastCount());

            askFromDrawer(main);
            assertTrue(AppRun.waitFor(() -> newest.equals(ShadowToast.getTextOfLatestToast())));

            // A cut-off descriptor must make the drawer check toast check_update_failed.
            AppRunner.put(KEY, "{\"versionCode\":");
            askFromDrawer(main);
            assertTrue(AppRun.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast())));

            ShadowToast.reset();
            // A newer version whose APK was never put fails the same way. Toasts are reset first
            // so the earlier failure toast cannot satisfy the wait.
            AppRunner.put(KEY, descriptor(AppBuildConfig.VERSION_CODE + 1, "missing.apk", false));
            askFromDrawer(main);
            assertTrue(AppRun.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast())));
        } finally {
            AppRunner.put(KEY, original);
        }
    }
}
