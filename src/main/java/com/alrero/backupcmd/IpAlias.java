/*
 * Resolves the name once at construction and keeps a cursor into the address list. getIp reads the
 * cursor, nextIp moves it and reset rewinds it; all of them lock on the instance because a reload
 * can replace the list.
 */
package com.alrero.backupcmd;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The IP addresses of one host name, tried in turn when a connection fails.
 */
final class IpAlias
{
    private final String hostname;
    private String[] ips;
    /**
     * Ranges from 0 to ips.length, where ips.length means every address has been tried.
     */
    private int current = 0;

    /**
     * @throws UnknownHostException when the name does not resolve
     */
    public IpAlias(String hostname) throws UnknownHostException
    {
        this.hostname = hostname;
        this.ips = resolve(hostname);
    }

    private static String[] resolve(String host) throws UnknownHostException
    {
        InetAddress[] addrs = InetAddress.getAllByName(host);
        String[] out = new String[addrs.length];
        for (int i = 0; i < addrs.length; i++) out[i] = addrs[i].getHostAddress();
        return out;
    }

    public final String getHostname() { return hostname; }

    public final synchronized int getIpCount() { return ips.length; }

    /**
     * The address in use; with reload the name is resolved again first (the old list stays when
     * that fails) and the first new address is taken when the current one is gone.
     */
    public final synchronized String getIp(boolean reload)
    {
        if (reload)
        {
            String cur = current < ips.length ? ips[current] : null;
            try
            {
                String[] fresh = resolve(hostname);
                ips = fresh;
                current = 0;
                // The cursor follows the address it was on: at b in [a, b, c], a new list [c, b]
                // puts it at 1. If b is gone, or every address had been used, it restarts at 0.
                for (int i = 0; cur != null && i < fresh.length; i++)
                    if (fresh[i].equals(cur)) current = i;
            }
            catch (UnknownHostException e)
            {
                // keep the addresses we have
            }
        }
        return current < ips.length ? ips[current] : null;
    }

    /**
     * Moves to the next address; null when all were used.
     */
    public final synchronized String nextIp()
    {
        // Stops at the end: after the last address, each call returns null until reset or a reload
        // moves the cursor back.
        if (current < ips.length) current++;
        return current < ips.length ? ips[current] : null;
    }

    public final synchronized void reset() { current = 0; }
}
