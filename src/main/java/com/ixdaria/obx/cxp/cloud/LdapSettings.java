/*
 * Reads the profile's single "ldap-user" flag, taking false when it has no value.
 */
package com.ixdaria.obx.cxp.cloud;

import com.alrero.backupcmd.Key;

/** Whether the user signs on through a directory (LDAP), whose password rules then apply. */
public class LdapSettings extends Key
{
    public LdapSettings()
    {
        super(LdapSettings.class.getName());
        setAllowMultiple(false);
    }

    public boolean isLdapUser()
    {
        return getBooleanValue("ldap-user", false);
    }
}
