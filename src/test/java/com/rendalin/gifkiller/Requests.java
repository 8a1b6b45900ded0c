/*
 * Runs test work either counting request lines printed to standard output after a point, or with
 * TenorApi's HTTP client swapped for one that fails every call.
 */
package com.rendalin.gifkiller;

import com.rendalin.gifkiller.tenor.TenorApi;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;

/**
 * Counts the lines the stand-ins print (through Screens) from its creation on, one per request
 * they answer (e.g. "GET /v1/search?q=cat&..."). offline(...) runs work while TenorApi's requests
 * fail as with no network.
 */
final class Requests implements AutoCloseable {
    /**
     * Taken at construction. close does nothing, so count keeps seeing every line printed since
     * then, even after a try-with-resources block ends.
     */
    private final int mark = Screens.mark();

    /** How many answered requests contain every part. */
    int count(String... parts) {
        int n = 0;
        for (String line : Screens.since(mark).split("\n")) {
            boolean all = true;
            // A line counts only if it contains every part. With no parts every split line counts,
            // and an empty log still splits into one empty string.
            for (String p : parts) all &= line.contains(p);
            if (all) n++;
        }
        return n;
    }

    @Override public void close() {
    }

    static <T> T offline(Callable<T> work) throws Exception {
        Field f = TenorApi.class.getDeclaredField("httpClient");
        f.setAccessible(true);
        OkHttpClient real = (OkHttpClient) f.get(null);
        // Uses reflection to replace the static httpClient with a copy whose interceptor throws
        // IOException on every call, so each TenorApi request fails as with no network.
        f.set(null, real.newBuilder().addInterceptor(chain -> {
            throw new IOException("offline");
        }).build());
        try {
            return work.call();
        } finally {
            // finally puts the original client back even if the work throws, so later tests make
            // working requests.
            f.set(null, real);
        }
    }
}
