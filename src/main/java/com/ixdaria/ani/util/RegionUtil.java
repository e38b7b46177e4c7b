/*
 * Maps each time zone ID to a region number taken from the part before its first slash. regionOf
 * does the matching, and the static block applies it once to every ID that TimeZone lists.
 */
package com.ixdaria.ani.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Regions of the time zone IDs: 1 Africa, 2 America, 3 Antarctica, 4 Asia, 5 Atlantic,
 * 6 Australia, 7 Europe, 8 Indian, 9 Pacific, 0 other (the first part of the zone ID).
 */
public class RegionUtil
{
    /**
     * Order matters here: a name's index plus one is its region number, so inserting a name
     * renumbers every one after it.
     */
    private static final String[] REGIONS = { "Africa", "America", "Antarctica", "Asia", "Atlantic", "Australia",
        "Europe", "Indian", "Pacific" };

    /** Region ID of every time zone ID Java knows. */
    public static final Map<String, Integer> TIMEZONE_REGIONS;

    static
    {
        Map<String, Integer> m = new HashMap<String, Integer>();
        for (String id : TimeZone.getAvailableIDs())
            m.put(id, regionOf(id));
        TIMEZONE_REGIONS = Collections.unmodifiableMap(m);
    }

    private RegionUtil()
    {
    }

    public static int regionOf(String zoneId)
    {
        // A null ID gives -1, which falls through to region 0.
        int slash = zoneId == null ? -1 : zoneId.indexOf('/');
        // slash > 0 also rejects a leading slash; IDs without a slash, such as UTC, get 0.
        if (slash > 0)
        {
            // Europe/Paris gives the area Europe at index 6, so region 7; America/Argentina/Salta
            // uses only America, so region 2.
            String area = zoneId.substring(0, slash);
            for (int i = 0; i < REGIONS.length; i++)
                if (REGIONS[i].equals(area))
                    return i + 1;
        }
        return 0;
    }
}
