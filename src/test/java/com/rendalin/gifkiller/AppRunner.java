/*
 * A JUnit runner that starts OssServer and TenorServer once per JVM and points the app's address
 * properties at them before any app class reads them. The store is seeded with a share text and a
 * version descriptor that matches the running build, so the update check reports no update. Before
 * each test the shared external storage folder is set. After each test Settle runs inside the
 * sandbox to finish queued main-looper work and close windows. put writes objects into the store
 * for tests.
 */
package com.rendalin.gifkiller;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.WindowManagerGlobal;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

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
 * of the running version and the share text. External storage is one folder for the whole run, as
 * on a phone: CommonUtils.APP_DIR and FileProvider's roots are fixed when first read. At the end
 * of each test, as when the app's process ends, the work it left running finishes and its windows
 * close, so none of it reaches the next test.
 */
public class AppRunner extends RobolectricTestRunner {
    /**
     * One temporary folder reused by every test, so files written under CommonUtils.APP_DIR
     * persist from one test to the next.
     */
    private static Path external;
    private Sandbox sandbox;

    static {
        // The sandbox loads its own copy of this class (tests call put); that copy must not start a second pair.
        if (System.getProperty("oss.baseUrl") == null) try {
            external = Files.createTempDirectory("external");
            TenorServer tenor = TenorServer.start(new File("stubs/tenor/catalogue.json"));
            System.setProperty("tenor.baseUrl", tenor.baseUrl());
            OssServer oss = OssServer.start(Files.createTempDirectory("oss").toFile());
            // Set before any app class loads, because CommonUtils reads oss.baseUrl once into
            // OSS_BASE_URL; put below also reads it at call time.
            System.setProperty("oss.baseUrl", oss.regionUrl("gifkiller"));
            // The versionCode equals the running build's, so checkUpdateInBackground finds nothing
            // newer and broadcasts NO_NEED.
            put("version/android/version.json", "{\"versionCode\":" + AppBuildConfig.VERSION_CODE
                    + ",\"apkName\":\"GIFKiller.apk\",\"log\":\"\",\"forceUpdate\":false}");
            put("version/android/share.txt", "http://downloads.example/gifkiller/version/android/GIFKiller.apk\nGIF Killer");
        } catch (Exception e) {
            // A failure here stops the runner class from loading, so no test runs without the
            // servers.
            throw new ExceptionInInitializerError(e);
        }
    }

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        this.sandbox = sandbox;
        // The call goes through the sandbox's own copy of ShadowEnvironment, since a class loaded
        // outside the sandbox is a different class. It comes before super.beforeTest so that the
        // directory is in place before the application starts.
        sandbox.bootstrappedClass(ShadowEnvironment.class).getMethod("setExternalStorageDirectory", Path.class)
                .invoke(null, external);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            // Settle is likewise called through the sandbox's copy so it acts on that sandbox's
            // looper and windows; the finally keeps the normal teardown running even if it throws.
            sandbox.bootstrappedClass(Settle.class).getMethod("run").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            super.afterTest(method, bootstrappedMethod);
        }
    }

    /** Runs in the sandbox: idles the main looper until nothing new arrives for 300 ms (3 s at most), then closes every window. */
    public static final class Settle {
        public static void run() throws InterruptedException {
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            long end = System.currentTimeMillis() + 3000;
            long quiet = System.currentTimeMillis();
            // quiet resets whenever the looper had work, so the loop ends after 300 ms with
            // nothing new or after 3 s in all; e.g. work posted at 100 ms with nothing after it
            // ends the loop near 400 ms.
            while (System.currentTimeMillis() < end && System.currentTimeMillis() - quiet < 300) {
                if (!main.isIdle()) {
                    main.idle();
                    quiet = System.currentTimeMillis();
                }
                Thread.sleep(10);
            }
            WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
            for (String name : windows.getViewRootNames()) {
                // Passing true removes each window at once rather than in a later looper pass,
                // since no further idling follows.
                windows.removeView(windows.getRootView(name), true);
            }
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
        // Any status other than 200 fails the setup at once, so no test runs against a store that
        // lacks the object.
        if (conn.getResponseCode() != 200) {
            throw new IllegalStateException("put " + key + ": " + conn.getResponseCode());
        }
    }
}
