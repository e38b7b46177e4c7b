/*
 * Stand-in for the Mac native helper (JNI) behind LocationUtil: the system's location code, the
 * sizes of a file's data and resource forks, setting a fork size and the allowed home locations.
 * None of it exists on this platform: the flags are false and the native calls throw. The two
 * static lookups need no native code and give the location IDs of LocationHelper.
 */
package com.ixdaria.afc.util;

public class LocationUtil extends MacFileUtil
{
    public static final boolean available = false;
    public static final boolean enabled = false;
    public static final boolean supported = false;

    public LocationUtil()
    {
        throw new UnsupportedOperationException("[LocationUtil] Mac native helper is not available on this platform");
    }

    public static int codeToId(String code)
    {
        return LocationHelper.getLocationId(code);
    }

    public static int idFromTimeZone(String zoneId)
    {
        return LocationHelper.getLocationIdByTimeZone(zoneId);
    }

    public String getLocationCode() { throw new UnsupportedOperationException("getLocationCode"); }

    public boolean isLocationAllowed(String path) { return false; }

    public long getDataSize(String path) { throw new UnsupportedOperationException("getDataSize"); }

    public long getResourceSize(String path) { throw new UnsupportedOperationException("getResourceSize"); }

}
