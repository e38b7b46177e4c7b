/*
 * Pools keep-alive sockets by route. acquire first takes the most recently returned idle socket of
 * the route that is still open, connected and under a minute old, closing any stale ones it meets;
 * otherwise it opens a new socket through open. Either way the socket is then tracked as in use.
 * checkIn moves an in-use socket back to its idle list and purges expired ones, and release drops
 * a socket from both maps. All map access happens under the pool's lock, but connecting happens
 * outside it.
 */
package com.alrero.backupcmd;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * Keep-alive sockets shared by the HTTP clients. A socket is keyed by its route (connection type
 * "N" direct, "P" HTTP proxy, "S4"/"S5" socks proxy, target address and proxy); a socket whose
 * response was read to its end comes back through checkIn and is handed out again for the same
 * route. Idle sockets are dropped after a minute.
 */
final class SocketPool
{
    /**
     * Idle sockets older than this are closed by purge, or skipped and closed by acquire.
     */
    private static final long IDLE_MS = 60000L;
    /**
     * Read once from the system property, in milliseconds; 180000, three minutes, when it is not
     * set.
     */
    private static final int CONNECT_TIMEOUT = Integer.getInteger("sun.net.client.defaultConnectTimeout", 180000).intValue();

    /**
     * Each list holds pairs of a socket and its check-in time, and that time decides expiry.
     */
    private final HashMap idle = new HashMap();            // key -> ArrayList of Object[]{Socket, Long}
    /**
     * Sockets in use, mapped to their route key so checkIn can find the right idle list.
     */
    private final IdentityHashMap inUse = new IdentityHashMap(); // Socket -> key

    public final PooledSocket acquire(String ip, String host, String port, String proxyHost, String proxyPort,
            String proxyUser, String proxyPassword, String type, boolean hasMultipleIp) throws SocketException
    {
        // The route key joins type, address, port, proxy host, proxy port and proxy user with "|".
        // Neither the host name nor the proxy password is part of it, so sockets to the same
        // address share a key.
        String key = type + "|" + ip + "|" + port + "|" + proxyHost + "|" + proxyPort + "|" + proxyUser;
        synchronized (this)
        {
            ArrayList list = (ArrayList) idle.get(key);
            long now = System.currentTimeMillis();
            // Takes from the end, so the newest idle socket is reused first; each stale or dead
            // socket taken is closed and the search goes on.
            while (list != null && !list.isEmpty())
            {
                Object[] e = (Object[]) list.remove(list.size() - 1);
                Socket s = (Socket) e[0];
                if (now - ((Long) e[1]).longValue() < IDLE_MS && !s.isClosed() && s.isConnected() && !s.isInputShutdown())
                {
                    inUse.put(s, key);
                    // A reused socket is wrapped with false, and a newly opened one below with
                    // true.
                    return new PooledSocket(s, false);
                }
                close(s);
            }
        }
        // Connecting happens outside the lock, so a slow connect does not hold up other threads
        // using the pool.
        Socket s = open(ip, host, port, proxyHost, proxyPort, type, hasMultipleIp);
        synchronized (this) { inUse.put(s, key); }
        return new PooledSocket(s, true);
    }

    private static Socket open(String ip, String host, String port, String proxyHost, String proxyPort, String type,
            boolean hasMultipleIp) throws SocketException
    {
        // The port defaults to 80 when blank, and ip is preferred over host as the target.
        int iPort = toPort(port, 80);
        String target = ip != null ? ip : host;
        try
        {
            Socket s;
            InetSocketAddress addr;
            // For an HTTP proxy the socket connects to the proxy, on port 8080 by default; the
            // target address is not used here.
            if ("P".equals(type))
            {
                s = new Socket();
                addr = new InetSocketAddress(proxyHost, toPort(proxyPort, 8080));
            }
            else if ("S4".equals(type))
            {
                // the JDK's socks client speaks version 5 only: version 4 is spoken here
                s = new Socket();
                s.connect(new InetSocketAddress(proxyHost, toPort(proxyPort, 1080)), CONNECT_TIMEOUT);
                byte[] a = InetAddress.getByName(target).getAddress();
                // The request is a SOCKS4 connect. The port is split into high and low bytes, so
                // 443 becomes 1 and 187; the four address bytes follow, and a final 0 ends an
                // empty user id.
                s.getOutputStream().write(new byte[] { 4, 1, (byte) (iPort >>> 8), (byte) iPort, a[0], a[1], a[2], a[3], 0 });
                byte[] r = new byte[8];
                new DataInputStream(s.getInputStream()).readFully(r);
                // The 8-byte reply is read in full; any second byte other than 90 is treated as a
                // refusal, with its value shown in the message.
                if (r[1] != 90) throw new SocketException("[SocketPool.acquire] The socks4 proxy refused " + target + ":" + iPort + " (" + (r[1] & 0xff) + ")");
                // Returns at once: the socket is already connected through the proxy, so the
                // shared connect below is skipped.
                return s;
            }
            else if ("S5".equals(type))
            {
                // Uses the JDK's SOCKS support with the proxy on port 1080 by default; the connect
                // itself happens at the shared call below.
                s = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(proxyHost, toPort(proxyPort, 1080))));
                // with a single address the proxy resolves the name itself
                addr = hasMultipleIp ? new InetSocketAddress(target, iPort) : InetSocketAddress.createUnresolved(host != null ? host : target, iPort);
            }
            else
            {
                s = new Socket();
                addr = new InetSocketAddress(target, iPort);
            }
            s.connect(addr, CONNECT_TIMEOUT);
            return s;
        }
        catch (SocketException e)
        {
            // Rethrown unchanged, including the socks4 refusal above.
            throw e;
        }
        catch (IOException e)
        {
            // Other I/O failures, such as a timeout or an unknown host, become a SocketException
            // naming the target, with the cause kept.
            SocketException se = new SocketException("[SocketPool.acquire] Cannot connect to " + target + ":" + iPort + " (" + type + "). " + e.getMessage());
            se.initCause(e);
            throw se;
        }
    }

    private static int toPort(String port, int def)
    {
        if (port == null || port.trim().length() == 0) return def;
        // A port that is not a number throws NumberFormatException, which open does not catch.
        return Integer.parseInt(port.trim());
    }

    /**
     * A socket whose response was read to its end goes back to the idle list of its route.
     */
    public final synchronized void checkIn(Socket s)
    {
        Object key = inUse.remove(s);
        // A socket that is not in use (already released or never acquired), or that is closed, is
        // not pooled.
        if (key == null || s.isClosed()) return;
        ArrayList list = (ArrayList) idle.get(key);
        // Created on the first check-in of the route.
        if (list == null) idle.put(key, list = new ArrayList(4));
        list.add(new Object[] { s, Long.valueOf(System.currentTimeMillis()) });
        // Expiry is checked only here and in acquire; no timer runs.
        purge();
    }

    /**
     * Takes the socket out of the pool for good; closeNow closes it at once (after an error),
     * otherwise the reader closes it when done.
     */
    public final synchronized void release(Socket s, boolean closeNow)
    {
        if (s == null) return;
        // Also removes the socket from the idle lists, in case it was checked in earlier.
        inUse.remove(s);
        for (Iterator it = idle.values().iterator(); it.hasNext();)
        {
            ArrayList list = (ArrayList) it.next();
            for (int i = list.size() - 1; i >= 0; i--)
                if (((Object[]) list.get(i))[0] == s) list.remove(i);
        }
        // Without closeNow the socket stays open for its current reader.
        if (closeNow) close(s);
    }

    private void purge()
    {
        long now = System.currentTimeMillis();
        for (Iterator it = idle.values().iterator(); it.hasNext();)
        {
            ArrayList list = (ArrayList) it.next();
            for (int i = list.size() - 1; i >= 0; i--)
            {
                Object[] e = (Object[]) list.get(i);
                if (now - ((Long) e[1]).longValue() >= IDLE_MS)
                {
                    list.remove(i);
                    close((Socket) e[0]);
                }
            }
            // Empty route lists are dropped, so the map does not keep growing with old routes.
            if (list.isEmpty()) it.remove();
        }
    }

    private static void close(Socket s)
    {
        // Close failures are ignored because the socket is being discarded.
        try { s.close(); } catch (IOException e) { }
    }
}
