/*
 * Shared file, network and intent helpers. The paths and store addresses are computed once when
 * the class loads, from the external storage directory and the oss.baseUrl property, so both must
 * be set before its first use. checkUpdateInBackground reads the version descriptor through
 * downloadUrlToByteBuffer on its own thread and fetches a newer APK if there is one. It reports
 * through one of three broadcasts sent with UPDATE_PERMISSION. installApk hands such an APK to the
 * system installer through getFileUri.
 */
package com.rendalin.gifkiller.dialog;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.rendalin.gifkiller.AppBuildConfig;
import com.rendalin.gifkiller.R;
import com.rendalin.gifkiller.oss.OssClient;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class CommonUtils {

    /**
     * Read once when the class initializes; a later change to the external storage directory does
     * not move it.
     */
    public static final String APP_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/GIFKiller/";
    public static final String GIF_DIR = APP_DIR + "gif/";

    /**
     * The object store's address; the system property oss.baseUrl points it elsewhere (e.g. a local stand-in).
     */
    public static final String OSS_BASE_URL = System.getProperty("oss.baseUrl", "http://downloads.example/gifkiller/");
    public static final String OSS_VERSION_URL = OSS_BASE_URL + "version/android/";

    public static final String ACTION_UPDATE_SUCCESS = "com.rendalin.gifkiller.APP_UPDATE_ACTION_SUCCESS";
    public static final String ACTION_UPDATE_NO_NEED = "com.rendalin.gifkiller.APP_UPDATE_ACTION_NO_NEED";
    public static final String ACTION_UPDATE_FAILED = "com.rendalin.gifkiller.APP_UPDATE_ACTION_FAILED";
    /** The signature permission that the update broadcasts are sent and received with, so they stay inside this app. */
    public static final String UPDATE_PERMISSION = "com.rendalin.gifkiller.permission.APP_UPDATE";

    /**
     * Lower-case MD5 hex of the UTF-8 bytes; null gives null.
     */
    public static String md5Hex(String text) {
        if (text == null) {
            return null;
        }
        try {
            // Masking with 0xff turns the signed byte into 0 to 255 before formatting, so byte -1
            // becomes "ff" rather than a sign-extended value, and every byte gives exactly two
            // digits.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Checked exceptions from the digest lookup and the encoding are rethrown unchecked,
            // so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    public static void copyFile(File src, File dst) throws IOException {
        // The nested finally blocks close the output before the input, and each is closed even
        // when the copy or the other close fails; an existing dst is overwritten.
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * A content URI from the app's file provider on API 24 and up, a file URI below.
     */
    public static Uri getFileUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority, the package name plus ".fileprovider", must equal the provider
            // authority declared for the app. On API 24 and up, handing a file URI to another app
            // throws FileUriExposedException.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }

    /**
     * GETs the url and returns a buffer of exactly the bytes read. A false from cb.onProgress
     * stops the download with InterruptedException.
     */
    public static ByteBuffer downloadUrlToByteBuffer(String url, boolean useCaches, OssClient.OssCallback cb)
            throws NetworkErrorException, InterruptedException, IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setUseCaches(useCaches);
        // Both limits are in milliseconds: five seconds to connect and five seconds for each read.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        InputStream in;
        try {
            // Any status outside 200 to 299 fails; e.g. 404 divides to 4 and 304 to 3.
            // NetworkErrorException is not an IOException, so the catch below lets it through
            // unchanged.
            if (conn.getResponseCode() / 100 != 2) {
                throw new NetworkErrorException("download failed: " + conn.getResponseCode() + " " + url);
            }
            in = conn.getInputStream();
        } catch (IOException e) {
            // Only failures to connect or to get the response are wrapped here; an IOException
            // inside the read loop below propagates as is.
            throw new NetworkErrorException("can not connect to url: " + url, e);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
                // The count is the bytes read so far. The total is getContentLength, which is -1
                // when the server sends no length, so callbacks must handle an unknown total.
                if (cb != null && !cb.onProgress(out.size(), conn.getContentLength())) {
                    cb.onInterrupted();
                    throw new InterruptedException("download interrupted: " + url);
                }
            }
        } finally {
            // Stream and connection are released on success, on interruption and on a read error
            // alike; onComplete then runs only after the whole body has been read.
            in.close();
            conn.disconnect();
        }
        if (cb != null) {
            cb.onComplete();
        }
        // toByteArray has exactly the body's length, so callers may read array() directly, as
        // checkUpdateInBackground does.
        return ByteBuffer.wrap(out.toByteArray());
    }

    public static void sendFeedbackEmail(Activity activity) {
        // ACTION_SENDTO with a mailto URI offers only apps that handle email; the subject carries
        // the app name and version.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@downloads.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " " + AppBuildConfig.VERSION_NAME);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.contact_send_email)));
    }

    /**
     * Opens QQ's join-group page for the group key; false when QQ is not installed.
     */
    public static boolean openQqContact(Activity activity, String key) {
        // The group key is appended as given to the already-encoded link, without further
        // encoding.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
        try {
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads version.json ({"versionCode", "apkName", "log", "forceUpdate"}) from the store. A newer
     * version's APK is downloaded into APP_DIR and SUCCESS is broadcast with its path, log and force
     * flag; otherwise NO_NEED, and FAILED on any error.
     */
    public static void checkUpdateInBackground(final Context context) {
        // The application context keeps the thread from holding on to a calling Activity while the
        // network work runs.
        final Context app = context.getApplicationContext();
        new Thread("CheckUpdateThread") {
            @Override
            public void run() {
                Intent result;
                try {
                    // Caches are off so that a stale descriptor cannot hide a newer version.
                    ByteBuffer buffer = downloadUrlToByteBuffer(OSS_VERSION_URL + "version.json", false, null);
                    JSONObject version = new JSONObject(new String(buffer.array(), "UTF-8"));
                    // Only a strictly greater versionCode counts, and an equal one gives NO_NEED.
                    // A missing versionCode or apkName throws JSONException and ends as FAILED,
                    // while log and forceUpdate default to "" and false.
                    if (version.getInt("versionCode") > AppBuildConfig.VERSION_CODE) {
                        String apkName = version.getString("apkName");
                        File apk = new File(APP_DIR + apkName);
                        // The APK is saved in APP_DIR under the name given by the descriptor; any
                        // failure here also lands in the catch and broadcasts FAILED.
                        OssClient.downloadFile(null, null, null, null, OSS_VERSION_URL + apkName, false, apk.getAbsolutePath(), null);
                        result = new Intent(ACTION_UPDATE_SUCCESS);
                        result.putExtra("apkPath", apk.getAbsolutePath());
                        result.putExtra("apkLog", version.optString("log"));
                        result.putExtra("apkForceUpdate", version.optBoolean("forceUpdate"));
                    } else {
                        result = new Intent(ACTION_UPDATE_NO_NEED);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    result = new Intent(ACTION_UPDATE_FAILED);
                }
                // Exactly one broadcast goes out per call, and only receivers holding
                // UPDATE_PERMISSION get it.
                app.sendBroadcast(result, UPDATE_PERMISSION);
            }
        }.start();
    }

    public static void installApk(Context context, String apkPath) throws FileNotFoundException {
        File apk = new File(apkPath);
        // Checked first, so a missing file fails here with its path rather than inside the
        // installer.
        if (!apk.exists()) {
            throw new FileNotFoundException(apkPath);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getFileUri(context, apk), "application/vnd.android.package-archive");
        // NEW_TASK is required when the context is not an Activity, and the read grant lets the
        // installer open the content URI from getFileUri.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
