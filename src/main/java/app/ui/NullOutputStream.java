/*
 * Output stream that discards every byte written to it, whether single or in arrays.
 */
package app.ui;

import java.io.OutputStream;

public final class NullOutputStream extends OutputStream {
    @Override
    public final void write(int b) {
    }

    @Override
    public final void write(byte[] b, int off, int len) {
        // do nothing
    }
}
