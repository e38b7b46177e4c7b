/*
 * Drive variant of CloudBase; its protected constructor only calls the base one.
 */
package com.ixdaria.afc.cloud.gdrive;

import com.ixdaria.afc.cloud.CloudBase;

public class GDriveCloudBase extends CloudBase
{
    protected GDriveCloudBase()
    {
        super();
    }
}
