package com.alrero.backupcmd;

/**
 * Class for exception due to incorrect session key.
 */
public final class IncorrectSessionKeyException extends ServerException {

    /**
     * Constructor.
     * @param message The error message.
     */
    public IncorrectSessionKeyException(String message) {
        // Subclass of ServerException, so generic server-error handlers also catch it.
        super(message);
    }
}
