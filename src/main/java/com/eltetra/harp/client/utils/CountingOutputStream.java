package com.eltetra.harp.client.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes bytes on to another stream and counts them.
 */
public class CountingOutputStream extends FilterOutputStream {
    private long count = 0;

    public CountingOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        // Counted only after the write returns, so a write that throws is not counted.
        out.write(b);
        count++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Passes the whole range on at once instead of the inherited byte-by-byte loop, and counts
        // len only when the write succeeds.
        out.write(b, off, len);
        count += len;
    }

    /**
     * @return the number of bytes written through this stream
     */
    public long getCount() {
        return count;
    }
}
