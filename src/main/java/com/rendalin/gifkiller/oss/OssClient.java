/*
 * Wraps object storage requests in blocking static calls built on HttpURLConnection: upload,
 * download to memory or to a file, delete, paged listing, copy, copy-then-delete rename, existence
 * check and metadata lookup. Each call defines a local Thread subclass, starts it and joins it.
 * The worker leaves its result or exception in public fields, which the caller reads after the
 * join, rethrowing any stored exception. With useAccessToken set, the URL is the region base plus
 * the object name, and the request carries a Date header and an HMAC-SHA1 Authorization header
 * from buildAuthorization; otherwise the object name alone must form the URL. Progress and
 * outcomes reach an OssCallback on the worker thread.
 */
package com.rendalin.gifkiller.oss;

import android.accounts.NetworkErrorException;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.xmlpull.v1.XmlPullParser;

public class OssClient {

    /**
     * Together with HTTP_MAX_SUCCESS this bounds the inclusive 200..299 range that every request
     * here treats as success; any other status, such as 404, takes the failure path.
     */
    public static final int HTTP_OK = 200;
    public static final int HTTP_MAX_SUCCESS = 299;

    /**
     * Holder for one object's metadata. listObjects fills key, etag and size from each listing
     * entry and leaves lastModified null. getFileInfo fills all four from the HEAD reply headers,
     * storing the full request URL as key and Content-Length as size.
     */
    public static class OssFileInfo {
        public String key;
        public String etag;
        public String lastModified;
        public long size;

        /**
         * Returns the text after the last slash of key: "a/b/c.gif" has its last slash at index 3,
         * so the result is "c.gif". A key with no slash comes back whole, a key ending in a slash
         * such as "dir/" gives "", and a null key gives null.
         */
        public String getFileName() {
            if (key == null) {
                return null;
            }

            if (key.isEmpty()) {
                return "";
            }

            int pos = key.lastIndexOf("/");
            if (pos == -1) {
                return key;
            }

            return key.substring(pos + 1);
        }
    }

    /**
     * Notifications arrive on the worker threads, not on the thread that called the OssClient
     * method, so code that touches the UI must hand work back to its own thread. Each callback
     * runs inline on the worker, so a slow callback slows the transfer. Every operation accepts a
     * null callback and then reports nothing.
     */
    public interface OssCallback {
        /**
         * Receives the bytes moved so far and the total. Downloads stop when this returns false,
         * calling onInterrupted and ending with an exception; uploads ignore the return value. On
         * downloads total is -1 when the server sends no Content-Length.
         */
        boolean onProgress(long transferred, long total);

        /**
         * Called by downloadBuffer and downloadFile after the last byte is stored; uploadFile
         * reports success through onEtag instead.
         */
        void onComplete();

        /**
         * Only uploadFile calls this, and only for a non-2xx reply; downloadFile reports its
         * failures through onInterrupted.
         */
        void onFailure();

        void onInterrupted();

        /**
         * uploadFile passes its own tag argument here, not the ETag header; the header value is
         * that method's return value.
         */
        void onEtag(String tag);

        /**
         * Fired by doesObjectExist with true on a 2xx reply and false on any other status; a
         * failure before a status is known fires onExistFailed instead.
         */
        void onExists(boolean exists);

        /**
         * getFileInfo calls this with true and the filled info on success, and with false and null
         * on a non-2xx reply; a failure before a status arrives calls neither.
         */
        void onFileInfo(boolean success, OssFileInfo fileInfo);

        /**
         * copyObject reports through onCopied or onCopyFailed, and deleteObject through onDeleted
         * or onDeleteFailed; renameObject triggers one pair after the other. The failed variants
         * fire only for a non-2xx reply, not when the connection itself fails.
         */
        void onCopied();

        void onCopyFailed();

        void onExistFailed();

        void onDeleted();

        void onDeleteFailed();

        /**
         * Called once per fetched page with the whole accumulated result list, so a paged listing
         * calls it several times with a growing list.
         */
        void onListed(List<OssFileInfo> listedFiles);

        /**
         * Fires on a non-2xx listing reply, after its error body has been read, or when parsing
         * the XML reply fails.
         */
        void onListFailed();
    }

    /**
     * Connect and read timeout in milliseconds, applied by uploadFile, downloadFile, deleteObject,
     * listObjects and getFileInfo; downloadBuffer, copyObject and doesObjectExist leave
     * HttpURLConnection's defaults.
     */
    private static final int TIMEOUT_MS = 5000;

    /**
     * PUTs the local file as the object body and returns the ETag header of the 2xx reply, or null
     * if the reply has none. A null object name or path ends in NullPointerException, a malformed
     * URL in InvalidParameterException, an unopenable file in FileNotFoundException, and a failure
     * before the output stream exists in NetworkErrorException. Anything after that, including a
     * non-2xx reply, reaches the caller as IOException.
     */
    public static String uploadFile(final String ossRegionUrl,
                                    final String bucket,
                                    final String accessKeyId,
                                    final String accessKeySecret,
                                    final String ossObjectName,
                                    final boolean useAccessToken,
                                    final String localFilePath,
                                    final OssCallback cb,
                                    final String tag) throws Exception {
        // Runs the whole upload on its own thread; etag and error are written by run and read by
        // uploadFile only after join, which makes those writes visible to the caller.
        class UploadFileToUrlExecutor extends Thread {
            public String etag;
            public Exception error;
            public HttpURLConnection urlConnection;

            public UploadFileToUrlExecutor(String threadName) {
                super(threadName);
            }

            @Override
            public void run() {
                // Thread.run does nothing here because no Runnable was passed to the constructor;
                // the real work follows.
                super.run();
                try {
                    if (ossObjectName == null) {
                        throw new NullPointerException("OSSKit.uploadFileToUrl: url is null");
                    }

                    if (localFilePath == null) {
                        throw new NullPointerException("OSSKit.uploadFileToUrl: file name is null");
                    }

                    OutputStream os = null;
                    // Both streams start null so the finally block closes only what was opened: a
                    // failure opening the file leaves both null and nothing to close.
                    FileInputStream fis = null;

                    try {
                        //创建本地文件对象
                        File ossFile = new File(localFilePath);
                        fis = new FileInputStream(ossFile);
                        // With useAccessToken false the base is empty, so ossObjectName must
                        // itself be an absolute URL; a bare object name then fails in new URL and
                        // surfaces as InvalidParameterException.
                        String urlBase = useAccessToken ? ossRegionUrl : "";
                        URL url = new URL(urlBase + ossObjectName);

                        // Sets a process-wide system property, so it stays set for every later
                        // connection in the process, not only this one.
                        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setConnectTimeout(TIMEOUT_MS);
                        urlConnection.setReadTimeout(TIMEOUT_MS);
                        urlConnection.setRequestMethod("PUT");
                        urlConnection.setDoOutput(true);
                        urlConnection.setRequestProperty("Content-Type", "application/octet-stream");
                        // The declared length is the file size at this moment, taken before any
                        // byte is read.
                        urlConnection.setRequestProperty("Content-Length", String.valueOf(ossFile.length()));

                        // The string to sign is the method, an empty line, the content type, the
                        // date, and then the resource "/" + bucket + "/" + object name, each
                        // ending in a newline except the last. The server rebuilds this string
                        // from the request, so the Content-Type and Date headers sent must equal
                        // the values signed here; that is why dateString is both signed and sent.
                        if (useAccessToken) {
                            String contentType = "application/octet-stream";
                            String dateString = currentGmtDate();
                            String strings = "";
                            strings += "PUT\n";
                            strings += "\n";
                            strings += contentType + "\n";
                            strings += dateString + "\n";
                            strings += "/" + bucket + "/";
                            strings += ossObjectName;

                            String signature;

                            try {
                                // A failed signature leaves an empty Authorization header rather
                                // than stopping the call; the request still goes out, and the
                                // server's rejection becomes the failure.
                                signature = buildAuthorization(accessKeyId, accessKeySecret, strings);
                            } catch (Exception e) {
                                Log.e("OSSException", "Get OSSKit signature failed!");
                                signature = "";
                            }

                            urlConnection.setRequestProperty("Date", dateString);
                            urlConnection.setRequestProperty("Authorization", signature);
                        }

                        // Getting the output stream opens the connection, so from here on os is
                        // non-null and the catch below reports later failures as IOException
                        // rather than as a connection error.
                        os = urlConnection.getOutputStream();
                        long totalFileSize = ossFile.length();
                        long uploadedSize = 0;
                        // Copies in 100 KiB chunks of 102400 bytes and reports cumulative bytes
                        // after each write: a 250000-byte file gives progress calls at 102400,
                        // 204800 and 250000. The boolean from onProgress is not checked, so an
                        // upload cannot be cancelled through it.
                        byte[] b = new byte[1024 * 100];
                        int len;
                        while ((len = fis.read(b, 0, b.length)) != -1) {
                            os.write(b, 0, len);
                            uploadedSize += len;
                            if (cb != null) {
                                cb.onProgress(uploadedSize, totalFileSize);
                            }
                        }
                        os.flush();
                        // getResponseCode completes the request and waits for the status line; the
                        // ETag header and the error stream are only available after it.
                        int iResponseCode = urlConnection.getResponseCode();
                        if (iResponseCode >= HTTP_OK && iResponseCode <= HTTP_MAX_SUCCESS) {
                            etag = urlConnection.getHeaderField("ETag");
                            if (cb != null) {
                                cb.onEtag(tag);
                            }
                        } else {
                            //如果返回的状态码不是2xx，则抛出已知错误并将错误记录到日志中
                            try {
                                // The error body is read only to log it alongside the status code.
                                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                                String line;
                                StringBuffer errorbf = new StringBuffer();
                                while ((line = br.readLine()) != null) {
                                    errorbf.append(line);
                                }
                                String errorCode = new String(String.valueOf(urlConnection.getResponseCode()) + " ");
                                String errorMessage = errorbf.toString();
                                Log.e("OSSKitException", "code:" + errorCode + "error: " + errorMessage);
                            } finally {
                                urlConnection.disconnect();
                                // the failure is reported even when the error body cannot be read
                                if (cb != null) {
                                    cb.onFailure();
                                }
                                throw new NetworkErrorException("OSSKit.uploadBufferToUrl: uploading failed");
                            }
                        }
                    } catch (MalformedURLException e) {
                        throw new InvalidParameterException("OSSKit.uploadFileToUrl: bad url format");
                    } catch (FileNotFoundException e) {
                        throw new FileNotFoundException("OSSKit.uploadFileToUrl: file does not exist");
                    } catch (Exception e) {
                        // os shows how far the upload got: null means no connection stream was
                        // obtained, so the failure counts as a connection error, while non-null
                        // covers the copy loop and the non-2xx path above, whose
                        // NetworkErrorException is turned into IOException here.
                        if (os == null) {
                            throw new NetworkErrorException("OSSKit.uploadFileToUrl: can not connect to url:" + ossObjectName);
                        } else {
                            throw new IOException("OSSKit.uploadFileToUrl: error occurred while uploading");
                        }
                    } finally {
                        if (os != null) {
                            os.close();
                        }
                        if (fis != null) {
                            fis.close();
                        }
                    }
                } catch (Exception e) {
                    // Every exception, including the NullPointerExceptions for missing arguments,
                    // is parked in error for uploadFile to rethrow on the calling thread; nothing
                    // escapes run itself.
                    error = e;
                }
            }

            /**
             * Thread.interrupt alone does not unblock socket I/O, so the connection is also
             * dropped, which makes a blocked read or write fail and lets run finish through its
             * catch blocks.
             */
            @Override
            public void interrupt() {
                super.interrupt();
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            /**
             * Blocks until run finishes. If the waiting thread is interrupted, the worker is
             * interrupted and disconnected and the wait starts again, so the call still returns
             * only after the worker ends and its fields are final. Catching the interrupt clears
             * the waiting thread's interrupt flag.
             */
            public void await() {
                try {
                    join();
                } catch (InterruptedException e) {
                    interrupt();
                    e.printStackTrace();
                    await();
                }
            }
        }

        // Starting and then joining makes uploadFile synchronous for its caller while the network
        // I/O runs on the worker, so Android's check against network access on the main thread is
        // not triggered; the calling thread still blocks for the whole transfer.
        UploadFileToUrlExecutor executor = new UploadFileToUrlExecutor("uploadFileToUrl");
        executor.start();
        executor.await();

        // The stored exception is rethrown as it is, so callers see the exception types set in run
        // rather than a wrapper.
        if (executor.error != null) {
            throw executor.error;
        }
        return executor.etag;
    }

    //------------------------------------------------------------------------------

    public static ByteBuffer downloadBuffer(final String ossRegionUrl,
                                            final String bucket,
                                            final String accessKeyId,
                                            final String accessKeySecret,
                                            final String ossObjectName,
                                            final boolean useAccessToken,
                                            final OssCallback cb) throws Exception {
        //- 此处注意， downloadBuffer函数要求返回一个ByteBuffer对象，
        class DownloadUrlToByteBufferExecutor extends Thread {
            /**
             * Downloads the whole object into a heap ByteBuffer sized from Content-Length, or to 1
             * MiB when the server sends no length and then cut to the bytes received.
             */
            public ByteBuffer buffer;
            /**
             * error is set by run and read by downloadBuffer after join; buffer stays null
             * whenever error is set, because it is assigned only after the loop and onComplete
             * have finished.
             */
            public Exception error;
            public HttpURLConnection urlConnection;

            public DownloadUrlToByteBufferExecutor(String threadName) {
                super(threadName);
            }

            @Override
            public void run() {
                super.run();
                try {
                    if (ossObjectName == null) {
                        throw new NullPointerException("OSS downloadUrlToByteBuffer: url is null");
                    }
                    InputStream imageStream = null;
                    try {
                        // Same URL rule as uploads: without an access token ossObjectName must be
                        // a full URL.
                        String urlBase = useAccessToken ? ossRegionUrl : "";
                        urlConnection = (HttpURLConnection) (new URL(urlBase + ossObjectName)).openConnection();
                        urlConnection.setRequestMethod("GET");
                        // With identity encoding, Content-Length stays equal to the object's byte
                        // count, which sizes the buffer below and serves as the progress total.
                        urlConnection.setRequestProperty("Accept-Encoding", "identity"); // Disable gzip

                        // Signs a GET with an empty content-type line and sends no Content-Type
                        // header, so the signed value and the request agree on it being empty.
                        if (useAccessToken) {
                            String contentType = "";
                            String dateString = currentGmtDate();
                            String strings = "";
                            strings += "GET\n";
                            strings += "\n";
                            strings += contentType + "\n";
                            strings += dateString + "\n";
                            strings += "/" + bucket + "/";
                            strings += ossObjectName;

                            String signature;
                            try {
                                signature = buildAuthorization(accessKeyId, accessKeySecret, strings);
                            } catch (Exception e) {
                                Log.e("OSSException", "Get OSS signature failed!");
                                signature = "";
                            }

                            urlConnection.setRequestProperty("Date", dateString);
                            urlConnection.setRequestProperty("Authorization", signature);
                        }

                        // connect sends the request; getInputStream then throws for an error
                        // status, which lands in the generic catch as a connection error because
                        // imageStream is still null.
                        urlConnection.connect();
                        imageStream = urlConnection.getInputStream();
                            /*直接写入ByteBuffer*/
                        int downloadedBytes = 0;
                        // getContentLength gives -1 when the header is missing or the length
                        // exceeds the int range. Example: a 300000-byte reply with the header gets
                        // a 300000-byte buffer that the loop fills exactly, and each progress call
                        // reports 300000 as its total.
                        int dataSize = urlConnection.getContentLength();
                        ByteBuffer bf = ByteBuffer.allocate((dataSize >= 0) ? dataSize : (1024 * 1024));
                        byte[] b = new byte[1024 * 100];
                        int len;
                        while ((len = imageStream.read(b, 0, b.length)) != -1) {
                            bf.put(b, 0, len);
                            downloadedBytes += len;
                            if (cb != null) {
                                // Returning false from onProgress stops the download:
                                // onInterrupted fires, then the InterruptedException is caught
                                // below and, since imageStream is open, rethrown as IOException,
                                // leaving buffer null.
                                if (!cb.onProgress(downloadedBytes, dataSize)) {
                                    cb.onInterrupted();
                                    throw new InterruptedException("OSS downloadUrlToByteBuffer: downloading is interrupted");
                                }
                            }
                        }
                        if (cb != null) {
                            cb.onComplete();
                        }
                        // After the puts, the buffer's position sits past the last byte; rewind
                        // resets it to 0 so readers start at the first byte, while the limit stays
                        // at the capacity.
                        buffer = dataSize >= 0 ? bf : ByteBuffer.wrap(Arrays.copyOf(bf.array(), downloadedBytes));
                        buffer.rewind();
                    } catch (MalformedURLException e) {
                        throw new InvalidParameterException("OSS downloadUrlToByteBuffer: bad url format");
                    } catch (Exception e) {
                        // Errors are printed, then sorted: without an input stream the request
                        // never produced a readable reply, error statuses included; with one, the
                        // body failed partway or the download was stopped through onProgress. No
                        // failure callback is called on this path.
                        e.printStackTrace();
                        if (imageStream == null) {
                            throw new NetworkErrorException("OSS downloadUrlToByteBuffer: can not connect to url:" + ossObjectName);
                        } else {
                            throw new IOException("OSS downloadUrlToByteBuffer: error occurred while downloading");
                        }
                    } finally {
                        if (imageStream != null) {
                            imageStream.close();
                        }
                    }
                } catch (Exception e) {
                    error = e;
                }
            }

            @Override
            public void interrupt() {
                super.interrupt();
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            public void await() {
                try {
                    join();
                } catch (InterruptedException e) {
                    interrupt();
                    e.printStackTrace();
                    await();
                }
            }
        }

        // Same start-and-join pattern as uploadFile: the caller blocks until the worker ends, then
        // rethrows its error or returns its buffer.
        DownloadUrlToByteBufferExecutor executor = new DownloadUrlToByteBufferExecutor("downloadUrlToByteBuffer");
        executor.start();
        executor.await();

        if (executor.error != null) {
            throw executor.error;
        }
        return executor.buffer;
    }

    /**
     * Takes the buffer's whole backing array, which holds exactly the bytes received.
     */
    public static DownloadedData downloadData(final String ossRegionUrl,
                                              final String bucket,
                                              final String accessKeyId,
                                              final String accessKeySecret,
                                              final String ossObjectName,
                                              final boolean useAccessToken,
                                              final OssCallback cb) throws Exception {
        // Any exception from downloadBuffer passes through unchanged, and fromBytes receives the
        // buffer's backing array through array().
        return DownloadedData.fromBytes(downloadBuffer(ossRegionUrl, bucket, accessKeyId, accessKeySecret, ossObjectName, useAccessToken, cb).array());
    }

    public static void downloadFile(final String ossRegionUrl,
                                    final String bucket,
                                    final String accessKeyId,
                                    final String accessKeySecret,
                                    final String ossObjectName,
                                    final boolean useAccessToken,
                                    final String localFilePath,
                                    final OssCallback cb) throws Exception {
        // Streams the object into a sibling file named localFilePath plus ".temp" and moves it
        // over localFilePath only after the last byte, so the target file only ever receives a
        // completed download.
        class DownloadUrlToFileExecutor extends Thread {
            public Exception error;
            public HttpURLConnection urlConnection;

            public DownloadUrlToFileExecutor(String threadName) {
                super(threadName);
            }

            @Override
            public void run() {
                super.run();
                try {
                    if (ossObjectName == null) {
                        throw new NullPointerException("OSS downloadUrlToFile: url is null");
                    }
                    if (localFilePath == null) {
                        throw new NullPointerException("OSS downloadUrlToFile: file name is null");
                    }

                    InputStream is = null;
                    FileOutputStream fos = null;
                    try {
                        String urlBase = useAccessToken ? ossRegionUrl : "";
                        URL url = new URL(urlBase + ossObjectName);
                        urlConnection = (HttpURLConnection) (url).openConnection();
                        urlConnection.setConnectTimeout(TIMEOUT_MS);
                        urlConnection.setReadTimeout(TIMEOUT_MS);
                        urlConnection.setRequestMethod("GET");
                        urlConnection.setRequestProperty("Accept-Encoding", "identity"); // Disable gzip

                        if (useAccessToken) {
                            String contentType = "";
                            String dateString = currentGmtDate();
                            String strings = "";
                            strings += "GET\n";
                            strings += "\n";
                            strings += contentType + "\n";
                            strings += dateString + "\n";
                            strings += "/" + bucket + "/";
                            strings += ossObjectName;

                            String signature;
                            try {
                                signature = buildAuthorization(accessKeyId, accessKeySecret, strings);
                            } catch (Exception e) {
                                Log.e("OSSException", "Get OSS signature failed!");
                                signature = "";
                            }

                            urlConnection.setRequestProperty("Date", dateString);
                            urlConnection.setRequestProperty("Authorization", signature);
                        }

                        // getInputStream on the next line throws for an error status before the
                        // temp file is created, so a rejected request leaves no ".temp" file
                        // behind.
                        urlConnection.connect();
                        is = urlConnection.getInputStream();
                            /*先写到本地临时文件*/
                        fos = new FileOutputStream(localFilePath + ".temp");
                        // Progress counts are ints, and the total passed to onProgress is -1 when
                        // no Content-Length arrives.
                        int downloadedBytes = 0;
                        int dataSize = urlConnection.getContentLength();
                        byte[] b = new byte[1024 * 100];
                        int len;
                        while ((len = is.read(b, 0, b.length)) != -1) {
                            fos.write(b, 0, len);
                            downloadedBytes += len;
                            if (cb != null) {
                                // A false return stops the loop: onInterrupted fires here and
                                // again in the catch below, then the call ends with IOException,
                                // leaving the partial ".temp" file in place and the target
                                // untouched.
                                if (!cb.onProgress(downloadedBytes, dataSize)) {
                                    cb.onInterrupted();
                                    throw new InterruptedException("OSS downloadUrlToFile: downloading is interrupted");
                                }
                            }
                        }
                        fos.flush();
                        //下载完成，重命名
                        File oldFile = new File(localFilePath + ".temp");
                        File newFile = new File(localFilePath);
                        // An existing target is removed first so the temp file can take its name
                        // through renameTo.
                        if (newFile.exists())
                            newFile.delete();
                        oldFile.renameTo(newFile);
                        if (cb != null) {
                            cb.onComplete();
                        }
                    } catch (MalformedURLException e) {
                        // Every failure in this method, a malformed URL included, is reported as
                        // onInterrupted.
                        if (cb != null) {
                            cb.onInterrupted();
                        }
                        throw new InvalidParameterException("OSS downloadUrlToFile: bad url format");
                    } catch (Exception e) {
                        if (cb != null) {
                            cb.onInterrupted();
                        }
                        // A null input stream means the request failed before a readable reply,
                        // error statuses included; otherwise the failure happened while streaming
                        // or was requested through onProgress.
                        if (is == null) {
                            throw new NetworkErrorException("OSS downloadUrlToFile: can not connect to url:" + ossObjectName);
                        } else {
                            throw new IOException("OSS downloadUrlToFile: error occured while downloading");
                        }
                    } finally {
                        if (is != null) {
                            is.close();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                    }
                } catch (Exception e) {
                    error = e;
                }
            }

            @Override
            public void interrupt() {
                super.interrupt();
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            public void await() {
                try {
                    join();
                } catch (InterruptedException e) {
                    interrupt();
                    e.printStackTrace();
                    await();
                }
            }
        }

        DownloadUrlToFileExecutor executor = new DownloadUrlToFileExecutor("downloadUrlToFile");
        executor.start();
        executor.await();

        if (executor.error != null) {
            throw executor.error;
        }
    }

    //------------------------------------------------------------------------------

    public static void deleteObject(final String ossRegionUrl,
                               final String bucket,
                               final String accessKeyId,
                               final String accessKeySecret,
                               final String ossObjectName,
                               final boolean useAccessToken,
                               final OssCallback cb) throws Exception {
        // Sends DELETE for the object and reports onDeleted on a 2xx reply.
        class DeleteUrlExecutor extends Thread {
            public Exception error;
            public HttpURLConnection urlConnection;

            public DeleteUrlExecutor(String threadName) {
                super(threadName);
            }

            @Override
            public void run() {
                super.run();
                try {
                    if (ossObjectName == null) {
                        throw new NullPointerException("OSS.delete: url is null");
                    }
                    try {
                        String urlBase = useAccessToken ? ossRegionUrl : "";
                        urlConnection = (HttpURLConnection) (new URL(urlBase + ossObjectName)).openConnection();
                        urlConnection.setConnectTimeout(TIMEOUT_MS);
                        urlConnection.setReadTimeout(TIMEOUT_MS);
                        urlConnection.setRequestMethod("DELETE");

                        // Delete signs the form-urlencoded content type and therefore also sends
                        // that Content-Type header; both sit in this branch, so the signed line
                        // and the header always match.
                        if (useAccessToken) {
                            String dateString = currentGmtDate();
                            String stringToSign = "";
                            stringToSign += "DELETE\n";
                            stringToSign += "\n";
                            stringToSign += "application/x-www-form-urlencoded" + "\n";
                            stringToSign += dateString + "\n";
                            stringToSign += "/" + bucket + "/";
                            stringToSign += ossObjectName;

                            String signature;
                            try {
                                signature = buildAuthorization(accessKeyId, accessKeySecret, stringToSign);
                            } catch (Exception e) {
                                Log.e("OSSException", "Get OSS signature failed!");
                                signature = "";
                            }

                            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                            urlConnection.setRequestProperty("Date", dateString);
                            urlConnection.setRequestProperty("Authorization", signature);
                        }

                        // getResponseCode sends the request, so every header must be set before
                        // this call.
                        int iResponseCode = urlConnection.getResponseCode();
                        if (iResponseCode >= HTTP_OK && iResponseCode <= HTTP_MAX_SUCCESS) {
                            if (cb != null) {
                                cb.onDeleted();
                            }
                        } else {
                            try {
                                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                                String line;
                                StringBuffer errorbf = new StringBuffer();
                                while ((line = br.readLine()) != null) {
                                    errorbf.append(line);
                                }
                                String errorCode = new String(String.valueOf(urlConnection.getResponseCode()) + " ");
                                String errorMessage = errorbf.toString();
                                Log.e("OSSException", "code:" + errorCode + "error: " + errorMessage);
                            } finally {
                                urlConnection.disconnect();
                                // the failure is reported even when the error body cannot be read
                                if (cb != null) {
                                    cb.onDeleteFailed();
                                }
                                throw new NetworkErrorException("OSS.delete: delete failed");
                            }
                        }
                    } catch (MalformedURLException e) {
                        throw new InvalidParameterException("OSS.delete: bad url format");
                    } catch (Exception e) {
                        throw new NetworkErrorException("OSS.delete: can not connect to url:" + ossObjectName);
                    }
                } catch (Exception e) {
                    error = e;
                }
            }

            @Override
            public void interrupt() {
                super.interrupt();
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            public void await() {
                try {
                    join();
                } catch (InterruptedException e) {
                    interrupt();
                    e.printStackTrace();
                    await();
                }
            }
        }

        DeleteUrlExecutor executor = new DeleteUrlExecutor("delete");
        executor.start();
        executor.await();

        if (executor.error != null) {
            throw executor.error;
        }
    }

    //------------------------------------------------------------------------------

    public static void listObjects(final List<OssFileInfo> result,
                                   final String ossRegionUrl,
                                   final String bucket,
                                   final String accessKeyId,
                                   final String accessKeySecret,
                                   final String prefix,
                                   final String startKey,
                                   final boolean useAccessToken,
                                   final OssCallback cb) throws Exception {
        // Fetches one page of up to 100 entries starting after startKey, appends them to result,
        // and starts another listObjects call for the next page when the page came back full.
        class ListObjectExecutor extends Thread {
            public Exception error;
            public HttpURLConnection urlConnection;

            public ListObjectExecutor(String threadName) {
                super(threadName);
            }

            @Override
            public void run() {
                super.run();
                try {
                    // oldCount lets the page-size check below count only the entries this page
                    // added, since result still holds entries from earlier pages and from the
                    // caller.
                    int oldCount = result.size();

                    String marker = startKey;
                    // A null startKey becomes empty, so the first page sends "marker=" with
                    // nothing after it.
                    if (marker == null || marker.isEmpty()) {
                        marker = "";
                    }
                    String nextmarker = null;
                    try {
                        // A prefix made only of whitespace is treated as no prefix. Prefix and
                        // marker are percent-encoded with Uri.encode, and the request goes to
                        // ossRegionUrl itself rather than to an object path, whatever
                        // useAccessToken is.
                        if ((prefix != null) && (prefix.trim().length() != 0)) {
                            urlConnection = (HttpURLConnection) (new URL(ossRegionUrl + "?prefix=" + Uri.encode(prefix) + "&max-keys=100" + "&marker=" + Uri.encode(marker))).openConnection();
                        } else {
                            urlConnection = (HttpURLConnection) (new URL(ossRegionUrl + "?max-keys=100" + "&marker=" + Uri.encode(marker))).openConnection();
                        }

                        urlConnection.setConnectTimeout(TIMEOUT_MS);
                        urlConnection.setReadTimeout(TIMEOUT_MS);
                        urlConnection.setRequestMethod("GET");

                        // The signed resource is just "/" + bucket + "/", and the query parameters
                        // are not part of the signed string. As with delete, the signed content
                        // type is matched by the Content-Type header set below.
                        if (useAccessToken) {
                            String dateString = currentGmtDate();
                            String strings = "";
                            strings += "GET\n";
                            strings += "\n";
                            strings += "application/x-www-form-urlencoded" + "\n";
                            strings += dateString + "\n";
                            strings += "/" + bucket + "/";

                            String signature;
                            try {
                                signature = buildAuthorization(accessKeyId, accessKeySecret, strings);
                            } catch (Exception e) {
                                Log.e("OSSException", "Get OSS signature failed!");
                                signature = "";
                            }

                            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                            urlConnection.setRequestProperty("Date", dateString);
                            urlConnection.setRequestProperty("Authorization", signature);
                        }

                        BufferedReader br = null;

                        // On a non-2xx status the error body is logged and onListFailed fires; the
                        // exception thrown from the finally block is caught by the outer catch and
                        // reaches the caller as the connection NetworkErrorException naming the
                        // prefix.
                        int iResponseCode = urlConnection.getResponseCode();
                        if (iResponseCode < HTTP_OK || iResponseCode > HTTP_MAX_SUCCESS) {
                            try {
                                br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                                String line;
                                StringBuffer errorbf = new StringBuffer();
                                while ((line = br.readLine()) != null) {
                                    errorbf.append(line);
                                }
                                String errorCode = new String(String.valueOf(urlConnection.getResponseCode()) + " ");
                                String errorMessage = errorbf.toString();
                                Log.e("OSSException", "code:" + errorCode + "error: " + errorMessage);
                            } finally {
                                // the failure is reported even when the error body cannot be read
                                if (br != null) {
                                    br.close();
                                }
                                if (cb != null) {
                                    cb.onListFailed();
                                }
                                throw new NetworkErrorException("OSSKit.listobject: listobject failed");
                            }
                        }
                        try {
                            br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                            // Pulls through the XML reply: a Contents start tag opens a new
                            // OssFileInfo, the Key, Size and ETag start tags fill it from the text
                            // that follows, and the Contents end tag appends it to result.
                            // NextMarker is kept for paging; LastModified is not read, so
                            // lastModified stays null.
                            XmlPullParser parser = Xml.newPullParser();
                            parser.setInput(br);
                            int event = parser.getEventType();
                            OssFileInfo fileInfo = null;
                            while (event != XmlPullParser.END_DOCUMENT) {
                                switch (event) {
                                    case XmlPullParser.START_DOCUMENT:

                                        break;
                                    case XmlPullParser.START_TAG:
                                        if (parser.getName().equals("Contents")) {
                                            fileInfo = new OssFileInfo();
                                        } else if (parser.getName().equals("Key")) {
                                            // next() moves onto the text event so getText returns
                                            // the element's content; the loop's own next() then
                                            // lands on the matching end tag.
                                            event = parser.next();
                                            fileInfo.key = parser.getText();
                                        } else if (parser.getName().equals("Size")) {
                                            event = parser.next();
                                            // Size is parsed as a long, so text that is not a
                                            // number ends parsing with NumberFormatException,
                                            // which is reported through onListFailed.
                                            fileInfo.size = Long.parseLong(parser.getText());
                                        } else if (parser.getName().equals("ETag")) {
                                            event = parser.next();
                                            fileInfo.etag = parser.getText();
                                        } else if (parser.getName().equals("NextMarker")) {
                                            event = parser.next();
                                            nextmarker = parser.getText();
                                        }
                                        break;
                                    case XmlPullParser.END_TAG:
                                        if (parser.getName().equals("Contents")) {
                                            // An entry is appended only when its Contents element
                                            // closes, so a reply cut off in the middle of an entry
                                            // does not add it.
                                            result.add(fileInfo);
                                            fileInfo = null;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                event = parser.next();
                            }
                            // onListed runs once per page with the cumulative list, before any
                            // further page is fetched.
                            if (cb != null) {
                                cb.onListed(result);
                            }
                        } catch (Exception e) {
                            if (cb != null) {
                                cb.onListFailed();
                            }
                            e.printStackTrace();
                            throw new NetworkErrorException(e);
                        } finally {
                            if (br != null) {
                                br.close();
                            }
                        }

                    } catch (MalformedURLException e) {
                        throw new InvalidParameterException("OSS.listobject: bad url format");
                    } catch (Exception e) {
                        throw new NetworkErrorException("OSS.listobject: can not connect to url:" + prefix);
                    }

                    // a full page means there may be more objects after the next marker
                    if ((result.size() - oldCount == 100) && (nextmarker != null)) {
                        // The next page is fetched by a fresh listObjects call, which starts and
                        // joins its own thread from inside this one. Example: 250 matching objects
                        // give pages of 100, 100 and 50, and the third page adds fewer than 100,
                        // so paging stops. An error from a later page is stored in this page's
                        // error and rethrown from the outermost call.
                        listObjects(result, ossRegionUrl, bucket, accessKeyId, accessKeySecret, prefix, nextmarker, useAccessToken, cb);
                    }
                } catch (Exception e) {
                    error = e;
                }
            }

            @Override
            public void interrupt() {
                super.interrupt();
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            public void await() {
                try {
                    join();
                } catch (InterruptedException e) {
                    interrupt();
                    e.printStackTrace();
                    await();
                }
            }
        }

        ListObjectExecutor executor = new ListObjectExecutor("listObject");
        executor.start();
        executor.await();

        if (executor.error != null) {
            throw executor.error;
        }
    }

    //------------------------------------------------------------------------------

    public static void copyObject(final String ossRegionUrl,
                                    final String bucket,
                                    final String accessKeyId,
                                    final String accessKeySecret,
                                    final String sourceOssObjectName,
                                    final String targetOssObjectName,
                                    final boolean useAccessToken,
                                    final OssCallback cb) throws Exception {
        // Sends a PUT to the target object carrying an x-oss-copy-source header that names the
        // source in the same bucket; no object data is sent from the client.
        class CopyObjectExecutor extends Thread {
            public Exception error;
            public HttpURLConnection urlConnection;

            public CopyObjectExecutor(String threadName) {
                super(threadName);
            }

            @Override
            public void run() {
                super.run();
                try {
                    // Only the source name is checked for null; the target name goes straight into
                    // the URL.
                    if (sourceOssObjectName == null) {
                        throw new NullPointerException("OSS.copy: url is null");
                    }

                    try {
                        String urlBase = useAccessToken ? ossRegionUrl : "";
                        urlConnection = (HttpURLConnection) (new URL(urlBase + targetOssObjectName)).openConnection();
                        urlConnection.setRequestMethod("PUT");

                        if (useAccessToken) {
                            String dateString = currentGmtDate();
                            String strings = "";
                            strings += "PUT\n";
                            strings += "\n";
                            strings += "application/x-www-form-urlencoded" + "\n";
                            strings += dateString + "\n";
                            // The copy-source header is signed as a name:value line between the
                            // date and the resource, and it must match the header set after this
                            // block character for character.
                            strings += "x-oss-copy-source:/" + bucket + "/" + sourceOssObjectName + "\n";
                            strings += "/" + bucket + "/";
                            strings += targetOssObjectName;

                            String signature;
                            try {
                                signature = buildAuthorization(accessKeyId, accessKeySecret, strings);
                            } catch (Exception e) {
                                Log.e("OSSException", "Get OSS signature failed!");
                                signature = "";
                            }

                            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                            urlConnection.setRequestProperty("Date", dateString);
                            urlConnection.setRequestProperty("Authorization", signature);
                        }
                        // Set outside the signing branch so unsigned copies send it too; the value
                        // is the same "/bucket/source" string that was signed.
                        urlConnection.setRequestProperty("x-oss-copy-source", "/" + bucket + "/" + sourceOssObjectName);

                        int iResponseCode = urlConnection.getResponseCode();
                        if (iResponseCode >= HTTP_OK && iResponseCode <= HTTP_MAX_SUCCESS) {
                            if (cb != null) {
                                cb.onCopied();
                            }
                        } else {
                            try {
                                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                                String line;
                                StringBuffer errorbf = new StringBuffer();
                                while ((line = br.readLine()) != null) {
                                    errorbf.append(line);
                                }
                                String errorCode = new String(String.valueOf(urlConnection.getResponseCode()) + " ");
                                String errorMessage = errorbf.toString();
                                Log.e("OSSException", "code:" + errorCode + "error: " + errorMessage);
                            } finally {
                                urlConnection.disconnect();
                                // the failure is reported even when the error body cannot be read
                                if (cb != null) {
                                    cb.onCopyFailed();
                                }
                                throw new NetworkErrorException("OSS.copy: copy failed");
                            }
                        }
                    } catch (MalformedURLException e) {
                        throw new InvalidParameterException("OSS.copy: bad url format");
                    } catch (Exception e) {
                        throw new NetworkErrorException("OSS.copy: can not connect to url:" + sourceOssObjectName);
                    }
                } catch (Exception e) {
                    error = e;
                }
            }

            @Override
            public void interrupt() {
                super.interrupt();
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            public void await() {
                try {
                    join();
                } catch (InterruptedException e) {
                    interrupt();
                    e.printStackTrace();
                    await();
                }
            }
        }

        CopyObjectExecutor executor = new CopyObjectExecutor("copy");
        executor.start();
        executor.await();

        if (executor.error != null) {
            throw executor.error;
        }
    }

    //------------------------------------------------------------------------------

    public static void renameObject(final String ossRegionUrl,
                                      final String bucket,
                                      final String accessKeyId,
                                      final String accessKeySecret,
                                      final String sourceOssObjectName,
                                      final String targetOssObjectName,
                                      final boolean useAccessToken,
                                      final OssCallback cb) throws Exception {
        // Rename is a copy followed by a delete of the source, two separate requests rather than
        // one server operation; each step runs its own worker thread while this thread waits.
        class RenameObjectExecutor extends Thread {
            public Exception error;
            public HttpURLConnection urlConnection;

            public RenameObjectExecutor(String threadName) {
                super(threadName);
            }

            @Override
            public void run() {
                super.run();
                try {
                    if (sourceOssObjectName == null) {
                        throw new NullPointerException("OSS.rename: url is null");
                    }
                    // If copy throws, the delete is skipped and the source stays. If copy succeeds
                    // but delete throws, both objects exist and the caller sees the delete error.
                    // The same callback receives the copy outcome first, then the delete outcome.
                    copyObject(ossRegionUrl, bucket, accessKeyId, accessKeySecret, sourceOssObjectName, targetOssObjectName, useAccessToken, cb);
                    deleteObject(ossRegionUrl, bucket, accessKeyId, accessKeySecret, sourceOssObjectName, useAccessToken, cb);
                } catch (Exception e) {
                    error = e;
                }
            }

            /**
             * Interrupting this thread while it waits inside copyObject or deleteObject lands in
             * that call's await, which interrupts and disconnects the inner worker.
             */
            @Override
            public void interrupt() {
                super.interrupt();
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            public void await() {
                try {
                    join();
                } catch (InterruptedException e) {
                    interrupt();
                    e.printStackTrace();
                    await();
                }
            }
        }

        // Rename has a worker of its own even though copy and delete start theirs, so one rename
        // runs three threads one after another.
        RenameObjectExecutor executor = new RenameObjectExecutor("rename");
        executor.start();
        executor.await();

        if (executor.error != null) {
            throw executor.error;
        }
    }

    //------------------------------------------------------------------------------

    public static boolean doesObjectExist(final String ossRegionUrl,
                                          final String bucket,
                                          final String accessKeyId,
                                          final String accessKeySecret,
                                          final String ossObjectName,
                                          final boolean useAccessToken,
                                          final OssCallback cb) throws Exception {
        class ExistFileExecutor extends Thread {
            public Exception error;
            public HttpURLConnection urlConnection;
            /**
             * exists defaults to false and has meaning only when error is null.
             */
            public boolean exists;

            public ExistFileExecutor(String threadName) {
                super(threadName);
            }

            @Override
            public void run() {
                super.run();
                try {
                    if (ossObjectName == null) {
                        throw new NullPointerException("OSS.existFile: url is null");
                    }
                    try {
                        String urlBase = useAccessToken ? ossRegionUrl : "";
                        URL url = new URL(urlBase + ossObjectName);
                        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
                        urlConnection = (HttpURLConnection) url.openConnection();
                        // HEAD fetches headers only, so existence is judged by the status code
                        // alone.
                        urlConnection.setRequestMethod("HEAD");

                        // Signs with an empty content-type line, and no Content-Type header is
                        // sent.
                        if (useAccessToken) {
                            String dateString = currentGmtDate();
                            String stringToSign = "";
                            stringToSign += "HEAD\n";
                            stringToSign += "\n";
                            stringToSign += "" + "\n";
                            stringToSign += dateString + "\n";
                            stringToSign += "/" + bucket + "/";
                            stringToSign += ossObjectName;

                            String signature;
                            try {
                                signature = buildAuthorization(accessKeyId, accessKeySecret, stringToSign);
                            } catch (Exception e) {
                                Log.e("OSSException", "Get OSS signature failed!");
                                signature = "";
                            }

                            urlConnection.setRequestProperty("Date", dateString);
                            urlConnection.setRequestProperty("Authorization", signature);
                        }

                        int iResponseCode = urlConnection.getResponseCode();
                        // Any 2xx reply means the object exists; every other status, whether 404,
                        // 403 or a server error, is reported as not existing rather than as a
                        // failure.
                        if (iResponseCode >= HTTP_OK && iResponseCode <= HTTP_MAX_SUCCESS) {
                            exists = true;
                            if (cb != null) {
                                cb.onExists(true);
                            }
                        } else {
                            exists = false;
                            if (cb != null) {
                                cb.onExists(false);
                            }
                            // onExists(false) has already fired. A HEAD reply has no error body.
                            // If reading one throws, onExistFailed follows and the call throws
                            // instead of returning false.
                            StringBuffer errorbf = new StringBuffer();
                            if (urlConnection.getErrorStream() != null) {
                                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                                String line;
                                while ((line = br.readLine()) != null) {
                                    errorbf.append(line);
                                }
                            }
                            String errorCode = new String(String.valueOf(urlConnection.getResponseCode()) + " ");
                            String errorMessage = errorbf.toString();
                            Log.e("OSSException", "code:" + errorCode + "error: " + errorMessage);
                            urlConnection.disconnect();
                        }
                    } catch (MalformedURLException e) {
                        if (cb != null) {
                            cb.onExistFailed();
                        }
                        throw new InvalidParameterException("OSS.existFile: bad url format");
                    } catch (Exception e) {
                        if (cb != null) {
                            cb.onExistFailed();
                        }
                        throw new IOException("OSS.existFile: error occurred while existFile");
                    }
                } catch (Exception e) {
                    error = e;
                }
            }

            @Override
            public void interrupt() {
                super.interrupt();
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            public void await() {
                try {
                    join();
                } catch (InterruptedException e) {
                    interrupt();
                    e.printStackTrace();
                    await();
                }
            }
        }

        ExistFileExecutor executor = new ExistFileExecutor("existFile");
        executor.start();
        executor.await();

        if (executor.error != null) {
            throw executor.error;
        }
        return executor.exists;
    }

    //------------------------------------------------------------------------------

    public static OssFileInfo getFileInfo(final String ossRegionUrl,
                                          final String bucket,
                                          final String accessKeyId,
                                          final String accessKeySecret,
                                          final String ossObjectName,
                                          final boolean useAccessToken,
                                          final OssCallback cb) throws Exception {
        class GetFileInfoExecutor extends Thread {
            public Exception error;
            public HttpURLConnection urlConnection;
            /**
             * fileInfo stays null on any failure and is read by getFileInfo only after join.
             */
            public OssFileInfo fileInfo;

            public GetFileInfoExecutor(String threadName) {
                super(threadName);
            }

            @Override
            public void run() {
                super.run();
                try {
                    if (ossObjectName == null) {
                        throw new NullPointerException("OSS.getFileInfo: url is null");
                    }

                    try {
                        String urlBase = useAccessToken ? ossRegionUrl : "";
                        URL url = new URL(urlBase + ossObjectName);
                        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setConnectTimeout(TIMEOUT_MS);
                        urlConnection.setReadTimeout(TIMEOUT_MS);
                        urlConnection.setRequestMethod("HEAD");
                        urlConnection.setRequestProperty("Accept-Encoding", "identity"); // Disable gzip

                        if (useAccessToken) {
                            String dateString = currentGmtDate();
                            String stringToSign = "";
                            stringToSign += "HEAD\n";
                            stringToSign += "\n";
                            stringToSign += "" + "\n";
                            stringToSign += dateString + "\n";
                            stringToSign += "/" + bucket + "/";
                            stringToSign += ossObjectName;

                            String signature;
                            try {
                                signature = buildAuthorization(accessKeyId, accessKeySecret, stringToSign);
                            } catch (Exception e) {
                                Log.e("OSSException", "Get OSS signature failed!");
                                signature = "";
                            }

                            urlConnection.setRequestProperty("Date", dateString);
                            urlConnection.setRequestProperty("Authorization", signature);
                        }

                        int iResponseCode = urlConnection.getResponseCode();
                        if (iResponseCode >= HTTP_OK && iResponseCode <= HTTP_MAX_SUCCESS) {
                            OssFileInfo info = new OssFileInfo();
                            // Content-Length of a HEAD reply gives the object's size;
                            // getContentLength returns an int, -1 when the header is missing,
                            // which is widened here to long.
                            info.size = urlConnection.getContentLength();
                            // key holds the full request URL rather than the object name;
                            // getFileName on it still yields the text after the last slash.
                            info.key = url.toString();
                            info.etag = urlConnection.getHeaderField("ETag");
                            info.lastModified = urlConnection.getHeaderField("Last-Modified");
                            this.fileInfo = info;
                            if (cb != null) {
                                cb.onFileInfo(true, this.fileInfo);
                            }
                        } else {
                            try {
                                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                                String line;
                                StringBuffer errorbf = new StringBuffer();
                                while ((line = br.readLine()) != null) {
                                    errorbf.append(line);
                                }
                                String errorCode = new String(String.valueOf(urlConnection.getResponseCode()) + " ");
                                String errorMessage = errorbf.toString();
                                Log.e("OSSException", "code:" + errorCode + "error: " + errorMessage);
                            } finally {
                                urlConnection.disconnect();
                                // the failure is reported even when the error body cannot be read
                                if (cb != null) {
                                    cb.onFileInfo(false, null);
                                }
                                throw new NetworkErrorException("OSS.getFileInfo: getFileInfo failed");
                            }
                        }
                    } catch (MalformedURLException e) {
                        throw new InvalidParameterException("OSS.getFileInfo: bad url format");
                    } catch (Exception e) {
                        throw new NetworkErrorException("OSS.getFileInfo: can not connect to url:" + ossObjectName);
                    }
                } catch (Exception e) {
                    error = e;
                }
            }

            @Override
            public void interrupt() {
                super.interrupt();
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            public void await() {
                try {
                    join();
                } catch (InterruptedException e) {
                    interrupt();
                    e.printStackTrace();
                    await();
                }
            }
        }

        GetFileInfoExecutor executor = new GetFileInfoExecutor("getFileInfo");
        executor.start();
        executor.await();

        if (executor.error != null) {
            throw executor.error;
        }
        return executor.fileInfo;
    }

    //------------------------------------------------------------------------------

    public static String currentGmtDate() throws NetworkErrorException {
        SimpleDateFormat formatter;
        // Locale.US keeps weekday and month names in English whatever the device locale, and the
        // GMT zone with a literal GMT suffix gives the form HTTP Date headers use. A new formatter
        // per call keeps SimpleDateFormat, which is not thread-safe, from being shared across the
        // worker threads.
        formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

        return formatter.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Computes HMAC-SHA1 over the UTF-8 bytes of stringToSign, keyed by the UTF-8 bytes of the
     * secret, and Base64-encodes the 20-byte digest with NO_WRAP, giving 28 characters with no
     * line break, as a header value needs.
     */
    public static String hmacSha1Base64(String stringToSign, String accessKeySecret) throws Exception {
        // Crypto
        String type = "HmacSHA1";
        Mac mac = Mac.getInstance(type);
        SecretKeySpec signingKey = new SecretKeySpec(accessKeySecret.getBytes("UTF-8"), type);
        mac.init(signingKey);
        return Base64.encodeToString(mac.doFinal(stringToSign.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    /**
     * Builds the header value "OSS " + accessKeyId + ":" + signature. Any crypto failure is logged
     * and yields "", so callers get no exception from here and send an empty Authorization header.
     * Its argument order differs from hmacSha1Base64, which takes the string before the secret.
     */
    public static String buildAuthorization(String accessKeyId, String accessKeySecret, String stringToSign) {
        String signature;
        try {
            signature = "OSS " + accessKeyId + ":" + hmacSha1Base64(stringToSign, accessKeySecret);
        } catch (Exception e) {
            Log.e("OSSException", "HmacSHA1Encrypt failed!");
            signature = "";
        }

        return signature;
    }

    /**
     * Same result as str == null || str.isEmpty(); a string holding only whitespace counts as
     * non-empty.
     */
    public static boolean isNullOrEmpty(String str) {
        if (str == null) {
            return true;
        }
        if (str.isEmpty()) {
            return true;
        }
        return false;
    }
}
