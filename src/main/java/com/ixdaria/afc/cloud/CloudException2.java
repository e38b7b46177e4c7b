/*
 * A cloud exception that always records the cloud name with the message and cause.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;

/**
 * A storage error that names the storage it came from, such as a full disk or a broken channel of
 * one destination; the chunk stream tries another destination on it.
 */
public class CloudException2 extends CloudException
{
    public CloudException2(String cloudName, String message, Throwable cause)
    {
        super(cloudName, message, cause);
    }
}
