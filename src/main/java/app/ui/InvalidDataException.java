/*
 * IOException subtype whose only behavior is carrying the given message.
 */
package app.ui;

import java.io.IOException;

public final class InvalidDataException extends IOException {
    public InvalidDataException(String message) {
        super(message);
    }
}
