/*
 * IOException subtype that carries only the message given to it.
 */
package app.ui;

import java.io.IOException;

public final class TruncatedDataException extends IOException {
    public TruncatedDataException(String message) {
        super(message);
    }
}
