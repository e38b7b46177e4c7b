package com.alrero.backupcmd;

/**
 * A command posted to the cloud server as a JSON request (see {@link AbstractCloudCmd}).
 */
public interface CloudCmd
{
}
