/*
 * Both constructors pass the message, and optionally the cause, straight to the matching
 * CloudException constructor.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.cloud.CloudException;

public class StorageException extends CloudException {
    public StorageException(String s) {
        super(s);
    }

    public StorageException(String s, Throwable cause) {
        super(s, cause);
    }
}
