/*
 * Reads the retry count and interval from system properties once, when the class loads. The fields
 * are public and mutable static fields, so assigning one later changes the value for every reader.
 */
package com.ixdaria.afc.util;

/**
 * How often and how far apart a failed file transfer is retried (system properties
 * com.ixdaria.afc.util.RetryController.maxRetryCount / .retryInterval in ms; 3 and 10000 by default).
 */
public class RetryController
{
    public static int maxRetryCount = Integer.getInteger("com.ixdaria.afc.util.RetryController.maxRetryCount", 3);
    public static int retryInterval = Integer.getInteger("com.ixdaria.afc.util.RetryController.retryInterval", 10000);

    private RetryController()
    {
    }
}
