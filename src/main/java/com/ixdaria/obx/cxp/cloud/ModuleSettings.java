/*
 * One key per profile with two module flags, "nas-client-enabled" and "qnap-enabled", each read
 * with false as its default.
 */
package com.ixdaria.obx.cxp.cloud;

import com.alrero.backupcmd.Key;

/** The modules the user's account may use on its platforms, as the profile holds them. */
public class ModuleSettings extends Key
{
    public ModuleSettings()
    {
        super(ModuleSettings.class.getName());
        setAllowMultiple(false);
    }

    public boolean isNasClientEnabled()
    {
        return getBooleanValue("nas-client-enabled", false);
    }

    public boolean isQnapEnabled()
    {
        return getBooleanValue("qnap-enabled", false);
    }
}
