package com.alrero.backup;

import java.io.IOException;

/**
 * Being an IOException, it reaches any handler written for IOException.
 */
public class StorageException extends IOException {
    public StorageException(String s) {
        super(s);
    }
}
