/*
 * Provides the app's sharing features. fetchShareText replaces the volatile shareText with a
 * remote text file on a background thread, no more than once every five minutes. share builds an
 * ACTION_SEND chooser for plain text or for a bundled image asset written to disk, and shareFile
 * sends an existing file as an image. shareWebLink needs the storage permission, then opens the
 * umeng share panel with a web link and thumbnail and reports progress through ShareCallback.
 */
package com.rendalin.gifkiller.dialog;

import android.Manifest;
import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class ShareHelper {

    public static String SHARE_URL = "http://sj.qq.com/myapp/detail.htm?apkName=com.rendalin.gifkiller";
    public static volatile String shareText = "http://downloads.example/gifkiller/version/android/GIFKiller.apk\nGIF Killer，动图捕手";

    /**
     * -1 means no fetch has succeeded yet.
     */
    private static volatile long lastFetchTime = -1;
    /**
     * compareAndSet lets only one fetch run at a time; a call made while one is running fails the
     * swap and returns without starting another.
     */
    private static final AtomicBoolean fetching = new AtomicBoolean();
    private static final long CACHE_TIMEOUT_MS = 5 * 60 * 1000;

    /**
     * Returns at once and gives no callback, so callers read shareText later. Example: after a
     * success at time t, a call at t+4 min is skipped and one at t+5 min fetches again.
     */
    public static void fetchShareText() {
        final long now = System.currentTimeMillis();

        // Fetches when nothing was fetched yet or the last success is at least five minutes old,
        // and no download is running. Failed downloads leave the time unchanged, so the next call
        // retries.
        if ((lastFetchTime == -1 ||
                now - lastFetchTime >= CACHE_TIMEOUT_MS) && fetching.compareAndSet(false, true)) {
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Runs on the worker thread, so the blocking download does not hold up
                            // the caller.
                            ByteBuffer buffer = CommonUtils.downloadUrlToByteBuffer(
                                    CommonUtils.OSS_VERSION_URL + "share.txt",
                                    false, null);
                            byte[] bytes = new byte[buffer.capacity()];
                            buffer.get(bytes, 0, bytes.length);
                            InputStream in = new ByteArrayInputStream(bytes);
                            BufferedReader buffReader = new BufferedReader(new InputStreamReader(in));
                            StringBuilder builder = new StringBuilder();
                            String line;
                            while ((line = buffReader.readLine()) != null) {
                                // readLine drops line breaks, so they are put back between the
                                // lines: "a\nb" stays "a\nb".
                                if (builder.length() > 0) {
                                    builder.append("\n");
                                }
                                builder.append(line);
                            }
                            in.close();
                            // shareText is replaced only after the whole file has been read; if
                            // any exception is thrown, the previous text stays.
                            shareText = builder.toString();
                            // Stores the time the call began, not the time it ended, so the five
                            // minutes are counted from the request.
                            lastFetchTime = now;
                        } catch (NetworkErrorException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            // Cleared after success or failure alike, so a later call can start a
                            // new fetch.
                            fetching.set(false);
                        }
                    }
                }).start();
            } catch (Exception e) {
                lastFetchTime = -1;
                fetching.set(false);
            }
        }
    }

    public enum ShareType {
        IMAGE,
        TEXT,
        APK
    }

    /**
     * TEXT carries subject and text, IMAGE carries a PNG made from the asset, and APK adds no
     * extras at all; if writing the image fails, the error is printed and the chooser still opens
     * without a stream.
     */
    public static void share(Context context, ShareType type, String chooserTitle, String subject, String text, String imageAsset) {
        final Intent intent = new Intent(Intent.ACTION_SEND);

        if (type == ShareType.TEXT) {
            intent.setType("text/plain");// 纯文本
        } else {
            intent.setType("*/*");
        }
        switch (type) {
            case TEXT:
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                break;
            case IMAGE:
                try {
                    InputStream asset = context.getResources().getAssets().open(imageAsset);
                    Bitmap bitmap = BitmapFactory.decodeStream(asset);
                    asset.close();
                    // The same file name is used for every share, so each image share replaces the
                    // previous file.
                    File file = new File(CommonUtils.APP_DIR + "gifkiller.png");
                    if (file.exists()) {
                        file.delete();
                    }
                    FileOutputStream out = new FileOutputStream(file);
                    // The finally closes the stream even if compress or flush throws.
                    try {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                    } finally {
                        out.close();
                    }
                    intent.putExtra(Intent.EXTRA_STREAM, CommonUtils.getFileUri(context, file));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case APK:
                break;
        }
        // Lets the chooser start from a non-Activity context, which has no task of its own.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(intent, chooserTitle));
    }


    /**
     * setFlags replaces all earlier flags, so the grant flags are added after it with addFlags to
     * keep NEW_TASK; they give the receiving app read and write access to the file's URI.
     */
    public static void shareFile(Context context, File file) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, CommonUtils.getFileUri(context, file));
        context.startActivity(Intent.createChooser(intent, "分享  \"" + file.getName() + "\""));
    }





    /**
     * Passed with the permission request, so the Activity can tell this result apart in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE = 180;

    /**
     * Opens the share panel with the download link once the storage
     * permission is granted.
     */
    public static void shareWebLink(Activity activity, String subject, String title, String description, String imageUrl, final ShareCallback callback) {
        // Does nothing while the settings dialog from requestWithDialog is open.
        if (PermissionHelper.isDialogShowing()) {
            return;
        }
        PermissionHelper helper = PermissionHelper.create(activity);
        // When the permission is missing, the system prompt is shown and the method returns;
        // sharing happens only on a later call made once it is granted.
        if (!helper.requestPermissions(REQUEST_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return;
        }

        // onResult, onError and onCancel all end in onFinish, so callers see each outcome as the
        // end of sharing; only onStart is different.
        UMShareListener umShareListener = new UMShareListener() {
            @Override
            public void onStart(SHARE_MEDIA platform) {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onResult(SHARE_MEDIA platform) {
                Log.e("TAG", "umeng share 成功");
                if (callback != null) {
                    callback.onFinish();
                }
            }

            @Override
            public void onError(SHARE_MEDIA platform, Throwable t) {
                Log.e("TAG", "umeng share err: " + t.getMessage());
                if (callback != null) {
                    callback.onFinish();
                }
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {
                Log.e("TAG", "umeng share 取消");
                if (callback != null) {
                    callback.onFinish();
                }
            }
        };

        UMWeb web = new UMWeb("http://downloads.example/gifkiller/version/android/GIFKiller.apk");
        UMImage image = new UMImage(activity, "http://downloads.example/gifkiller/res/shot/main.png");//网络图片
        image.compressStyle = UMImage.CompressStyle.QUALITY;
        web.setTitle(title);//标题
        web.setDescription(description);//描述
        web.setThumb(image);
        // The panel offers just the four listed targets, with empty text beside the web media.
        new ShareAction(activity).withMedia(web)
                .withText("")
                .setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE)
                .setCallback(umShareListener)
                .open();
    }

    public static abstract class ShareCallback {

        public abstract void onStart();

        public abstract void onFinish();
    }

}
