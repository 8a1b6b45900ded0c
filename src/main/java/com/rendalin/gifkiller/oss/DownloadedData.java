/*
 * Holds a downloaded object's bytes; fromBytes keeps the given array itself and does not copy it.
 */
package com.rendalin.gifkiller.oss;

/**
 * The bytes of a downloaded object.
 */
public class DownloadedData {
    public final byte[] bytes;

    private DownloadedData(byte[] bytes) {
        this.bytes = bytes;
    }

    public static DownloadedData fromBytes(byte[] bytes) {
        return new DownloadedData(bytes);
    }
}
