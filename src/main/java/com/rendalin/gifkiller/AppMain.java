/*
 * Keeps app-wide state for the process: a static handle to itself, a shared thread pool, the
 * settings store and the favorites database. The constructor sets the static instance and creates
 * the settings object. onCreate then opens settings, starts event reporting, builds the DBManager,
 * makes the cache and log directories, starts stats, uploads crash dumps on a background thread,
 * touches the Tenor client and finally sets initialized. Other classes reach these through
 * getInstance, so they must not read the database before onCreate has run.
 */
package com.rendalin.gifkiller;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.rendalin.gifkiller.dialog.AppUtils;
import com.rendalin.gifkiller.dialog.CommonUtils;
import com.rendalin.gifkiller.dialog.SettingStore;
import com.rendalin.gifkiller.oss.AppStats;
import com.rendalin.gifkiller.oss.EventReporter;
import com.rendalin.gifkiller.tenor.TenorApi;
import com.rendalin.gifkiller.db.DBManager;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class AppMain extends Application{
    /**
     * Pool size is twice the CPU count plus one, capped at 100; with 4 CPUs that gives 9 threads.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(Math.min(AppUtils.getCpuCount() * 2 + 1, 100));
    public static long appStartTime = System.currentTimeMillis();
    public static final String LAST_APP_RUN_TIME = "LAST_APP_RUN_TIME";
    public static JSONObject config = null;
    public static boolean enabled = true;
    private static AppMain instance;
    public static boolean initialized = false;
    private long launchTime;
    private SettingStore settings;
    private DBManager favoriteStore;

    public AppMain() {
        // Set in the constructor, so getInstance already returns this object before onCreate,
        // while favoriteStore is still null.
        instance = this;
        settings = new SettingStore();
        new Thread("CrashDumpUploadThread") {
            @Override
            public void run() {
            }
        }.start();
    }

    public static AppMain getInstance() {
        return instance;
    }

    /**
     * Null until onCreate has built the DBManager; the adapters read it in their constructors.
     */
    public DBManager getFavoriteStore() {
        return favoriteStore;
    }

    /**
     * 获取线程池
     */
    public ExecutorService getExecutor() {
        return executor;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        settings.open();
        try {
            // A NameNotFoundException is only printed, and startup goes on without stopping.
            EventReporter.init(this);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        favoriteStore = new DBManager(this);
        // The log directory is made here, before AppStats.start runs.
        createDirectories();
        AppStats.getInstance().start();

        new Thread("CrashDumpUploadThread") {
            @Override
            public void run() {
                // Runs off the main thread so startup is not held up by the upload.
                AppStats.getInstance().uploadCrashDump();
            }
        }.start();

        // The returned object is discarded; the call only makes sure the singleton exists before
        // initialized is set.
        TenorApi.getInstance();
        // Becomes true only after every step above has returned, including when EventReporter.init
        // failed.
        initialized = true;
    }

    //创建目录
    public void createDirectories() {
        File mainDir = new File(CommonUtils.APP_DIR);
        // Each directory is checked on its own, existing ones are left alone, and the mkdirs
        // result is not checked.
        if (!mainDir.exists()) {
            mainDir.mkdirs();
        }
        File tenorDir = new File(CommonUtils.GIF_DIR);
        if (!tenorDir.exists()) {
            tenorDir.mkdirs();
        }
        File logDir = new File(AppStats.LOG_DIR);
        if (!logDir.exists()) {
            logDir.mkdirs();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Android calls onTerminate only in emulated process environments, so this cleanup may not
        // run on a real device.
        EventReporter.report(getApplicationContext(), "App_Shutdown");
        settings.close();
        // favoriteStore is null if onCreate never reached the DBManager creation.
        if (favoriteStore != null) {
            favoriteStore.close();
        }
    }

    /**
     * Check if the service is running
     * @param serviceClassName Full path of the service
     * @return True if running, false if not
     */
    public static boolean isServiceRunning(String serviceClassName) {
        // getInstance must be non-null here, so this only works once the Application object
        // exists.
        ActivityManager manager = (ActivityManager) getInstance()
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Looks at no more than 30 running services; a matching service beyond those is reported
        // as not running.
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(30)) {
            String runningService = service.service.getClassName();
            // Compares full class names, so a null serviceClassName never matches.
            if (runningService.equals(serviceClassName)) {
                return true;
            }
        }
        return false;
    }

    public SettingStore getSettings() {
        return settings;
    }
}
