/*
 * Reads one flag from the settings store: whether a second login factor is required. It is off
 * when unset.
 */
package com.ixdaria.obx.cxp.cloud;

import com.alrero.backupcmd.Key;

/**
 * The user's two-factor (MFA) login settings: whether a second factor is asked at login.
 */
public class SecuritySettings extends Key
{
    public SecuritySettings()
    {
        super("com.ixdaria.obx.cxp.cloud.SecuritySettings");
        setAllowMultiple(false);
    }

    public boolean isEnable()
    {
        return getBooleanValue("enable", false);
    }
}
