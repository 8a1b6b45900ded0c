package com.rendalin.gifkiller;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.OssServer;
import standin.TenorServer;

/**
 * Robolectric with the stand-ins behind the app: they start once, before any application is
 * created, and the app's address settings point at them. The store holds the version descriptor
 * of the running version and the share text.
 */
public class AppRunner extends RobolectricTestRunner {
    /** External storage, one folder for the whole run as on a phone (the app keeps its paths in static fields). */
    private static Path external;

    static {
        // The sandbox loads its own copy of this class (tests call put); that copy must not start a second pair.
        if (System.getProperty("oss.baseUrl") == null) try {
            external = Files.createTempDirectory("external");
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

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        sandbox.bootstrappedClass(ShadowEnvironment.class).getMethod("setExternalStorageDirectory", Path.class)
                .invoke(null, external);
        super.beforeTest(sandbox, method, bootstrappedMethod);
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
