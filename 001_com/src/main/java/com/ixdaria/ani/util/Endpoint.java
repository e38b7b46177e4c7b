package com.ixdaria.ani.util;

/** A service endpoint of a cloud catalogue: its region and URL. */
public class Endpoint
{
    private final String region;
    private final String url;

    public Endpoint(String region, String url)
    {
        this.region = region;
        this.url = url;
    }

    public String getRegion() { return region; }

    public String getUrl() { return url; }

    public String toString() { return region + "=" + url; }
}
