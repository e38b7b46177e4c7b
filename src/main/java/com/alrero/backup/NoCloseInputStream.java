package com.alrero.backup;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 * Encapsulates a class that implements java.io.InputStream by providing a no-op close() operation.
 * It may therefore be used in cases where the InputStream being wrapped should not be closed.
 * </p>
 * 
 */
final class NoCloseInputStream extends FilterInputStream {

    /**
     * Constructs a wrapper on top of an existing input stream.
     * 
     * @param in the InputStream to be wrapped.
     */
    public NoCloseInputStream(InputStream in) {
        super(in);
    }

    /**
     * Declared final so that no subclass can make close() release the wrapped stream again.
     */
    @Override
    public final void close() {
        // does not close the wrapped stream
    }

    /**
     * Closing of the internally wrapped InputStream.
     * 
     * @throws IOException If an I/O related error occurs.
     */
    public final void closeUnderlying() throws IOException {
        // This is the only way to release the wrapped stream.
        super.close();
    }
}
