/*
 * Collects bytes in one array that ensure enlarges on demand: appends go at count, writeByte
 * patches or extends at a position, and readAt and toInputStream read back only the first count
 * bytes.
 */
package com.ibm.fluidquery.sparksqlutil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A growable byte array: bytes are appended at the end, read back at any offset, or served as an
 * input stream.
 */
public class ByteAccumulator implements ByteSink {

    private byte[] data;
    private int count;
    private final int increment;

    public ByteAccumulator() {
        this(4096, 4096);
    }

    /** A buffer of initialSize bytes that grows by at least increment bytes. */
    public ByteAccumulator(int initialSize, int increment) {
        this.data = new byte[Math.max(0, initialSize)];
        this.increment = Math.max(1, increment);
    }

    /** Empties the buffer, keeping at least initialSize bytes of room. */
    public void reset(int initialSize) {
        count = 0;
        // An array that is already big enough is kept, so old bytes remain past count; only count
        // says what is content.
        if (data.length < initialSize) {
            data = new byte[initialSize];
        }
    }

    /** Makes the given array the whole content (null: empty). */
    public void setData(byte[] bytes) {
        // The given array becomes the buffer itself, so later writes land in the caller's array
        // until growth replaces it.
        data = null == bytes ? new byte[0] : bytes;
        count = data.length;
    }

    public long size() {
        return count;
    }

    public int count() {
        return count;
    }

    public void append(byte[] bytes, int offset, int length) {
        ensure(count + length);
        System.arraycopy(bytes, offset, data, count, length);
        count += length;
    }

    public void writeBytes(byte[] bytes, int offset, int length) throws DriverException {
        append(bytes, offset, length);
    }

    /** Puts one byte at pos; a pos at the end appends it. */
    public void writeByte(int pos, byte value) throws DriverException {
        ensure(pos + 1);
        data[pos] = value;
        if (pos >= count) {
            count = pos + 1;
        }
    }

    /** Appends a long, big-endian. */
    public void writeLong(long value) throws DriverException {
        ensure(count + 8);
        for (int shift = 56; shift >= 0; shift -= 8) {
            data[count++] = (byte) (value >> shift);
        }
    }

    /** Copies length bytes from offset at into dst; returns the number copied. */
    public int readAt(long at, byte[] dst, int offset, int length) {
        // Clamped to the bytes left after at: with count 10, at 8 and length 5, n is min(5, 2) =
        // 2.
        int n = (int) Math.max(0, Math.min(length, count - at));
        System.arraycopy(data, (int) at, dst, offset, n);
        return n;
    }

    /** A stream over the current content; it supports mark and reset. */
    public InputStream toInputStream() {
        return new ByteArrayInputStream(data, 0, count);
    }

    private void ensure(int needed) {
        if (needed > data.length) {
            // Grows to the larger of needed and length plus increment: with 4096 bytes and an
            // increment of 4096, needing 5000 gives 8192, while needing 9000 gives 9000.
            data = Arrays.copyOf(data, Math.max(needed, data.length + increment));
        }
    }
}
