/*
 * Tells whether the screen has a cutout; on Android P and later it asks the window, and before
 * that it checks a vendor system feature.
 */
package com.rendalin.gifkiller.dialog;

import android.app.Activity;
import android.os.Build;
import android.view.WindowInsets;

public class NotchUtils {

    /**
     * From Android P the window reports its cutout; before that only vendors tell, through a
     * system feature.
     */
    public static boolean hasNotch(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // getRootWindowInsets is null until the view is attached to a window, so calling this
            // too early, such as in onCreate, returns false.
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            return insets != null && insets.getDisplayCutout() != null;
        }
        return activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }
}
