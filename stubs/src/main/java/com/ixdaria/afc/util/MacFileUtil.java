/*
 * Stand-in for the Mac native helper (JNI) that reads and writes a file's Finder/resource
 * information. Unavailable on this platform: the information calls throw; isInfoEqual compares
 * the two byte forms as they are.
 */
package com.ixdaria.afc.util;

public class MacFileUtil extends ForkSupport
{
    public String getResourceInfo(String path) throws com.ixdaria.ani.util.UtilException { throw new UnsupportedOperationException("[MacFileUtil.getResourceInfo] not available on this platform"); }

    public void setResourceInfo(String path, String info, boolean fromLink) throws com.ixdaria.ani.util.UtilException { throw new UnsupportedOperationException("[MacFileUtil.setResourceInfo] not available on this platform"); }

    public static boolean isInfoEqual(byte[] a, byte[] b, boolean compareResource, boolean ignoreSize)
    {
        return java.util.Arrays.equals(a, b);
    }
}
