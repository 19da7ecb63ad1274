/*
 * XORs every written byte with a one-byte key before passing it to the wrapped stream. Passing the
 * output through another instance with the same key restores the original bytes.
 */
package de.evmevik.survey;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class XorOutputStream extends FilterOutputStream {
    byte key = 0;

    public XorOutputStream(OutputStream out, byte key) {
        super(out);
        this.key = key;
    }

    @Override
    public void write(int b) throws IOException {
        // negative values (signed bytes) take the key as well
        if (b < 0) {
            out.write(b ^ key);
        } else {
            out.write((byte) b ^ key);
        }
    }

    @Override
    public void write(byte[] buf, int offs, int len) throws IOException {
        // Builds a new buffer, so the caller's array stays unchanged, and writes it in one call.
        byte[] x = new byte[len];
        for (int i = 0; i < len; i++) {
            x[i] = (byte) (buf[offs + i] ^ key);
        }
        out.write(x);
    }
}
