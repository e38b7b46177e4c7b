/*
 * Stand-in for the Windows registry reader the Notes/Domino backup uses to find the Notes
 * installation. There is no registry on this platform: every value reads as "".
 */
package com.ixdaria.afc.util;

public class RegistryUtil
{
    public String getRegistryValue(String key, int root, int type)
    {
        return "";
    }
}
