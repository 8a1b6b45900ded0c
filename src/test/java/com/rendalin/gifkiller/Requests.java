package com.rendalin.gifkiller;

import com.rendalin.gifkiller.tenor.TenorApi;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;

/**
 * While open, keeps the lines the stand-ins print, one per request they answer (e.g.
 * "GET /v1/search?q=cat&..."). offline(...) runs work while TenorApi's requests fail as with no
 * network.
 */
final class Requests extends PrintStream {
    private final PrintStream out = System.out;
    private final StringBuffer lines = new StringBuffer();

    Requests() {
        super(System.out, true);
        System.setOut(this);
    }

    @Override public void println(String line) {
        lines.append(line).append('\n');
        super.println(line);
    }

    /** How many answered requests contain every part. */
    int count(String... parts) {
        int n = 0;
        for (String line : lines.toString().split("\n")) {
            boolean all = true;
            for (String p : parts) all &= line.contains(p);
            if (all) n++;
        }
        return n;
    }

    @Override public void close() {
        System.setOut(out);
    }

    static <T> T offline(Callable<T> work) throws Exception {
        Field f = TenorApi.class.getDeclaredField("httpClient");
        f.setAccessible(true);
        OkHttpClient real = (OkHttpClient) f.get(null);
        f.set(null, real.newBuilder().addInterceptor(chain -> {
            throw new IOException("offline");
        }).build());
        try {
            return work.call();
        } finally {
            f.set(null, real);
        }
    }
}
