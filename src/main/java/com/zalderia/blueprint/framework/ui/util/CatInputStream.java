/*
 * Concatenates a stream with an in-memory byte array. Reads come from the first stream until it
 * reports end, then from the second. firstDone records that switch, so the first stream is not
 * read again once it has ended.
 */
package com.zalderia.blueprint.framework.ui.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the first stream to its end, then the appended bytes (a page script followed by the
 * injected one). Closing closes both.
 */
public class CatInputStream extends InputStream {

    public InputStream first;
    public ByteArrayInputStream second;
    public boolean firstDone = false;

    public CatInputStream(InputStream first, ByteArrayInputStream second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public int read() throws IOException {
        if (!firstDone) {
            int b = first.read();
            if (b != -1) {
                return b;
            }
            firstDone = true;
        }
        return second.read();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // A zero-length request returns 0 without touching either stream, as the InputStream
        // contract requires.
        if (length == 0) {
            return 0;
        }
        if (!firstDone) {
            int count = first.read(buffer, offset, length);
            // A bulk read never spans both sources. A 10-byte first stream read with length 8
            // returns 8, then 2; the next call hits the end and reads from the second.
            if (count != -1) {
                return count;
            }
            firstDone = true;
        }
        return second.read(buffer, offset, length);
    }

    @Override
    public int available() throws IOException {
        // Before the switch this adds the first stream's estimate to the bytes left in the array;
        // after it, only the array counts.
        return (firstDone ? 0 : first.available()) + second.available();
    }

    @Override
    public void close() throws IOException {
        // The finally block closes the second stream even when closing the first throws.
        try {
            first.close();
        } finally {
            second.close();
        }
    }
}
