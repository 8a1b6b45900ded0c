/*
 * A single process-wide handler placed in front of the default uncaught-exception handler. start
 * installs it, and each crash then writes the version, device, thread and stack trace to a new
 * file before the previous handler runs as before. uploadCrashDump later sends every file in
 * LOG_DIR, not only the crash logs, to the store.
 */
package com.rendalin.gifkiller.oss;

import android.os.Build;

import com.rendalin.gifkiller.AppBuildConfig;
import com.rendalin.gifkiller.dialog.CommonUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * 崩溃日志: writes each uncaught exception as a dump into LOG_DIR, then hands it on to the
 * previous handler; uploadCrashDump sends LOG_DIR's files to the store's log/ folder.
 */
public class AppStats implements Thread.UncaughtExceptionHandler {
    public static final String LOG_DIR = CommonUtils.APP_DIR + "log/";

    private static final AppStats instance = new AppStats();
    private Thread.UncaughtExceptionHandler previousHandler;

    public static AppStats getInstance() {
        return instance;
    }

    public void start() {
        // The check stops a second start from recording this handler as its own predecessor, which
        // would make uncaughtException call itself forever.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            // The millisecond timestamp gives each crash its own file. LOG_DIR must already exist;
            // otherwise FileWriter throws, the catch only prints it and no dump is written.
            PrintWriter writer = new PrintWriter(new FileWriter(LOG_DIR + "crash-" + System.currentTimeMillis() + ".log"));
            writer.println("version: " + AppBuildConfig.VERSION_NAME + " (" + AppBuildConfig.VERSION_CODE + ")");
            writer.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + ", SDK " + Build.VERSION.SDK_INT);
            writer.println("thread: " + thread.getName());
            ex.printStackTrace(writer);
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs whether or not the dump was written, so the crash still reaches the handler that
        // was installed before start.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * Each file is deleted once the store has it; a failed one stays for the next start.
     */
    public void uploadCrashDump() {
        // listFiles returns null when LOG_DIR is missing or not a directory, and then there is
        // nothing to send.
        File[] dumps = new File(LOG_DIR).listFiles();
        if (dumps == null) {
            return;
        }
        for (File dump : dumps) {
            try {
                // Runs on the caller's thread and blocks on the network for each file; the object
                // key is log/ plus the local file name.
                OssClient.uploadFile(null, null, null, null, CommonUtils.OSS_BASE_URL + "log/" + dump.getName(),
                        false, dump.getAbsolutePath(), null, null);
                // Reached only when uploadFile returns without throwing.
                dump.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
