/*
 * Stand-in for the Mac native helper that compares the stored Mac file information of two
 * versions of a file. Mac fork information does not exist on this platform: IS_MAC_FORK_OS is
 * false and isInfoEqual compares the two byte forms as they are.
 */
package com.ixdaria.afc.util;

public class FileInfoUtil
{
    public static final boolean IS_MAC_FORK_OS = false;

    public boolean isInfoEqual(byte[] a, byte[] b, boolean compareResource, boolean permissionCheck)
    {
        return java.util.Arrays.equals(a, b);
    }
}
