/*
 * Static helpers for window and screen setup: full-screen and status-bar icon flags, the
 * status-bar height, a night-hours test and dp-to-pixel conversion. It also holds the theme modes
 * that map to style resources, and a dialog built on a given style.
 */
package com.rendalin.gifkiller.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import com.rendalin.gifkiller.R;

import java.util.Calendar;

public class AppUtils {

    /**
     * 可用的CPU核数, at least 1.
     */
    public static int getCpuCount() {
        // The floor of 1 keeps callers that size thread pools by this value, or divide by it, from
        // ever getting zero.
        return Math.max(1, Runtime.getRuntime().availableProcessors());
    }

    /**
     * Full screen hides the status bar; light status bar asks for dark icons (API 23 and up).
     */
    public static void setupWindow(Activity activity, boolean lightStatusBar, boolean fullScreen) {
        if (fullScreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (lightStatusBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = activity.getWindow().getDecorView();
            // OR-ing keeps the flags already set on the decor view instead of replacing them.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * 状态栏高度, used as the cutout height; 0 when the system gives none.
     */
    public static int getCutoutHeight(Context context) {
        // getIdentifier returns 0 when the system has no such resource, and the check turns that
        // into a height of 0.
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }

    /**
     * Night is from 19:00 to 7:00 local time.
     */
    public static boolean isNightTime(long timeMillis) {
        // Calendar.getInstance uses the default time zone, so the hour is the device's local hour;
        // e.g. 18:59 gives 18 and false, 19:00 gives true, 6:59 gives true and 7:00 gives false.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        return hour >= 19 || hour < 7;
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds a positive result to the nearest pixel: 10 dp at
        // density 2.625 is 26.25 + 0.5, which truncates to 26.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public enum ThemeMode {
        clr_light(R.style.ThemeLight1),
        clr_nightabs(R.style.ThemeNightAbs);

        /**
         * The style resource a screen applies for this mode.
         */
        public final int themeId;

        ThemeMode(int themeId) {
            this.themeId = themeId;
        }
    }

    /**
     * Dialog built on the given style; the style gives its window look.
     */
    public static class ThemedDialog extends Dialog {
        public ThemedDialog(Context context, int themeResId) {
            super(context, themeResId);
        }
    }

    public interface OnLoadedListener {
        void onLoaded();
    }
}
