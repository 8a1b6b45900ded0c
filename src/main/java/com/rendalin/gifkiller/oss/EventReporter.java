/*
 * A static event log. init must run first, because until then record drops every event. init fixes
 * the version name and a new file name for this run. Every public method funnels into record,
 * which appends one tab-separated line of time, version, kind and name. The file is opened and
 * closed for each line, so lines already written stay even if the process dies between events.
 */
package com.rendalin.gifkiller.oss;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.FileWriter;
import java.io.IOException;

/**
 * 统计: appends page, session and named events, one line each, to an events log in LOG_DIR that
 * AppStats uploads with the crash dumps.
 */
public class EventReporter {
    private static String logPath;
    private static String versionName;

    public static void init(Context context) throws PackageManager.NameNotFoundException {
        versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        // Each init starts a new file named by the current millisecond, so every run writes its
        // own log.
        logPath = AppStats.LOG_DIR + "events-" + System.currentTimeMillis() + ".log";
    }

    public static void startPage(String page) {
        record("page_start", page);
    }

    public static void endPage(String page) {
        record("page_end", page);
    }

    public static void startSession(Context context) {
        record("session_start", context.getClass().getSimpleName());
    }

    public static void endSession(Context context) {
        record("session_end", context.getClass().getSimpleName());
    }

    public static void report(Context context, String event) {
        record("event", event);
    }

    /**
     * synchronized keeps lines written from different threads whole, one after another.
     */
    private static synchronized void record(String kind, String name) {
        if (logPath == null) {
            return;
        }
        try {
            // true opens the file in append mode, and closing it after each line writes that line
            // out before the next event.
            FileWriter writer = new FileWriter(logPath, true);
            writer.write(System.currentTimeMillis() + "\t" + versionName + "\t" + kind + "\t" + name + "\n");
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
