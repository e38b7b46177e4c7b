/*
 * Maps Amazon S3 regions to the region codes the service uses and to display names. parse finds a
 * constant by region code, and toString gives the display name, so lists of constants show
 * readable names.
 */
package com.ixdaria.afc.cloud;

import org.jets3t.service.model.S3Bucket;

public enum S3Location
{
    /**
     * Takes its code from the jets3t S3Bucket constant instead of a literal.
     */
    LOCATION_US_STANDARD(S3Bucket.LOCATION_US_STANDARD, "US East (N. Virginia)"),
    LOCATION_US_WEST_OREGON("us-west-2", "US West (Oregon)"),
    LOCATION_US_WEST_NORTHERN_CALIFORNIA("us-west-1", "US West (Northern California)"),
    LOCATION_EUROPE("EU", "EU (Ireland)"),
    LOCATION_ASIA_PACIFIC_SINGAPORE("ap-southeast-1", "Asia Pacific (Singapore)"),
    LOCATION_ASIA_PACIFIC_TOKYO("ap-northeast-1", "Asia Pacific (Tokyo)"),
    LOCATION_ASIA_PACIFIC_SYDNEY("ap-southeast-2", "Asia Pacific (Sydney)"),
    LOCATION_SOUTH_AMERICA_SAO_PAULO("sa-east-1", "South America (Sao Paulo)");

    private String regionCode;
    private String displayName;

    /**
     * Returns a fresh array of all eight constants.
     */
    public static S3Location[] getAll()
    {
        return S3Location.values().clone();
    }

    private S3Location(String sRegionCode, String sDisplayName)
    {
        regionCode = sRegionCode;
        displayName = sDisplayName;
    }

    public final String getRegionCode()
    {
        return regionCode;
    }

    /**
     * Matches regionCode exactly: "us-west-2" gives LOCATION_US_WEST_OREGON, while a display name,
     * an enum name or null throws RuntimeException.
     */
    public static S3Location parse(String sLocation)
    {
        S3Location[] aRegion = S3Location.getAll();

        for (S3Location region : aRegion)
        {
            if (region.regionCode.equals(sLocation))
                return region;
        }

        throw new RuntimeException("[" + S3Location.class.getSimpleName() + ".parse] sLocation " + sLocation + " does not exist");
    }

    @Override
    public final String toString()
    {
        return displayName;
    }
}
