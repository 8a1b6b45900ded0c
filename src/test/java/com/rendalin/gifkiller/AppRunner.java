package com.rendalin.gifkiller;

import com.rendalin.gifkiller.dialog.CommonUtils;

import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import standin.OssServer;
import standin.TenorServer;

/**
 * Robolectric with the stand-ins behind the app: they start once, before any application is
 * created, and the app's address settings point at them. The store holds the version descriptor
 * of the running version and the share text.
 */
public class AppRunner extends RobolectricTestRunner {
    static {
        try {
            TenorServer tenor = TenorServer.start(new File("stubs/tenor/catalogue.json"));
            System.setProperty("tenor.baseUrl", tenor.baseUrl());
            OssServer oss = OssServer.start(Files.createTempDirectory("oss").toFile());
            System.setProperty("oss.baseUrl", oss.regionUrl("gifkiller"));
            put("version/android/version.json", "{\"versionCode\":" + AppBuildConfig.VERSION_CODE
                    + ",\"apkName\":\"GIFKiller.apk\",\"log\":\"\",\"forceUpdate\":false}");
            put("version/android/share.txt", "GIF Killer http://downloads.example/gifkiller/version/android/GIFKiller.apk");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return Lifecycle.class;
    }

    /**
     * Keeps external storage in one place for the whole run, as on a phone: CommonUtils.APP_DIR is
     * fixed once (static), while Robolectric gives each test a new folder, so FileProvider (which
     * shares files) would not find the app's files after the first test.
     */
    public static class Lifecycle extends DefaultTestLifecycle {
        @Override public void beforeTest(Method method) {
            super.beforeTest(method);
            ShadowEnvironment.setExternalStorageDirectory(new File(CommonUtils.APP_DIR).getParentFile().toPath());
        }
    }

    /** Puts an object into the store under the app's address. */
    public static void put(String key, String content) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("oss.baseUrl") + key).openConnection();
        conn.setRequestMethod("PUT");
        conn.setDoOutput(true);
        OutputStream out = conn.getOutputStream();
        out.write(content.getBytes("UTF-8"));
        out.close();
        if (conn.getResponseCode() != 200) {
            throw new IllegalStateException("put " + key + ": " + conn.getResponseCode());
        }
    }
}
