/*
 * Supplies an access key and its secret key as two separate strings.
 */
package com.alrero.backupcmd;

/**
 * Allows the implementer to return an access key and a secret key.
 * 
 * */

public interface Credentials
{
    public String getAccessKey();
    public String getSecretKey();
}
