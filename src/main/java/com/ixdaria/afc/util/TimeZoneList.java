/*
 * Builds the numbered time zone list once, on the first call under the class lock, and caches it.
 * Each call returns a fresh copy, so changing the returned list leaves the cache as it is.
 */
package com.ixdaria.afc.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

/** The region time zones ("Area/City") Java knows, ordered by offset, then ID; numbered from 1. */
public class TimeZoneList
{
    private static List<TimeZoneInfo> zones;

    private TimeZoneList()
    {
    }

    public static synchronized List<TimeZoneInfo> getTimeZones()
    {
        if (zones == null)
        {
            List<TimeZone> all = new ArrayList<TimeZone>();
            // Keeps IDs with a slash after the first character and drops the Etc/ and SystemV/
            // ones, so names like UTC or EST are left out.
            for (String id : TimeZone.getAvailableIDs())
                if (id.indexOf('/') > 0 && !id.startsWith("Etc/") && !id.startsWith("SystemV/"))
                    all.add(TimeZone.getTimeZone(id));
            all.sort(Comparator.comparingInt(TimeZone::getRawOffset).thenComparing(TimeZone::getID));
            List<TimeZoneInfo> out = new ArrayList<TimeZoneInfo>();
            for (int i = 0; i < all.size(); i++)
                out.add(new TimeZoneInfo(i + 1, all.get(i)));
            zones = out;
        }
        return new ArrayList<TimeZoneInfo>(zones);
    }
}
