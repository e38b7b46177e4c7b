/*
 * Tells whether a backup set's application settings name a VMware host; settings of any other
 * type, or a null or empty host, give false.
 */
package com.alrero.backupcmd;

import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.VMwareSettings;

/**
 * VMware backup sets: whether a set backs up from a vSphere host (ESX/ESXi or vCenter: its settings
 * name a host) rather than from VMware Workstation/Player on this computer.
 */
public final class VMwareUtil
{
    private VMwareUtil()
    {
    }

    public static boolean isVSphere(BackupSetType set)
    {
        Object s = set.getApplicationSettings();
        return s instanceof VMwareSettings && ((VMwareSettings) s).getHost() != null && ((VMwareSettings) s).getHost().length() > 0;
    }
}
