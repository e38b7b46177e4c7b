package com.ixdaria.afc.cloud;

/**
 * The settings a REST storage service (com.alrero.backupcmd.RestService) is made with: the
 * destination's access info.
 */
public interface ServiceConfig
{
}
