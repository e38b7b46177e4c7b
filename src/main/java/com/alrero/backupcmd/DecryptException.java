/*
 * IOException subtype signalling that stored data could not be decrypted with the given key.
 */
package com.alrero.backupcmd;

import java.io.IOException;

/**
 * Stored data could not be decrypted with the key given (wrong key, or not encrypted data).
 */
public class DecryptException extends IOException
{
    public DecryptException(String message)
    {
        super(message);
    }
}
