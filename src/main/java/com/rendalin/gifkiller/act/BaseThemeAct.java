/*
 * Base activity that picks a theme and a UI language before any subclass builds its views, keeps
 * the window clear of display cutouts, and tracks whether the screen is in the foreground. Each
 * resume compares the theme the settings and the clock choose now with the one applied at
 * creation, and rebuilds the screen if they differ. A rebuild starts a fresh instance and finishes
 * this one a second later. Pause and resume also report page and session events once the app is
 * initialized, and pause or resume Glide loads after half a second.
 */
package com.rendalin.gifkiller.act;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.rendalin.gifkiller.AppMain;
import com.rendalin.gifkiller.R;
import com.rendalin.gifkiller.dialog.AppUtils;
import com.rendalin.gifkiller.dialog.AppUtils.ThemeMode;
import com.rendalin.gifkiller.dialog.NotchUtils;
import com.rendalin.gifkiller.dialog.SettingStore;
import com.rendalin.gifkiller.oss.EventReporter;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

@SuppressLint("Registered")
public abstract class BaseThemeAct extends AppCompatActivity
{
    /**
     * Resolved language code: "en", "zh", the raw system language code, or the stored setting.
     */
    private String language;
    /**
     * Theme resource id set during onCreate; -1 until then. onResume compares it with
     * getCurrentThemeId to decide whether to rebuild.
     */
    private int appliedTheme = -1;
    /**
     * True between onPause and onResume; showToast drops messages while it is set.
     */
    private boolean paused = false;
    /**
     * One static toast is shared by every activity. A new message replaces the text on screen
     * instead of queuing another toast. It is made on the application context, so it holds no
     * activity.
     */
    private static Toast toast;

    /**
     * Wall-clock time of the latest markActive call, shared by all activities; every onPause
     * updates it.
     */
    private static AtomicLong lastActiveTime = new AtomicLong(System.currentTimeMillis());

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate but before a subclass's own setContentView, so the theme and
        // locale apply to the views it inflates.
        initBase();
    }

    @Override public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState)
    {
        super.onCreate(savedInstanceState, persistentState);
        initBase();
    }

    protected void initBase()
    {
        applyCutoutMode();
        applyThemeAndLanguage();
    }

    /**
     * 初始化刘海屏
     */
    private void applyCutoutMode()
    {
        // From Android P the window asks to stay out of the cutout area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            View rootView;
            int statusBarH = AppUtils.getCutoutHeight(getWindow().getContext());
            // On KitKat up to pre-P devices with a detected notch, the status bar is made
            // translucent and a black bar of cutout height is laid over the top of the decor view.
            if (statusBarH > 0 && NotchUtils.hasNotch(this))
            {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                rootView = getWindow().getDecorView();
                ViewGroup viewGroup = (ViewGroup) rootView;
                View statusBarView = new View(getWindow().getContext());
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, statusBarH);
                layoutParams.gravity = Gravity.TOP;
                statusBarView.setLayoutParams(layoutParams);
                statusBarView.setBackgroundColor(Color.BLACK);
                viewGroup.addView(statusBarView);
            }
        }
    }

    public static void markActive()
    {
        lastActiveTime.set(System.currentTimeMillis());
    }

    @Override protected void onPause()
    {
        super.onPause();
        paused = true;
        if (AppMain.initialized)
        {
            EventReporter.endPage(getClass().getSimpleName());
            EventReporter.endSession(this);
        }
        markActive();
        // Glide requests pause half a second later, unless the activity is finishing or destroyed
        // by then; isDestroyed needs API 17, hence the version check.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable()
        {
            @Override public void run()
            {
                if (isFinishing())
                {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed())
                {
                    return;
                }
                Glide.with(BaseThemeAct.this).pauseRequests();
            }
        }, 500);
    }

    @Override protected void onResume()
    {
        super.onResume();
        paused = false;
        if (AppMain.initialized)
        {
            EventReporter.startPage(getClass().getSimpleName());
            EventReporter.startSession(this);
        }

        // The theme can differ from the applied one if, with night_auto on, the clock has crossed
        // into night, or if another screen saved a new THEME_ID; the activity is then rebuilt.
        int curThemeId = getCurrentThemeId();
        if (appliedTheme != curThemeId)
        {
            recreate();
        }
        // Resuming Glide uses the same delay and checks as the pause in onPause.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable()
        {
            @Override public void run()
            {
                if (isFinishing())
                {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed())
                {
                    return;
                }
                Glide.with(BaseThemeAct.this).resumeRequests();
            }
        }, 500);
    }

    private void applyLanguage(String language)
    {
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        // "en" and "zh" map to fixed locales; any other code, including a raw system language such
        // as "fr", falls back to the device default locale.
        switch (language)
        {
            case "en":
                configuration.locale = Locale.ENGLISH;
                break;
            case "zh":
                configuration.locale = Locale.SIMPLIFIED_CHINESE;
                break;
            default:
                configuration.locale = Locale.getDefault();
                break;
        }
        // Writes the locale into the resources' configuration so later string lookups use it.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    private void applyThemeAndLanguage()
    {
        appliedTheme = getCurrentThemeId();
        setTheme(appliedTheme);

        Locale sysLocale = getResources().getSystem().getConfiguration().locale;
        String sysLang = sysLocale.getLanguage();
        // Any system language code containing "en" becomes "en" and any containing "zh" becomes
        // "zh"; other codes pass through unchanged.
        if (sysLang.contains("en"))
        {
            sysLang = "en";
        }
        else if (sysLang.contains("zh"))
        {
            sysLang = "zh";
        }
        // The stored LANGUAGE setting wins unless it is "system", which is also the default and
        // means follow the device.
        language = SettingStore.getInstance().get("LANGUAGE", "system");
        if (language.equals("system"))
        {
            language = sysLang;
        }
        applyLanguage(language);
    }

    @Override protected void onNewIntent(Intent intent)
    {
        // An incoming intent with no action restarts this activity class fresh, with no
        // transition; intents that carry an action are ignored.
        if (intent.getAction() == null)
        {
            startActivity(new Intent(this, getClass()));
            overridePendingTransition(0, 0);
            finish();
        }
    }

    public int getLightThemeId()
    {
        // Theme used by day while automatic night switching is on; defaults to ThemeLight1.
        return AppMain.getInstance().getSettings().get("LIGHT_THEME_ID", R.style.ThemeLight1);
    }

    public int getCurrentThemeId()
    {
        // Example: with night_auto true at noon, LIGHT_THEME_ID is returned; at night, or whenever
        // night_auto is false, THEME_ID is returned. Both fall back to ThemeLight1.
        boolean nightAuto = AppMain.getInstance().getSettings().get("night_auto", true);
        boolean isNightTime = AppUtils.isNightTime(System.currentTimeMillis());
        if (!nightAuto)
        {
            return AppMain.getInstance().getSettings().get("THEME_ID", R.style.ThemeLight1);
        }
        else if (!isNightTime)
        {
            return getLightThemeId();
        }
        else
        {
            return AppMain.getInstance().getSettings().get("THEME_ID", R.style.ThemeLight1);
        }
    }

    public void saveLightThemeId(int themeId)
    {
        AppMain.getInstance().getSettings().put("LIGHT_THEME_ID",themeId );
    }

    public void saveThemeId(int themeId)
    {
        AppMain.getInstance().getSettings().put("THEME_ID",themeId );
    }

    protected void switchTheme(ThemeMode mode)
    {
        // Choosing the theme already in effect does nothing.
        if (getCurrentThemeId() == mode.themeId)
        {
            return;
        }
        // appliedTheme is set to the saved id, so a resume of this instance before its delayed
        // finish sees no mismatch.
        appliedTheme = mode.themeId;
        saveThemeId(mode.themeId);
        // Any mode other than clr_nightabs is also stored as the day theme, so automatic switching
        // returns to it by day; the night mode only changes THEME_ID.
        if (mode != ThemeMode.clr_nightabs)
        {
            saveLightThemeId(mode.themeId);
        }
        recreate();
    }

    @Override public void recreate()
    {
        // Instead of the platform recreate, a new instance is started with a fade, and this one
        // finishes 1000 ms later, so the old screen stays behind the fade-in.
        startActivity(new Intent(this, getClass()));
        overridePendingTransition(R.anim.re_in_alpha, R.anim.re_out_alpha);
        Handler handler = new Handler(getMainLooper());
        handler.postDelayed(new Runnable()
        {
            @Override public void run()
            {
                finish();
            }
        }, 1000);
    }

    public void showToast(String message)
    {
        if (paused)
        {
            return;
        }
        if (toast == null)
        {
            toast = Toast.makeText(getApplicationContext(),message,Toast.LENGTH_SHORT);
        }
        else
        {
            toast.setText(message);
        }
        toast.show();
    }

    protected boolean isNightMode()
    {
        // True only when the current theme is the clr_nightabs one; under night_auto that also
        // requires night time and THEME_ID holding that theme.
        return (getCurrentThemeId() == ThemeMode.clr_nightabs.themeId);
    }

}
