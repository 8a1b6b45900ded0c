/*
 * Checks Android runtime permissions through a wrapped context, asks an Activity for any that are
 * missing, and can show a dialog that leads to this app's settings page. Instances come only from
 * create, which stores the context that every other method uses. The static requesting flag is set
 * while that dialog is open, and isDialogShowing reports it so callers can hold back new requests
 * until either button is pressed.
 */
package com.rendalin.gifkiller.dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.rendalin.gifkiller.act.BaseThemeAct;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    public static byte mode;

    /**
     * Static, so one flag serves every helper in the process rather than each instance.
     */
    private static boolean requesting = false;

    private static final String PACKAGE_PREFIX = "package:";

    private ContextWrapper context;

    private PermissionHelper() {
    }

    /**
     * An Activity context is needed to request permissions and show the dialog; any other
     * ContextWrapper still works for the checks and openSettings.
     */
    public static PermissionHelper create(ContextWrapper context) {
        PermissionHelper helper = new PermissionHelper();
        helper.context = context;
        return helper;
    }

    /**
     * Stops at the first denied permission; an empty argument list gives false.
     */
    public boolean hasDenied(String... permissions) {
        for (String permission : permissions) {
            if (isDenied(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Before API 23 permissions are granted at install, so this is always false there, and the &&
     * keeps checkSelfPermission from being called on those versions.
     */
    public boolean isDenied(String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && context.checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED;
    }

    /**
     * Requests the permissions that are not granted; returns true only when
     * none of them is denied.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean requestPermissions(int requestCode, String... permissions) {
        // nothing to request when no permission is denied
        if (!hasDenied(permissions)) {
            // Also taken on every pre-M device, because isDenied is false there.
            return true;
        }

        // Only permissions not yet granted are asked for: with A granted and B denied, the request
        // holds just B.
        List<String> reqPermissions = new ArrayList<>();
        for (String permission : permissions) {
            collectDenied(reqPermissions, permission);
        }

        // With a non-Activity context nothing is requested, yet false is still returned; the
        // user's answer arrives later in the Activity's onRequestPermissionsResult with this
        // requestCode.
        if (reqPermissions.size() > 0 && context instanceof Activity) {
            ((Activity) context).requestPermissions(
                    reqPermissions.toArray(new String[reqPermissions.size()]),
                    requestCode);
        }
        // False means "not granted yet", so the caller has to act again once the result comes
        // back.
        return false;
    }

    public void openSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Builds a URI such as "package:com.rendalin.gifkiller" so the settings screen opens this
        // app's details page.
        String pkg = PACKAGE_PREFIX + context.getPackageName();
        intent.setData(Uri.parse(pkg));
        context.startActivity(intent);
    }

    /**
     * Adds the permission to the target list when it is not granted; returns
     * whether a rationale should be shown for it, true otherwise.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean collectDenied(List<String> target, String permission) {
        // Starts true, so a granted permission or a non-Activity context yields true.
        boolean result = true;
        if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            target.add(permission);
            if (context instanceof Activity) {
                result = ((Activity) context).shouldShowRequestPermissionRationale(permission);
            }
        }
        return result;
    }

    /**
     * The Activity must be a BaseThemeAct, or the cast throws ClassCastException; other contexts
     * show nothing and leave the flag unchanged.
     */
    public void requestWithDialog() {
        if (context instanceof Activity) {
            // Set before the dialog appears and cleared in both callbacks before they act, so
            // isDialogShowing is true exactly while the dialog waits for an answer.
            requesting = true;
            DialogHelper.showPermissionDialog((BaseThemeAct) context, new DialogHelper.ConfirmCallback() {
                @Override
                @TargetApi(Build.VERSION_CODES.M)
                public void onPositive() {
                    requesting = false;
                    openSettings();
                }

                @Override
                public void onNegative() {
                    // Declining closes the Activity, since it cannot go on without the permission.
                    requesting = false;
                    ((Activity) context).finish();
                }
            });
        }
    }

    public static boolean isDialogShowing() {
        return requesting;
    }

}
