/*
 * Checks OssClient's static calls against a server whose base URL comes from the oss.baseUrl
 * system property. Most calls take the base URL, B, ID, KEY, an object key and a boolean. The
 * boolean is true where the credentials are passed, and false where they are null and the key
 * argument is a full URL. Each test instance prefixes its keys with a nanoTime-based dir, so runs
 * do not see each other's objects. The tests cover a full upload, read, copy, rename, list and
 * delete round trip, listing from a marker, and the exceptions for missing objects, a missing
 * local file and an unreachable server.
 */
package com.rendalin.gifkiller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.accounts.NetworkErrorException;

import com.rendalin.gifkiller.oss.OssClient;
import com.rendalin.gifkiller.oss.OssClient.OssFileInfo;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(AppRunner.class)
public class OssClientTest {
    /**
     * URL is null when the property is not set, so every test here depends on it being passed to
     * the test JVM.
     */
    static final String URL = System.getProperty("oss.baseUrl"), B = "gifkiller", ID = "id", KEY = "secret";
    /**
     * This is an instance field and JUnit creates a new instance for each test, so every test gets
     * its own prefix ending in "/".
     */
    final String dir = "t3-" + System.nanoTime() + "/";

    static boolean exists(String url, String key) throws Exception {
        // The base URL is a parameter so the last test can point this check at a closed port.
        return OssClient.doesObjectExist(url, B, ID, KEY, key, true, null);
    }

    static List<String> list(String prefix, String after) throws Exception {
        List<OssFileInfo> found = new ArrayList<>();
        // listObjects appends into the given list instead of returning one. The result is
        // flattened to "key:size" strings so a whole listing can be compared in one assertEquals.
        OssClient.listObjects(found, URL, B, ID, KEY, prefix, after, true, null);
        List<String> keys = new ArrayList<>();
        for (OssFileInfo f : found) keys.add(f.key + ":" + f.size);
        return keys;
    }

    @Test
    public void signedCallsStoreReadCopyRenameListAndDelete() throws Exception {
        byte[] gif = new byte[150000];
        // Fills every byte with a varying value, so truncated or shifted data fails the array
        // comparisons below.
        for (int i = 0; i < gif.length; i++) gif[i] = (byte) (i * 31);
        File src = File.createTempFile("upl", ".gif");
        Files.write(src.toPath(), gif);
        String a = dir + "a.gif", b = dir + "b.gif", c = dir + "c.gif";

        // The returned etag must equal the one getFileInfo reports for the same key.
        String etag = OssClient.uploadFile(URL, B, ID, KEY, a, true, src.getPath(), null, null);
        assertTrue(exists(URL, a));
        OssFileInfo info = OssClient.getFileInfo(URL, B, ID, KEY, a, true, null);
        assertEquals(gif.length, info.size);
        assertEquals(etag, info.etag);
        assertEquals("a.gif", info.getFileName());
        assertArrayEquals(gif, OssClient.downloadBuffer(URL, B, ID, KEY, a, true, null).array());
        // With false and null credentials, downloadData fetches URL + a directly as a full URL.
        assertArrayEquals(gif, OssClient.downloadData(null, null, null, null, URL + a, false, null).bytes);
        File dst = new File(src.getPath() + ".down");
        OssClient.downloadFile(URL, B, ID, KEY, a, true, dst.getPath(), null);
        assertArrayEquals(gif, Files.readAllBytes(dst.toPath()));

        OssClient.copyObject(URL, B, ID, KEY, a, b, true, null);
        // The same shape for copyObject: a null base URL and null credentials, with the
        // destination given as a full URL.
        OssClient.copyObject(null, B, null, null, a, URL + c, false, null);
        assertArrayEquals(gif, OssClient.downloadBuffer(URL, B, ID, KEY, c, true, null).array());
        // After the rename, b is gone and c holds the data, so the listing shows only a and c,
        // each 150000 bytes.
        OssClient.renameObject(URL, B, ID, KEY, b, c, true, null);
        assertFalse(exists(URL, b));
        assertArrayEquals(gif, OssClient.downloadBuffer(URL, B, ID, KEY, c, true, null).array());
        assertEquals(List.of(a + ":150000", c + ":150000"), list(dir, null));

        OssClient.deleteObject(URL, B, ID, KEY, a, true, null);
        assertFalse(exists(URL, a));
    }

    @Test
    public void listingPagesByHundredFromTheMarker() throws Exception {
        List<String> keys = new ArrayList<>();
        // Creates 250 keys with zero-padded three-digit names, so string order matches numeric
        // order. Each size is the length of its "x"+i body; for example, "x149" is 4 bytes.
        for (int i = 0; i < 250; i++) {
            String key = dir + String.format("%03d", i);
            AppRunner.put(key, "x" + i);
            keys.add(key + ":" + ("x" + i).length());
        }
        // An empty marker returns all 250 keys in order, so listObjects must keep fetching past
        // the first page until the end.
        assertEquals(keys, list(dir, ""));
        // The marker is exclusive: starting after key 149 returns keys 150 through 249, which is
        // 100 entries.
        assertEquals(keys.subList(150, 250), list(dir, dir + "149"));
        // The prefix contains '+', '&' and '/', so prefix and marker must survive being placed in
        // the request. With marker odd+"1", only odd+"2", of size 1, remains.
        String odd = dir + "a+b&c/";
        AppRunner.put(odd + "1", "y");
        AppRunner.put(odd + "2", "y");
        assertEquals(List.of(odd + "2:1"), list(odd, odd + "1"));
    }

    @Test
    public void missingObjectsAndADownStoreFail() throws Exception {
        String gone = dir + "gone.gif";
        File local = File.createTempFile("keep", ".gif");
        Files.write(local.toPath(), new byte[] {1, 2, 3});
        assertFalse(exists(URL, gone));
        assertThrows(NetworkErrorException.class, () -> OssClient.downloadBuffer(URL, B, ID, KEY, gone, true, null));
        assertThrows(NetworkErrorException.class, () -> OssClient.downloadFile(URL, B, ID, KEY, gone, true, local.getPath(), null));
        // The failed download leaves the existing local file's bytes unchanged.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(local.toPath()));
        assertThrows(NetworkErrorException.class, () -> OssClient.getFileInfo(URL, B, ID, KEY, gone, true, null));
        assertThrows(NetworkErrorException.class, () -> OssClient.copyObject(URL, B, ID, KEY, gone, dir + "c", true, null));
        assertThrows(NetworkErrorException.class, () -> OssClient.renameObject(URL, B, ID, KEY, gone, dir + "c", true, null));
        // The failed rename created no destination object.
        assertFalse(exists(URL, dir + "c"));
        // A missing local source file is reported as FileNotFoundException rather than
        // NetworkErrorException.
        assertThrows(FileNotFoundException.class, () -> OssClient.uploadFile(URL, B, ID, KEY, gone, true, local.getPath() + ".none", null, null));

        // Binding port 0 takes a free port from the OS. Closing it at once leaves a port nothing
        // listens on, so every call to down fails to connect.
        ServerSocket free = new ServerSocket(0);
        String down = "http://127.0.0.1:" + free.getLocalPort() + "/gifkiller/";
        free.close();
        assertThrows(NetworkErrorException.class, () -> OssClient.uploadFile(down, B, ID, KEY, gone, true, local.getPath(), null, null));
        assertThrows(NetworkErrorException.class, () -> OssClient.downloadBuffer(down, B, ID, KEY, gone, true, null));
        // doesObjectExist reports the connection failure as a plain IOException, while the other
        // calls throw NetworkErrorException.
        assertThrows(IOException.class, () -> exists(down, gone));
        assertThrows(NetworkErrorException.class, () -> OssClient.listObjects(new ArrayList<>(), down, B, ID, KEY, dir, null, true, null));
        assertThrows(NetworkErrorException.class, () -> OssClient.deleteObject(down, B, ID, KEY, gone, true, null));
    }
}
