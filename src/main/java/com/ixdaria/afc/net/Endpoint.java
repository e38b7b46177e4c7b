/*
 * One resolved address of a host, with the time the last connection attempt to it failed;
 * HttpConnector creates these and marks failures from the same package.
 */
package com.ixdaria.afc.net;

/** One address a host name resolved to, as a connector tried it. */
public class Endpoint
{
    private final String host;
    private final String address;
    /**
     * Milliseconds since the epoch, where 0 means no failure was recorded; it is volatile, so a
     * failure marked on one thread is seen by readers on others.
     */
    private volatile long lastFailure = 0L;

    public Endpoint(String host, String address)
    {
        this.host = host;
        this.address = address;
    }

    public String getHost() { return host; }

    public String getAddress() { return address; }

    public long getLastFailure() { return lastFailure; }

    void markFailed() { lastFailure = System.currentTimeMillis(); }

    public String toString() { return host + "/" + address; }
}
