/*
 * Maps a country code or a time zone ID to one of five location constants, using two static tables
 * that are filled once when the class loads. Anything missing from the tables, null included,
 * falls back to INTERNATIONAL. The two lookups are independent and share only the constant values.
 */
package com.ixdaria.afc.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Location IDs of the licence domains: 0 international, 1 Hong Kong, 2 mainland China, 3 Taiwan,
 * 4 Macau. They come from a country code or from a time zone ID.
 */
public class LocationHelper
{
    public static final int INTERNATIONAL = 0, HONG_KONG = 1, CHINA = 2, TAIWAN = 3, MACAU = 4;

    private static final Map<String, Integer> BY_CODE = new HashMap<String, Integer>();
    private static final Map<String, Integer> BY_ZONE = new HashMap<String, Integer>();

    static
    {
        BY_CODE.put("HK", HONG_KONG);
        BY_CODE.put("CN", CHINA);
        BY_CODE.put("TW", TAIWAN);
        BY_CODE.put("MO", MACAU);
        BY_ZONE.put("Asia/Hong_Kong", HONG_KONG);
        BY_ZONE.put("Hongkong", HONG_KONG);
        // Every zone ID in this list maps to CHINA.
        for (String z : new String[] { "Asia/Shanghai", "Asia/Chongqing", "Asia/Chungking", "Asia/Harbin", "Asia/Urumqi",
            "Asia/Kashgar", "PRC" })
            BY_ZONE.put(z, CHINA);
        BY_ZONE.put("Asia/Taipei", TAIWAN);
        BY_ZONE.put("ROC", TAIWAN);
        BY_ZONE.put("Asia/Macau", MACAU);
        BY_ZONE.put("Asia/Macao", MACAU);
    }

    protected LocationHelper()
    {
    }

    /** The location of a two-letter country code (case ignored). */
    public static int getLocationId(String countryCode)
    {
        // The country code is trimmed and upper-cased before the lookup, so " hk " gives
        // HONG_KONG. A null or unknown code gives INTERNATIONAL.
        Integer id = countryCode == null ? null : BY_CODE.get(countryCode.trim().toUpperCase());
        return id == null ? INTERNATIONAL : id;
    }

    public static int getLocationIdByTimeZone(String zoneId)
    {
        // Zone IDs must match exactly, with no trimming or case folding: "asia/shanghai" is not
        // found and gives INTERNATIONAL.
        Integer id = zoneId == null ? null : BY_ZONE.get(zoneId);
        return id == null ? INTERNATIONAL : id;
    }

    public static boolean isHongKong(int locationId)
    {
        return locationId == HONG_KONG;
    }
}
