/*
 * OssServer: a stand-in for the OSS object store (an Aliyun-OSS-style bucket over HTTP), written
 * for this project so that com.rendalin.gifkiller.oss.OssClient can be exercised without the
 * real service. It answers exactly the requests OssClient sends:
 *
 *   PUT    /bucket/key                         store the body          -> 200, ETag header
 *   PUT    /bucket/key + x-oss-copy-source     server-side copy        -> 200, CopyObjectResult XML
 *                                              (404 NoSuchKey when the source is missing)
 *   GET    /bucket/key                         object bytes            -> 200 / 404 NoSuchKey
 *   HEAD   /bucket/key                         metadata only           -> 200 / 404 (no body)
 *   DELETE /bucket/key                         remove                  -> 204 (also when missing)
 *   GET    /bucket/?prefix=&marker=&max-keys=  ListBucketResult XML (keys in lexical order,
 *                                              > marker, starting with prefix, max-keys default 100)
 *
 * It is path-style only: the first path segment is the bucket, the rest is the object key (which
 * may contain '/'). OssClient builds every URL as ossRegionUrl + objectName and never puts the
 * bucket into the URL itself, so point it here with ossRegionUrl = regionUrl(bucket), i.e.
 * "http://127.0.0.1:PORT/BUCKET/" (trailing slash required), and pass the same BUCKET as the
 * bucket argument (OssClient uses it for x-oss-copy-source and the string to sign).
 *
 * Signatures are NOT checked: any Authorization header (or none) is accepted, and Date is ignored.
 * Each bucket is a folder under the root dir (created on first use; a missing bucket lists as
 * empty). Each object is one file in its bucket folder, named by the key percent-encoded (so "a/b"
 * is stored as "a%2Fb"), which keeps keys like "a", "a/b" and "dir/" apart. Content-Type is kept
 * in memory only (default application/octet-stream). ETag is the quoted upper-case MD5 hex of the
 * content, as OSS sends it. Delimiter/CommonPrefixes, ranges, multipart and ACLs are not supported.
 * One line per request is printed to stdout: method, path, query, status.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class OssServer {
    private static final String DEFAULT_TYPE = "application/octet-stream";

    private final File root;
    private final HttpServer server;
    /** "bucket/key" -> Content-Type given at upload time. */
    private final Map<String, String> contentTypes = new ConcurrentHashMap<>();
    /** Serialises writes so a copy or delete never sees a half-written file. */
    private final Object lock = new Object();

    private OssServer(File root) throws IOException {
        this.root = root;
        root.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "oss-standin");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
    }

    public static OssServer start(File rootDir) throws IOException {
        OssServer s = new OssServer(rootDir);
        s.server.start();
        return s;
    }

    /** "http://127.0.0.1:PORT/"; the server root, without a bucket. */
    public String address() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** The value to pass to OssClient as ossRegionUrl: "http://127.0.0.1:PORT/BUCKET/". */
    public String regionUrl(String bucket) {
        return address() + bucket + "/";
    }

    public int port() {
        return server.getAddress().getPort();
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        int status;
        try {
            status = dispatch(ex, method, path == null ? "/" : path, parseQuery(query));
        } catch (Exception e) {
            e.printStackTrace();
            status = error(ex, 500, "InternalError", String.valueOf(e));
        } finally {
            ex.getRequestBody().close();
            ex.close();
        }
        System.out.println("[oss-standin] " + method + " " + ex.getRequestURI().getRawPath()
                + (query == null ? "" : "?" + query) + " -> " + status);
    }

    private int dispatch(HttpExchange ex, String method, String path, Map<String, String> q) throws Exception {
        String rest = path.startsWith("/") ? path.substring(1) : path;
        int slash = rest.indexOf('/');
        String bucket = slash < 0 ? rest : rest.substring(0, slash);
        String key = slash < 0 ? "" : rest.substring(slash + 1);
        // This accepts upper case, '.', '_' and any length, which OSS bucket names don't allow, so
        // names OSS would refuse still work here.
        if (!bucket.matches("[A-Za-z0-9][A-Za-z0-9._-]*")) {
            return error(ex, 400, "InvalidBucketName", "The specified bucket is not valid: " + bucket);
        }
        if (key.isEmpty()) {
            switch (method) {
                case "GET": return list(ex, bucket, q);
                case "PUT": bucketDir(bucket).mkdirs(); return empty(ex, 200);
                // Only listing and creating are served on a bucket; deleting one gets 405 here,
                // while OSS supports DeleteBucket.
                default: return error(ex, 405, "MethodNotAllowed", "Not supported on a bucket: " + method);
            }
        }
        switch (method) {
            case "GET":
            // Conditional headers such as If-None-Match are ignored, so the full object comes back
            // with 200 where OSS could answer 304 or 412.
            case "HEAD": return get(ex, bucket, key, method.equals("HEAD"));
            case "PUT":
                String src = ex.getRequestHeaders().getFirst("x-oss-copy-source");
                return src != null ? copy(ex, bucket, key, src) : put(ex, bucket, key);
            case "DELETE":
                synchronized (lock) {
                    Files.deleteIfExists(objectFile(bucket, key).toPath());
                    contentTypes.remove(bucket + "/" + key);
                }
                return empty(ex, 204);
            default: return error(ex, 405, "MethodNotAllowed", "Unsupported method: " + method);
        }
    }

    // ------------------------------------------------------------------ operations

    private int put(HttpExchange ex, String bucket, String key) throws Exception {
        // A Content-MD5 header is not checked, so a body that doesn't match it is stored anyway,
        // where OSS would reject the upload.
        byte[] body = readAll(ex.getRequestBody());
        File f = objectFile(bucket, key);
        synchronized (lock) {
            f.getParentFile().mkdirs();
            File tmp = new File(f.getParentFile(), ".upload-" + Thread.currentThread().getId());
            Files.write(tmp.toPath(), body);
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            // Any x-oss-meta-* headers are dropped, so a later GET or HEAD returns none of the
            // user metadata OSS would keep.
            contentTypes.put(bucket + "/" + key, type == null || type.isEmpty() ? DEFAULT_TYPE : type);
        }
        ex.getResponseHeaders().set("ETag", etag(f));
        return empty(ex, 200);
    }

    private int copy(HttpExchange ex, String bucket, String key, String source) throws Exception {
        readAll(ex.getRequestBody());
        // "/srcBucket/srcKey"; OSS wants it URL-encoded, OssClient sends it raw, so try both.
        String s = source.startsWith("/") ? source.substring(1) : source;
        int slash = s.indexOf('/');
        if (slash <= 0) {
            return error(ex, 400, "InvalidArgument", "Bad x-oss-copy-source: " + source);
        }
        String srcBucket = s.substring(0, slash);
        String srcKey = s.substring(slash + 1);
        File from = objectFile(srcBucket, srcKey);
        if (!from.isFile() && !decode(srcKey).equals(srcKey)) {
            srcKey = decode(srcKey);
            from = objectFile(srcBucket, srcKey);
        }
        File to = objectFile(bucket, key);
        synchronized (lock) {
            if (!from.isFile()) {
                return error(ex, 404, "NoSuchKey", "The specified key does not exist: " + source);
            }
            to.getParentFile().mkdirs();
            if (!from.equals(to)) {
                Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // This always takes the source's Content-Type and ignores x-oss-metadata-directive,
            // while OSS given REPLACE takes the request's own headers instead.
            contentTypes.put(bucket + "/" + key,
                    contentTypes.getOrDefault(srcBucket + "/" + srcKey, DEFAULT_TYPE));
        }
        String tag = etag(to);
        ex.getResponseHeaders().set("ETag", tag);
        return xml(ex, 200, "<CopyObjectResult>\n  <ETag>" + esc(tag) + "</ETag>\n  <LastModified>"
                + iso(to.lastModified()) + "</LastModified>\n</CopyObjectResult>\n");
    }

    private int get(HttpExchange ex, String bucket, String key, boolean head) throws Exception {
        File f = objectFile(bucket, key);
        byte[] data;
        synchronized (lock) {
            if (!f.isFile()) {
                return head ? empty(ex, 404) : error(ex, 404, "NoSuchKey", "The specified key does not exist.");
            }
            data = Files.readAllBytes(f.toPath());
        }
        ex.getResponseHeaders().set("Content-Type", contentTypes.getOrDefault(bucket + "/" + key, DEFAULT_TYPE));
        ex.getResponseHeaders().set("ETag", etag(data));
        ex.getResponseHeaders().set("Last-Modified", rfc1123(f.lastModified()));
        if (head) {
            // HttpServer sends no Content-Length for HEAD by itself, so set it by hand.
            ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
            ex.sendResponseHeaders(200, -1);
            return 200;
        }
        // A length of 0 would make HttpServer use chunked encoding; -1 gives "Content-length: 0".
        ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
        return 200;
    }

    private int list(HttpExchange ex, String bucket, Map<String, String> q) throws Exception {
        String prefix = q.getOrDefault("prefix", "");
        String marker = q.getOrDefault("marker", "");
        int maxKeys;
        try {
            // encoding-type=url is ignored, so keys come back raw in the XML even when a client
            // asks for them URL-encoded as OSS would send them.
            maxKeys = q.containsKey("max-keys") && !q.get("max-keys").isEmpty() ? Integer.parseInt(q.get("max-keys")) : 100;
        } catch (NumberFormatException e) {
            maxKeys = -1;
        }
        if (maxKeys < 0 || maxKeys > 1000) {
            return error(ex, 400, "InvalidArgument", "max-keys must be between 0 and 1000");
        }
        TreeSet<String> keys = new TreeSet<>();
        // A bucket that was never created lists as empty with 200, rather than getting the 404
        // NoSuchBucket that OSS sends.
        File[] files = bucketDir(bucket).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && !f.getName().startsWith(".upload-")) {
                    String k = decode(f.getName());
                    if (k.startsWith(prefix) && k.compareTo(marker) > 0) {
                        keys.add(k);
                    }
                }
            }
        }
        StringBuilder contents = new StringBuilder();
        int n = 0;
        String last = null;
        for (String k : keys) {
            if (n == maxKeys) {
                break;
            }
            File f = objectFile(bucket, k);
            contents.append("  <Contents>\n    <Key>").append(esc(k)).append("</Key>\n")
                    .append("    <LastModified>").append(iso(f.lastModified())).append("</LastModified>\n")
                    .append("    <ETag>").append(esc(etag(f))).append("</ETag>\n")
                    .append("    <Type>Normal</Type>\n")
                    .append("    <Size>").append(f.length()).append("</Size>\n")
                    .append("    <StorageClass>Standard</StorageClass>\n")
                    .append("    <Owner>\n      <ID>standin</ID>\n      <DisplayName>standin</DisplayName>\n    </Owner>\n")
                    .append("  </Contents>\n");
            last = k;
            n++;
        }
        boolean truncated = n < keys.size();
        StringBuilder xml = new StringBuilder("<ListBucketResult>\n");
        xml.append("  <Name>").append(esc(bucket)).append("</Name>\n")
                .append("  <Prefix>").append(esc(prefix)).append("</Prefix>\n")
                .append("  <Marker>").append(esc(marker)).append("</Marker>\n")
                .append("  <MaxKeys>").append(maxKeys).append("</MaxKeys>\n")
                .append("  <Delimiter></Delimiter>\n")
                .append("  <IsTruncated>").append(truncated).append("</IsTruncated>\n");
        if (truncated) {
            xml.append("  <NextMarker>").append(esc(last)).append("</NextMarker>\n");
        }
        xml.append(contents).append("</ListBucketResult>\n");
        return xml(ex, 200, xml.toString());
    }

    // ------------------------------------------------------------------ helpers

    private File bucketDir(String bucket) {
        return new File(root, bucket);
    }

    private File objectFile(String bucket, String key) {
        return new File(bucketDir(bucket), encode(key));
    }

    /** Percent-encodes every byte outside [A-Za-z0-9_.-], plus a leading '.', to make a file name. */
    static String encode(String key) {
        StringBuilder sb = new StringBuilder();
        byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            boolean safe = (b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9')
                    || b == '_' || b == '-' || (b == '.' && i > 0);
            sb.append(safe ? String.valueOf((char) b) : String.format("%%%02X", b));
        }
        return sb.toString();
    }

    /** Decodes %XX sequences (UTF-8); '+' stays '+', and a stray '%' stays as it is. */
    static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == '%' && i + 2 < bytes.length
                    && Character.digit(bytes[i + 1], 16) >= 0 && Character.digit(bytes[i + 2], 16) >= 0) {
                out.write(Character.digit(bytes[i + 1], 16) * 16 + Character.digit(bytes[i + 2], 16));
                i += 2;
            } else {
                out.write(bytes[i]);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                if (part.isEmpty()) {
                    continue;
                }
                int eq = part.indexOf('=');
                q.put(decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1)));
            }
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[64 * 1024];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String etag(File f) throws Exception {
        return etag(Files.readAllBytes(f.toPath()));
    }

    /** Quoted upper-case MD5 hex, e.g. "\"5EB63BBBE01EEED093CB22BB8F5ACDC3\"", as OSS returns. */
    private static String etag(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder("\"");
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.append('"').toString();
    }

    private static String rfc1123(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(millis));
    }

    private static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static int empty(HttpExchange ex, int status) throws IOException {
        ex.sendResponseHeaders(status, -1);
        return status;
    }

    private static int xml(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/xml");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
        return status;
    }

    private static int error(HttpExchange ex, int status, String code, String message) throws IOException {
        // RequestId and HostId are fixed, and no x-oss-request-id header is sent, whereas OSS
        // gives each request its own id.
        return xml(ex, status, "<Error>\n  <Code>" + esc(code) + "</Code>\n  <Message>" + esc(message)
                + "</Message>\n  <RequestId>standin</RequestId>\n  <HostId>127.0.0.1</HostId>\n</Error>\n");
    }
}
