/*
 * Maps storage locations to their short codes and to display names. parse looks a constant up by
 * code, and toString gives the readable name.
 */
package com.ixdaria.afc.cloud;

public enum GCSLocation
{
    LOCATION_US("US"),
    LOCATION_EUROPE("EU"),
    LOCATION_ASIA("ASIA");

    private String code;

    /**
     * Returns a fresh array of all three constants.
     */
    public static GCSLocation[] getAll()
    {
        return GCSLocation.values().clone();
    }

    private GCSLocation(String sCode)
    {
        code = sCode;
    }

    public final String getCode()
    {
        return code;
    }

    /**
     * Matches on code only, not on enum name or display name: "EU" gives LOCATION_EUROPE, while
     * "European Union" or null throws RuntimeException.
     */
    public static GCSLocation parse(String sLocation)
    {
        GCSLocation[] aRegion = GCSLocation.getAll();

        for (GCSLocation region : aRegion)
        {
            if (region.code.equals(sLocation))
                return region;
        }

        throw new RuntimeException("[" + GCSLocation.class.getSimpleName() + ".parse] sLocation " + sLocation + " does not exist");
    }

    
    @Override
    public final String toString()
    {        
        switch (this)
        {
            case LOCATION_US:
                return "US";
            case LOCATION_EUROPE:
                return "European Union";
            case LOCATION_ASIA:
                return "Asia";
        }
        
        return super.toString();
    }
}
