/*
 * Builds the app's main screen: a toolbar with a navigation drawer and a three-page ViewPager
 * showing a TagsFragment, a GifListFragment and a CategoryFragment. The pager adapter is attached
 * only after a background thread deletes outdated favourite GIFs, so a loading dialog covers that
 * gap. Resume and pause tell only the visible page to show or hide, and the page listener switches
 * these calls when the user swipes. Broadcast receivers pass favourite and locale changes on to
 * the pages and deliver update-check results. Those results either open an install dialog or show
 * a toast, depending on the checkUpdateOnResume flag.
 */
package com.rendalin.gifkiller.act;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.TextView;

import com.rendalin.gifkiller.AppMain;
import com.rendalin.gifkiller.R;
import com.rendalin.gifkiller.act.settings.ActSettingsAbout;
import com.rendalin.gifkiller.broadcast.LocaleChangedReceiver;
import com.rendalin.gifkiller.broadcast.TenorFavChangedReceiver;
import com.rendalin.gifkiller.dialog.AppUtils;
import com.rendalin.gifkiller.dialog.CommonUtils;
import com.rendalin.gifkiller.dialog.ColorUtils;
import com.rendalin.gifkiller.dialog.ConnectionUtil;
import com.rendalin.gifkiller.dialog.DialogHelper;
import com.rendalin.gifkiller.dialog.PermissionHelper;
import com.rendalin.gifkiller.dialog.SettingStore;
import com.rendalin.gifkiller.dialog.ShareHelper;
import com.rendalin.gifkiller.fragment.CategoryFragment;
import com.rendalin.gifkiller.fragment.GifListFragment;
import com.rendalin.gifkiller.fragment.TagsFragment;
import com.rendalin.gifkiller.tenor.TenorApi;

import java.io.FileNotFoundException;

/**
 * The activity is itself the drawer listener and the callback target for both long-lived
 * receivers, which call back into the three page fragments held below.
 */
public class MAct extends PostingAct implements NavigationView.OnNavigationItemSelectedListener, LocaleChangedReceiver.LocaleListener, TenorFavChangedReceiver.FavListener {
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 124;
    /**
     * The three pages, created once in onCreate and called directly by the page listener, the
     * lifecycle methods and the receiver callbacks. Note the field names: categoryFragment holds
     * the TagsFragment at page 0, and mineFragment holds the CategoryFragment at page 2.
     */
    private CategoryFragment mineFragment;
    private GifListFragment popularFragment;
    private TagsFragment categoryFragment;

    /**
     * Registered once in onCreate and unregistered in onDestroy, so both live exactly as long as
     * this activity instance.
     */
    private TenorFavChangedReceiver favReceiver;
    private LocaleChangedReceiver localeReceiver;
    /**
     * Set in onCreateOptionsMenu; updateLocaleIcon dereferences it, so it must be called only
     * after the menu exists.
     */
    private MenuItem localeMenuItem;

    // true while the running update check was started automatically; its result toasts are then suppressed
    private boolean checkUpdateOnResume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_m);
        // The flag is read from the launching intent only on a fresh start; after a state restore
        // it keeps its initializer value, true.
        if (savedInstanceState == null) checkUpdateOnResume = getIntent().getBooleanExtra("fstCheckUpdateWhenResume", true);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.setTabTextColors(0xdb2b2b2b, ColorUtils.getThemeColor(10));
        final ViewPager viewPager = (ViewPager) findViewById(R.id.vPager);

        categoryFragment = new TagsFragment();
        popularFragment = new GifListFragment();
        mineFragment = new CategoryFragment();

        // A one-element array so the anonymous callbacks can reach the dialog later. The dialog
        // stays up until the cleanup thread posts back.
        final Dialog[] loadingDialogs = new Dialog[] { DialogHelper.showLoadingDialog(this, "加载中...", false, false) };
        // Deleting outdated favourites runs off the main thread; the pager is built only
        // afterwards, so no page is shown before the cleanup ends.
        new Thread(new Runnable() {
            @Override public void run() {
                AppMain.getInstance().getFavoriteStore().deleteOutdatedGifs();
                // The view work (adapter, listener, tabs) goes through post rather than running on
                // the worker thread that did the deletion.
                post(new AppUtils.OnLoadedListener(){
                    @Override public void onLoaded() {
                        loadingDialogs[0].cancel();
                        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
                            @Override
                            public Fragment getItem(int position) {
                                // The null branch is never reached, because getCount limits
                                // positions to 0–2.
                                return position == 0 ? categoryFragment : (position == 1 ? popularFragment : (position == 2 ? mineFragment : null));
                            }
                            @Override
                            public int getCount() {
                                return 3;
                            }
                            @NonNull @Override
                            public CharSequence getPageTitle(int position) {
                                switch (position) {
                                    case 0: return  getResources().getString(R.string.main_tab_cate);
                                    case 1: return  getResources().getString(R.string.main_tab_pop);
                                    case 2: return  getResources().getString(R.string.main_tab_mine);
                                }
                                return "";
                            }
                        });
                        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
                            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
                            // Exactly one page receives onShow and the other two receive onHide,
                            // so at most one fragment treats itself as visible.
                            @Override public void onPageSelected(int position) {
                                switch (position){
                                    case 0:
                                        categoryFragment.onShow();
                                        popularFragment.onHide();
                                        mineFragment.onHide();
                                        break;

                                    case 1:
                                        categoryFragment.onHide();
                                        popularFragment.onShow();
                                        mineFragment.onHide();
                                        break;

                                    case 2:
                                        categoryFragment.onHide();
                                        popularFragment.onHide();
                                        mineFragment.onShow();
                                        break;
                                }
                            }
                            @Override public void onPageScrollStateChanged(int state) {}
                        });
                        // A limit of 3 keeps all three pages alive, since at most two are ever off
                        // screen. Swiping therefore never recreates a fragment; it only triggers
                        // the onShow/onHide calls above.
                        viewPager.setOffscreenPageLimit(3);
                        // Runs after the adapter is set, so the tabs pick up the three titles from
                        // getPageTitle.
                        tabLayout.setupWithViewPager(viewPager);
                    }
                });
            }
        }).start();

        // Resets this stored timestamp to 0 on every creation of the activity, whether fresh or
        // restored.
        SettingStore.getInstance().put("lastAutoRefreshPopTime", 0L);
        // Both guards always pass here, because the fields start null on a new instance. The
        // action strings must match the ones the senders broadcast.
        if (null == favReceiver) {
            favReceiver = new TenorFavChangedReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction("TenorGifFavChangedReceiver.ON_TENOR_FIF_FAV");
            filter.addAction("TenorGifFavChangedReceiver.ON_TENOR_FIF_UNFAV");
            registerReceiver(favReceiver, filter);
        }
        if (null == localeReceiver) {
            localeReceiver = new LocaleChangedReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction("LocaleChangedReceiver.ON_LOCALE_CHANGE");
            registerReceiver(localeReceiver, filter);
        }
    }

    private void updateLocaleIcon() {
        // If no locale has been saved yet, English is the default; the stored id is mapped back to
        // a Language, whose flag becomes the toolbar icon.
        TenorApi.Language lang = TenorApi.Language.fromId(AppMain.getInstance().getSettings().get("CUR_LOCALE_INFO_VAL", TenorApi.Language.English.id));
        localeMenuItem.setIcon(lang.flagResId);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first; only when the drawer is closed does it leave the
        // activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.m, menu);
        // Index 1 relies on the locale action being the second item in R.menu.m; reordering that
        // menu would put the flag icon on another item.
        localeMenuItem = menu.getItem(1);
        updateLocaleIcon();
        return true;
    }

    /**
     * The fixed keyword handed to SearchAct on every search tap; nothing in this class changes it.
     */
    private String searchKeyword = "smile";
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_search) {
            Intent intent = new Intent(this, SearchAct.class);
            intent.putExtra("keyword", searchKeyword);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.tran_stay);
            return true;
        }
        if (id == R.id.action_locale) {
            startActivity(new Intent(this, LocaleAct.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.tran_stay);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_locale) {
            startActivity(new Intent(this, LocaleAct.class));
        }
        else if (id == R.id.nav_about) {
            startActivity(new Intent(this, ActSettingsAbout.class));
        }
        else if (id == R.id.nav_contact) {
            showContactDialog();
        }
        else if (id == R.id.nav_share) {
            showShareDialog();
        }
        else if (id == R.id.nav_update) {
            // Clearing the flag before starting the check marks it as user-requested, so the "up
            // to date" and "failed" results show a toast. The automatic check in onResume keeps
            // the flag true, so those toasts stay silent.
            checkUpdateOnResume = false;
            registerUpdateReceiver();
        }

        // The drawer closes after any item, including unrecognised ids, and returning true marks
        // the item as handled.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void showContactDialog() {
        final Dialog[] dialogHolder = new Dialog[1];
        // The first row group is the title, email and QQ; the second group is cancel. Each group
        // gets its own listener from the array, in the same order.
        dialogHolder[0] = DialogHelper.showIosListDialog(this, new String[][]{{getResources().getString(R.string.app_contact_us), getResources().getString(R.string.contact_send_email), getResources().getString(R.string.contact_send_qq)}, {getResources().getString(R.string.action_cancel)}}, new AdapterView.OnItemClickListener[]{
                new AdapterView.OnItemClickListener() {
                    // Each call creates its own listener instance, so the debounce timestamp is
                    // per dialog. Starting at -1 lets the first tap always pass.
                    long lastClickTime = -1;
                    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // ignore repeated taps within 1.2 seconds
                        long clickTime = System.currentTimeMillis();
                        // Example: taps at 5000 ms and 5800 ms are 800 ms apart, so the second is
                        // dropped. A tap at 6300 ms is 1300 ms after the first and is handled.
                        if ((clickTime - lastClickTime) < 1200) return;
                        lastClickTime = clickTime;
                        switch (position) {
                            case 1:
                                CommonUtils.sendFeedbackEmail(MAct.this);
                                break;
                            case 2:
                                CommonUtils.openQqContact(MAct.this, "YOUR_QQ_GROUP_KEY");
                                break;
                        }
                        // Position 0 is the title row, so tapping it leaves the dialog open; email
                        // and QQ close it.
                        if (position != 0) dialogHolder[0].cancel();
                    }
                }, new AdapterView.OnItemClickListener(){
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialogHolder[0].cancel();
            }
        }
        }, false);
    }

    private void showShareDialog() {
        final Dialog[] dialogHolder = new Dialog[1];
        dialogHolder[0] = DialogHelper.showIosListDialog(this, new String[][]{{getResources().getString(R.string.drawer_share), getResources().getString(R.string.share_qq_wexin), getResources().getString(R.string.share_store_url)}, {getResources().getString(R.string.action_cancel)}}, new AdapterView.OnItemClickListener[]{
                new AdapterView.OnItemClickListener() {
                    long lastClickTime = -1;
                    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        long clickTime = System.currentTimeMillis();
                        // Same 1200 ms debounce as in the contact dialog. Unlike there, every
                        // accepted tap in this group closes the dialog, including the title row.
                        if ((clickTime - lastClickTime) < 1200) return;
                        lastClickTime = clickTime;
                        switch (position) {
                            case 1:
                                // A network type of -1 shows an error toast and skips the web-link
                                // share; the dialog still closes below.
                                if (ConnectionUtil.getNetworkType(MAct.this) == -1) {
                                    showToast(getResources().getString(R.string.net_err));
                                    break;
                                }
                                ShareHelper.shareWebLink(MAct.this, getResources().getString(R.string.app_name), getResources().getString(R.string.app_name), ShareHelper.shareText, "", new ShareHelper.ShareCallback(){
                                    @Override public void onFinish() {
                                    }

                                    @Override
                                    public void onStart() {

                                    }
                                });
                                break;
                            case 2:
                                ShareHelper.share(MAct.this, ShareHelper.ShareType.TEXT, getResources().getString(R.string.app_name), getResources().getString(R.string.app_name), ShareHelper.shareText, "");
                                break;
                        }
                        dialogHolder[0].cancel();
                    }
                }, new AdapterView.OnItemClickListener(){
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialogHolder[0].cancel();
            }
        }
        }, false);
    }


    @Override protected void onResume() {
        super.onResume();
        // Every resume starts again in automatic mode, so an update check triggered here shows no
        // toast for "no update" or "failed".
        checkUpdateOnResume = true;
        ShareHelper.fetchShareText();
        //each time enter this activity will trigger this ,even go back from home
        if (!PermissionHelper.isDialogShowing() && PermissionHelper.create(this).requestPermissions(STORAGE_PERMISSION_REQUEST_CODE, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}) ){
            AppMain.getInstance().createDirectories();

            registerUpdateReceiver();

            refreshCurrentPage();
        }
    }

    /**
     * Only an argument list of exactly one true value also queues a tag refresh. Calls with no
     * arguments, false, or several values only call onShow on the current page.
     */
    private void refreshCurrentPage(boolean... andTags) {
        switch (((ViewPager)findViewById(R.id.vPager)).getCurrentItem()) {
            case 0:
                if (andTags != null && andTags.length == 1 && andTags[0]) categoryFragment.queueRefresh();
                categoryFragment.onShow();
                break;

            case 1:
                popularFragment.onShow();
                break;

            case 2:
                mineFragment.onShow();
                break;
        }
    }

    @Override protected void onPause() {
        super.onPause();
        // Mirrors refreshCurrentPage: only the page on screen gets onHide, because the others were
        // already hidden by the page listener.
        switch (((ViewPager)findViewById(R.id.vPager)).getCurrentItem()) {
            case 0:
                categoryFragment.onHide();
                break;

            case 1:
                popularFragment.onHide();
                break;

            case 2:
                mineFragment.onHide();
                break;
        }
    }

    private void registerUpdateReceiver() {
        // Any earlier receiver is dropped first, so repeated checks from resume or the drawer
        // never leave more than one registered.
        if (null != updateReceiver) {
            unregisterReceiver(updateReceiver);
            updateReceiver = null;
        }
        updateReceiver = new UpdateReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.rendalin.gifkiller.APP_UPDATE_ACTION_SUCCESS");
        filter.addAction("com.rendalin.gifkiller.APP_UPDATE_ACTION_NO_NEED");
        filter.addAction("com.rendalin.gifkiller.APP_UPDATE_ACTION_FAILED");
        // Registering with CommonUtils.UPDATE_PERMISSION limits delivery to senders that hold that
        // permission. The receiver is in place before the check starts below, so its result
        // broadcast cannot arrive unheard.
        registerReceiver(updateReceiver, filter, CommonUtils.UPDATE_PERMISSION, null);


        CommonUtils.checkUpdateInBackground(this);
    }
    private UpdateReceiver updateReceiver;

    /**
     * Unregisters the update receiver ahead of recreation; onDestroy's null check then skips it.
     * The favourite and locale receivers are left for onDestroy.
     */
    @Override public void recreate() {
        if (null != updateReceiver){
            unregisterReceiver(updateReceiver);
            updateReceiver = null;
        }
        super.recreate();
    }

    @Override
    protected void onDestroy() {
        // Each receiver is unregistered only if still set, and its field is nulled, so a second
        // pass through this cleanup cannot unregister twice.
        if (null != updateReceiver){
            unregisterReceiver(updateReceiver);
            updateReceiver = null;
        }

        if (null != favReceiver){
            unregisterReceiver(favReceiver);
            favReceiver = null;
        }
        if (null != localeReceiver) {
            unregisterReceiver(localeReceiver);
            localeReceiver = null;
        }

        super.onDestroy();
    }

    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case STORAGE_PERMISSION_REQUEST_CODE: {
                boolean allGranted = true;
                // Each denied permission is handled on its own. If a rationale may be shown, the
                // request is made again directly; otherwise PermissionHelper's own dialog is used.
                // The page is refreshed right away only if the repeated request returns true.
                for (int i = 0; i < grantResults.length; i++) {
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        if (showRationale) {
                            if (PermissionHelper.create(this).requestPermissions(STORAGE_PERMISSION_REQUEST_CODE, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) refreshCurrentPage();
                        }
                        else {
                            PermissionHelper.create(this).requestWithDialog();
                        }
                        allGranted = false;
                    }
                }
                // A full grant refreshes with true, so the tag page also queues a reload. An empty
                // result array skips the loop and takes this path as well.
                if (allGranted) refreshCurrentPage(true);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Only the popular and mine pages react to favourite changes; the tag page is not told.
     */
    @Override public void onFavChanged(String slug, boolean fav) {
        popularFragment.onFavChanged(slug, fav);
        mineFragment.onFavChanged(slug, fav);
    }

    /**
     * The tag and popular pages reload for the new locale, and the toolbar flag is redrawn from
     * the saved setting.
     */
    @Override public void onLocaleChanged(int localeIndex) {
        popularFragment.onLocaleChanged(localeIndex);
        categoryFragment.onLocaleChanged(localeIndex);
        updateLocaleIcon();
    }

    private void showUpdateDialog(final Intent data) {
        // Any dialog still open from an earlier result is cancelled, so only one update dialog is
        // ever shown.
        if (null != updateDialog) { updateDialog.cancel(); updateDialog = null; }
        updateDialog = new AppUtils.ThemedDialog(this, R.style.NormalDialog);
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_app_update, null);

        final TextView tagView = (TextView)dialogView.findViewById(R.id.tag);
        final TextView titleView = (TextView)dialogView.findViewById(R.id.title);
        final TextView confirmView = (TextView)dialogView.findViewById(R.id.confirm);
        final TextView cancelView = (TextView)dialogView.findViewById(R.id.cancel);

        // The night theme uses fixed greys; other themes take their colours from ColorUtils by
        // index.
        boolean nightMode = getCurrentThemeId() == R.style.ThemeNightAbs;
        int themeColor = nightMode ? 0xff303030 : ColorUtils.getThemeColor(13);
        int titleColor = nightMode ? 0xff555555 : ColorUtils.getThemeColor(30);
        int tagColor = nightMode ? 0xff444444 : ColorUtils.getThemeColor(31);
        ColorUtils.ColorBlender.blend(0x42000000, themeColor);
        int cancelColor = nightMode ? 0xff444444 : ColorUtils.getThemeColor(14);

        // The rounded background needs the measured size, so it is set on every layout pass rather
        // than at inflation time.
        dialogView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                // The corner radius is a twentieth of the shorter side; for example, a 600×400
                // dialog gets a radius of 400 / 20 = 20 px.
                dialogView.setBackgroundDrawable(ColorUtils.roundRectDrawable(0, Math.min(dialogView.getWidth(), dialogView.getHeight()) / 20, 0, themeColor));
            }
        });

        titleView.setTextColor(titleColor);
        tagView.setTextColor(tagColor);
        confirmView.setTextColor(ColorUtils.getThemeColor(10));
        cancelView.setTextColor(cancelColor);

        final String apkPath = data.getStringExtra("apkPath");
        String apkLog = data.getStringExtra("apkLog");
        // These three extras come from the SUCCESS broadcast. The one-element array lets the click
        // listeners read the force-update flag.
        final boolean[] forceUpdate = new boolean[] { data.getBooleanExtra("apkForceUpdate", false) };

        titleView.setText(getResources().getString(R.string.found_new_version));
        tagView.setText(Html.fromHtml(apkLog));
        confirmView.setText(getResources().getString(R.string.action_update));
        // In a forced update both buttons read as "update" and tapping outside does nothing, so
        // the dialog can only be left through install or process exit.
        if (forceUpdate[0]) {
            cancelView.setText(getResources().getString(R.string.action_update));
            updateDialog.setCanceledOnTouchOutside(false);
        }
        else {
            cancelView.setText(getResources().getString(R.string.action_update_not_now));
            updateDialog.setCanceledOnTouchOutside(true);
        }
        cancelView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // When the update is forced, the second button closes the app instead of
                // dismissing the dialog.
                if (forceUpdate[0]) {
                    restartApp();
                }
                else {
                    updateDialog.cancel();
                }
            }
        });
        confirmView.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v) {
                updateDialog.cancel();
                // The dialog closes first. If the APK file is missing, the activity stays alive
                // and shows the failure toast instead of exiting.
                try {
                    CommonUtils.installApk(MAct.this, apkPath);
                    restartApp();
                } catch (FileNotFoundException e) {
                    showToast(getResources().getString(R.string.check_update_failed));
                }
            }
        });

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(this.getResources().getDimensionPixelOffset(R.dimen.dialog_normal_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        updateDialog.setContentView(dialogView, params);
        updateDialog.show();
    }
    private Dialog updateDialog;
    /**
     * Finishes the activity and then kills its own process; System.exit follows as a last step in
     * case the process is still running.
     */
    private void restartApp() {
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }


    /**
     * An inner, non-static class, so it reads and writes the activity's checkUpdateOnResume flag
     * and calls its toast and dialog methods.
     */
    public class UpdateReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, final Intent intent) {
            // Intents without an action are ignored entirely; they do not even reset the flag
            // below.
            if (null == intent || null == intent.getAction()) return;
            switch (intent.getAction()) {
                case "com.rendalin.gifkiller.APP_UPDATE_ACTION_NO_NEED":
                    if (!checkUpdateOnResume) showToast(getResources().getString(R.string.cur_is_newest));
                    break;
                case "com.rendalin.gifkiller.APP_UPDATE_ACTION_FAILED":
                    if (!checkUpdateOnResume) showToast(getResources().getString(R.string.check_update_failed));
                    break;
                // A found update always gets the dialog, whatever the flag says. The intent is
                // kept so showUpdateDialog can read the APK extras.
                case "com.rendalin.gifkiller.APP_UPDATE_ACTION_SUCCESS":
                    post(new AppUtils.OnLoadedListener(){
                        @Override
                        public void onLoaded() {
                            showUpdateDialog(intent);
                        }
                    });
                    break;
            }
            // After any result the flag is cleared, so later results reaching this receiver before
            // the next resume show their toast.
            checkUpdateOnResume = false;
        }
    }

}
