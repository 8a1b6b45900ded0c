/*
 * Checks AppStats, which writes crash dumps and event logs into LOG_DIR and uploads crash dumps
 * when the application starts again. joinUploads waits for the upload thread of the start the
 * runner has already made, so a test reads only its own logs. logs lists the LOG_DIR files whose
 * names start with a prefix. The crash test installs a recording default handler before AppStats
 * starts, so AppStats has a handler to pass the exception on to, and it restores the previous
 * handler in finally.
 */
package com.rendalin.gifkiller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rendalin.gifkiller.act.LocaleAct;
import com.rendalin.gifkiller.dialog.CommonUtils;
import com.rendalin.gifkiller.oss.AppStats;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(AppRunner.class)
public class AppStatsTest {

    /** Waits for the start's upload, so LOG_DIR holds only what came after it. */
    static void joinUploads() throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Each join is bounded to 10 s, so a stuck upload cannot hang the test.
            if (t.getName().equals("CrashDumpUploadThread")) t.join(10000);
        }
    }

    static File[] logs(String prefix) {
        return new File(AppStats.LOG_DIR).listFiles((d, name) -> name.startsWith(prefix));
    }

    @Test
    public void crashIsDumpedPassedOnAndUploadedAtNextStart() throws Exception {
        joinUploads();
        List<Throwable> passedOn = new ArrayList<>();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        // start runs after the recorder has become the default handler, so the crash below is
        // expected to reach the recorder after AppStats has dumped it.
        AppStats.getInstance().start();
        try {
            Thread crasher = new Thread(() -> { throw new IllegalStateException("boom in t3"); }, "Crasher");
            crasher.start();
            crasher.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(current);
        }
        assertEquals("boom in t3", passedOn.get(0).getMessage());
        File dump = null;
        String text = null;
        for (File f : logs("crash-")) {
            String s = new String(Files.readAllBytes(f.toPath()), "UTF-8");
            // Several crash dumps may exist; the one naming the Crasher thread is kept.
            if (s.contains("thread: Crasher")) { dump = f; text = s; }
        }
        assertTrue(text.contains("IllegalStateException: boom in t3"));

        // Calling onCreate again acts as the next start, which uploads pending dumps and then
        // deletes them locally.
        RuntimeEnvironment.getApplication().onCreate(); // the next start
        final File uploaded = dump;
        assertTrue(AppRun.waitFor(() -> !uploaded.exists()));
        // The copy under log/ at OSS_BASE_URL, stored under the dump's file name, must match the
        // dump byte for byte.
        assertArrayEquals(text.getBytes("UTF-8"), CommonUtils.downloadUrlToByteBuffer(
                CommonUtils.OSS_BASE_URL + "log/" + dump.getName(), false, null).array());
    }

    @Test
    public void pagesSessionsAndShutdownAreRecorded() throws Exception {
        joinUploads();
        // pause ends the page and session that setup started.
        Robolectric.buildActivity(LocaleAct.class).setup().pause();
        // onTerminate records the shutdown event, and only then is the events file read.
        RuntimeEnvironment.getApplication().onTerminate();
        String events = new String(Files.readAllBytes(logs("events-")[0].toPath()), "UTF-8");
        for (String line : new String[] {"page_start\tLocaleAct", "session_start\tLocaleAct",
                "page_end\tLocaleAct", "session_end\tLocaleAct", "event\tApp_Shutdown"}) {
            // Each record holds the version name, the kind and its detail, separated by tabs and
            // ended by a newline.
            assertTrue(line, events.contains("\t" + AppBuildConfig.VERSION_NAME + "\t" + line + "\n"));
        }
    }
}
